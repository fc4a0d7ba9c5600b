package com.example.mpscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.sql.Connection;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void setting(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(activity.getString(key), value).commit();
	}

	void scan(String data) {
		activity.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA")
				.putExtra("version", 1).putExtra("data", data)
				.putExtra("dataBytes", data.getBytes()).putExtra("timestamp", "" + System.nanoTime()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	boolean broadcast(String action) {
		return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void startShowsHintClaimsScannerAndTapAims() {
		assertEquals(activity.getString(R.string.testHint), text(R.id.textView));
		assertEquals(activity.getString(R.string.msg01), text(R.id.textView2));
		for (int id : new int[] {R.id.etIlosc, R.id.etCecha, R.id.button, R.id.button1}) {
			assertTrue(!shown(id));
		}
		assertTrue(broadcast("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"));
		assertTrue(!broadcast("com.honeywell.aidc.action.ACTION_CONTROL_SCANNER"));
		activity.findViewById(R.id.textView).performClick();
		assertTrue(broadcast("com.honeywell.aidc.action.ACTION_CONTROL_SCANNER"));
	}

	@Test
	public void badgeSetsEmployeeOtherScanFirstIsRefused() {
		scan("4711");
		assertEquals(activity.getString(R.string.msgErrEmplBarCode), ShadowToast.getTextOfLatestToast());
		scan("123;AB;GP");
		assertEquals("123", text(R.id.etNrPracownika));
		assertEquals(activity.getString(R.string.msg02), text(R.id.textView2));
	}

	@Test
	public void idleClearsTheScreen() {
		scan("123;AB;GP");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("123", text(R.id.etNrPracownika));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", text(R.id.etNrPracownika));
		assertEquals(activity.getString(R.string.msg01), text(R.id.textView2));
	}

	@Test
	public void settingsOpenAndHoldTheConnection() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UstawieniaSterownikaActivity.class.getName(), started.getComponent().getClassName());
		UstawieniaSterownikaActivity settings =
				Robolectric.buildActivity(UstawieniaSterownikaActivity.class, started).setup().get();
		assertNotNull(settings.findPreference(activity.getString(R.string.prefKeyPolaczenie)));
		assertNotNull(settings.findPreference(activity.getString(R.string.prefKeyftpupdatedir)));

		Class.forName("org.h2.Driver");
		setting(R.string.prefKeyPolaczenie, "jdbc:h2:mem:ustawienia");
		try (Connection con = new ConnectionClass().CONN()) {
			assertEquals("jdbc:h2:mem:ustawienia", con.getMetaData().getURL());
		}
		setting(R.string.prefKeyPolaczenie, "jdbc:brak:bazy");
		assertNull(new ConnectionClass().CONN());
		scan("123;AB;GP");
		scan("ZP;" + "A".repeat(32) + ";" + "B".repeat(32) + ";1");
		assertEquals(activity.getString(R.string.msgErrDataSend), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateDownloadsFromTheSettingAndRefusesNoNewerApk() {
		setting(R.string.prefKeyftpupdatedir, "http://aktualizacje.test/MPScanner.apk");
		shadowOf(activity).clickMenuItem(R.id.action_update_app);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		assertEquals("http://aktualizacje.test/MPScanner.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.updateAppNoApp), ShadowToast.getTextOfLatestToast());
	}
}
