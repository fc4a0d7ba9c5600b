/*
 * Opens a JDBC connection to the URL stored in the app's default shared preferences, so ctx must
 * be set before CONN is called.
 */
package com.example.mpscanner;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionClass {

	private final static String TAG = "MPS";

	// set by MainActivity: the settings (UstawieniaSterownikaActivity) hold the JDBC URL
	static Context ctx;

	public Connection CONN() {
		try {
			String url = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
					ctx.getString(R.string.prefKeyPolaczenie),
					ctx.getString(R.string.prefKeyPolaczenie_def_val));
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			// DriverManager hands the URL to whichever registered driver accepts it, so a non-jTDS
			// URL also works when its driver is loaded.
			return DriverManager.getConnection(url);
		} catch (Exception e) {
			Log.e(TAG, "CONN: " + e.getMessage());
			// Any failure, such as a URL no driver accepts, gives null, so callers must check the
			// result.
			return null;
		}
	}
}
