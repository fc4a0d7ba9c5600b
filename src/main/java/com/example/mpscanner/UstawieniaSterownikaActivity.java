/*
 * Settings screen built from the ustawienia preference XML, holding the connection URL and update
 * location.
 */
package com.example.mpscanner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UstawieniaSterownikaActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ustawienia);
	}
}
