/*
 * Drives MainActivity under Robolectric the way the handheld does: each scan is a Honeywell
 * barcode broadcast followed by draining the main looper, and taps and typed text go straight to
 * the views. Before each test the driver for jdbc:zastepczy: URLs is registered and the connection
 * setting is pointed at BAZA, so the app's database work through ConnectionClass lands in that
 * database. Tests check screen texts, visibility, button state, toasts and stored rows. Tests that
 * scan orders first scan the badge 123;AB;GP, since a scan before a badge is refused.
 */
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
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;

	/**
	 * Each connection to this URL reaches one shared in-memory database, so a test can reopen it
	 * and read back what the app stored.
	 */
	static final String BAZA = "jdbc:zastepczy:mp";
	static final String ZP = "2C6B1E0F9A3D4E7B8C5A6D1F0E2B3A41";
	static final String DET = "9E8D7C6B5A4938271605F4E3D2C1B0A1";
	static final String ART = "7F3E2D1C0B9A48576A5B4C3D2E1F0A11";
	/**
	 * OP and DZ are 31 characters, one short of the other OIDs; each use appends a digit, so OP +
	 * "1" and OP + "7" are two distinct 32-character OIDs.
	 */
	static final String OP = "C1D2E3F405162738495A6B7C8D9E0F0";
	static final String DZ = "D000000000000000000000000000000";
	static final String QR_OP = "OP;" + ZP + ";" + DET + ";" + OP + "1;1";

	@Before
	public void start() throws Exception {
		// Loading the class runs its static initializer, which registers the driver with
		// DriverManager; without it BAZA has no driver and every CONN call gives null.
		Class.forName("mssql.Sterownik");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Written after the activity is built, which works because ConnectionClass reads the
		// setting anew on each CONN call.
		setting(R.string.prefKeyPolaczenie, BAZA);
	}

	void setting(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(activity.getString(key), value).commit();
	}

	void scan(String data) {
		activity.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA")
				.putExtra("version", 1).putExtra("data", data)
				.putExtra("dataBytes", data.getBytes()).putExtra("timestamp", Instant.now().toString()));
		// Robolectric's paused main looper runs the receiver only when idled, so assertions right
		// after scan see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		// Click handlers may post work to the main looper; idling runs it before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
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
		// The scanner is claimed at start-up, but it is only triggered (ACTION_CONTROL_SCANNER)
		// after a tap on the hint text.
		assertTrue(!broadcast("com.honeywell.aidc.action.ACTION_CONTROL_SCANNER"));
		activity.findViewById(R.id.textView).performClick();
		assertTrue(broadcast("com.honeywell.aidc.action.ACTION_CONTROL_SCANNER"));
	}

	@Test
	public void badgeSetsEmployeeOtherScanFirstIsRefused() {
		// A scan before any badge is refused; the badge's first field then becomes the employee
		// number.
		scan("4711");
		assertEquals(activity.getString(R.string.msgErrEmplBarCode), ShadowToast.getTextOfLatestToast());
		scan("123;AB;GP");
		assertEquals("123", text(R.id.etNrPracownika));
		assertEquals(activity.getString(R.string.msg02), text(R.id.textView2));
	}

	@Test
	public void idleClearsTheScreen() {
		scan("123;AB;GP");
		// After 59 s the screen is unchanged; one more second (60 in all) clears it, so the idle
		// timeout is over 59 and at most 60 seconds.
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
		// With H2 registered and the setting changed, CONN opens the new URL, showing the setting
		// is read per call.
		try (Connection con = new ConnectionClass().CONN()) {
			assertEquals("jdbc:h2:mem:ustawienia", con.getMetaData().getURL());
		}
		setting(R.string.prefKeyPolaczenie, "jdbc:brak:bazy");
		assertNull(new ConnectionClass().CONN());
		scan("123;AB;GP");
		// Both OIDs are 32 characters, like those accepted below, so the msgErrDataSend comes from
		// the null connection and not from the OID check.
		scan("ZP;" + "A".repeat(32) + ";" + "B".repeat(32) + ";1");
		assertEquals(activity.getString(R.string.msgErrDataSend), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateDownloadsFromTheSettingAndRefusesNoNewerApk() {
		setting(R.string.prefKeyftpupdatedir, "http://aktualizacje.test/MPScanner.apk");
		shadowOf(activity).clickMenuItem(R.id.action_update_app);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query());
		// No file is fetched under Robolectric; the completion broadcast is sent by hand with the
		// enqueued id, and the expected answer is updateAppNoApp.
		assertTrue(c.moveToFirst());
		assertEquals("http://aktualizacje.test/MPScanner.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.updateAppNoApp), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oldOrderLabelIsStoredValidOnlyWithLongOids() throws Exception {
		scan("123;AB;GP");
		String label = "ZP;" + ZP + ";" + ART + ";1";
		scan(label);
		assertEquals(activity.getString(R.string.msgOkDataSend), toast());
		try (Connection con = DriverManager.getConnection(BAZA);
				PreparedStatement ps = con.prepareStatement("SELECT Dane FROM dbo.V01_BZR_98041 WHERE Dane LIKE ?")) {
			// The stored record starts with the scanned label; the trailing % allows whatever the
			// app appends after it.
			ps.setString(1, label + "%");
			assertTrue(ps.executeQuery().next());
		}
		// A short order OID is refused with its own message before anything is sent.
		scan("ZP;short;x;1");
		assertEquals(activity.getString(R.string.msgErrNoValidZpOID), toast());
	}

	@Test
	public void operationQrOfEachTypeShowsDoneOfTotal() {
		scan("123;AB;GP");
		// Each row pairs a QR text of one type with the total expected after "z"; in the regex,
		// (?s) lets .* cross the line breaks between the order number and the count.
		String[][] qr = {
				{QR_OP, "20"},
				{"AK;" + ZP + ";5B4A39281706F5E4D3C2B1A098765431;" + OP + "7;1", "40"},
				{"MK;" + ZP + ";" + ART + ";" + DZ + "5;4000", "10"},
				{"MS;" + ZP + ";" + DET + ";" + DZ + "3;2000", "20"},
				{"OA;" + ZP + ";" + DZ + "2;" + OP + "3;1000", "10"},
				{"SP;" + ZP + ";" + ART + ";" + OP + "5;3000", "10"}};
		for (String[] q : qr) {
			scan(q[0]);
			assertTrue(q[0] + ": " + text(R.id.textView),
					text(R.id.textView).matches("(?s)ZP:ZP/0815/26\\s.*  \\d+ z " + q[1]));
			assertTrue(shown(R.id.etIlosc));
		}
		// ShadowToast gives null when no toast was shown, so none appeared during the badge and
		// the six scans.
		assertNull(toast());
		// A colon instead of semicolons, and below a QR with only three fields, are both refused
		// as malformed.
		scan("OP:" + ZP);
		assertEquals(activity.getString(R.string.msgErrQrCode), toast());
		// An article OID in the order field passes the format check but yields a red logical-error
		// text carrying Kod=1.
		scan(QR_OP.replace(ZP, ART));
		assertTrue(text(R.id.textView).startsWith("BŁĄD LOGICZNY ("));
		assertTrue(text(R.id.textView).contains("Kod=1."));
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.textView)).getCurrentTextColor());
		scan("OP;" + ZP + ";" + DET);
		assertEquals(activity.getString(R.string.msgErrQrCode), toast());
	}

	@Test
	public void materialMarkIsScannedOrTypedAndAccepted() {
		scan("123;AB;GP");
		// After the badge and before any QR, a plain number is taken as the material mark.
		scan("4711");
		assertEquals("4711", text(R.id.etCecha));
		// Typed marks are checked as well: x1 raises msgErrCechaCode.
		type(R.id.etCecha, "x1");
		assertEquals(activity.getString(R.string.msgErrCechaCode), toast());
		scan(QR_OP);
		scan("4711");
		// With a QR and a mark in place, button1 is offered first; tapping it swaps it for button.
		assertTrue(shown(R.id.button1) && !shown(R.id.button));
		tap(R.id.button1);
		assertTrue(shown(R.id.button) && !shown(R.id.button1));
	}

	int done(String screen) {
		String[] w = screen.split(" ");
		// The count is the third word from the end: "... 5 z 20" splits to [..., "5", "z", "20"],
		// giving 5.
		return Integer.parseInt(w[w.length - 3]);
	}

	@Test
	public void quantityIsCheckedThenSentAndBooked() {
		scan("123;AB;GP");
		scan(QR_OP);
		int before = done(text(R.id.textView));
		scan("4711");
		tap(R.id.button1);
		// For QR_OP the total is 20, so typing 21 - before makes done plus typed 21, one over the
		// total, which disables the send button.
		type(R.id.etIlosc, "" + (21 - before));
		assertEquals(activity.getString(R.string.msgErrNoValidItems), toast());
		assertTrue(!activity.findViewById(R.id.button).isEnabled());
		type(R.id.etIlosc, "1");
		assertTrue(activity.findViewById(R.id.button).isEnabled());
		tap(R.id.button);
		assertEquals(activity.getString(R.string.msgOkDataSend), toast());
		assertEquals(activity.getString(R.string.msg03), text(R.id.textView2));
		// Rescanning the QR shows the booked quantity added to the done count.
		scan(QR_OP);
		assertEquals(before + 1, done(text(R.id.textView)));

		// Mark 5100 passes entry but is rejected on send; the expected toast is a literal message
		// rather than a string resource.
		type(R.id.etCecha, "5100");
		tap(R.id.button1);
		type(R.id.etIlosc, "1");
		tap(R.id.button);
		assertEquals("Błędna cecha. To nie jest blacha stalowa S235", toast());
	}
}
