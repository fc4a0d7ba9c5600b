/*
 * Stand-in for the plant's MS SQL Server: its dbo functions and the procedure
 * DataFromTableScannersOneZBwKOOP, as H2 aliases (schema.sql), computed from the stand-in's tables.
 */
package mssql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class Funkcje {

	static Object wartosc(Connection c, String sql, Object... p) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < p.length; i++) {
				ps.setObject(i + 1, p[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	static int liczba(Connection c, String sql, Object... p) throws SQLException {
		Object o = wartosc(c, sql, p);
		return o == null ? 0 : ((Number) o).intValue();
	}

	static String tekst(Connection c, String sql, Object... p) throws SQLException {
		Object o = wartosc(c, sql, p);
		return o == null ? "" : o.toString();
	}

	// the number of the order (or list of orders) whose OID the text holds
	public static String getOpInfoToSnr(Connection c, String zp) throws SQLException {
		return tekst(c, "SELECT MAX(NrZlecenia) FROM v01_bzr_98002 WHERE ? LIKE '%'||_OID||'%'", zp);
	}

	public static String getArtOidFromZP(Connection c, String zp) throws SQLException {
		return tekst(c, "SELECT MAX(Oidartykulu) FROM v01_bzr_98002 WHERE ? LIKE '%'||_OID||'%'", zp);
	}

	public static String getArtRys(Connection c, String art) throws SQLException {
		return tekst(c, "SELECT NumerRysunku FROM v01_bzr_98003 WHERE _OID=?", art);
	}

	public static String getBOMgrupaMAT(Connection c, String det) throws SQLException {
		return tekst(c, "SELECT GrupaMat FROM v01_bzr_98009 WHERE _OID=?", det);
	}

	public static String getBOMNazwaMAT(Connection c, String det) throws SQLException {
		return tekst(c, "SELECT NazwaMat FROM v01_bzr_98009 WHERE _OID=?", det);
	}

	public static String getCECHAgrupaMAT(Connection c, int cecha) throws SQLException {
		return tekst(c, "SELECT GrupaMat FROM Cechy WHERE Cecha=?", cecha);
	}

	// a material mark already booked for the order's detail (the highest one)
	public static String getProcessingCecha(Connection c, String zp, String det) throws SQLException {
		return tekst(c, "SELECT MAX(Cecha) FROM Przerob WHERE OIDZP=? AND OIDD=?", zp, det);
	}

	// getProcessingCnt(zp, operation, detail), getProcessingCntOP(zp, department, operation):
	// the quantity booked for the order's step that the two OIDs name
	public static int zrobione(Connection c, String zp, String a, String b) throws SQLException {
		return liczba(c, "SELECT SUM(Ilosc) FROM Przerob WHERE OIDZP=? AND ? IN (OIDD,OIDO,OIDDZ) AND ? IN (OIDD,OIDO,OIDDZ)",
				zp, a, b);
	}

	// the quantity booked for the detail at its step before step lp
	public static int getProcessingCnt2(Connection c, String zp, int lp, String det) throws SQLException {
		return wczesniej(c, zp, det, lp);
	}

	// check*: the quantity booked at the order's step before the step that the two OIDs name
	public static int poprzedni(Connection c, String zp, String a, String b) throws SQLException {
		return wczesniej(c, zp, "%", liczba(c, "SELECT MIN(Kolejnosc) FROM ZP_TEST WHERE OIDZP=?"
				+ " AND ? IN (OIDD,OIDO,OIDDZ) AND ? IN (OIDD,OIDO,OIDDZ)", zp, a, b));
	}

	static int wczesniej(Connection c, String zp, String det, int lp) throws SQLException {
		return liczba(c, "SELECT SUM(Ilosc) FROM Przerob WHERE OIDZP=? AND OIDD LIKE ? AND Kolejnosc="
				+ "(SELECT MAX(Kolejnosc) FROM ZP_TEST WHERE OIDZP=? AND OIDD LIKE ? AND Kolejnosc<?)", zp, det, zp, det, lp);
	}

	// pieces of the detail that the order's step needs
	public static int getLdwzFromZP_TEST(Connection c, String zp, String op, String det, String dz) throws SQLException {
		return liczba(c, "SELECT SUM(o.IloscSztuk*d.IloscNaArt) FROM ZP_TEST t JOIN v01_bzr_98002 o ON o._OID=t.OIDZP"
				+ " JOIN v01_bzr_98009 d ON d._OID=t.OIDD WHERE t.OIDZP=? AND t.OIDO=? AND t.OIDD=? AND t.OIDDZ=?", zp, op, det, dz);
	}

	public static int getCntDetInMainArtSP(Connection c, String art, String dz, String det) throws SQLException {
		return liczba(c, "SELECT SUM(IloscNaArt) FROM v01_bzr_98009 WHERE Oidartykulu=? AND _OID=?", art, det);
	}

	public static int getCntDetInMainArtSP3(Connection c, String art, String podzespol) throws SQLException {
		return Objects.equals(art, podzespol) ? 1
				: liczba(c, "SELECT SUM(IloscNaArt) FROM v01_bzr_98009 WHERE Oidartykulu=? AND Oidartdet=?", art, podzespol);
	}

	// the welding steps of an article: its routing
	public static ResultSet fZlecProcSpawanieAll_2(Connection c, String art) throws SQLException {
		PreparedStatement ps = c.prepareStatement("SELECT Oidartykulu AS oidart, CAST(NULL AS VARCHAR(32)) AS OIDAPA,"
				+ " Oidoperacji AS OIDO, oiddzialu AS OIDDZ FROM v01_bzr_98013 WHERE Oidartykulu=?");
		ps.setString(1, art);
		return ps.executeQuery();
	}

	// books the quantity of the scanner's record with that stamp on the order's step that it names:
	// TT;order;detail or department;operation or department;lp;quantity;mark;...
	public static void DataFromTableScannersOneZBwKOOP(Connection c, String myStamp) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT Dane FROM dbo.V01_BZR_98041 WHERE myStamp=?")) {
			ps.setString(1, myStamp);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String[] d = rs.getString(1).split(";");
				if (d[0].equals("ZP")) {
					continue; // an old order label holds no quantity: the record alone is kept
				}
				try (PreparedStatement ins = c.prepareStatement("INSERT INTO Przerob SELECT OIDZP, OIDD, OIDO, OIDDZ, Kolejnosc, ?, ?"
						+ " FROM ZP_TEST WHERE OIDZP=? AND ? IN (OIDD,OIDO,OIDDZ) AND ? IN (OIDD,OIDO,OIDDZ) FETCH FIRST ROW ONLY")) {
					ins.setInt(1, Integer.parseInt(d[5]));
					ins.setString(2, d[6]);
					ins.setString(3, d[1]);
					ins.setString(4, d[2]);
					ins.setString(5, d[3]);
					if (ins.executeUpdate() == 0) {
						throw new SQLException("Zlecenie " + d[1] + " nie ma kroku " + d[2] + "/" + d[3]);
					}
				}
			}
		}
	}
}
