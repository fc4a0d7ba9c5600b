/*
 * Stand-in for the plant's MS SQL Server: a JDBC driver for URLs "jdbc:zastepczy:<name>" that opens
 * an H2 in-memory database in SQL Server mode, creates it from schema.sql on first use, and hands
 * each statement to H2 with one change: a column named by schema and table function
 * (dbo.fZlecProcSpawanieAll_2.OIDDZ), which H2 can't parse, is cut to two parts.
 */
package mssql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Sterownik implements Driver {

	static final String URL = "jdbc:zastepczy:";
	static final Pattern FUNKCJA_KOLUMNA = Pattern.compile("(?i)\\bdbo\\.(f\\w*\\.\\w+)");
	static final Set<String> utworzone = new HashSet<>();

	static {
		try {
			DriverManager.registerDriver(new Sterownik());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection con = new org.h2.Driver().connect("jdbc:h2:mem:" + url.substring(URL.length())
				+ ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", info);
		synchronized (utworzone) {
			if (utworzone.add(url)) {
				try (Statement st = con.createStatement()) {
					st.execute("RUNSCRIPT FROM 'classpath:mssql/schema.sql'");
				}
			}
		}
		return posrednik(Connection.class, con);
	}

	// a proxy of a Connection or Statement that cuts the names in each SQL text it is given
	static <T> T posrednik(Class<T> typ, Object cel) {
		return typ.cast(Proxy.newProxyInstance(Sterownik.class.getClassLoader(), new Class<?>[] {typ},
				(proxy, m, a) -> przekaz(cel, m, a)));
	}

	static Object przekaz(Object cel, Method m, Object[] a) throws Throwable {
		if (a != null && a.length > 0 && a[0] instanceof String) {
			a[0] = FUNKCJA_KOLUMNA.matcher((String) a[0]).replaceAll("$1");
		}
		try {
			Object wynik = m.invoke(cel, a);
			return wynik instanceof Statement ? posrednik(m.getReturnType(), wynik) : wynik;
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getLogger("mssql");
	}
}
