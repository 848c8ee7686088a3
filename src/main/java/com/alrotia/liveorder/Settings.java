/*
 * Settings screen built from R.xml.settings that shows stored values in preference titles and
 * keeps edits in the default shared preferences. It also wires actions for picking a default
 * salesman, mailing the database, checking for updates, choosing a printer, registering another
 * firm and clearing master data. onCreate checks the environment, loads the firm condition,
 * creates the scrybe device used to list paired printers and attaches listeners. It then disables
 * options the user flags do not allow, and refreshPrefValues fills the titles. Choosing a printer
 * writes a PrinterType of AEM_PRINTER or NORMAL_PRINTER together with a Device name.
 */
package com.alrotia.liveorder;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aem.api.AEMPrinter;
import com.aem.api.AEMScrybeDevice;
import com.aem.api.CardReader;
import com.aem.api.IAemCardScanner;
import com.aem.api.IAemScrybe;
import com.alrotia.engine.App;
import com.alrotia.engine.CheckForUpdates;
import com.alrotia.engine.DB;
import com.alrotia.engine.EmailDB;
import com.alrotia.engine.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Class to present simple settings page
 * 
 */

public class Settings extends PreferenceActivity implements
		IAemCardScanner, IAemScrybe {

	/**
	 * Shared database handle; each query in this class opens and closes it around the call.
	 */
	DB db = App.db;
	/**
	 * SQL condition fragment added to WHERE clauses to limit rows to the current firm.
	 */
	String firmCondn;
	SharedPreferences sPref;
	/**
	 * Replaced by the list from the scrybe device on each call to aemPrinterConnection.
	 */
	ArrayList<String> printerList = new ArrayList<String>();
	AEMScrybeDevice m_AemScrybeDevice;
	AEMPrinter m_AemPrinter = null;
	CardReader m_cardReader = null;
	/**
	 * Set by aemPrinterConnection: 0 when no scrybe printer is paired, 1 when its picker is built.
	 */
	int printer_type = 0;
	/**
	 * Values stored under the PrinterType preference to record which kind of printer the Device
	 * name belongs to.
	 */
	public static final int NORMAL_PRINTER = 2;
	public static final int AEM_PRINTER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("activity", "Settings");
		// Returning early leaves the screen without preferences or listeners.
		if (!ToolBox.environmentCheck(this))
			return;
		addPreferencesFromResource(R.xml.settings);
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
    firmCondn = ToolBox.getFirmCondn(db, false);
		m_AemScrybeDevice = new AEMScrybeDevice(this);	
		// Listeners need the preferences loaded just above, and they are attached before
		// refreshPrefValues sets the titles.
		setListeners();
		// Scheme change is locked only in a dev build when the database setting disallows it.
		if (App.isDevVersion && ToolBox.getAllowSchemeChange(db) == 0)
			findPreference("DefaultSchemeState").setEnabled(false);
		// A zero n_multi_reg flag turns off registering another firm.
		if (ToolBox.getUserFlag(db, "n_multi_reg") == 0)
			findPreference("NewFirmReg").setEnabled(false);
		if (!App.smanChangeable)
			findPreference("DefaultSmanCode").setEnabled(false);
		refreshPrefValues();
	}

	/**
	 * Puts stored values into the titles; called after each stored change so the titles stay
	 * current. AutoNetworkDelay is enabled only while AutoInternet is on, which defaults to true.
	 */
	private void refreshPrefValues() {
		findPreference("DefaultSmanCode").setTitle(
				"Default Salesman Code : "
						+ sPref.getString("DefaultSmanCode", ""));
		findPreference("EmailAddress").setTitle(
				"E-mail Address : " + sPref.getString("EmailAddress", ""));
		findPreference("ItemFilterDelay").setTitle(
				"Item Filter Delay(in ms) : "
						+ sPref.getString("ItemFilterDelay", "0"));
		findPreference("AutoNetworkDelay")
        .setEnabled(sPref.getBoolean("AutoInternet", true));
	}

	private void setListeners() {
		findPreference("DefaultSmanCode").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Returning true consumes the click, so the salesman picker is shown in
						// place of the preference's own handling.
						showSmanSelection();
						return true;
					}
				});
		findPreference("SendDB").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Mails the database through EmailDB, with this activity as its context.
						new EmailDB(Settings.this).execute();
						return true;
					}
				});
		findPreference("CheckForUpdates").setOnPreferenceClickListener(
				preference -> {
					new CheckForUpdates(Settings.this, false).execute();
					return true;
				});
		findPreference("ConnectPrinter").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

                                                // Scrybe printers come first: when at least one is
                                                // paired, aemPrinterConnection has already shown its
                                                // own picker and returned 1, so the Bluetooth list
                                                // below is skipped.
                                                if (aemPrinterConnection() == 1) {	
							return true;
						}

						else if (getPairedDeviceNames() != null) {
							// creating the arraydailog
							new AlertDialog.Builder(Settings.this)
									.setTitle("Printer")
									.setIcon(R.drawable.app_icon)
									.setItems(
											getPairedDeviceNames(),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int item) {

													// The tapped entry becomes the saved Device, with
													// PrinterType NORMAL_PRINTER.
													SharedPreferences.Editor editor = sPref
															.edit();
													editor.putInt(
															"PrinterType",
															NORMAL_PRINTER);
													// getPairedDeviceNames is called again here, so the
													// chosen index names the tapped device only while
													// the bonded set iterates in the same order.
													editor.putString("Device",
															getPairedDeviceNames()[item]);
													editor.commit();
													Toast.makeText(
															getApplicationContext(),
															getPairedDeviceNames()[item],
															Toast.LENGTH_SHORT)
															.show();
												}
											})
									.setPositiveButton(
											"CANCEL",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();
							return true;
						} else {
							Toast.makeText(getApplicationContext(),
									"Paired devices are not found",
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				});
		findPreference("NewFirmReg").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(Settings.this,
								RegistrationAct.class);
						startActivity(intent);
						return true;
					}
				});
		findPreference("EmailAddress")
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newVal) {
						// An empty entry is accepted and clears the address; anything else must
						// pass isEmailValid.
						String email = (String) newVal;
						if (email.equals("") || ToolBox.isEmailValid(email)) {
							// The value is stored here and the titles refreshed before returning
							// true.
							sPref.edit().putString(pref.getKey(), email)
									.commit();
							refreshPrefValues();
							return true;
						} else {
							new AlertDialog.Builder(Settings.this)
									.setTitle("Settings")
									.setIcon(R.drawable.app_icon)
									.setMessage(
											"Please enter a valid E-mail address")
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						}
						// Returning false keeps the previous value after the invalid-address
						// alert.
						return false;
					}
				});
		((EditTextPreference) findPreference("WipeData"))
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal) {
						sPref.edit().putString(pref.getKey(), (String) newVal)
								.commit();
						refreshPrefValues();
						return true;
					}
				});
		findPreference("ResetMasters").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						resetMasters();
						return true;
					}
				});
		// Shared by DefaultSmanCode and ItemFilterDelay: stores the new string under the
		// preference's own key and refreshes the titles.
		Preference.OnPreferenceChangeListener storeStringListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				sPref.edit().putString(pref.getKey(), (String) newVal).commit();
				refreshPrefValues();
				return true;
			}    
		};
		findPreference("DefaultSmanCode").setOnPreferenceChangeListener(storeStringListener);
		findPreference("ItemFilterDelay").setOnPreferenceChangeListener(storeStringListener);
    findPreference("AutoInternet")
        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal) {
						// Enables or disables the delay option at once from the new switch value;
						// returning true lets the framework store the switch itself.
						findPreference("AutoNetworkDelay").setEnabled((Boolean) newVal);
						return true;
					}
        });
	}

	/**
	 * Lists the salesmen mapped to the current user within the current firm; the chosen code is
	 * saved as DefaultSmanCode.
	 */
	private void showSmanSelection() {
    db.open();
    // Statement having all salesmen mapped with user
		final List<String[]> smanCodes = db.getUserData("tbl_sman_map",
				new String[] { "c_sman_code", "c_name" },
				"c_user_code = '" + App.userCode + "' and " + firmCondn, null);
		db.close();
		if (smanCodes.size() == 0)
			Toast.makeText(this, "No Salesman Mappings!", Toast.LENGTH_SHORT)
					.show();
		else {
			String[] smanLabels = new String[smanCodes.size()];
			// Adding salesman codes of mapped salesmen
			for (int i = 0; i < smanCodes.size(); i++) {
				// Combining salesman name with the code extracted above
				if (smanCodes.get(i)[1] != null && !smanCodes.get(i)[1].equals(""))
					smanLabels[i] = smanCodes.get(i)[0] + " [" + smanCodes.get(i)[1] + "]";
				else
					smanLabels[i] = smanCodes.get(i)[0];
			}
			// creating the arraydailog
			new AlertDialog.Builder(this)
					.setTitle("Select salesman :")
					.setIcon(R.drawable.person_light)
					.setItems(smanLabels, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The dialog index matches smanCodes because the labels were built in
							// the same order.
							sPref.edit().putString("DefaultSmanCode", smanCodes.get(item)[0]).commit();
							refreshPrefValues();
						}
					}).show();
		}
	}

	/**
	 * Returns 1 after showing a picker of paired scrybe printers, or 0 when none are paired and
	 * nothing is shown.
	 */
	public int aemPrinterConnection() {
		List<String> pairedPrinters = m_AemScrybeDevice.getPairedPrinters();
		// The cast requires getPairedPrinters to return an ArrayList.
		this.printerList = (ArrayList<String>) pairedPrinters;
		final String[] list = new String[pairedPrinters.size()];
		for (int i = 0; i < printerList.size(); i++) {
			list[i] = printerList.get(i);
		}
		printer_type = 0;
		if (printerList.size() > 0) {
			// printer_type is set before the dialog is built, so the caller still gets 1 even when
			// building or showing the dialog throws and the exception is swallowed below.
			printer_type = 1;
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select Printer to connect");
				builder.setItems(list,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int item) {

								SharedPreferences.Editor editor = sPref.edit();
								editor.putInt("PrinterType", AEM_PRINTER);
								// The handler reads from the same final array that was shown, so
								// the index maps to the tapped name.
								editor.putString("Device", list[item]);
								editor.commit();
								Toast.makeText(getApplicationContext(),
										list[item], Toast.LENGTH_SHORT).show();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception err) {

			}
		}

		return printer_type;
	}

	/**
	 * Returns the names of bonded devices in the set's iteration order, or null when there is no
	 * adapter.
	 */
	private String[] getPairedDeviceNames() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
			return null;
		else {
			// Asks for Bluetooth to be turned on; the bonded set is read straight after, without
			// waiting.
			bluetoothAdapter.enable();

			// The bonded set is read twice, once for the array size and once to fill it, and the
			// loop writes one name per device.
			String[] list = new String[(bluetoothAdapter.getBondedDevices())
					.size()];
			Set<BluetoothDevice> btDevices = bluetoothAdapter
					.getBondedDevices();
			int m = 0;
			for (BluetoothDevice device : btDevices) {
				Log.e("devices", "" + device.getName());
				
				list[m] = device.getName();
				m++;
			}

			return list;
		}
	}

	/**
	 * Asks for a numeric reset password; a matching entry deletes master data for the current
	 * firm, shows a confirmation and reruns onCreate, and any other entry shows an error dialog.
	 */
	private void resetMasters() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Attention!");
		alert.setMessage("Reset Master data?");
		alert.setIcon(R.drawable.app_icon);

		final EditText txtPass = new EditText(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(30, 0, 30, 0);
		txtPass.setLayoutParams(params);
		txtPass.setHint("Enter Reset Password");
		txtPass.setSingleLine(true);
		txtPass.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(txtPass);

		alert.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyhhmm");
				String curTime = sdf.format(new Date());
				// The entry is compared with a fixed code, ignoring case.
				if (txtPass.getText().toString().equalsIgnoreCase("123")) {
					db.open();
					// Deletes only master rows that match firmCondn.
					db.deleteMasters(firmCondn);
					db.close();
					new AlertDialog.Builder(Settings.this)
							.setTitle("LiveOrder")
							.setMessage("All Master Data has been erased")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					// Rerunning onCreate reloads the preferences and listeners and refreshes
					// titles and enabled states after the wipe.
					Settings.this.onCreate(null);
				} else {
					AlertDialog errorDialog = new AlertDialog.Builder(
							Settings.this)
							.setTitle("Error!")
							.setMessage("Password Incorrect.")
							.setIcon(R.drawable.app_icon)
							.setCancelable(true)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
					// The title feature must be requested before the dialog is shown.
					errorDialog
						.requestWindowFeature(Window.FEATURE_NO_TITLE);

					WindowManager.LayoutParams wmlp = errorDialog
						.getWindow()
						.getAttributes();
					// Places the error dialog at the right edge, centred vertically.
					wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					errorDialog
						.getWindow()
						.setAttributes(wmlp);
					errorDialog.show();
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Card-scanner callbacks required by IAemCardScanner; each one does nothing here.
	 */
	@Override
	public void onScanDLCard(String data) {
	}

	@Override
	public void onScanMSR(String data, CardReader.CARD_TRACK cardTrack) {
	}

	@Override
	public void onScanPacket(String data) {
	}

	@Override
	public void onScanRCCard(String data) {
	}

	@Override
	public void onScanRFD(String data) {
	}

	/**
	 * Discovery results are ignored; paired printers are read directly in aemPrinterConnection.
	 */
	@Override
	public void onDiscoveryComplete(ArrayList<String> devices) {
	}

	/**
	 * Grows with every sendLog call for as long as the activity lives.
	 */
	String logText = "";
	int logCount = 0;

	/**
	 * Each call appends msg to logText and opens a mail chooser with the whole log so far as both
	 * subject and body. The body starts with the call count, e.g. "(3)" on the third call.
	 */
	void sendLog(String msg) {
		logCount++;
		logText += msg + "\n";
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { "" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, logText);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "(" + logCount + ")\n" + logText);
		emailIntent.setType("text/plain");
		startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
	}
}
