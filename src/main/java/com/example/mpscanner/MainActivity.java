/*
 * Drives a handheld barcode-scanner workflow that turns scans plus typed quantities into rows in a
 * SQL Server database, and can also update itself from a downloaded APK. Scans arrive as
 * broadcasts in barcodeDataReceiver. An employee badge must come first; then the receiver either
 * uploads an order code directly, takes a short code as a cecha number, or looks up a structured
 * QR code through testConnectToMsSQL. That lookup sets the shared fields qrcdata, mustBeCecha,
 * maxSzt and lastopszt, which the text watchers and BtnSend read before a record is built and
 * handed to UploadFiles. Every user action restarts a one-minute timer (TimerForNrPracDel) that
 * wipes this state. The scanner is claimed in onResume and released in onPause.
 */
package com.example.mpscanner;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class MainActivity extends Activity {
	    
	/**
	 * Log tag used by the Log.v calls that print the queries built in testConnectToMsSQL.
	 */
	private final static String TAG = "MPS";
	
	private final static boolean ShowLog = false;
	
	/**
	 * Set to the activity in onCreate; every Toast in generateSound is built from it.
	 */
	private Context ctx;
	
	/**
	 * Read once in onCreate. It is appended to every uploaded record and is the prefix of the
	 * myStamp key built in uploadDataToTable.
	 */
	private String macAddress;
	/**
	 * Raw text of the latest scan; cleared by the inactivity timer and after a send.
	 */
	private String data;
	/**
	 * Default shared preferences; the update menu item reads the download URL from here.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Completion receiver for an APK download. Non-null only while it is registered, so onDestroy
	 * and doUpdateAPK know whether to unregister it.
	 */
	private BroadcastReceiver receiver = null;
	private DownloadManager downloadManager;
	private Long downloadReference;
	
	private TextView textView;
	private TextView btmTView;

	/**
	 * Inactivity delay in milliseconds (60000 = one minute). Each startTimerRunnables call pushes
	 * the form reset back by this amount.
	 */
	private final static int delayTime = 60000;
	/**
	 * Request code passed to startActivityForResult when the settings screen is opened.
	 */
	public final static int RESULT_SETTINGS = 1;
	
	/**
	 * Upper bound for the quantity field, set by testConnectToMsSQL. Example: SZT 50 and ITEMS 30
	 * give 20, so typing 21 sounds an alarm and disables BtnSend. It drops back to 0 after a
	 * successful upload or a failed lookup.
	 */
	private int maxSzt = 0;
	/**
	 * LASTOPITMS from the lookup when the operation is not the first. It is -1 when that count was
	 * 0, which makes the quantity watcher show msgErrNoValidItems2 instead of msgErrNoValidItems.
	 */
	private int lastopszt =  0;
	private int testNr = 0;
	/**
	 * Cecha number returned by the QR lookup; 0 means the database gave none.
	 */
	private int cechaFromRS = 0;
	/**
	 * Whether a positive cecha is required before sending. The lookup clears it for most code
	 * types; a send and the inactivity reset set it back to true.
	 */
	private boolean mustBeCecha = true;
	/**
	 * Created during field initialisation on the main thread, so every posted runnable (timers,
	 * uploads, error cleanup) runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Timestamp extra of the latest scan. It goes into the uploaded record and into myStamp, and
	 * uploadDataToTable clears it.
	 */
	private String timestamp = "";
	/**
	 * Byte length of the latest scan. It decides between the short-code path (under 15) and the QR
	 * path, and is appended to uploads.
	 */
	private int dbs = 0;
	
	/**
	 * Last QR code that passed checkQrCodeStructure; empty means none is pending. BtnSend splits
	 * it to build the record.
	 */
	private String qrcdata = "";
	/**
	 * Department id compared with the resolved dzial. Only OP codes for their first, internal
	 * operation in this department keep the cecha requirement when isCecha is false.
	 */
	private static final String dzWOPM = "2348470CC50C4028BC3F0887BBA5DFB1";
    
    /**
     * Constant true, so generateSound always beeps as well as showing a toast.
     */
    private final static boolean genSnd = true; 
    /**
     * Alarm-stream tone generator at volume 10, created with the activity and released in
     * onDestroy.
     */
    private ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 10);
	
	/**
	 * Action the scanner is told to use for data intents in claimScanner; also the only action
	 * barcodeDataReceiver is registered for.
	 */
	private final static String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
	/**
	 * Broadcast actions and extras of the scanner service used by claimScanner, TimerAIM and
	 * releaseScanner.
	 */
	private final static String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	private final static String ACTION_CONTROL_SCANNER = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";
	private final static String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
	private final static String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
	private final static String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
	private final static String EXTRA_AIM = "com.honeywell.aidc.extra.EXTRA_AIM";
	private final static String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

	// Input Fields
	private EditText etIlosc;
	private EditText etCecha;
	private EditText etNrPracownika;

	private TextView tvLblIlosc;
	private TextView tvLblCecha;
	private TextView tvLbNrPracownika;

	private Button BtnSend;
	private Button BtnCechaOk;

	/**
	 * Static, so it outlives a recreated activity within the process. Holds the last valid cecha
	 * number so an OP lookup can prefill it.
	 */
	public static int lastcecha = 0;
		
	/**
	 * Handles scanner data in a fixed order: badge check, employee-number gate, ZP order codes,
	 * then short codes versus QR codes by byte length. Early returns skip the re-aim at the end.
	 */
	private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
	    
		@Override
		public void onReceive(Context context, Intent intent) {	
			final String intentAction = intent.getAction();
		
			if (ACTION_BARCODE_DATA.equals(intentAction)) {
				// Payloads without a version extra of at least 1 are ignored apart from re-arming
				// the aim.
				int version = intent.getIntExtra("version", 0);
				if (version >= 1) {
					data = "";
					data = intent.getStringExtra("data");
					
					byte[] dataBytes = intent.getByteArrayExtra("dataBytes");			
					// A scan without a byte payload counts as length 0 and skips all processing.
					dbs = dataBytes != null ? dataBytes.length : 0;
					
					if(dataBytes!=null && dbs>0){						
						timestamp = intent.getStringExtra("timestamp");
						
						// A badge has the form "number;two chars;GP". For example, "123;AB;GP"
						// fills the employee field with 123. Being 9 bytes, that badge then
						// reaches checkCecha, which returns 0 for it, so nothing else changes.
						testNr = checkPRC(data);
						if(testNr>0){
							
							startTimerRunnables();
							
							etNrPracownika.setText(""+testNr);
						}
						
						// Until a badge has filled the employee field, every other scan is
						// rejected with an alarm.
						if(etNrPracownika.getText().toString().equals("")){
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrEmplBarCode);
							return;
						}
						
						// Exceptions thrown while handling a "ZP;" code are swallowed, and
						// handling falls through to the length-based branches below.
						try{ // dla starych ZP co zaczynaja sie od ZP
						if(data.startsWith("ZP;")){
							
							if(checkZP(data)){
								startTimerRunnables();
								
								// Uploads the raw ZP scan unchanged, followed by the MAC, " NP:"
								// plus the employee number, and then the byte length and timestamp
								// separated by ";".
								UploadFiles(data+macAddress+
										" NP:"+etNrPracownika.getText().toString()+
										";"+dbs+";"+timestamp);
								return;
							}
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidZpOID);
							return;
						}
						}catch (Exception e) {
						
						}
						
						// Scans under 15 bytes are taken as a bare cecha number; anything
						// non-numeric gives 0 and is ignored.
						if(dbs<15){// mini kod
						
							testNr = checkCecha(data);
							if(testNr>0){
								lastcecha = testNr;	
								// Reads the field before it is overwritten so the new number can
								// be compared with the one already entered.
								int iCecha = checkCecha(etCecha.getText().toString());
								etCecha.setText(""+testNr);
								cechaVisibility(View.VISIBLE);
								startTimerRunnables();
								// If a different cecha replaces an earlier one while a cecha is
								// required, the user has to press BtnCechaOk before BtnSend shows
								// again.
								if (iCecha>0){
									if (testNr != iCecha ){
										if (mustBeCecha) {
											BtnCechaOk.setEnabled(true);
											BtnCechaOk.setVisibility(View.VISIBLE);
											BtnSend.setVisibility(View.INVISIBLE);
										}else{
											BtnCechaOk.setVisibility(View.INVISIBLE);
											BtnSend.setVisibility(View.VISIBLE);
										}
									}
								}
								
								// With no QR code scanned yet the user is prompted with msg05;
								// otherwise focus moves on to the quantity.
								if(qrcdata.equals("")){
									btmTView.setText(R.string.msg05);
								}else{										
									requestFocusForIlosc();	
								}								
							}							
							
						}else{ // normalny qr code
							
							// A valid QR needs ";" as its third character and more than four
							// fields. For example, "OP;a;b;c;d" splits into 5 fields and passes;
							// its two-letter prefix selects the query in testConnectToMsSQL.
							if (!checkQrCodeStructure(data)){
								generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrQrCode);
							}else{
								if(checkCecha(etCecha.getText().toString())<1){
									btmTView.setText(R.string.msg04);
								}else{
									btmTView.setText("");
								}																
								// Stored before the lookup, which runs synchronously. The input
								// fields are shown only after it returns, so ShowHideInputs sees
								// any cecha the lookup prefilled.
								qrcdata = data;
								testConnectToMsSQL(data);
								ShowHideInputs(View.VISIBLE);			
								etIlosc.setText("");
								startTimerRunnables();								
							}
						}
					}
				}				
				// Re-arms the scanner's aimer 200 ms after any barcode broadcast that did not
				// return early.
				startTimerAIM();
			}			
		}
		
		
		private boolean checkQrCodeStructure(String qrc) {
			boolean res = false;
			if(qrc.substring(2,3).equals(";") && qrc.split(";").length > 4){
				res = true;
			}
			return res;
		}
	};
		
	
	/**
	 * Inactivity reset: clears every input and the pending QR, restores the cecha requirement, and
	 * shows the badge field again, which a successful lookup hides.
	 */
	private final Runnable TimerForNrPracDel = new Runnable() {
		public void run(){
			etNrPracownika.setVisibility(View.VISIBLE);
			tvLbNrPracownika.setVisibility(View.VISIBLE);
			etNrPracownika.setText("");
			etCecha.setText("");
			etIlosc.setText(R.string.text0);
			qrcdata = "";
			data = "";
			textView.setText(R.string.testHint);
			textView.setTextColor(Color.BLACK);		
			cechaFromRS = 0;
			mustBeCecha = true;
			btmTView.setText(R.string.msg01);
			ShowHideInputs(View.INVISIBLE);
			// Drops any queued copy of this runnable so the reset runs once per timeout.
			mHandler.removeCallbacks(this);	
		}
	};
	
	
	private final Runnable TimerAIM = new Runnable() {
		public void run(){
			// Asks the scanner service to start aiming; TimerAIM and the textView click both send
			// this.
			sendBroadcast(new Intent(ACTION_CONTROL_SCANNER).putExtra(EXTRA_AIM, true));
		}	
	};
	
	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.main, menu);
		 return true;
	 }

	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean retVal = true;
		 
		 int id = item.getItemId();
		 switch(id) {
		 	case R.id.action_settings:
		 		// Opens the settings activity, passing the menu item id as the "menuID" extra.
		 		Intent i = new Intent(this, UstawieniaSterownikaActivity.class);
		        i.putExtra("menuID", id);
		        startActivityForResult(i, RESULT_SETTINGS);
		      break;
		    case R.id.action_update_app:
		    	// Starts the self-update from the URL stored under the ftp-update-dir preference
		    	// key, or from its default string resource.
		    	doUpdateAPK(
		    		prefs.getString(
		    				getString(R.string.prefKeyftpupdatedir), 
		    				getString(R.string.prefKeyftpupdatedir_def_val))
		    	);
		      break;
		    default:
		    	retVal = super.onOptionsItemSelected(item);
		 }
	 
		 return retVal;
	 }
	 
	 /**
	  * Asks WifiManager for the MAC of the current connection; onCreate calls it once.
	  */
	 private String getMACAdrr() {
	    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wInfo = wifiManager.getConnectionInfo();
	    return wInfo.getMacAddress();
	 }
	 
	 private void setStrictMode(){
		    // permitAll lets disk and network calls run on the main thread, where every database
		    // query in this activity runs.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	        
	        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
	 }

	 /**
	  * Wires the quantity field. On each edit it re-checks the cecha requirement and the maxSzt
	  * limit, and enables BtnSend only when checkValues also passes.
	  */
	 private void initUI_Ilosc() {
		tvLblIlosc = (TextView) findViewById(R.id.tvIlosc);	
		etIlosc = (EditText) findViewById(R.id.etIlosc);
		etIlosc.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int ilosc = 0;
				try {
					// Non-numeric or empty text counts as 0.
					ilosc = Integer.parseInt(etIlosc.getText().toString()); 
				} catch (Exception e) {
				}
				
				// warC is true when no cecha is required or when a positive one has been entered.
				boolean warC = true;
				if(mustBeCecha){
					int cecha = 0;
					try {
						cecha = Integer.parseInt(etCecha.getText().toString()); 
					} catch (Exception e) {
					}
					warC = cecha>0;
				}
				
				if (ilosc == 0 && warC == true){
					requestFocusForIlosc();
				}
				
				if(ilosc==0 && warC==false){
					btmTView.setText(R.string.msg04);
				}

				if(ilosc>0 && warC==false){
					btmTView.setText(R.string.msg04);
				}				
				
				if(ilosc>0 && warC==true){
					btmTView.setText("");
				}

				if(ilosc>0){
					
					// Quantities above maxSzt always disable sending. The message depends on
					// whether lastopszt marked an empty previous operation with -1.
					if(ilosc>maxSzt){
						if(lastopszt==-1){
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidItems2);
						}else{
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidItems);
						}												
						BtnSend.setEnabled(false);
					}else{
						BtnSend.setEnabled(checkValues());
					}
				}				
				
				// Each keystroke restarts the one-minute inactivity reset.
				startTimerRunnables();
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}
	
	
	/**
	 * Enables or disables the accept-cecha button. With a valid cecha and no QR code yet, the
	 * prompt asks for the QR scan (msg05).
	 */
	private void chkCecha(boolean enbl){
		BtnCechaOk.setEnabled(enbl);				
		if (!enbl) {
			btmTView.setText(R.string.msg04);
		}else{
			if(qrcdata.equals("")){
				btmTView.setText(R.string.msg05);
			}
		}
	}

	/**
	 * Wires the cecha field. A non-numeric or zero value sounds an alarm; a valid one is stored in
	 * lastcecha. Each edit with a cecha required shows the accept button and hides BtnSend.
	 */
	private void initUI_Cecha() {
		tvLblCecha = (TextView) findViewById(R.id.tvCecha);
		etCecha = (EditText) findViewById(R.id.etCecha);
		etCecha.setText("");
		etCecha.addTextChangedListener(new TextWatcher() {
			// Shared by both callbacks and kept between edits. It holds the last checkCecha
			// result, where 0 means invalid.
			int _res = 0;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.toString().length()>0) {
					try {
						_res = checkCecha(s.toString());
					} catch (Exception e) {
					}
				
					if (_res ==0) {
						chkCecha(false);
						generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrCechaCode);
					}else{
						lastcecha = _res;
						chkCecha(true);					
					}
				}else{
					chkCecha(false);
				}

				// With mustBeCecha set, every edit forces a new confirmation through BtnCechaOk.
				isCecha(1);
				BtnSend.setEnabled(checkValues());
				startTimerRunnables();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					_res = checkCecha(s.toString());	
				} catch (Exception e) {
				
				}
				
				// After an invalid non-empty value is typed, focus jumps to the quantity field.
				if (_res==0){
					if(s.length()>0){
						requestFocusForIlosc();
					}
				}
			}
		});
		
	}
	
	
	private void initUI_ZP() {
		
	}

	private void initUI_NrPracownika() {
		tvLbNrPracownika = (TextView) findViewById(R.id.tvNrPracownika);
		etNrPracownika = (EditText) findViewById(R.id.etNrPracownika);
		etNrPracownika.setText("");
		
		
	}
	
	/**
	 * typ 0 means the cecha was accepted: BtnSend is shown and the quantity field is focused. Any
	 * other value shows only the accept button. Without a cecha requirement BtnSend is always
	 * shown.
	 */
	private void isCecha(int typ){
		if (mustBeCecha) {
			if (typ ==0) {
				BtnCechaOk.setVisibility(View.INVISIBLE);
				BtnSend.setVisibility(View.VISIBLE);
				etIlosc.requestFocus();
			}else{
				BtnCechaOk.setVisibility(View.VISIBLE);
				BtnSend.setVisibility(View.INVISIBLE);
			}		
		}else{
			BtnCechaOk.setVisibility(View.INVISIBLE);
			BtnSend.setVisibility(View.VISIBLE);
			etIlosc.requestFocus();
		}
		
	}
	
	/**
	 * The accept-cecha button restarts the inactivity timer and switches to send mode through
	 * isCecha(0).
	 */
	private void initUI_BtnAcceptCecha() {
						
		BtnCechaOk = (Button) findViewById(R.id.button1);
		BtnCechaOk.setEnabled(true);
		BtnCechaOk.setText(R.string.btnAkcptCecha);
		
		BtnCechaOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startTimerRunnables();
				isCecha(0);
			}
		});
		
	}

	/**
	 * BtnSend starts disabled; the watchers enable it. On click it re-validates, checks the
	 * material group for cecha codes, builds the record from qrcdata and queues the upload.
	 */
	private void initUI_BtnSend() {
						
		BtnSend = (Button) findViewById(R.id.button);
		BtnSend.setEnabled(false);
		BtnSend.setText(R.string.btnSend);
		
		BtnSend.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(checkValues()){
					
					int _cecha = 0;
					int war = 1;
					try {
						_cecha = Integer.parseInt(etCecha.getText().toString()); 
					} catch (Exception e) {
					}
					
					if(mustBeCecha){
						// testTypMaterialu returns 1 only for OP codes whose groups match, or
						// whose group is "MI". Any other result leaves the form untouched.
						war = testTypMaterialu(qrcdata, _cecha);
					}
										
					if (war ==1) {
						ShowHideInputs(View.INVISIBLE);
						
						boolean send = false;
						String[] aDta = qrcdata.split(";");		
						try {
							// A second QR field equal to "1" blocks sending with msgErrNoValidZp.
							// A QR with fewer than two fields also leaves send false.
							if(aDta[1].equals("1")){
								send = false;
							}else{
								send = true;
							}							
						} catch (Exception e) {
						}					
								
						if (send){	// akcept
							
							startTimerRunnables();
							
							// Example: QR "OP;Z;D;O;3", quantity 5 and cecha 7 give
							// "OP;Z;D;O;3;5;7;<mac> NP:<employee>;;<dbs>;<timestamp>". The empty
							// slot takes the sixth QR field when there is one.
							String strToSend =	aDta[0]+";"+
												aDta[1]+";"+
												aDta[2]+";"+
												aDta[3]+";"+
												aDta[4]+";"+
												etIlosc.getText().toString()+";"+
												etCecha.getText().toString()+";"+
												macAddress+" NP:"+etNrPracownika.getText().toString()+
												";"+";"+dbs+";"+timestamp;
							
							
							if(aDta.length>5){
								
								strToSend =	aDta[0]+";"+
										aDta[1]+";"+
										aDta[2]+";"+
										aDta[3]+";"+
										aDta[4]+";"+
										etIlosc.getText().toString()+";"+
										etCecha.getText().toString()+";"+
										macAddress+" NP:"+etNrPracownika.getText().toString()+
										";"+aDta[5]+";"+dbs+";"+timestamp;							
								
							}

							UploadFiles(strToSend);
							
						}else{
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrNoValidZp);
							timestamp = "";
						}
						
						// timestamp is not cleared on the send path, because the queued upload
						// reads it to build myStamp and clears it itself.
						dbs = 0;
						data = "";
						qrcdata = "";
						etIlosc.setText(R.string.text0);
						textView.setText(R.string.testHint);
						textView.setTextColor(Color.BLACK);
						btmTView.setText(R.string.msg03);
						cechaFromRS = 0;
						mustBeCecha = true;
					}
				}								
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Order matters: the strict-mode relaxation and ConnectionClass.ctx must be in place
		// before any database call, and the MAC is read once here.
		ctx = this;
		setStrictMode();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ConnectionClass.ctx = getApplicationContext();
		macAddress = getMACAdrr();
		
		setContentView(R.layout.activity_main);		
		textView = (TextView) findViewById(R.id.textView);		
		// Tapping the top text view triggers the scanner aimer, just as TimerAIM does.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent(ACTION_CONTROL_SCANNER).putExtra(EXTRA_AIM, true));
				return;
			}
		});
		btmTView = (TextView) findViewById(R.id.textView2);

		// Both buttons must be initialised before ShowHideInputs; the text watchers use them only
		// once text changes.
		initUI_NrPracownika();
		initUI_ZP();
		initUI_Ilosc();
		initUI_Cecha();
		initUI_BtnSend();
		initUI_BtnAcceptCecha();		
		
		ShowHideInputs(View.INVISIBLE);
	}
	
	@Override
    protected void onDestroy() {
		// Frees the tone generator and unregisters a still-pending update receiver.
		toneG.release();
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
        super.onDestroy();
    }

	/**
	 * Quantity must parse to more than 0, and the cecha as well while mustBeCecha is set.
	 * Unparsable text counts as 0.
	 */
	private boolean checkValues() {
		int ilosc = 0;
		int cecha = 0;
		boolean retVal = false;
		
		try {
			ilosc = Integer.parseInt(etIlosc.getText().toString());	
		} catch (Exception e) {
		}		
		try {
			cecha = Integer.parseInt(etCecha.getText().toString());	
		} catch (Exception e) {
		}
		
		if(mustBeCecha){
			retVal = ilosc>0 && cecha>0;
		}else{
			retVal = ilosc>0;
		}		
		return retVal;
	}

	/**
	 * Showing the inputs focuses the quantity when a positive cecha is present, otherwise the
	 * cecha field. The buttons are only hidden here; other code decides when each one is shown.
	 */
	private void ShowHideInputs(int visibility) {
		cechaVisibility(visibility);		
		
		tvLblIlosc.setVisibility(visibility);
		etIlosc.setVisibility(visibility);		
		
		if (visibility == View.VISIBLE) {
			int cecha = 0;
			try {
				cecha = Integer.parseInt(etCecha.getText().toString());	
			} catch (Exception e) {
			}
			
			if(cecha>0)	{
				etIlosc.requestFocus();
			}else{
				etCecha.requestFocus();
			}
			btmTView.setText(R.string.msg04);
		}
		
		if (visibility == View.INVISIBLE) {
			BtnSend.setVisibility(visibility);
			BtnCechaOk.setVisibility(visibility);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered in onResume and unregistered in onPause, so scans reach the activity only
		// while it is in the foreground.
		registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
		claimScanner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(barcodeDataReceiver);
		releaseScanner();
	}

	private void claimScanner() {
		Bundle properties = new Bundle();
		// These properties make the scanner deliver each read as a broadcast with
		// ACTION_BARCODE_DATA, which barcodeDataReceiver handles.
		properties.putBoolean("DPR_DATA_INTENT", true);
		properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
		sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
				.putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
				.putExtra(EXTRA_PROFILE, "DEFAULT")
				.putExtra(EXTRA_PROPERTIES, properties));
	}

	private void releaseScanner() {
		sendBroadcast(new Intent(ACTION_RELEASE_SCANNER));
	}
	
	private void setText(final String text) {
		if (textView != null) {
		    // Posts the update to the UI thread and resets the colour to black, undoing the red
		    // that commErr applies.
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    textView.setTextColor(Color.BLACK);
			    textView.setText(text);
			}
		    });
		}
	}
	
	private void UploadFiles(final String dane) {
		Runnable runSendToSQL = new Runnable() {
			@Override
			public void run() {
				try {
					uploadDataToTable(dane);					
				} catch (Exception e1) {
					generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrDataSend);
				}
			}
		};
		// Posted to the front of the main-thread queue, so the insert runs after the current
		// callback returns and ahead of queued timers. Any exception becomes the msgErrDataSend
		// alarm.
		mHandler.postAtFrontOfQueue(runSendToSQL);		
	}
	
	private void mBeep(int tone, int duration) {
		try {
			// Tone failures are ignored so feedback never interrupts the flow.
			toneG.startTone(tone, duration);
		} catch (Exception e) {
		}
	}
		
	/**
	 * Shows the message as a long toast from a string resource and, since genSnd is true, also
	 * plays the tone.
	 */
	private void generateSound(int tone, int duration, int idtext) {
		Toast.makeText(ctx,idtext, Toast.LENGTH_LONG).show();
		if(genSnd){
			mBeep(tone, duration);	
		}
	}
	
	/**
	 * Same as the resource-id overload, for text built at runtime.
	 */
	private void generateSound(int tone, int duration, String text) {
		Toast.makeText(ctx,text, Toast.LENGTH_LONG).show();
		if(genSnd){
			mBeep(tone, duration);	
		}
	}

	/**
	 * Returns the badge number, or 0 if any part is missing or wrong. It restarts the inactivity
	 * timer and shows msg02 on success.
	 */
	private int checkPRC(final String s) {
		int res = 0;
		int numer = 0;
		boolean warIN = false;
		boolean warGP = false;
		final String[] arr = s.split(";");
		
		try {
			numer = Integer.parseInt(arr[0]);	
		} catch (Exception e) {
		}
				
		try {
			// The second badge field must be exactly two characters long.
			if(arr[1].length() ==2){
				warIN =true;
			}else{
				warIN =false;
			}	
		} catch (Exception e) {
		}
		

		try {
			warGP = arr[2].equals("GP");	
		} catch (Exception e) {
		}
		
		if(numer>0 && warGP && warIN ){
			startTimerRunnables();
			res = numer;
			btmTView.setText(R.string.msg02);
		}
		
		return res;		
	}
	
	/**
	 * Trims and parses. Null or non-numeric input returns 0, and negative numbers come back
	 * negative, which is why callers test for a value above 0.
	 */
	private int checkCecha(final String _s) {
		int i = 0;
		try {
			i = Integer.parseInt(_s.trim());
		} catch (Exception e) {
		}		
		return i;
	}
	
	
	/**
	 * Accepts "ZP;<more than 30 chars>;<more than 30 chars>;<one char>". Missing fields leave
	 * their flag false, and success shows msg03.
	 */
	private boolean checkZP(String _s) {
		boolean res = false;
		boolean war1 = false;
		boolean war2 = false;
		boolean war3 = false;
		boolean war4 = false;
		
		String[] arr = _s.split(";");
		
		try {
			war1 = arr[0].equals("ZP");	
		} catch (Exception e) {
		}
			
		try {
			if(arr[1].length() >30){
				war2 =true;
			}else{
				war2 =false;
			}	
			
		} catch (Exception e) {
		}
			
		try {
			if(arr[2].length() >30){
				war3 =true;
			}else{
				war3 =false;
			}	
			
		} catch (Exception e) {
		}
		
		try {
			if(arr[3].length() ==1){
				war4 =true;
			}else{
				war4 =false;
			}				
		} catch (Exception e) {
	     }
		
		if(    war1 
			&& war2 
			&& war3 
			&& war4){
			
			res = true;
			
		}
		
		
		if(res){
			btmTView.setText(R.string.msg03);
		}
			
		return res;
	}

	/**
	 * Cecha inputs are shown only while mustBeCecha is set, but they are always hidden on request.
	 */
	private void cechaVisibility(int visibility) {
		if(visibility==View.VISIBLE){
			if(mustBeCecha){
				tvLblCecha.setVisibility(visibility);
				etCecha.setVisibility(visibility);
			}
		}else{
			tvLblCecha.setVisibility(visibility);
			etCecha.setVisibility(visibility);
		}
		
	}
	
	private void updateAPK(final String loadfrom) {
		try {
			// Deletes earlier downloads whose names start with "MPScanner" from the app's external
			// downloads folder. Any failure here, such as a missing folder, is ignored.
			File[] files = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
			for (File f : files) {
				if(f.getName().startsWith("MPScanner")){
					f.getAbsoluteFile().delete();
				}
			}			
		} catch (Exception e) {
		}		

		try {
			
			String filename = getText(R.string.updateAppFileName).toString().trim();
			Uri Download_Uri = Uri.parse(loadfrom);
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
			//Set the title of this download, to be displayed in notifications (if enabled).
			request.setTitle(filename);
			//Set a description of this download, to be displayed in notifications (if enabled)
			request.setDescription(getText(R.string.updateAppDescription));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);
			// The file name comes from resources and must match the path the completion receiver
			// rebuilds.
			request.setDestinationInExternalFilesDir(this,	Environment.DIRECTORY_DOWNLOADS, filename);
			// get download service and enqueue file
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			downloadReference = downloadManager.enqueue(request);
		} catch (Exception e) {
			// If enqueueing fails, the completion receiver is unregistered and cleared so
			// onDestroy will not unregister it again.
			Toast.makeText(ctx,R.string.updateAppNoApp, Toast.LENGTH_LONG).show();
			if(receiver!=null){
				unregisterReceiver(receiver);
				receiver = null;	
			}					
		}
	}
	
	/**
	 * Registers the completion receiver before starting the download, so the completion broadcast
	 * cannot arrive unhandled. Any earlier receiver is unregistered first.
	 */
	private void doUpdateAPK(final String fromurl){
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		//set BroadcastReceiver to install app when .apk is downloaded
		receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	try {
                    String action = intent.getAction();
                    if ( DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) ) {
                        Bundle extras = intent.getExtras();
                        DownloadManager.Query q = new DownloadManager.Query();
                        // Looks up the status of the download named in the broadcast; a missing
                        // row leaves the status at 0, which is treated as a failure.
                        q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                        Cursor c = downloadManager.query(q);

                        int status = 0; 
                        if (c.moveToFirst()) {
                         status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        }
                        c.close();

                        if(status==DownloadManager.STATUS_SUCCESSFUL) {
                            String fullpth = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"
                            +getText(R.string.updateAppFileName).toString().trim();
                            PackageInfo info = getPackageManager().getPackageArchiveInfo(fullpth, PackageManager.GET_SIGNATURES);
                            // Installs only an archive with the same package name and signatures
                            // as this app and a strictly higher versionCode.
                            if(isSameSigner(info) && checkForUpdate(info.versionCode)){
                            	Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                intent2.setDataAndType(Uri.fromFile(new File(fullpth)), "application/vnd.android.package-archive");
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                                
                                // After handing the APK to the installer, the receiver is removed
                                // and the activity finishes.
                                unregisterReceiver(receiver);
            					if(receiver!=null){
            						receiver = null;	
            					}	
            					finish();
                            }else{
                            	Toast.makeText(ctx,R.string.updateAppNoApp, Toast.LENGTH_LONG).show();
                            	return;
                            }
                        }else{
                        	Toast.makeText(ctx,R.string.updateAppNoApp, Toast.LENGTH_LONG).show();
                        	return;
                        }
                    }
				} catch (Exception e) {
				}
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // kick off download; the receiver installs the app when it completes
        updateAPK(fromurl);
	}
	
	/**
	 * False if the archive could not be parsed, has another package name, or has no signatures.
	 * Otherwise both signature arrays must be equal element by element, in order.
	 */
	private boolean isSameSigner(final PackageInfo archive){
		if (archive == null || !getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo own = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * True only when the archive's versionCode is higher; an equal version is not an update.
	 */
	private boolean checkForUpdate(final int newver){
		boolean res = false;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			int verCode = pInfo.versionCode;
			if (verCode < newver){
				res =true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	// doubles single quotes so a value can be placed inside an SQL string literal
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Inserts one record, then runs a stored procedure keyed by myStamp. qErr becomes false only
	 * if both steps succeed, so an insert that affects a row count other than 1 ends in commErr's
	 * generic alarm. With no connection, two generic alarms sound.
	 */
	private void uploadDataToTable(final String dane) {		
		String sErr = "";
		// Error code 20 identifies this step in commErr's message.
		int cErr = 20;
		boolean qErr = true;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();

		if (con == null) {
			generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrDataSend);
		} else {
			try {				

				// do adresu MAC dodawany jest przez myślnik timestamp
				String myStamp = macAddress+"-"+timestamp;
				String query = "INSERT INTO dbo.V01_BZR_98041 (Dane,_UserName, myStamp) VALUES "
						+ "('"+sqlText(dane)+"','"+sqlText(macAddress)+"','"+sqlText(myStamp)+"')";

				Statement st = con.createStatement();					
				if(st.executeUpdate(query) == 1){
					query = "EXEC dbo.DataFromTableScannersOneZBwKOOP '"+sqlText(myStamp)+"'";
					try {
						st.execute(query);
						qErr = false;							
						generateSound(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 1000, R.string.msgOkDataSend);
					} catch (SQLException ex) {
						qErr = true;
						sErr = ex.getMessage();
					}
				}
								
				st.cancel();
				con.close();
				// The limit is reset only on this success path, so a later quantity needs a fresh
				// lookup.
				maxSzt = 0;

			} catch (SQLException ex) {
				qErr = true;
				sErr = ex.getMessage();
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
		commErr(qErr,cErr,sErr);
		
		// Cleared on every outcome, so the next scan must supply its own timestamp.
		timestamp = "";
	}
		

	/**
	 * For OP codes, compares the material group of the detail in the third QR field (GM1) with the
	 * group of the entered cecha (GM2). Returns 1 on a match and 0 otherwise, including when there
	 * is no connection.
	 */
	private int testTypMaterialu(String qrcode, final int cecha){
		
		String q1 = "";
		String sErr = "";
		boolean qErr = false;
		int res =0;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		
		if (con!= null){
			
			String[] aqrc = qrcode.split(";");
			switch (aqrc[0]){
		
			case "OP":
			{
				int cErr = 10;
				
				try {
					q1 = "SELECT dbo.getBOMgrupaMAT('"+sqlText(aqrc[2])+"') AS GM1,"
						+" dbo.getBOMNazwaMAT('"+sqlText(aqrc[2])+"') AS NM1,"
						+" dbo.getCECHAgrupaMAT("+cecha+") AS GM2";
					
					Statement st = con.createStatement();
					ResultSet rs = st.executeQuery(q1);
					if(rs!=null){
						rs.next();			
						String m1 = rs.getString("GM1");
						String m2 = rs.getString("GM2");	
						// Group "MI" needs no cecha: the requirement and lastcecha are cleared and
						// the groups are forced to match.
						if(m1.equals("MI")){
							m2 = m1;
							mustBeCecha = false;
							lastcecha = 0;
							etCecha.setText("");
						}
						String nme = rs.getString("NM1");						
						
						rs.close();				
						st.cancel();
						con.close();
						
						if(m1.equals(m2)){
							res = 1;
						}else{
							res = 0;
							int toneDuration = 1000;
							// Plays a 1000 ms alarm with the material name NM1 in the message.
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, toneDuration,"Błędna cecha. To nie jest "+nme);
						}
					}						
				} catch (SQLException ex) {
					qErr = true;
					sErr = ex.getMessage();
				}
				commErr(qErr,cErr,sErr);
				break;
			}
			}
			try {
				con.close();
			} catch (SQLException ex) {
			}
		}
		
		return res;
	}


	/**
	 * Looks up the Oidszp that contains oidzp within department oiddz. With no row, or no
	 * connection, oidzp comes back unchanged; on an SQL error the result is "".
	 */
	private String getListZP(String oidzp, String oiddz) {
		
		String q1 = "";
		String sErr = "";
		boolean qErr = false;
		String res = oidzp;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		
		if (con!= null) {
			
			int cErr = 21;
			
			try {				
				q1 = "select Oidszp FROM V01_BZR_98053 WHERE V01_BZR_98053.OIDDZ='"+oiddz+"' AND V01_BZR_98053.Oidszp LIKE '%' +'"+oidzp+"'+ '%'";
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(q1);
				rs.getRow();
				if(rs!=null){
					if(rs.next()){
						res = rs.getString("Oidszp");			
					}			
	
					rs.close();				
					st.cancel();
					con.close();
				}						
			} catch (SQLException ex) {
				qErr = true;
				res = "";
				sErr = ex.getMessage();
				try {
					con.close();
				} catch (SQLException e) {
				}
			}

			commErr(qErr,cErr,sErr);
		}
		return res;
	}


	
	/**
	 * Runs a caller-built query and returns the "dzial" column of its first row. No row, an SQL
	 * error or no connection gives "".
	 */
	private String getDzial(final String qry) {
		String q1 = "";
		String sErr = "";
		boolean qErr = false;
		String res = "";
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		if (con!= null) {
			int cErr = 30;
			try {				
				q1 = qry; 				 
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(q1);
				rs.getRow();
				if(rs!=null){
					if(rs.next()){
						res = rs.getString("dzial");							
					}
					rs.close();				
					st.cancel();
					con.close();
				}
			} catch (SQLException ex) {
				qErr = true;
				res = "";
				sErr = ex.getMessage();
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
			commErr(qErr,cErr,sErr);
		}
		return res;
	}


	/**
	 * Resolves the department for the QR code, replaces its order id with the full Oidszp, and
	 * runs the query for its two-letter type. From the row it sets the cecha rules, the displayed
	 * header and maxSzt. Errors go through commErr with a per-type code.
	 */
	private void testConnectToMsSQL(final String qrcode) {
		String q = "";
		String q3 = "";
		String sErr = "";
		int cErr = 0; 
		boolean qErr = false;
		String dzial = "";
		boolean mCecha = false;
		int lp = 0;
		String queryDZ = "";
		boolean operr = false; // czy wystąpił błąd, to znaczy że bierzemy inne zapytanie
		
		String[] aqrc = qrcode.split(";");
		// the scanned values are placed inside SQL string literals below
		for (int i = 0; i < aqrc.length; i++) {
			aqrc[i] = sqlText(aqrc[i]);
		}
		
		// getting dzial
		switch (aqrc[0]) {		
			// AK resolves the department from fields 1 to 3. MK and MS take it from field 3 and OA
			// from field 2; other types leave it "".
			case "AK":
				queryDZ = "SELECT vOperacjeAkcForZP.OIDDZ AS dzial"+
						" FROM v01_bzr_98002 left join dbo.vOperacjeAkcForZP on dbo.vOperacjeAkcForZP.OIDA = v01_bzr_98002.Oidartykulu"+ 
						" WHERE v01_bzr_98002._OID='"+aqrc[1]+"'"+
						" AND dbo.vOperacjeAkcForZP.OIDD='"+aqrc[2]+
						"' AND dbo.vOperacjeAkcForZP.OIDO='"+aqrc[3]+"'";
				dzial = getDzial(queryDZ);	
				break;
				
			case "MK":
				dzial = aqrc[3];
				break;
				
			case "MS":
				dzial = aqrc[3];
				break;
				
			case "OA":
				dzial = aqrc[2];
				break;
				
			case "OP":
				queryDZ = "SELECT  isnull(v01_bzr_98006.oiddzialu,'OPERR') AS dzial"+
						" FROM v01_bzr_98002 left join v01_bzr_98009 on v01_bzr_98009._OID='"+aqrc[2]+"'"+
						" left join v01_bzr_98006 on v01_bzr_98006.Oiddetalu= v01_bzr_98009._OID AND v01_bzr_98006.Oidoperacji='"+aqrc[3]+"'"+
						" left join v01_bzr_98004 on v01_bzr_98004._OID=v01_bzr_98006.Oidoperacji"+
						" WHERE v01_bzr_98002._OID='"+aqrc[1]+"'";				
				dzial = getDzial(queryDZ);
				// OPERR is the isnull fallback value, meaning the first table had no department
				// for this operation; the query is retried against the second table.
				if (dzial.equals("OPERR")){
					queryDZ = "SELECT isnull(v01_bzr_98013.oiddzialu,'OPERR') AS dzial"+
							" FROM v01_bzr_98002"+
							" left join v01_bzr_98009 on v01_bzr_98009._OID='"+aqrc[2]+"'"+
							" left join v01_bzr_98013 on v01_bzr_98013.Oidartykulu= v01_bzr_98009.Oidartdet AND v01_bzr_98013.Oidoperacji='"+aqrc[3]+"'"+
							" left join v01_bzr_98004 on v01_bzr_98004._OID=v01_bzr_98013.Oidoperacji"+
							" WHERE v01_bzr_98009.Oidartdet<>''"+
							" AND v01_bzr_98002._OID='"+aqrc[1]+"'";
					dzial = getDzial(queryDZ);
					
				}
				break;

			case "SP":
				queryDZ = "SELECT dbo.fZlecProcSpawanieAll_2.OIDDZ AS dzial FROM v01_bzr_98002 LEFT JOIN dbo.fZlecProcSpawanieAll_2((select oidartykulu from v01_bzr_98002 WHERE _OID='"+aqrc[1]+"')) ON OIDO='"+aqrc[3]+"' AND Isnull(OIDAPA,oidart)='"+aqrc[2]+"' WHERE v01_bzr_98002._OID='"+aqrc[1]+"' AND OIDO='"+aqrc[3]+"'";
				dzial = getDzial(queryDZ);				
	            break;
	
			default:
				break;
		}
		
		// From here on, field 1 holds the matched Oidszp instead of the scanned value.
		aqrc[1] = getListZP(aqrc[1],dzial);	

		if (aqrc[1]!= "") {		
			ConnectionClass connectionClass = new ConnectionClass();
			Connection con = connectionClass.CONN();			
			
			if (con == null) {
				qErr = true;
			} else {			
				try {
					// lp starts as QR field 4, or 0 if that is not a number. MK, MS, OA and SP
					// replace it with constants above 1, so they always use the previous-operation
					// limit; OP replaces it with the row's kol.
					lp = Integer.parseInt(aqrc[4]);
				} catch (Exception e) {
				}
					
				switch (aqrc[0]) {
								
				case "AK":
				{
					cErr = 1;
					// AK, MS, OA and SP drop the cecha requirement and show BtnSend at once. MK
					// leaves both as they are.
					mustBeCecha = false;
					BtnSend.setVisibility(View.VISIBLE);
					cechaVisibility(View.INVISIBLE);					
					
					q = "SELECT 0 as kol"
						+", '' AS Cecha"
						+", 0 AS isCecha"
						+", 0 as Zew"
						+", 'ZP:'+ dbo.getOpInfoToSnr('"+aqrc[1]+"')+' '+ v01_bzr_98007.NazwaTowaru+'\n'+v01_bzr_98004.Nazwa AS RYS"
						+",sum(dbo.getProcessingCnt(v01_bzr_98002._OID,v01_bzr_98004._OID,'"+aqrc[2]+"')) AS ITEMS"
						+",Sum(IloscSztuk*vOperacjeAkcForZP.ILOSC) AS SZT"
						+",vOperacjeAkcForZP.OIDDZ AS dzial"
						+",Sum(dbo.getProcessingCnt2(v01_bzr_98002._OID,"+lp+",'"+aqrc[2]+"')) AS LASTOPITMS"
						+" FROM v01_bzr_98002"
						+" left join dbo.vOperacjeAkcForZP on dbo.vOperacjeAkcForZP.OIDA = v01_bzr_98002.Oidartykulu"
						+" left join v01_bzr_98021 on v01_bzr_98021._OID = dbo.vOperacjeAkcForZP.OIDD"
						+" left join v01_bzr_98007 on v01_bzr_98007._OID = v01_bzr_98021.Oidtowaruses"
						+" left join v01_bzr_98004 on v01_bzr_98004._OID = dbo.vOperacjeAkcForZP.OIDO"
						+" WHERE"
						+" '"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%'"
						+" AND dbo.vOperacjeAkcForZP.OIDD='"+aqrc[2]+"'"
						+" AND dbo.vOperacjeAkcForZP.OIDO='"+aqrc[3]+"'"
						+" GROUP BY vOperacjeAkcForZP.OIDDZ,v01_bzr_98007.NazwaTowaru,v01_bzr_98004.Nazwa";
					
					Log.v(TAG,"AK query="+q);
				}
					break;
					
				case "MK":
				{
					cErr = 6;
					lp = 4000;
					dzial = aqrc[3];
					q = "SELECT 0 as kol, '' dzial, '' AS Cecha, 0 AS isCecha,0 as Zew, SUM(v01_bzr_98002.iloscsztuk) SZT,"+
							" 'ZP:'+dbo.getOpInfoToSnr('"+aqrc[1]+"')+'\nrys.'+ v01_bzr_98003.NumerRysunku + '\n'+V01_BZR_98004.Nazwa AS RYS,"+
							" SUM(isnull(dbo.getProcessingCnt( v01_bzr_98002._OID,V01_BZR_98004._OID,v01_bzr_98002.Oidartykulu),0)) AS ITEMS ,"+
							" SUM(dbo.checkMK(v01_bzr_98002._OID,'"+aqrc[3]+"',v01_bzr_98002.Oidartykulu)) AS LASTOPITMS"+
							" FROM v01_bzr_98002"+
							" LEFT JOIN v01_bzr_98003 ON v01_bzr_98003._OID=v01_bzr_98002.Oidartykulu"+
							" LEFT JOIN ZP_TEST ON  OIDZP=v01_bzr_98002._OID AND OIDD=v01_bzr_98002.Oidartykulu  AND OIDU='A245BDADFBAB4520BD312140F4531A95' " +
							" LEFT JOIN V01_BZR_98004 ON V01_BZR_98004._OID=ZP_TEST.OIDO"+
							" WHERE '"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%'"+
							" group by V01_BZR_98002.Oidartykulu, v01_bzr_98003.NumerRysunku, V01_BZR_98004.Nazwa ORDER by ITEMS DESC";
					
					Log.v(TAG,"MK query="+q);

				}
					break;
					
				case "MS":
				{
					cErr = 4;
					dzial = aqrc[3];
					lp = 2000;
					mustBeCecha = false;
					BtnSend.setVisibility(View.VISIBLE);
					cechaVisibility(View.INVISIBLE);
					
					q = "SELECT 0 as kol"+
						",'' dzial, '' AS Cecha, 0 AS isCecha"+
						",0 as Zew"+
						",'ZP:'+ dbo.getOpInfoToSnr('"+aqrc[1]+"')+' rys.'+ isNull(v01_bzr_98009.NrRysunku,dbo.getArtRys('"+aqrc[2]+"')) + '\nMontaż i p.do spawania' AS RYS,"+
						"SUM(dbo.getCntDetInMainArtSP(v01_bzr_98002.Oidartykulu,'"+dzial+"','"+aqrc[2]+"') * v01_bzr_98002.iloscsztuk) SZT,"+
						"sum(isnull(dbo.getProcessingCnt( v01_bzr_98002._OID,V01_BZR_98004._OID,'"+aqrc[2]+"'),0)) AS ITEMS,"+
						"sum(isnull(dbo.checkForMS(v01_bzr_98002._OID,'"+dzial+"','"+aqrc[2]+"'),0)) AS LASTOPITMS"+
						" FROM v01_bzr_98002"+
						" LEFT JOIN v01_bzr_98003 ON v01_bzr_98003._OID=v01_bzr_98002.Oidartykulu"+
						" LEFT JOIN V01_BZR_98009 ON v01_bzr_98003._OID=v01_bzr_98009.Oidartykulu AND V01_BZR_98009._OID='"+aqrc[2]+"'"+
						" LEFT JOIN V01_BZR_98004 ON V01_BZR_98004._OID='3106BD97ECB148C6A2E67395CE0BDFC5'"+
						" WHERE"+
						"'"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%'"+ 
					 " group by V01_BZR_98002.Oidartykulu,V01_BZR_98009._OID, v01_bzr_98009.NrRysunku";
					Log.v(TAG,"MS query="+q);
				}
					break;
					
				case "OA":
				{
					cErr = 3;
					dzial = aqrc[2];
					lp = 1000;
					mustBeCecha = false;
					BtnSend.setVisibility(View.VISIBLE);
					cechaVisibility(View.INVISIBLE);
					
					q = "SELECT 0 as kol,'' dzial, '' AS Cecha, 0 AS isCecha, 0 as Zew,"+
							" 'ZP:'+ dbo.getOpInfoToSnr('"+aqrc[1]+"')+' rys.'+ v01_bzr_98003.NumerRysunku+'\n'+v01_bzr_98004.Nazwa AS RYS,"+
							" sum(dbo.getProcessingCntOP(v01_bzr_98002._OID,'"+aqrc[2]+"',v01_bzr_98004._OID)) AS ITEMS,"+
							" SUm(v01_bzr_98002.IloscSztuk) AS SZT,"+
							" SUm(isnull(dbo.checkOA(v01_bzr_98002._OID,'"+aqrc[2]+"',v01_bzr_98004._OID),0)) AS LASTOPITMS"+
							" FROM v01_bzr_98002"+
							" left join v01_bzr_98003 on v01_bzr_98003._OID= v01_bzr_98002.Oidartykulu"+
							" left join v01_bzr_98004 on v01_bzr_98004._OID= '"+aqrc[3]+"'"+
							" WHERE '"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%' "+
							" group by V01_BZR_98002.Oidartykulu, v01_bzr_98003.NumerRysunku, V01_BZR_98004.Nazwa";
					
					Log.v(TAG,"OA query="+q);
				}
					break;

				case "OP":
				{
					cErr = 1;
					// OP starts with the cecha required; the row's isCecha, Zew and kol may relax
					// this below.
					mCecha = true;
					mustBeCecha = true;
					cechaVisibility(View.VISIBLE);
					
					q = "SELECT dbo.getProcessingCecha( v01_bzr_98002._OID,v01_bzr_98009._OID) AS Cecha"+
							", Iscecha as isCecha"+
							",isnull(v01_bzr_98006.kolejnosc,0) kol"+
							",Zewnatrzna as Zew"+
							", isnull('ZP:'+ dbo.getOpInfoToSnr('"+aqrc[1]+"')+' '+v01_bzr_98009.NrRysunku+'\n'+v01_bzr_98004.Nazwa,'OPERR') AS RYS "+
							", sum(isnull(dbo.getProcessingCnt(v01_bzr_98002._OID,v01_bzr_98006.Oidoperacji,v01_bzr_98009._OID),0)) AS ITEMS"+
							", sum(dbo.getLdwzFromZP_TEST(v01_bzr_98002._OID,v01_bzr_98006.Oidoperacji,v01_bzr_98009._OID,v01_bzr_98006.oiddzialu)) AS SZT" +
							", isnull(v01_bzr_98006.oiddzialu,'OPERR') AS dzial"+
							" , sum(dbo.getProcessingCnt2( v01_bzr_98002._OID,isnull(v01_bzr_98006.kolejnosc,0),v01_bzr_98009._OID)) AS LASTOPITMS"+
							" FROM v01_bzr_98002" +
							" left join v01_bzr_98009 on v01_bzr_98009._OID='"+aqrc[2]+"'"+
							" left join v01_bzr_98006 on v01_bzr_98006.Oiddetalu= v01_bzr_98009._OID AND v01_bzr_98006.Oidoperacji='"+aqrc[3]+"'" +							
							" left join v01_bzr_98004 on v01_bzr_98004._OID=v01_bzr_98006.Oidoperacji" +
							" WHERE '"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%'" +
							" GROUP BY isnull(v01_bzr_98006.oiddzialu,'OPERR') ,v01_bzr_98009.NrRysunku,v01_bzr_98004.Nazwa, dbo.getProcessingCecha( v01_bzr_98002._OID,v01_bzr_98009._OID), Iscecha, Zewnatrzna,isnull(v01_bzr_98006.kolejnosc,0)";
					
					Log.v(TAG,"OP query="+q);
					
					 // Same columns taken from the second table. It runs only when the first query
					 // returns an OPERR department.
					 q3 = "SELECT dbo.getProcessingCecha( v01_bzr_98002._OID,v01_bzr_98009._OID) AS Cecha"+
					", Iscecha as isCecha"+
					",isnull(v01_bzr_98013.kolejnosc,0) kol"+
					", Zewnatrzna as Zew"+
					", isnull('ZP:'+ dbo.getOpInfoToSnr('"+aqrc[1]+"')+' '+v01_bzr_98009.NrRysunku+'\n'+v01_bzr_98004.Nazwa,'OPERR') AS RYS "+
					", sum(isnull(dbo.getProcessingCnt( v01_bzr_98002._OID,v01_bzr_98013.Oidoperacji,v01_bzr_98009._OID),0)) AS ITEMS"+
					", sum(dbo.getLdwzFromZP_TEST(v01_bzr_98002._OID,v01_bzr_98013.Oidoperacji,v01_bzr_98009._OID,v01_bzr_98013.oiddzialu)) AS SZT" +
					", isnull(v01_bzr_98013.oiddzialu,'OPERR') AS dzial"+
					" , sum(dbo.getProcessingCnt2( v01_bzr_98002._OID,isnull(v01_bzr_98013.kolejnosc,0),v01_bzr_98009._OID)) AS LASTOPITMS"+
					" FROM v01_bzr_98002" +
					" left join v01_bzr_98009 on v01_bzr_98009._OID='"+aqrc[2]+"'"+
					" left join v01_bzr_98013 on v01_bzr_98013.Oidartykulu= v01_bzr_98009.Oidartdet AND v01_bzr_98013.Oidoperacji='"+aqrc[3]+"'" +							
					" left join v01_bzr_98004 on v01_bzr_98004._OID=v01_bzr_98013.Oidoperacji" +
					" WHERE v01_bzr_98009.Oidartdet<>''  AND '"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%'" +
					" GROUP BY isnull(v01_bzr_98013.oiddzialu,'OPERR') ,v01_bzr_98009.NrRysunku,v01_bzr_98004.Nazwa, dbo.getProcessingCecha( v01_bzr_98002._OID,v01_bzr_98009._OID), Iscecha, Zewnatrzna,isnull(v01_bzr_98013.kolejnosc,0)";
						 
					Log.v(TAG,"OP query3="+q3);
				}
					break;

				case "SP":
				{
					cErr = 5;
					lp = 3000;
					mustBeCecha = false;
					BtnSend.setVisibility(View.VISIBLE);
					cechaVisibility(View.INVISIBLE);

					q = "SELECT 0 as kol,'' dzial, '' AS Cecha,  0 AS isCecha , 0 as Zew,"+
							" SUM([dbo].[getCntDetInMainArtSP3](v01_bzr_98002.oidartykulu, Isnull(OIDAPA,v01_bzr_98002.oidartykulu)) * v01_bzr_98002.IloscSztuk) SZT,"+
							" 'ZP:'+ dbo.getOpInfoToSnr('"+aqrc[1]+"')+' rys.'+ isNull(v01_bzr_98009.NrRysunku,dbo.getArtRys('"+aqrc[2]+"'))  +'\n'+V01_BZR_98004.Nazwa AS RYS,"+
							" SUM(isnull(dbo.getProcessingCnt( v01_bzr_98002._OID,V01_BZR_98004._OID,'"+aqrc[2]+"'),0)) AS ITEMS,"+
							" SUM(dbo.checkMS(v01_bzr_98002._OID,OIDO,'"+aqrc[2]+"')) AS LASTOPITMS"+
							" FROM v01_bzr_98002"+
							" LEFT JOIN v01_bzr_98003 ON v01_bzr_98003._OID=v01_bzr_98002.Oidartykulu"+
							" LEFT JOIN dbo.fZlecProcSpawanieAll_2(dbo.getArtOidFromZP('"+aqrc[1]+"')) ON  OIDO='"+aqrc[3]+"' AND Isnull(OIDAPA,oidart)='"+aqrc[2]+"'"+
							" LEFT JOIN V01_BZR_98004 ON V01_BZR_98004._OID=OIDO"+
							" LEFT JOIN V01_BZR_98009 ON V01_BZR_98009._OID='"+aqrc[2]+"'"+
							" WHERE '"+aqrc[1]+"' LIKE '%'+ v01_bzr_98002._OID+'%'"+
							" AND OIDO='"+aqrc[3]+"'"+
							" group by V01_BZR_98002.Oidartykulu,V01_BZR_98009._OID, v01_bzr_98009.NrRysunku,V01_BZR_98004.Nazwa";
					
					Log.v(TAG,"SP query="+q);
				}
					break;
				
				}
				
				// An unknown type leaves q empty, so no query runs and only the connection is
				// closed.
				if (!q.equals("")){
					try {
						Statement st = con.createStatement();
						ResultSet rs = st.executeQuery(q);
						if(rs!=null){
							
							rs.next();
							
							// Column labels are matched case-insensitively by JDBC, so "Dzial"
							// reads the dzial alias.
							String xDz = rs.getString("Dzial");
							// OPERR switches to the fallback query, drops the cecha requirement,
							// and marks operr so that path later skips cecha entry.
							if (xDz.equals("OPERR")){
								operr = true;
								mCecha = false;
								mustBeCecha = false;
								
								rs = st.executeQuery(q3);
								rs.next();	
								xDz = rs.getString("Dzial");	
							}
							// Types that select '' as dzial keep the department resolved earlier.
							if(!xDz.equals("")){
								dzial = xDz;
							}
							
							cechaFromRS = checkCecha(rs.getString("Cecha"));
							// With isCecha false, a cecha is still required only for an OP code at
							// kol 1, internal (Zew false), in the dzWOPM department. Otherwise it
							// is dropped.
							if(!rs.getBoolean("isCecha")){							
								BtnSend.setVisibility(View.VISIBLE);
								
								if(dzial.equals(dzWOPM) && aqrc[0].equals("OP") && rs.getBoolean("Zew")==false && rs.getInt("kol")==1){
									mCecha = true;
									mustBeCecha = true;
									cechaVisibility(View.VISIBLE);
								}else{
									mCecha = false;
									mustBeCecha = false;
									cechaFromRS = 0;
									cechaVisibility(View.INVISIBLE);	
								}								
							}else if(rs.getBoolean("Zew")){
								mCecha = false;
								mustBeCecha = false;
								cechaFromRS = 0;
								BtnSend.setVisibility(View.VISIBLE);
								cechaVisibility(View.INVISIBLE);								
							}							
							
							// A cecha known from the database either fills an empty field and
							// enables sending, or, if it differs from the value entered, asks for
							// confirmation.
							if(cechaFromRS>0){
								lastcecha = cechaFromRS;
								int iCecha = checkCecha(etCecha.getText().toString());
								cechaVisibility(View.VISIBLE);
								if (iCecha>0){
									if (cechaFromRS == iCecha ){
										requestFocusForIlosc();
										isCecha(0);										
									}									
									if (cechaFromRS != iCecha ){
										isCecha(1);
									}
								}
								if (iCecha ==0){
									etCecha.setText(""+cechaFromRS);
									requestFocusForIlosc();
									isCecha(0);
								}
								
							}else if(mCecha){
								mustBeCecha = true;
								if(dzial.equals(dzWOPM) && rs.getInt("kol")==1){									
										if(lastcecha>0){
											etCecha.setText(""+lastcecha); 
											btmTView.setText(R.string.msg04);
										}else{
											lastcecha = 0;
											etCecha.setText("");
											btmTView.setText(R.string.msg06);
										}
								}else{
									lastcecha = 0;
									etCecha.setText("");
									btmTView.setText(R.string.msg06);
								}	
								
								BtnSend.setVisibility(View.INVISIBLE);
								cechaVisibility(View.VISIBLE);
								etCecha.requestFocus();
							}			
							
							// Shows "<RYS>  <ITEMS> z <SZT>" and hides the employee field until
							// the next reset.
							setText(rs.getString("RYS")+"  "+rs.getString("ITEMS")+" z "+ rs.getString("SZT")); 
							etNrPracownika.setVisibility(View.GONE);
							tvLbNrPracownika.setVisibility(View.GONE);
							int szt = Integer.parseInt(rs.getString("SZT"));
							int items = Integer.parseInt(rs.getString("ITEMS"));
							// Example: SZT 50 and ITEMS 30 allow 20 more pieces.
							maxSzt = szt-items;
							lastopszt = 0;
							
							if (aqrc[0].equals("OP")){
								if (lp != rs.getInt("kol") ){// jezeli byl blad w bazie danych wartosc sie nie rownaja 
									lp = rs.getInt("kol"); // nadpisuemy z bazy danych	
								}
							}
								
							// After the first operation, the limit is the previous operation's
							// count minus what is already done. Example: LASTOPITMS 40 and ITEMS
							// 25 give 15. If LASTOPITMS is 0, maxSzt goes negative and lastopszt
							// becomes -1, so any positive quantity is refused.
							if(lp>1){
								try {
									mustBeCecha = false;
									etCecha.setText("");
									BtnSend.setVisibility(View.VISIBLE);
									cechaVisibility(View.INVISIBLE);
									
									lastopszt = Integer.parseInt(rs.getString("LASTOPITMS"));
									maxSzt = lastopszt-items;
									if(lastopszt==0){
										lastopszt = -1;
									}
									
								} catch (Exception e) {								
								}
						    }else {
								// A first operation resolved through the fallback table never asks
								// for a cecha.
								if (operr) {
									mustBeCecha = false;
									etCecha.setText("");
									BtnSend.setVisibility(View.VISIBLE);
									cechaVisibility(View.INVISIBLE);	
								}
						    }
							
							rs.close();		
							st.cancel();
							con.close();
						}
						
					} catch (SQLException ex) {
						qErr = true;
						sErr = ex.getMessage();
						// After a failed query both limits are 0, so any positive quantity is
						// refused.
						maxSzt = 0;
						lastopszt =  0;
					}					
				}
				try {
					con.close();
				} catch (SQLException ex) {
				}
			}
			commErr(qErr,cErr,sErr);						
		}				
	}
	
	/**
	 * With no message, a generic alarm sounds; otherwise the SQL message and code appear in a
	 * toast and in red in textView. In both cases the inputs are hidden 500 ms later.
	 */
	private void commErr(boolean err, int code, String msg){
		if(err){
			if(msg.equals("")){
				generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrDataSend);
			}else{
				generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, "BŁĄD LOGICZNY ("+msg+". Kod="+code+". Poinformuj dostawcę systemu.");
				textView.setText("BŁĄD LOGICZNY ("+msg+". Kod="+code+". Poinformuj dostawcę systemu.");
				textView.setTextColor(Color.RED);
			}
			Runnable rnble = new Runnable() {
				public void run() {
					ShowHideInputs(View.INVISIBLE);
					mHandler.removeCallbacks(this);
				}
			};
			mHandler.postDelayed(rnble, 500 );
		}
	}

	/**
	 * Removing before posting debounces the aim request: several calls within 200 ms lead to a
	 * single aim broadcast.
	 */
	private void startTimerAIM(){
		try {
			mHandler.removeCallbacks(TimerAIM);
		} catch (Exception e) {
		}		
		try {
			mHandler.postDelayed(TimerAIM, 200 );
		} catch (Exception e) {
		}
	}
	

	
	/**
	 * Same remove-then-post pattern, which pushes the form reset one minute past the latest
	 * activity.
	 */
	private void startTimerRunnables(){
		try {
			mHandler.removeCallbacks(TimerForNrPracDel);
		} catch (Exception e) {
		}		
		try {
			mHandler.postDelayed(TimerForNrPracDel, delayTime);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Focuses the quantity field and shows the msg06 prompt; the cecha and QR paths call it once
	 * they are ready for a quantity.
	 */
	private void requestFocusForIlosc(){
		etIlosc.requestFocus();				
		btmTView.setText(R.string.msg06);
	}


}//end class
