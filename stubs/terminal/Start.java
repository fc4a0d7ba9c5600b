/*
 * Stand-in for the handheld's scanner and touch screen, and the start of the app here: runs the real
 * MainActivity under Robolectric (its host here) against the database stand-in, turns each line of
 * standard input into a scan broadcast or a touch, and prints the screen after each line:
 *   scan <data> | type <id> <text> | tap <id> | menu <id> | wait <seconds>
 */
package terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.mpscanner.MainActivity;
import com.example.mpscanner.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

	static final String[] WIDOKI = {"textView", "etNrPracownika", "etCecha", "etIlosc", "button", "button1", "textView2"};

	Activity act;
	int toasty;

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class); // Robolectric's sandbox runs uruchom()
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	int id(String nazwa) {
		int id = act.getResources().getIdentifier(nazwa, "id", act.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException(nazwa);
		}
		return id;
	}

	@Test
	public void uruchom() throws Exception {
		Class.forName("mssql.Sterownik");
		Application app = RuntimeEnvironment.getApplication(); // the connection setting, as typed in the settings screen
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.prefKeyPolaczenie), "jdbc:zastepczy:mp").commit();
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		ekran();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String linia; (linia = in.readLine()) != null;) {
			String[] w = linia.trim().split(" ", 3);
			try {
				switch (w[0]) {
				case "scan":
					String dane = linia.trim().substring(5);
					act.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1)
							.putExtra("data", dane).putExtra("dataBytes", dane.getBytes(StandardCharsets.UTF_8))
							.putExtra("timestamp", Instant.now().toString()));
					break;
				case "type":
					((TextView) act.findViewById(id(w[1]))).setText(w.length > 2 ? w[2] : "");
					break;
				case "tap":
					act.findViewById(id(w[1])).performClick();
					break;
				case "menu":
					shadowOf(act).clickMenuItem(id(w[1]));
					break;
				case "wait":
					// Unlike a real device, no time passes here: idleFor moves Robolectric's main
					// looper clock forward and runs the tasks due by then, so an idle timeout
					// fires at once.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
					break;
				default:
					throw new IllegalArgumentException(w[0]);
				}
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				System.out.println("? " + linia + ": " + e + " (scan <kod> | type <id> <tekst> | tap <id> | menu <id> | wait <s>)");
				continue;
			}
			ekran();
		}
	}

	void ekran() {
		StringBuilder s = new StringBuilder("----\n");
		for (String nazwa : WIDOKI) {
			TextView v = act.findViewById(id(nazwa));
			if (v.getVisibility() == View.VISIBLE) {
				s.append(nazwa).append(": ").append(v.getText().toString().replace("\n", "\n    "));
				s.append(v instanceof Button ? (v.isEnabled() ? " [aktywny]" : " [nieaktywny]") : "").append('\n');
			}
		}
		if (ShadowToast.shownToastCount() > toasty) {
			toasty = ShadowToast.shownToastCount();
			s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null;) {
			s.append("started: ").append(i.getComponent() != null ? i.getComponent().getClassName() : i.toString()).append('\n');
		}
		System.out.print(s);
	}
}
