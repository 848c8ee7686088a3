/*
 * Static helpers that keep per-user settings in tbl_user_info, turn saved orders and receipts into
 * delimited strings for callService, and write returned numbers and statuses back to tbl_orders
 * and tbl_chem_rec. Much of it reads static state in App: firmCode and userCode select the user
 * row, while firmCondn, multiFirms and isMultiFirm, which getFirmCondn and
 * checkMultiFirmAndSettings fill, scope queries to one firm or a group of member firms.
 * splitAndConfirm stores one order per firm, verifyOrder and updateOrderStatus move its
 * n_server_status, and receipts change n_status through sendAllReceipts, receiptVerification and
 * updateReceiptStatus. The rest are device, file and dialog utilities.
 */
package com.alrotia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.classes.Item;
import com.alrotia.classes.Order;
import com.alrotia.liveorder.ChemistLostOrderAct;
import com.alrotia.liveorder.ChemistSalesReturnAct;
import com.alrotia.liveorder.CreditNoteEntryAct;
import com.alrotia.liveorder.CustDetUpdationAct;
import com.alrotia.liveorder.ExpiryConfAct;
import com.alrotia.liveorder.LoginAct;
import com.alrotia.liveorder.OutstandingBillsAct;
import com.alrotia.liveorder.PendingCheqAct;
import com.alrotia.liveorder.PendingNotesAct;
import com.alrotia.liveorder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolBox {

	/**
	 * Copies the first Mastersrow of mStoredAttr into the tbl_user_info rows matching wherecondn,
	 * and returns true when updateData reports more than zero. Several server tags differ from the
	 * column they fill: n_visible_status goes to n_stock_visibility, n_sman to n_sman_selection,
	 * n_scheme_visible to n_show_scheme_mst, n_sale_return to n_show_credit, n_delete_data_days to
	 * n_order_expiry and psw to c_password. Every tag is read at [0], so each must appear at least
	 * once in the reply.
	 */
	public static boolean updateUserInfo(String mStoredAttr, String wherecondn) {

		boolean b = false;
		DB db = App.db;
		
		// The column array and the value array pair by position, so a new setting needs its column
		// and its ParseData call at the same index in both; saveChemistInfo maps the same tags to
		// the same columns for a chemist login.
		if(db.updateData("tbl_user_info",
				new String[] {"n_stock_visibility", "n_sman_selection", "n_lock_days",
				"n_wipe_days", "n_show_scheme_mst", "n_multi_reg", "n_show_credit", "n_sale_return_summary",
				"n_allow_scheme", "n_new_item_days", "n_order_expiry",
				"n_max_bill_check", "n_disc_edit", "n_sch_edit", "n_rate_edit", "n_rate_edit_per", "n_geo_prompt",
				"n_geo_prefrd_src", "n_item_disc_color_flag", "n_min_disc",
				"c_password", "n_show_margin", "n_show_order_value",
				"n_allow_crnt_download", "n_allow_crnt_settle", "n_allow_rec", "n_allow_disc", "n_allow_rev_disc", 
				"n_rec_sms", "n_allow_advance", "n_print_rec", "n_allow_zero_amt_rec"}, 
				new String[] {XMLfunctions.ParseData(mStoredAttr, "n_visible_status", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_sman", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_lock_days", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_wipe_days", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_scheme_visible", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_multi_reg", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_sale_return", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_sale_return_summary", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_scheme", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_new_item_days", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_delete_data_days", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_max_bill_check", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_disc_edit", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_sch_edit", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_rate_edit", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_rate_edit_per", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_geo_prompt", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_geo_prefrd_src", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_item_disc_color_flag", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_min_disc", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "psw", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_show_margin", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_show_order_value", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_crnt_download", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_crnt_settle", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_rec", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_disc", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_rev_disc", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_rec_sms", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_advance", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_print_rec", "Mastersrow")[0].trim(),
				XMLfunctions.ParseData(mStoredAttr, "n_allow_zero_amt_rec", "Mastersrow")[0].trim()
				},
				wherecondn) > 0) {
			b = true;
		}

		return b;
	}

	/**
	 * The number the server gave in its answer's first row under tag, or null when it gave none:
	 * an error reply, no row, 0 or no number.
	 */
	public static String serverNo(String result, String tag) {
		String[] nos = XMLfunctions.ParseData(result, tag, "Mastersrow");
		// The pattern needs a run of digits with at least one non-zero digit: "0042" passes and is
		// returned as "0042", while "0", "000", "-5", "12.5" and an empty reply all give null.
		// Only the first row is checked, even when the reply has several.
		return nos.length > 0 && nos[0].trim().matches("0*[1-9][0-9]*") ? nos[0].trim() : null;
	}

	public static boolean isEmailValid(String email) {

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the bitmap as Base64 text by compressing it to JPEG at quality 100 into a file from
	 * getTemporaryFile and reading that file back. It returns "" for a null bitmap, when writing
	 * the file fails, or when reading it back fails. Base64.DEFAULT wraps its output, so the
	 * returned text contains line breaks.
	 */
	public static String getEncodedImage(final Context ctx, Bitmap bmpPhoto) {

		String encodedImage = "";	// Stores the base 64 encoded value.

		if(bmpPhoto == null)
			return "";

		// Create a temporary file where the compressed bitmap can be stored.
		File file = null;
		FileOutputStream stream;
		try {
			file = getTemporaryFile(ctx, "img", "jpg");

			stream = new FileOutputStream(file);
			bmpPhoto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();
		} catch( Exception e ) {
			// The error toast is posted with runOnUiThread so this method can run off the main
			// thread; ctx must be an Activity, since any other Context makes this cast throw
			// inside the catch block.
			e.printStackTrace();

			((Activity)ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, "Error while writing temporary file", Toast.LENGTH_SHORT).show();
				}
			});

			return encodedImage;
		}

		// Now read the bytes in from the image file.
		byte[] buffer = new byte[(int)file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			fis.read(buffer);
			encodedImage = Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return encodedImage;
	}

	/**
	 * Creates an empty, uniquely named file, preferring the app's external files directory and
	 * falling back to internal storage when getExternalFilesDir(null) gives null, as it does when
	 * shared storage is unavailable. File.createTempFile puts a generated number between prefix
	 * and suffix and throws when it can't create the file; the file is left in place for the
	 * caller.
	 */
	public static File getTemporaryFile(Context ctx, String prefix, String suffix) throws Exception {

		File tempFolder = null;

		if( ctx.getExternalFilesDir(null) != null ) {
			tempFolder = ctx.getExternalFilesDir(null);
		}
		else {
			tempFolder = ctx.getFilesDir();
		}

		return File.createTempFile(prefix, suffix, tempFolder);
	}

	/**
	 * Truncates or zero-pads num to exactly decLength decimal places, without rounding. Traces:
	 * ("3.14159", 2) appends "00" and keeps substring(0, 1+2+1) = "3.14"; ("5", 2) becomes "5."
	 * then "5.00"; ("", 2) becomes "0.00"; ("7.9", 0) returns "7". Any exception, such as a null
	 * num, returns num as it was.
	 */
	public static String adjustDecimals(String num, int decLength) {
		try{
			if(num.equals("")) {
				num = "0";
			}
			// A leading-dot value gains a trailing zero here, so ".5" with decLength 2 ends as
			// ".50", still with no digit before the dot.
			if(num.startsWith(".")) {
				num = num + "0";
			}
			if(decLength == 0) {
				return num.contains(".")?num.substring(0, num.indexOf(".")):num;
			}
			if(!num.contains(".")) {
				num += ".";
			}
			for(int i=0;i<decLength;i++) {
				num += "0";
			}
			// indexOf(".") + decLength + 1 is the end just past the last kept decimal; the loop
			// has already appended decLength zeros, so the string is always long enough for the
			// cut.
			num = num.substring(0, num.indexOf(".")+decLength+1);
		} catch( Exception e ) {

		}
		return num;
	}

	/**
	 * Returns 0.0 for null, blank or malformed text instead of throwing, so callers can't tell "0"
	 * from unparseable input; Double.parseDouble accepts surrounding whitespace.
	 */
	public static Double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch(Exception e) {
			return 0.0;
		}
	}

	/**
	 * Returns 0 for null, empty, decimal ("2.5") or out-of-range text; Integer.parseInt does not
	 * trim, so " 7" also gives 0.
	 */
	public static Integer parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * With the ServerAddress setting (e.g. http://127.0.0.1:8085) a request goes to that
	 * scheme://host:port with the url's own path and query; blank keeps the url as it is.
	 */
	public static String serverUrl(String url) {
		String server = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(STR.SERVER_ADDRESS, "").trim();
		return server.equals("") ? url : server.replaceAll("/+$", "") + url.replaceFirst("^[A-Za-z]+://[^/]*", "");
	}

	// Follows any redirection and returns the final URL.
	public static String checkRedirection(String imgUrl) {
		URLConnection c;
		try {
			c = new URL(imgUrl).openConnection();
			Log.e("checkRedirection", "orignal url: " + c.getURL());
			c.connect();
			// getURL is read again only after getInputStream, because the connection follows
			// redirects as it opens the stream, and it follows only those its own class follows by
			// default. Any failure, including a malformed url, returns imgUrl unchanged.
			InputStream in = c.getInputStream();
			Log.e("checkRedirection", "redirected url: " + c.getURL());
			imgUrl = c.getURL().toString();
			
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return imgUrl;
	}
	
	/**
	 * Returns the c_code of the first row matching App.firmCondn: from tbl_user_info when
	 * App.isChemist is false, or from tbl_chem_mst in chemist mode, where saveChemistInfo stores
	 * the returned smanCode. Only the chemist branch catches failures, returning ""; the other
	 * branch throws to the caller when no row matches.
	 */
	public static String getSmanCode() {
		DB db = App.db;
		String sm_code = "";

		if (!App.isChemist) {
			sm_code = db.getUserData("tbl_user_info",
					new String[] { "c_code" }, App.firmCondn, null).get(0)[0];
		} else {
			try {
				sm_code = db.getUserData("tbl_chem_mst",
						new String[] { "c_code" }, App.firmCondn, null).get(0)[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sm_code;
	}

	/**
	 * Builds the chemist action list from per-user flags and shows it as a dialog; each entry
	 * starts one activity with chemCode, and some also pass shipCode. The flags are read and the
	 * database closed before any UI is built.
	 */
	public static void showChemistMenu(final Context ctx, final String chemCode, final String shipCode) {
		final DB db = App.db;
		db.open();
		int creditNoteLock = getCreditNoteLock(db);
		int salesRetLock = getSalesRetLock(db);
		int recLock = getUserFlag(db, "n_allow_rec");
		db.close();

		final List<String> list = new ArrayList<>();

		list.add("Pending Bills");
		// Pending Credit Notes appears only when n_show_credit is 1 and Sales/Rtn Details only
		// when n_sale_return_summary is 1; Credit Note Entry needs App.isDevVersion.
		if( creditNoteLock == 1 ) {
			list.add("Pending Credit Notes");
		}
		if( salesRetLock == 1 ) {
			list.add("Sales/Rtn Details");
		}

		list.add("Pending Cheques");

		list.add("Lost Order");
		list.add("Update Customer Details");
		list.add("Expiry Confirmation");
		if(App.isDevVersion) {
			list.add("Credit Note Entry");
		}

		final String[] menuItems = new String[list.size()];
		for( int i = 0; i < list.size(); i++ ) {
			menuItems[i] = list.get(i);
		}

		// setItems gets no listener and the real one is attached in onShow, once the dialog has
		// built its ListView. With no listener from setItems a tap does not dismiss the dialog, so
		// it stays open when the chosen activity starts; the empty Back handler still closes it,
		// as dialog buttons do by default.
		final AlertDialog adChemMenu = new AlertDialog.Builder(ctx)
				.setTitle("Chemist Menu")
				.setItems(menuItems, null)
				.setNegativeButton("Back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		adChemMenu.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				adChemMenu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Entries are matched by label, not position, because hidden optional
						// entries shift later positions; a label renamed in the list above must be
						// renamed here too.
						if( menuItems[position].equalsIgnoreCase("Pending Bills") ) {
							Intent iCust = new Intent(ctx, OutstandingBillsAct.class);
							iCust.putExtra("chemCode", chemCode);
							ctx.startActivity(iCust);

						} else if( menuItems[position].equalsIgnoreCase("Pending Credit Notes") ) {
							Intent iNotes = new Intent(ctx, PendingNotesAct.class);
							iNotes.putExtra("chemCode", chemCode);
							ctx.startActivity(iNotes);

						} else if( menuItems[position].equalsIgnoreCase("Sales/Rtn Details") ) {
							Intent iReturns = new Intent(ctx, ChemistSalesReturnAct.class);
							iReturns.putExtra("chemCode", chemCode);
							iReturns.putExtra("shipCode", shipCode);
							ctx.startActivity(iReturns);

						} else if( menuItems[position].equalsIgnoreCase("Pending Cheques") ) {
							Intent iCheq = new Intent(ctx, PendingCheqAct.class);
							iCheq.putExtra("chemCode", chemCode);
							ctx.startActivity(iCheq);

						} else if( menuItems[position].equalsIgnoreCase("Lost Order") ) {
							Intent i2 = new Intent(ctx, ChemistLostOrderAct.class);
							i2.putExtra("chemCode", chemCode);
							ctx.startActivity(i2);


						} else if( menuItems[position].equalsIgnoreCase("Update Customer Details") ) {
							Intent i1 = new Intent(ctx, CustDetUpdationAct.class);
							i1.putExtra("chemCode", chemCode);
							i1.putExtra("shipCode", shipCode);
							ctx.startActivity(i1);
						} else if( menuItems[position].equalsIgnoreCase("Credit Note Entry") ) {
							Intent i1 = new Intent(ctx, CreditNoteEntryAct.class);
							i1.putExtra("chemCode", chemCode);
							i1.putExtra("shipCode", shipCode);
							ctx.startActivity(i1);
						} else if( menuItems[position].equalsIgnoreCase("Expiry Confirmation") ) {
							Intent i1 = new Intent(ctx, ExpiryConfAct.class);
							i1.putExtra("smanCode", ToolBox.getSmanCode());
							i1.putExtra("chemCode", chemCode);

							ctx.startActivity(i1);
						}
					}
				});
			}
		});
		adChemMenu.show();
	}

	/**
	 * Resolves the raw sound by name with getIdentifier, which gives 0 when no resource has that
	 * name; an unknown type also leaves the id at 0. The player is created and started on a new
	 * thread, and its completion listener stops and releases it, so each call has its own
	 * MediaPlayer.
	 */
	public static void playSound(final Context ctx, String type) {
		final int resrcID;
		if (type.equals("error")) {
			resrcID = ctx.getResources().getIdentifier("error", "raw",
					ctx.getPackageName());
		} else if (type.equals("saved")) {
			resrcID = ctx.getResources().getIdentifier("saved", "raw",
					ctx.getPackageName());
		} else if (type.equals("syncFinish")) {
			resrcID = ctx.getResources().getIdentifier("syncfinish", "raw",
					ctx.getPackageName());
		} else if (type.equals("itemAdded")) {
			resrcID = ctx.getResources().getIdentifier("item_added", "raw",
					ctx.getPackageName());
		} else
			resrcID = 0;

		Thread thread = new Thread() {
			@Override
			public void run() {
				final MediaPlayer mPlayer = MediaPlayer.create(ctx, resrcID);

				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						mPlayer.stop();
						if (mPlayer != null) {
							mPlayer.release();
						}
					}
				});
				mPlayer.start();
			}
		};
		thread.start();
	}

	/**
	 * Calls ConnectivityManager's hidden getMobileDataEnabled through reflection; any exception,
	 * such as the method being absent or inaccessible, returns false, so "off" and "can't tell"
	 * look the same.
	 */
	public static boolean isMobileDataEnabled(Context ctx) {
		ConnectivityManager conMngr = null;
		Class conman = null;
		conMngr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			conman = Class.forName(conMngr.getClass().getName());
			Method getMobileDataEnabledMethod = conman
					.getDeclaredMethod("getMobileDataEnabled");
			getMobileDataEnabledMethod.setAccessible(true);

			return (Boolean) getMobileDataEnabledMethod.invoke(conMngr);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Switches mobile data through the hidden setMobileDataEnabled(boolean) on
	 * ConnectivityManager's private mService object, only when isMobileDataEnabled disagrees with
	 * enable. With checkSettings true it acts only if the AutoInternet preference is on (default
	 * true); with false it always tries. Failures inside the try are logged and swallowed.
	 */
	public static void setMobileDataEnabled(Context ctx, boolean enable, boolean checkSettings)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// AutoNetworkDelay is a string preference in seconds, default "5"; it is parsed outside
		// the try, so a non-numeric value throws to the caller even when the switch would be
		// skipped.
		int delayTime = Integer.parseInt(pref.getString("AutoNetworkDelay", "5"));

		if(!checkSettings || pref.getBoolean("AutoInternet", true)) {
			try {
				Log.e("setMobileDataEnabled", "enabled = " + enable);

				// When isMobileDataEnabled fails it reports false, so a request to enable always
				// goes on to the reflective call and the delay.
				if(isMobileDataEnabled(ctx) != enable) {
					final ConnectivityManager conman = (ConnectivityManager) ctx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					Class conmanClass = Class.forName(conman.getClass().getName());
					final Field iConnectivityManagerField = conmanClass
							.getDeclaredField("mService");
					iConnectivityManagerField.setAccessible(true);
					final Object iConnectivityManager = iConnectivityManagerField
							.get(conman);
					final Class iConnectivityManagerClass = Class
							.forName(iConnectivityManager.getClass().getName());
					final Method setMobileDataEnabledMethod = iConnectivityManagerClass
							.getDeclaredMethod("setMobileDataEnabled",
									Boolean.TYPE);
					setMobileDataEnabledMethod.setAccessible(true);

					setMobileDataEnabledMethod.invoke(iConnectivityManager,
							enable);

					// Only turning data on blocks: the calling thread sleeps delayTime seconds
					// ("5" gives 5000 ms). The update methods below call this and then
					// checkNetwork, so their callers must accept that wait.
					if (enable) {
						Thread.sleep(1000 * delayTime);
					}

					Log.e("setMobileDataEnabled", enable ? " enabled!" : "disabled!");
				}
			} catch (Exception ex) {
				Log.e("setMobileDataEnabled", ex.toString());
			}
		}
	}

	/**
	 * Reads one column of the current user's tbl_user_info row, with ifnull turning null into 0.
	 * In a dev build it returns 1 for every column, but only after the query runs, so a missing
	 * row throws there too. column goes into the SQL text as given and must be a column name.
	 */
	public static Integer getUserFlag(DB mDb, String column) {

		String value = mDb.getUserData("select ifnull(" + column + ", 0) from tbl_user_info where c_firm_code = '" + App.firmCode + "' and c_code = '" + App.userCode + "'").get(0)[0];

		if ( App.isDevVersion )
			return 1;

		return Integer.parseInt(value);
	}

	/**
	 * Same lookup as getUserFlag for n_allow_scheme, without the dev-build override that makes
	 * getUserFlag return 1.
	 */
	public static Integer getAllowSchemeChange(DB mDb) {
		return Integer.parseInt(mDb.getUserData("select ifnull(n_allow_scheme, 0) from tbl_user_info where c_firm_code = '" +App.firmCode + "' and c_code = '" + App.userCode + "'").get(0)[0]);
	}

	/**
	 * Returns the raw text of n_new_item_days, possibly null; parsing is left to the caller.
	 */
	public static String getNewItemDays(DB mDb) {
		return mDb.getUserData(
				"select n_new_item_days from tbl_user_info where c_firm_code = '"
						+ App.firmCode + "' and c_code = '" + App.userCode
						+ "'").get(0)[0];
	}

	/**
	 * n_order_expiry is filled from the server's n_delete_data_days tag by updateUserInfo and
	 * saveChemistInfo, so this returns that value as text.
	 */
	public static String getExpiryDays(DB mDb) {
		return mDb.getUserData(
				"select n_order_expiry from tbl_user_info where c_firm_code = '"
						+ App.firmCode + "' and c_code = '" + App.userCode
						+ "'").get(0)[0];
	}

	/**
	 * getSchemeLock, getCreditNoteLock, getSalesRetLock and getRecLock share one pattern: the
	 * current user's value goes straight into Integer.parseInt with no ifnull and no dev-build
	 * override, so a null or non-numeric column throws NumberFormatException, and a missing row
	 * throws too.
	 */
	public static Integer getSchemeLock(DB mDb) {
		return Integer.parseInt(mDb.getUserData(
				"select n_show_scheme_mst from tbl_user_info where c_firm_code = '"
						+ App.firmCode + "' and c_code = '" + App.userCode
						+ "'").get(0)[0]);
	}

	public static Integer getCreditNoteLock(DB mDb) {
		return Integer.parseInt(mDb.getUserData(
				"select n_show_credit from tbl_user_info where c_firm_code = '"
						+ App.firmCode + "' and c_code = '" + App.userCode
						+ "'").get(0)[0]);
	}

	public static Integer getSalesRetLock(DB mDb) {
		return Integer.parseInt(mDb.getUserData(
				"select n_sale_return_summary from tbl_user_info where c_firm_code = '"
						+ App.firmCode + "' and c_code = '" + App.userCode
						+ "'").get(0)[0]);
	}

	public static Integer getRecLock(DB mDb) {
		return Integer.parseInt(mDb.getUserData(
				"select n_allow_rec from tbl_user_info where c_firm_code = '"
						+ App.firmCode + "' and c_code = '" + App.userCode
						+ "'").get(0)[0]);
	}

	/**
	 * When App.firmCode is null the method starts LoginAct and returns false so the caller stops
	 * its own setup. NEW_TASK lets a non-Activity ctx start it, and CLEAR_TASK removes the
	 * activities already in the task, so Back can't return to a screen that lacks that state.
	 */
	public static boolean environmentCheck(final Context ctx) {

		if (App.firmCode == null) {
			Intent i = new Intent(ctx, LoginAct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ctx.startActivity(i);
			return false;
		}

		return true;
	}

	/**
	 * Returns the latest item-master date for the column format selects: "item" d_ldate, "cnt"
	 * d_content_ldate, "mfc" d_mfac_ldate, "stk" d_stock_ldate counting only dates before now; any
	 * other format gives "". In multi-firm mode the result has one date per App.multiFirms entry,
	 * in that order, joined by "~", with an empty slot for a firm without a date: three firms
	 * where only the second has none give "d1~~d3".
	 */
	public static String getLDate(DB mDb, String format) {
		String lDate = "", res = "";
		// The "<" against now_time compares text, so it orders by time only when d_stock_ldate is
		// stored in the same fixed-width yyyy-MM-dd HH:mm:ss form.
		String now_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault()).format(new Date());

		if (App.isMultiFirm) {
			if (format.equals("item")) {
				for (int i = 0; i < App.multiFirms.size(); i++) {
					if (i != 0)
						res += "~";
					lDate = mDb.getUserData(
							"select max(d_ldate) from tbl_item_mst where c_firm_code = '"
									+ App.multiFirms.get(i)[0] + "'").get(0)[0];
					if (lDate != null)
						res += lDate;
				}
			} else if (format.equals("cnt")) {
				for (int i = 0; i < App.multiFirms.size(); i++) {
					if (i != 0)
						res += "~";
					lDate = mDb.getUserData(
							"select max(d_content_ldate) from tbl_item_mst where c_firm_code = '"
									+ App.multiFirms.get(i)[0] + "'").get(0)[0];
					if (lDate != null)
						res += lDate;
				}
			} else if (format.equals("mfc")) {
				for (int i = 0; i < App.multiFirms.size(); i++) {
					if (i != 0)
						res += "~";
					lDate = mDb.getUserData(
							"select max(d_mfac_ldate) from tbl_item_mst where c_firm_code = '"
									+ App.multiFirms.get(i)[0] + "'").get(0)[0];
					if (lDate != null)
						res += lDate;
				}
			} else if (format.equals("stk")) {
				for (int i = 0; i < App.multiFirms.size(); i++) {
					if (i != 0)
						res += "~";
					lDate = mDb.getUserData(
							"select max(d_stock_ldate) from tbl_item_mst where c_firm_code = '"
									+ App.multiFirms.get(i)[0]
									+ "' and d_stock_ldate < '" + now_time
									+ "'").get(0)[0];
					if (lDate != null)
						res += lDate;
				}
			}
		} else {
			// Single-firm mode scopes by App.firmCondn, which getFirmCondn sets, and returns one
			// date, or "" when max() finds none.
			if (format.equals("item")) {
				lDate = mDb.getUserData(
						"select max(d_ldate) from tbl_item_mst where "
								+ App.firmCondn).get(0)[0];

			} else if (format.equals("cnt")) {
				lDate = mDb.getUserData(
						"select max(d_content_ldate) from tbl_item_mst where "
								+ App.firmCondn).get(0)[0];
			} else if (format.equals("mfc")) {
				lDate = mDb.getUserData(
						"select max(d_mfac_ldate) from tbl_item_mst where "
								+ App.firmCondn).get(0)[0];
			} else if (format.equals("stk")) {
				lDate = mDb.getUserData(
						"select max(d_stock_ldate) from tbl_item_mst where "
								+ App.firmCondn + " and d_stock_ldate < '"
								+ now_time + "'").get(0)[0];
			}

			if (lDate != null)
				res += lDate;
		}
		Log.e("getLDate DATEEEEEEE :: " + format, "lDate : " + res);
		return res;
	}

	/**
	 * Joins the version name, getUniqueID, getDeviceName, the API level, the layout_used string
	 * resource and the DisplayMetrics toString text, each followed by "~", so the result has six
	 * fields and ends with "~".
	 */
	public static String getTabDet(Context ctx) {

		return getVersionName(ctx) + "~" + getUniqueID(ctx)
				+ "~" + getDeviceName() + "~" + deviceAPI() + "~"
				+ ctx.getResources().getString(R.string.layout_used) + "~"
				+ ctx.getResources().getDisplayMetrics() + "~";
	}

	/**
	 * Array form of the order save. Each detail row holds its firm code at [5] and its amount at
	 * [12], and gets the order number at [0] and row number at [1]; the header takes the firm at
	 * [2], value at [9] and row count at [10]. When every row has row 0's firm the order goes to
	 * insertOrder once; otherwise once per member firm with rows, and the returned texts are
	 * joined with " & ". At least one detail row is needed, since row 0 is read.
	 */
	public static String splitAndConfirm(String[] order_hdr, List<String[]> order_det, DB mDb) {

		boolean splitNeeded = false;
		String retMssg = "";

		for (int i = 0; i < order_det.size(); i++) {
			if (!order_det.get(i)[5].equals(order_det.get(0)[5])) {
				splitNeeded = true;
				Log.v("splitMultiOrder", "splitNeeded TRUE");
				break;
			}
		}

		if (splitNeeded) {

			for (int i = 0; i < App.multiFirms.size(); i++) {
				long tmpOrdVal = 0;
				int tmpOrdQty = 0;
				// The first firm keeps the incoming order_hdr[0]; each later firm takes
				// max(n_temp_orderNo)+1, read after the previous firm's insertOrder, so the
				// numbers differ only because each insert comes before the next read.
				if (i != 0) {
					order_hdr[0] = mDb
							.getUserData(
									"select ifnull(max(n_temp_orderNo),0) + 1 from tbl_orders")
							.get(0)[0];
				}
				order_hdr[2] = App.multiFirms.get(i)[0];

				List<String[]> tmp_det = new ArrayList<String[]>();

				// Rows whose [5] matches no App.multiFirms code go into no part. The matched rows
				// are the caller's own arrays, so their [0] and [1] are rewritten in place.
				for (int j = 0; j < order_det.size(); j++) {
					if (order_det.get(j)[5].equalsIgnoreCase(App.multiFirms
							.get(i)[0])) {
						tmp_det.add(order_det.get(j));
						tmp_det.get(tmp_det.size() - 1)[0] = order_hdr[0];
						tmp_det.get(tmp_det.size() - 1)[1] = (++tmpOrdQty)
								+ "";
						// Each amount is rounded before it is added: two rows of 10.4 give 10 + 10
						// = 20, where rounding the total would give 21. tmpOrdQty counts rows, so
						// a firm with three rows numbers them 1, 2, 3 and gets order_hdr[10] =
						// "3".
						tmpOrdVal += Math.round(Double
								.parseDouble(order_det.get(j)[12]));
					}
				}
				order_hdr[9] = tmpOrdVal + "";
				order_hdr[10] = tmpOrdQty + "";

				// order_hdr is reused across iterations, so after the loop it holds the last
				// member firm's code and totals, even when that firm had no rows and nothing was
				// saved for it.
				if (tmp_det.size() != 0) {
					String tmpStr = mDb.insertOrder(order_hdr, tmp_det);

					if (!retMssg.equals(""))
						retMssg += " & ";
					retMssg += tmpStr;
				}
			}

		} else {
			Log.v("splitMultiOrder", "splitNeeded FALSE");
			// The header takes its firm from row 0, whatever it held before.
			order_hdr[2] = order_det.get(0)[5];
			retMssg = mDb.insertOrder(order_hdr, order_det);
		}

		Log.v("splitMultiOrder insertStat:", retMssg);
		return retMssg;
	}

    /**
     * Returns true as soon as one item's firmCode differs from item 0's; an order with no items
     * gives false.
     */
    private static boolean splitNeeded(Order ORD) {
        for (int i = 0; i < ORD.getSize(); i++) {
            if (!ORD.getItemAt(i).item.firmCode.equals(ORD.getItemAt(0).item.firmCode)) {
                Log.v("splitneeded()", "TRUE");
                return true;
            }
        }
        return false;
    }

    /**
     * Order form of the save. When items span firms, each member firm with items gets an Order
     * copied from ORD with its items cleared and a new number from max(n_temp_orderNo)+1, so
     * unlike the array form no part keeps ORD.tempOrderNo. Rows are renumbered from 1 per part,
     * orderQty counts rows, and orderValue sums the rounded item amounts. The texts insertOrder
     * returns are joined with " & ".
     */
    public static String splitAndConfirm(Order ORD, DB mDb) {

        String retMssg = "";

        if (splitNeeded(ORD)) {
            // In multi-firm mode the stored header and items under ORD.tempOrderNo are deleted
            // first, so only the per-firm parts remain; if it was the highest number, max()+1
            // below can hand it out again.
            if(App.isMultiFirm) {
                mDb.deleteRows("tbl_orders", "n_temp_orderNo = " + ORD.tempOrderNo);
                mDb.deleteRows("tbl_order_items", "n_temp_orderNo = " + ORD.tempOrderNo);
                mDb.close();
            }

            for (int i = 0; i < App.multiFirms.size(); i++) {

                long tmpOrdVal = 0;
                int tmpOrdQty = 0;

                Order order = new Order(ORD);
                order.clearItems();

                order.tempOrderNo = mDb.getUserData("select ifnull(max(n_temp_orderNo),0) + 1 from tbl_orders").get(0)[0];

                order.firmCode = App.multiFirms.get(i)[0];

                for (int j = 0; j < ORD.getSize(); j++) {
                    if (ORD.getItemAt(j).item.firmCode.equalsIgnoreCase(order.firmCode)) {
                        order.addItem(ORD.getItemAt(j));
                        order.getItemAt(order.getSize() - 1).rowNo = ++tmpOrdQty;
                        tmpOrdVal += Math.round(order.getItemAt(order.getSize() - 1).amt);
                    }
                }

                order.orderValue = (double) tmpOrdVal;
                order.orderQty = tmpOrdQty;

                if (order.getSize() != 0) {
                    String tmpStr = mDb.insertOrder(order);

                    if (!retMssg.equals(""))
                        retMssg += " & ";
                    retMssg += tmpStr;
                }
            }

        } else {
            Log.v("splitMultiOrder", "splitNeeded FALSE");
            // ORD takes its firmCode from its first item and goes to insertOrder whole, under its
            // existing tempOrderNo.
            ORD.firmCode = ORD.getItemAt(0).item.firmCode;
            retMssg = mDb.insertOrder(ORD);
        }

        Log.v("splitMultiOrder insertStat:", retMssg);
        return retMssg;
    }

	/**
	 * Loads the member firms of App.firmCode as [c_firm_code, n_firm_no] pairs into
	 * App.multiFirms; no member rows means single-firm. The two settings are true only for a
	 * stored value of exactly 1, and the query filters by firm alone, so that firm's first
	 * tbl_user_info row decides them; a firm with no user row throws.
	 */
	public static void checkMultiFirmAndSettings(DB mDb) {
		App.multiFirms = mDb.getUserData("select c_firm_code,n_firm_no from tbl_multi_firm_det where c_multi_firm_code = '" + App.firmCode + "'");
		App.isMultiFirm = App.multiFirms.size() > 0;

		App.showStock = Integer.parseInt(mDb.getUserData("select n_stock_visibility from tbl_user_info where c_firm_code = '" + App.firmCode + "' ").get(0)[0]) == 1;
		App.smanChangeable = Integer.parseInt(mDb.getUserData("select n_sman_selection from tbl_user_info where c_firm_code = '" + App.firmCode + "' ").get(0)[0]) == 1;
	}

	public static int deviceAPI() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Leaves plain numbers unquoted and passes everything else to DatabaseUtils.sqlEscapeString,
	 * which wraps it in single quotes and doubles any inside. So "12" and "-3.5" stay as they are,
	 * "1e3" becomes '1e3', "O'K" becomes 'O''K', and null is treated as "" and becomes ''.
	 */
	private static String sqlValue(String value) {
		if (value != null && value.matches("-?\\d+(\\.\\d+)?")) {
			return value;
		}
		return DatabaseUtils.sqlEscapeString(value == null ? "" : value);
	}

	/**
	 * Finds tempFirm in App.multiFirms, ignoring case, shows its n_firm_no, and sets one of three
	 * fixed colours for numbers 1, 2 and 3 and a fourth for any other. A firm not in the list
	 * leaves the view's text and colour as they were; single-firm mode hides the view with GONE.
	 */
	public static void setMultiFirmNoView(String tempFirm, TextView tV) {
		if (App.isMultiFirm) {
			for (int i = 0; i < App.multiFirms.size(); i++) {
				if (tempFirm.equalsIgnoreCase(App.multiFirms.get(i)[0])) {
					tV.setText(App.multiFirms.get(i)[1]);
					if(App.multiFirms.get(i)[1].equalsIgnoreCase("1")) {
						tV.setTextColor(Color.parseColor("#2E2EFE"));
					} else if(App.multiFirms.get(i)[1].equalsIgnoreCase("2")) {
						tV.setTextColor(Color.parseColor("#FF0000"));
					} else if(App.multiFirms.get(i)[1].equalsIgnoreCase("3")) {
						tV.setTextColor(Color.parseColor("#FC7106"));
					} else {
						tV.setTextColor(Color.parseColor("#000000"));
					}
				}
			}
		} else {
			tV.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the n_firm_no for tempFirm, or the text "erR" when it is not a member, including
	 * when App.multiFirms is empty.
	 */
	public static String getMultiFirmNo(String tempFirm) {
		for (int i = 0; i < App.multiFirms.size(); i++) {
			if (tempFirm.equalsIgnoreCase(App.multiFirms.get(i)[0])) {
				return App.multiFirms.get(i)[1];
			}
		}
		return "erR";
	}

	/**
	 * Shows the item code with the member firm number in brackets, so "A123" from firm number 2
	 * reads "A123[2]". The colour follows setMultiFirmNoView's 1, 2, 3 or other scheme only when
	 * there are fewer than four member firms; with four or more the view keeps its current colour.
	 */
	public static void setItemCodeView(String tempFirm, String tempItem, TextView tV) {
		if (App.isMultiFirm) {
			for (int i = 0; i < App.multiFirms.size(); i++) {
				if (tempFirm.equalsIgnoreCase(App.multiFirms.get(i)[0])) {
					tV.setText(tempItem + "[" + App.multiFirms.get(i)[1] + "]");
					if (App.multiFirms.size() < 4) {
						if (App.multiFirms.get(i)[1].equalsIgnoreCase("1")) {
							tV.setTextColor(Color.parseColor("#2E2EFE"));
						} else if (App.multiFirms.get(i)[1]
								.equalsIgnoreCase("2")) {
							tV.setTextColor(Color.parseColor("#FF0000"));
						} else if (App.multiFirms.get(i)[1]
								.equalsIgnoreCase("3")) {
							tV.setTextColor(Color.parseColor("#FC7106"));
						} else {
							tV.setTextColor(Color.parseColor("#000000"));
						}
					}
				}
			}
		} else {
			tV.setText(tempItem);
		}

		// The tag always holds the bare item code, so code read back from the tag has no bracketed
		// suffix to strip.
		tV.setTag(tempItem);
	}

	/**
	 * In multi-firm mode prefixes the name with the firm number, so "Tonic" from firm number 2
	 * gives "[2]Tonic", and gives "erR" when the item's firm is not a member; single-firm mode
	 * returns the bare name.
	 */
	public static String getItemName(Item tmpItem) {
		if (App.isMultiFirm) {
			for (int i = 0; i < App.multiFirms.size(); i++) {
				if (tmpItem.firmCode
						.equalsIgnoreCase(App.multiFirms.get(i)[0])) {
					return "[" + App.multiFirms.get(i)[1] + "]" + tmpItem.name;
				}
			}
			return "erR";
		} else {
			return tmpItem.name;
		}
	}

	/**
	 * Builds the SQL condition that scopes firm queries, storing it in App.firmCondn and returning
	 * it. With no member firms it is "c_firm_code = 'F'"; with members F1 and F2 it is
	 * "c_firm_code in ('F1', 'F2')", which leaves out the group code App.firmCode itself.
	 */
	public static String getFirmCondn(DB mDb, boolean dbOpen) {

		String firmCode = App.firmCode;
		String res = "";
		List<String[]> memberFirms;
		// With dbOpen false the method opens and closes mDb around its one query; a caller already
		// holding it open passes true so its connection is not closed here.
		if(!dbOpen) {
			mDb.open();
		}

		memberFirms = mDb
				.getUserData("select c_firm_code from tbl_multi_firm_det where c_multi_firm_code = '"
						+ firmCode + "'");

		if(!dbOpen) {
			mDb.close();
		}


		if (memberFirms.size() == 0) {
			Log.v("getFirmCondn", "c_firm_code = '" + firmCode + "'");
			App.firmCondn = "c_firm_code = '" + firmCode + "'";
			return "c_firm_code = '" + firmCode + "'";
		} else {
			res += "c_firm_code in (";
			for (int i = 0; i < memberFirms.size(); i++) {
				res += "'" + memberFirms.get(i)[0] + "'";
				if (i + 1 != memberFirms.size())
					res += ", ";
			}
			res += ")";
			Log.v("getFirmCondn", res);
			App.firmCondn = res;
			return res;
		}
	}

	/**
	 * Copies the file getDatabasePath gives for LiveOrderDB to LiveOrderDB.db at the root of
	 * external storage, overwriting any earlier copy; pushDB copies the same pair the other way. A
	 * copy failure is only printed.
	 */
	public static void pullDB(Context ctx) {
		Log.e("pullDB path :", ctx.getDatabasePath("LiveOrderDB") + "");
		File sd = Environment.getExternalStorageDirectory();

		File currentDB = ctx.getDatabasePath("LiveOrderDB");
		File backupDB = new File(sd, "LiveOrderDB.db");

		try {
			FileChannel src = new FileInputStream(currentDB).getChannel();
			FileChannel dst = new FileOutputStream(backupDB).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Toast.makeText here must run on a thread with a Looper, normally the main thread.
			Log.e("DB copied to ", Environment.getExternalStorageDirectory()
					+ "");
			Toast.makeText(ctx,
					"DB copied to " + Environment.getExternalStorageDirectory(),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Writes the external LiveOrderDB.db over the live database file. The backup is opened first,
	 * so when it is missing the method throws before the FileOutputStream opens, and truncates,
	 * the live file.
	 */
	public static void pushDB(Context ctx) {
		Log.e("pushDB path :", ctx.getDatabasePath("LiveOrderDB") + "");
		File sd = Environment.getExternalStorageDirectory();

		File currentDB = ctx.getDatabasePath("LiveOrderDB");
		File backupDB = new File(sd, "LiveOrderDB.db");

		try {
			FileChannel src = new FileInputStream(backupDB).getChannel();
			FileChannel dst = new FileOutputStream(currentDB).getChannel();
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.e("DB copied to ", ctx.getDatabasePath("LiveOrderDB") + "");
			Toast.makeText(ctx,
					"DB copied to " + ctx.getDatabasePath("LiveOrderDB"),
					Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Clears local data in a fixed order: deleteMasters(null) first, then the firm, user,
	 * member-firm, favourite, order, order-item, receipt and receipt-detail tables, each with no
	 * condition, between one open and one close.
	 */
	public static void resetApp(Context ctx) {
		Log.e("resetApp", "here");
		DB db = App.db;
		db.open();

		db.deleteMasters(null);
		db.deleteRows("tbl_firm_mst", null);
		db.deleteRows("tbl_user_info", null);
		db.deleteRows("tbl_multi_firm_det", null);
		db.deleteRows("tbl_fav_item", null);
		db.deleteRows("tbl_orders", null);
		db.deleteRows("tbl_order_items", null);
		db.deleteRows("tbl_chem_rec", null);
		db.deleteRows("tbl_chem_rec_det", null);

		db.close();
	}

	/**
	 * Instance method, separate from the insertOrder that splitAndConfirm calls on its DB
	 * argument. Between beginTransact and endTransact it deletes any header and item rows under
	 * order_hdr[0], then inserts the header against its eleven columns and each detail row against
	 * the five item columns, so saving a number again starts by removing its old rows. Returns
	 * order_hdr[0], or "erR" when anything throws.
	 */
	public String insertOrder(DB db, String[] order_hdr, List<String[]> order_det) {

		String returnStr = "erR";

		try {
			Log.i("saveOrder no: " + order_hdr[0], "action : " + order_hdr[7]);

			String[] DB_order_hdr_coloumns = new String[] {
					"n_temp_orderNo", "c_sman_code", "c_firm_code", "c_chem_code", "c_ship_code", "d_orderDate", "d_orderTime", "c_status", "n_server_status", "n_orderValue", "n_orderQty"};

			String[] DB_order_det_coloumns = new String[] {"n_temp_orderNo", "n_item_row", "c_code", "n_qty", "c_firm_code"};

			db.open();
			db.beginTransact();
			db.deleteRows("tbl_orders", "n_temp_orderNo = " + order_hdr[0]);
			db.deleteRows("tbl_order_items", "n_temp_orderNo = "
					+ order_hdr[0]);
			db.insertRow(DB_order_hdr_coloumns, order_hdr, "tbl_orders");

			for (int k = 0; k < order_det.size(); k++) {
				db.insertRow(DB_order_det_coloumns, order_det.get(k),
						"tbl_order_items");
			}
			returnStr = order_hdr[0];

		} catch (Exception e) {
			db.close();
			return "erR";
		} finally {
			// endTransact and close run on every path, including after the catch has already
			// closed db and returned "erR".
			db.endTransact();
			db.close();
		}

		return returnStr;
	}

	/**
	 * Avoids repeating the maker when the model already starts with it: maker "abc" with model
	 * "abc 7" gives "Abc 7", and with model "X1" gives "Abc X1". startsWith is case-sensitive, so
	 * maker "abc" with model "Abc 7" gives "Abc Abc 7".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases only the first character and leaves the rest as is; null or empty gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * getVersionName and getVersionCode read this package's own PackageInfo, and return "" and 0
	 * if NameNotFoundException is thrown.
	 */
	public static String getVersionName(Context ctx){
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static Integer getVersionCode(Context ctx){
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns the telephony device id when there is one, otherwise ANDROID_ID with an "ANDROID_ID
	 * : " prefix so the two kinds of id can be told apart. getDeviceId can throw, for example
	 * SecurityException without phone-state permission, and that takes the same fallback.
	 */
	public static String getUniqueID(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (tm.getDeviceId() != null) {
				return tm.getDeviceId();
			} else {
				return "ANDROID_ID : "
						+ Settings.Secure.getString(ctx.getApplicationContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			return "ANDROID_ID : "
					+ Settings.Secure.getString(ctx.getApplicationContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}

	/**
	 * A network that is still connecting counts as available; no active network gives false.
	 */
	public static boolean checkNetwork(Context ctx) {
		ConnectivityManager connectivityService = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityService.getActiveNetworkInfo();
		return networkInfo != null
				&& networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns 1 when the device has no Bluetooth adapter, 2 when it has one that is off, and 0
	 * when it is on.
	 */
	public static int checkBluetooth() {

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return 1;
		} else {

			if (!mBluetoothAdapter.isEnabled()) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	public static boolean checkSimStatus(Context ctx) {

		boolean simReady = true;

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		int simState = tm.getSimState();
		Log.e("checkSimStatus", "12333333");
		// ABSENT, NETWORK_LOCKED, PIN_REQUIRED, PUK_REQUIRED and UNKNOWN give false and READY
		// gives true. There is no default branch, so a state not listed, such as
		// SIM_STATE_NOT_READY, also returns true.
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			Log.e("checkSimStatus", "SIM_STATE_ABSENT");
			simReady = false;
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			Log.e("checkSimStatus", "SIM_STATE_NETWORK_LOCKED");
			simReady = false;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			Log.e("checkSimStatus", "SIM_STATE_PIN_REQUIRED");
			simReady = false;
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			Log.e("checkSimStatus", "SIM_STATE_PUK_REQUIRED");
			simReady = false;
			break;
		case TelephonyManager.SIM_STATE_READY:
			Log.e("checkSimStatus", "SIM_STATE_READY");

			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			Log.e("checkSimStatus", "SIM_STATE_UNKNOWN");
			simReady = false;
			break;

		}

		return simReady;
	}

	/**
	 * Deletes the first file in the LiveOrderTAB folder on external storage whose name ends with
	 * "_" + tempOrderNo + ".txt", the ending generateFileName gives. The underscore anchors the
	 * number, so order 5 matches "F1_C9_TAB_5.txt" but not "F1_C9_TAB_15.txt". Any exception,
	 * including list() giving null for an unreadable folder, is swallowed.
	 */
	public static void deleteBackupFile(String tempOrderNo) {
		File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/LiveOrderTAB");
		if (directory.isDirectory()) {
			String[] children = directory.list();

			try {
				for (int i = 0; i < children.length; i++) {
					// children holds bare names, so this File only serves getName; the real path
					// is rebuilt from the folder below.
					File file = new File(children[i]);

					if (file.getName().endsWith("_" + tempOrderNo + ".txt")) {
						File file2 = new File(directory.getPath() + "/" + children[i]);
						file2.delete();
						break;

					}

				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes generateFileData's text to the file generateFileName names in LiveOrderTAB, creating
	 * the folder with mkdir when missing. FileWriter overwrites a file with the same name, so a
	 * second backup of one order replaces the first. Both generate calls run before the try, so a
	 * missing order throws to the caller instead of being logged.
	 */
	public static void makeOrderBackup(Context ctx, DB db, String tempOrderNo) {

		String path = Environment.getExternalStorageDirectory().getPath() + "/LiveOrderTAB";
		File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/LiveOrderTAB");


		if (!directory.isDirectory()) {
			directory.mkdir();
		}

		String fileName = generateFileName(db, tempOrderNo);
		String fileString = generateFileData(db, tempOrderNo);
		try {
			File file = new File(path, fileName);
			FileWriter writer = new FileWriter(file);
			writer.append(fileString);
			writer.flush();
			writer.close();
			Log.e("Order File " + fileName + " generated at :", file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FILE GENERATION  " + fileName, "ERRORR!!! ");
		}
	}

	/**
	 * Writes every tbl_fav_item row, through XMLfunctions.getXmlString with the six names in data,
	 * to FavouriteItems.xml in LiveOrderTAB, replacing any earlier file; mDb is opened and closed
	 * just for the read.
	 */
	public  static void backupFavItems(DB mDb) {

		mDb.open();
		List<String[]> favItems = mDb.getUserData("select * from tbl_fav_item");
		mDb.close();
		
		String[] data = {"c_cust_code", "c_code", "n_count", "n_qty", "d_last_pur", "c_firm_code"};

		String path = Environment.getExternalStorageDirectory().getPath() + "/LiveOrderTAB";
		File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/LiveOrderTAB");


		if (!directory.isDirectory()) {
			directory.mkdir();
		}

		String fileString = XMLfunctions.getXmlString(data, favItems);

		String fileName = "FavouriteItems.xml";
		try {
			File file = new File(path, fileName);
			FileWriter writer = new FileWriter(file);
			writer.append(fileString);
			writer.flush();
			writer.close();
			Log.e("Backup File " + fileName + " generated at :", file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FILE GENERATION  " + fileName, "ERRORR!!! ");
		}
	}

	/**
	 * Names the backup <firm>_<chem>_TAB_<order no>.txt from the order's header, so firm "F1",
	 * chemist "C9" and order 42 give "F1_C9_TAB_42.txt"; deleteBackupFile matches on the trailing
	 * "_42.txt". An order with no header row throws at get(0).
	 */
	public static String generateFileName(DB db, String tempOrderNo) {

		String fileName = "";
		List<String[]> temp = db.getUserData("tbl_orders", new String[]{"c_firm_code", "c_chem_code"}, "n_temp_orderNo = " + tempOrderNo, null);
		fileName = temp.get(0)[0] + '_' + temp.get(0)[1] + '_' + "TAB_" + tempOrderNo + ".txt";
		Log.v("generateFileName: filename for order no " + tempOrderNo, fileName);
		return fileName;
	}

	/**
	 * Builds one tab-separated line per item, ending in "\n": chemist code, the literal TAB, order
	 * number, item code, quantity, order date, ship code, sman code, date and time joined by a
	 * space, and a literal 0. The left join keeps item rows even when no header row matches.
	 */
	public static String generateFileData(DB db, String tempOrderNo) {

		List<String[]> temp = db.getUserData("select hdr.c_chem_code, 'TAB', det.n_temp_orderNo, det.c_code, det.n_qty, hdr.d_orderDate, hdr.c_ship_code , hdr.c_sman_code , hdr.d_orderTime  , '0' from tbl_order_items det left join tbl_orders hdr on det.n_temp_orderNo = hdr.n_temp_orderNo where det.n_temp_orderNo = " + tempOrderNo);

		String dataString = "";
		for ( int i = 0; i < temp.size(); i++) {
			// Index 5 is used twice: alone as the order date, and again before index 8 to form the
			// "date time" field.
			dataString +=		temp.get(i)[0] + "\t"
							+	temp.get(i)[1] + "\t"
							+	temp.get(i)[2] + "\t"
							+	temp.get(i)[3] + "\t"
							+	temp.get(i)[4] + "\t"
							+	temp.get(i)[5] + "\t"
							+	temp.get(i)[6] + "\t"
							+	temp.get(i)[7] + "\t"
							+	temp.get(i)[5] + " " + temp.get(i)[8] + "\t"
							+	temp.get(i)[9] + "\n";
		}

		return dataString;
	}

	/**
	 * For each item of the order, adds a favourite row for the chemist with count 1 and the item's
	 * quantity, or, when a row for that chemist, item and firm exists, adds 1 to n_count and the
	 * quantity to n_qty. d_last_pur is written only when the row is created. Each call counts the
	 * order again, so it should run once per order; verifyOrder calls it after confirming one.
	 */
	public static void updateFavItems(DB db, String tempOrderNo) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateValue = sdf.format(new Date());

		List<String[]> temp = db.getUserData("tbl_order_items", new String[] {"c_code", "n_qty", "c_firm_code"}, "n_temp_orderNo =  " + tempOrderNo, null);
		String chemCode = db.getUserData("select c_chem_code from tbl_orders  where n_temp_orderNo = " + tempOrderNo).get(0)[0];


		for ( int i = 0; i < temp.size(); i++) {

			if( db.getUserData("select c_code from tbl_fav_item where c_code = '" + temp.get(i)[0] + "' and c_cust_code = '" + chemCode + "' and c_firm_code = '" + temp.get(i)[2] + "'").size() == 0) {

				db.insertRow(	new String[] {"c_firm_code", "c_cust_code", "c_code", "n_count", "n_qty", "d_last_pur"},
								new String[] {temp.get(i)[2], chemCode, temp.get(i)[0], "1", temp.get(i)[1], dateValue },
								"tbl_fav_item");
			} else {

				// The quantity goes into the SQL as raw text and must be numeric: quantity 5 on a
				// row with n_count 3 and n_qty 20 leaves 4 and 25.
				db.execSQL("update tbl_fav_item set n_count = n_count + 1, n_qty = n_qty + " + temp.get(i)[1] + " where c_cust_code = '" + chemCode + "' and c_code = '" + temp.get(i)[0] + "' and c_firm_code = '" + temp.get(i)[2] + "'");
			}
		}
	}

	/**
	 * Builds the order text: the order number and eleven header fields, each followed by "~", then
	 * "|", then each item's nine fields joined by "~", items separated by "*". Two items give the
	 * shape "42~h1~...~h11~|1~A1~5~...*2~B2~3~...". The header row must exist; an order with no
	 * items ends right after "|".
	 */
	public static String generateOrderString(DB db, String tempOrderNo) {

		List<String[]> orderHdr = db.getUserData("tbl_orders", new String[]{"c_chem_code", "c_firm_code",  "c_sman_code", "d_orderDate", "d_orderTime", "c_ship_code", "c_remark", "n_approve", "c_lat", "c_lng", "n_geo_src"}, "n_temp_orderNo = " + tempOrderNo, null);
		List<String[]> orderDet = db.getUserData("tbl_order_items", new String[]{"n_item_row", "c_code", "n_qty", "n_schflag", "n_sch_qty", "n_disc_per", "n_rate", "n_disc_flag", "n_rate_flag"}, "n_temp_orderNo = " + tempOrderNo, null);

		String temp = "";
		temp += 		tempOrderNo				+ "~"
					+	orderHdr.get(0)[0]		+ "~"
					+	orderHdr.get(0)[1]		+ "~"
					+	orderHdr.get(0)[2]		+ "~"
					+	orderHdr.get(0)[3]		+ "~"
					+	orderHdr.get(0)[4]		+ "~"
					+	orderHdr.get(0)[5]		+ "~"
					+	orderHdr.get(0)[6]		+ "~"
					+	orderHdr.get(0)[7]		+ "~"
					+	orderHdr.get(0)[8]		+ "~"
					+	orderHdr.get(0)[9]		+ "~"
					+	orderHdr.get(0)[10]		+ "~";

		String detTemp = "";
		for( int i = 0; i < orderDet.size(); i++ ) {
			detTemp +=		orderDet.get(i)[0]	+ "~"
						+	orderDet.get(i)[1] 	+ "~"
						+	orderDet.get(i)[2] 	+ "~"
						+	orderDet.get(i)[3] + "~"
						+	orderDet.get(i)[4] + "~"
						+	orderDet.get(i)[5] + "~"
						+	orderDet.get(i)[6] + "~"
						+	orderDet.get(i)[7] + "~"
						+	orderDet.get(i)[8];
			if( i != orderDet.size() -1 ) {
				detTemp += "*";
			}
		}

		return temp + "|" + detTemp;
	}
	
	/**
	 * Builds the receipt text the same way: the temp number and twenty-seven header fields each
	 * followed by "~", then "|", then each detail row's eight fields joined by "~", rows separated
	 * by "*". The header list includes the literal '1' and reads d_entryDate twice, so the date
	 * sits at header positions 3 and 20.
	 */
	public static String generateReceiptString(DB db, String tempOrderNo) {

		List<String[]> orderHdr = db.getUserData("tbl_chem_rec", new String[]{"c_chem_code", "c_sman_code", "n_ref_no", "d_entryDate",
				"c_debit_act_code", "d_chq_dt", "c_chq_no", "n_out_station", "c_bank_no_cust", "c_bank_branch", "c_micr_code", "n_discount_amt",
				"n_reverse_disc", "n_other_charge", "n_reverse_other_charge", "n_total", "n_chq_amount", "n_advance", "c_remark", "'1'", "d_entryDate", "c_lat", "c_lng", "n_geo_src", "n_crnt_no", "n_crnt_amt", "c_firm_code"}, "n_temp_srno = " + tempOrderNo, null);
		List<String[]> orderDet = db.getUserData("tbl_chem_rec_det", new String[]{"c_inv_prefix", "n_invoice_no", "n_amount", "n_cash_discount", "n_ocharg_refund","n_disc_refund", "n_return_amount", "n_os"}, "n_temp_srno = " + tempOrderNo, null);

		String temp = "";
		temp += 		tempOrderNo		+ "~";

		for( int i = 0; i < orderHdr.get(0).length; i++ ) {

			// Positions 24 and 25 are n_crnt_no and n_crnt_amt; a null or empty value there is
			// sent as "0".
			if(i == 25 || i == 24) {
				orderHdr.get(0)[i] = (orderHdr.get(0)[i] != null)?(!orderHdr.get(0)[i].equals("")?orderHdr.get(0)[i]:"0"):"0";
			}
			temp += orderHdr.get(0)[i] + "~";
		}



		String detTemp = "";
		for( int i = 0; i < orderDet.size(); i++ ) {
			// The inner bound uses row 0's length, the same for every row because all rows come
			// from one column list.
			for( int j = 0; j < orderDet.get(0).length; j++ ) {

				detTemp += orderDet.get(i)[j];
				if( j != orderDet.get(i).length -1 ) {
					detTemp += "~";
				}
			}
			if( i != orderDet.size() -1 ) {
				detTemp += "*";
			}
		}

		return temp + "|" + detTemp;
	}

	/**
	 * Re-checks every sent order (c_status 'SNT') still at n_server_status -1 that meets
	 * condition, which is appended after " and " and so must be a non-empty SQL condition.
	 * verifyOrder's result is ignored; orders it can't confirm stay at -1 and are picked again on
	 * the next call.
	 */
	public static void verifyAllOrders(DB db, String condition) {

		List<String[]> temp = db.getUserData("tbl_orders", new String[]{"n_temp_orderNo"}, "c_status = 'SNT' and n_server_status = -1 and " + condition, null);

		if ( temp.size() == 0 )
			return;

		for (int i = 0; i < temp.size(); i++) {
			verifyOrder(db, temp.get(i)[0] );
		}
	}

	/*
		This function attempts to send each receipt individually.
		It returns the number of succesfully sent receipts.
	*/
	public static int sendAllReceipts(String[] recSrNos) {
		int successfulCount = 0;
		WS ws = new WS();
		if(recSrNos != null) {
			for (int i = 0; i < recSrNos.length; i++) {
				String dataString = ToolBox.generateReceiptString(App.db, recSrNos[i]);
				String result = ws.callService(new String[]{App.firmCode, App.userCode, App.password, "113v1", dataString, ""});
				// sent only when the server gives the receipt a number; an error reply or 0 leaves it pending
				String resultVal = serverNo(result, "n_srno");
				if (resultVal != null) {
					// n_status 1 is the state generateReceiptString(Context) selects, so
					// updateReceiptStatus later sends these receipts under their new n_srno. A
					// null array sends nothing and returns 0.
					App.db.updateData("tbl_chem_rec", new String[]{"n_srno", "n_status"}, new String[]{resultVal, "1"}, "n_temp_srno = " + recSrNos[i]);
					successfulCount++;
				}
			}
		}

		return successfulCount;
	}

	/**
	 * Confirms one sent order by sending "firm|sman|chem|temp no|date" through callService and
	 * comparing the returned orderNo, trimmed and ignoring case, with the stored n_orderNo. A
	 * match sets n_server_status 0, which moves the order out of verifyAllOrders' -1 set and into
	 * generateOrderString(Context)'s above -1 set, and then updates favourites. With
	 * App.isPhpServer the exchange is skipped: favourites are updated and true is returned.
	 */
	public static boolean verifyOrder(DB db, String tempOrderNo) {

		List<String[]> temp = db.getUserData("tbl_orders", new String[]{"c_firm_code", "c_sman_code", "c_chem_code", "n_temp_orderNo", "d_orderDate", "n_orderNo"}, "n_temp_orderNo = " + tempOrderNo, null);

		if (App.isPhpServer) {
			updateFavItems(db, temp.get(0)[3]);
			return true;
		}

		String dataString = temp.get(0)[0]	+ "|"
						+	temp.get(0)[1]	+ "|"
						+	temp.get(0)[2]	+ "|"
						+	temp.get(0)[3]	+ "|"
						+	temp.get(0)[4];

		WS ws = new WS();
		String result = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "111", dataString, "" });
		if( !result.equalsIgnoreCase("serverError")) {
			String resultData = XMLfunctions.ParseData(result, "orderNo", "Mastersrow")[0];

			Log.i("returnData", resultData);

			if (resultData.trim().equalsIgnoreCase(temp.get(0)[5])) {
				Log.i("OrderVerif", "UPDATING ORDER NO " + resultData);
				// The update is keyed by the returned n_orderNo, left bare or quoted by sqlValue,
				// not by the temp number used to read the order.
				db.updateData("tbl_orders", new String[]{"n_server_status"}, new String[]{"0"}, "n_orderNo = " + sqlValue(resultData.trim()));
				updateFavItems(db, temp.get(0)[3]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the n_orderNo of every sent order whose n_server_status is above -1, within the member
	 * firms or within App.firmCode in single-firm mode, as a comma-separated string such as
	 * "101,102,107"; "" when none, which updateOrderStatus treats as nothing to send.
	 */
	public static String generateOrderString(Context ctx) {
		String condition = "", retStr = "";

		if (App.isMultiFirm) {
			String tmpFirmCondn = "";
			for (int i = 0; i < App.multiFirms.size(); i++) {
				if (i > 0)
					tmpFirmCondn += ",";
				tmpFirmCondn += "'" + App.multiFirms.get(i)[0] + "'";
			}
			condition = "c_firm_code in (" + tmpFirmCondn + ")";
		} else {
			condition = "c_firm_code = '" + App.firmCode + "'";
		}

		condition = "c_status = 'SNT' and " + "n_server_status > -1 and " + condition;

		List<String[]> orderData = App.db.getUserData("tbl_orders", new String[] {"n_orderNo"}, condition, null);

		for (int i = 0; i < orderData.size(); i++) {
			retStr += orderData.get(i)[0];
			if (i != orderData.size() - 1)
				retStr += ",";
		}

		return retStr;
	}
	
	/**
	 * Comma-separated n_srno of receipts at n_status 1, set by sendAllReceipts and
	 * receiptVerification, for updateReceiptStatus; "" when none. Unlike the order list, the
	 * receipt lists are not scoped by firm.
	 */
	public static String generateReceiptString(Context ctx) {
	String condition = "", retStr = "";

		condition = " n_status = 1  ";

		List<String[]> orderData = App.db.getUserData("tbl_chem_rec", new String[] {"n_srno"}, condition, null);

		for (int i = 0; i < orderData.size(); i++) {
			retStr += orderData.get(i)[0];
			if (i != orderData.size() - 1)
				retStr += ",";
		}

		return retStr;
	}

	/**
	 * Same list for receipts at n_status 2 or 3, which updateReceiptDownloadStatus sends.
	 */
	public static String generateReceiptDownloadStatusString(Context ctx) {
		String condition = "", retStr = "";

		condition = " (n_status = 2 or n_status = 3)  ";

		List<String[]> orderData = App.db.getUserData("tbl_chem_rec", new String[] {"n_srno"}, condition, null);

		for (int i = 0; i < orderData.size(); i++) {
			retStr += orderData.get(i)[0];
			if (i != orderData.size() - 1)
				retStr += ",";
		}

		return retStr;
	}

	/**
	 * Same list for receipts at n_status 0, which receiptVerification sends.
	 */
	public static String generateReceiptVerificationString(Context ctx) {
		String condition = "", retStr = "";

		condition = " (n_status = 0) ";

		List<String[]> orderData = App.db.getUserData("tbl_chem_rec", new String[] {"n_srno"}, condition, null);

		for (int i = 0; i < orderData.size(); i++) {
			retStr += orderData.get(i)[0];
			if (i != orderData.size() - 1)
				retStr += ",";
		}

		return retStr;
	}

	/**
	 * Turns mobile data on when allowed, possibly waiting AutoNetworkDelay seconds, sends the list
	 * from generateOrderString, and writes each returned n_status, after mapping, into
	 * n_server_status of the order whose n_orderNo equals the returned n_srno. An empty list
	 * returns "success" without a network check; no network returns "networkError".
	 */
	public static String updateOrderStatus(Context ctx) {

		WS ws = new WS();
		ToolBox.setMobileDataEnabled(ctx, true, true);
		String dataString = generateOrderString(ctx);

		Log.e("generateOrderString", dataString);

		if( dataString == null || dataString.trim().equalsIgnoreCase("") ) {
			return "success";
		}
		else {

			if (checkNetwork(ctx)) {
				String result = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "112v2", dataString, "" });
				if (result != "serverError") {
					Log.e("updateOrderStatus-serverError","STARTssss");

					List<HashMap<String, String>> retDataMap = XMLfunctions.ParseData(result, new String[] { "n_srno", "n_status" }, "Mastersrow");
					Iterator<HashMap<String, String>> itRetDataMap = retDataMap.iterator();
					while (itRetDataMap.hasNext()) {
						Log.e("updateOrderStatus-serverError","STARTssss");
						HashMap<String, String> retAttrMap = itRetDataMap.next();
						String retStrOrderNo = retAttrMap.get("n_srno").trim();
						String serverStatus = retAttrMap.get("n_status").trim();
						Log.e("SERVER-STATUS-CHIKKU",serverStatus+"-");

						// Map the server's status codes to the local ones before updating the db.
						if (serverStatus.equalsIgnoreCase("4")) {
							serverStatus = "2";
						} else if (serverStatus.equalsIgnoreCase("12")) {
							serverStatus = "3";
						} else if (serverStatus.equalsIgnoreCase("5")) {
							serverStatus = "4";
						} else if (serverStatus.equalsIgnoreCase("6")) {
							serverStatus = "5";
						} else if (serverStatus.equalsIgnoreCase("7")) {
							serverStatus = "6";
						}

						// Example: a reply row with n_srno 101 and n_status 12 sets
						// n_server_status 3 on order 101; 4, 5, 6 and 7 become 2, 4, 5 and 6, and
						// any other code is stored as received.
						App.db.updateData("tbl_orders", new String[] { "n_server_status" }, new String[] { serverStatus }, "n_orderNo = " + sqlValue(retStrOrderNo));
					}
					return "success";
				} else {
					return "serverError";
				}
			} else {
				return "networkError";
			}
		}
	}

	/**
	 * Sends the n_status 1 receipt list and stores each returned n_status unchanged against the
	 * matching n_srno. An empty list returns "success"; no network returns "serverError", not the
	 * "networkError" of updateOrderStatus, so callers of the two compare against different texts.
	 */
	public static String updateReceiptStatus(Context ctx) {

		WS ws = new WS();
		setMobileDataEnabled(ctx, true, true);
		String dataString = generateReceiptString(ctx);

		Log.e("dataReceipt", dataString);
		if( dataString == null || dataString.trim().equalsIgnoreCase("") ) 
		{
			
			return "success";
		}
		else 
		{

			if (checkNetwork(ctx)) {
				String result = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "116", dataString, "" });
				Log.i("TEST", result);
				if (result != "serverError") 
				{
					List<HashMap<String, String>> retDataMap = XMLfunctions.ParseData(result, new String[] { "n_srno", "n_status" }, "Mastersrow");
					Iterator<HashMap<String, String>> itRetDataMap = retDataMap.iterator();
					while (itRetDataMap.hasNext()) 
					{
						HashMap<String, String> retAttrMap = itRetDataMap.next();
						String retStrOrderNo = retAttrMap.get("n_srno").trim();
						String serverStatus = retAttrMap.get("n_status").trim();
						
						App.db.updateData("tbl_chem_rec", new String[] { "n_status" }, new String[] { serverStatus }, "n_srno = " + sqlValue(retStrOrderNo));
					}
				}
			} else {
				return "serverError";
			}
		}
		return "success";
	}
	
	/**
	 * Sends the receipts at n_status 2 or 3 and sets n_download_status 1 on each n_srno the reply
	 * lists, leaving n_status as it is. An empty list returns "success"; no network returns
	 * "serverError".
	 */
	public static String updateReceiptDownloadStatus(Context ctx) {

		WS ws = new WS();
		setMobileDataEnabled(ctx, true, true);
		String dataString = generateReceiptDownloadStatusString(ctx);

		Log.e("dataStringgupdateReceiptDownloadStatus", dataString);
		if( dataString == null || dataString.trim().equalsIgnoreCase("") ) 
		{
			
			return "success";
		}
		else 
		{

			if (checkNetwork(ctx)) {
				String result = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "117", dataString, "" });
				Log.i("TEST", result);
				if (result != "serverError") 
				{
					List<HashMap<String, String>> retDataMap = XMLfunctions.ParseData(result, new String[] { "n_srno" }, "Mastersrow");
					Iterator<HashMap<String, String>> itRetDataMap = retDataMap.iterator();
					while (itRetDataMap.hasNext()) 
					{
						HashMap<String, String> retAttrMap = itRetDataMap.next();
						String retStrOrderNo = retAttrMap.get("n_srno").trim();
						
						App.db.updateData("tbl_chem_rec", new String[] { "n_download_status" }, new String[] { "1" }, "n_srno = " + sqlValue(retStrOrderNo));
					}
				}
			} else {
				return "serverError";
			}
		}
		return "success";
	}
	
	/**
	 * Sends the receipts still at n_status 0 and moves each n_srno the reply lists to n_status 1,
	 * which puts it in updateReceiptStatus's next list. Receipts the reply leaves out stay at 0
	 * and are sent again next time.
	 */
	public static String receiptVerification(Context ctx) {

		WS ws = new WS();
		setMobileDataEnabled(ctx, true, true);
		String dataString = generateReceiptVerificationString(ctx);

		Log.e("receiptVerification", dataString);
		if( dataString == null || dataString.trim().equalsIgnoreCase("") ) 
		{
			
			return "success";
		}
		else 
		{

			if (checkNetwork(ctx)) {
				String result = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "118", dataString, "" });
				Log.i("TEST", result);
				if (result != "serverError") 
				{
					List<HashMap<String, String>> retDataMap = XMLfunctions.ParseData(result, new String[] { "n_srno" }, "Mastersrow");
					Iterator<HashMap<String, String>> itRetDataMap = retDataMap.iterator();
					while (itRetDataMap.hasNext()) 
					{
						HashMap<String, String> retAttrMap = itRetDataMap.next();
						String retStrOrderNo = retAttrMap.get("n_srno").trim();
						
						App.db.updateData("tbl_chem_rec", new String[] { "n_status" }, new String[] { "1" }, "n_srno = " + sqlValue(retStrOrderNo));
					}
				}
			} else {
				return "serverError";
			}
		}
		return "success";
	}

	/**
	 * Form-encodes s as UTF-8, so spaces become "+" rather than "%20": "a b&c" gives "a+b%26c". On
	 * failure, including a null s, it logs and returns s unchanged.
	 */
	public static String encodeForURL(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch( Exception e) {
			Log.e("encodeForURL data:" + s, "Error while encoding.\n" + e.toString());
			return s;
		}
	}

	public static boolean recConfirmCheck() {
		return true;
	}

	/**
	 * Logs a chemist in: sends chemCode and passw with an empty firm code, and writes each
	 * returned row into tbl_firm_mst, tbl_chem_mst and tbl_user_info. Returns false when the reply
	 * equals responseError, requestError or serverError, ignoring case, or has no rows, and true
	 * once a row is stored. It uses a new DB opened here with openDatabase, not App.db.
	 */
	public static boolean saveChemistInfo(String chemCode, String passw, Context ctx){

		WS ws = new WS();
		DB db = new DB(ctx);
		db.openDatabase();

		String result1 = ws.callService(new String[] { "", chemCode, passw, "200","",""});

		// The response carries the password, so only its size is logged.
		Log.e("chemist Login Result", "response length " + result1.length());

		if (result1.equalsIgnoreCase("responseError") || result1.equalsIgnoreCase("requestError") || result1.equalsIgnoreCase("serverError"))
			return false;

		List<HashMap<String, String>> retDataMap = XMLfunctions.ParseData(result1, new String[] { "smanCode", "smanName", "firmCode", "n_visible_status", "n_sman", "n_lock_days", "n_wipe_days", "psw", "n_scheme_visible", "n_allow_scheme", "n_delete_data_days", "n_multi_reg", "n_sale_return","n_new_item_days", "n_sale_return_summary", "n_max_bill_check", "n_disc_edit", "n_sch_edit", "n_rate_edit", "n_rate_edit_per", "n_geo_prompt", "n_geo_prefrd_src", "n_item_disc_color_flag", "n_min_disc", "n_show_margin", "n_show_order_value", "n_allow_crnt_download", "n_allow_crnt_settle", "n_allow_rec", "n_allow_disc", "n_allow_rev_disc", "n_rec_sms", "n_allow_advance", "n_print_rec", "n_allow_zero_amt_rec", "stkname"}, "Mastersrow");

		boolean returnResult = false;

		Iterator<HashMap<String, String>> itRetDataMap = retDataMap.iterator();

		if (retDataMap.size() > 0) {

			while (itRetDataMap.hasNext()) {

				HashMap<String, String> retAttrMap = itRetDataMap.next();
				Log.e("userReggggggggg", "1--" + retAttrMap.get("smanCode").trim()+ "--" + retAttrMap.get("firmCode").trim());

				String p_USER_CODE = retAttrMap.get("smanCode").trim();
				String c_NAME = retAttrMap.get("smanName").trim();
				String p_FIRM_CODE = retAttrMap.get("firmCode").trim();
				String p_VISIBLE_STATUS = retAttrMap.get("n_visible_status").trim();
				String p_SMAN_SELECTION = retAttrMap.get("n_sman").trim();
				String p_LOCK_DAYS = retAttrMap.get("n_lock_days").trim();
				String p_WIPE_DAYS = retAttrMap.get("n_wipe_days").trim();
				String p_PASSW = retAttrMap.get("psw").trim();
				String p_SHOW_SCHEME = retAttrMap.get("n_scheme_visible").trim();
				String p_ALLOW_SCHEME = retAttrMap.get("n_allow_scheme").trim();
				String p_WIPE_DATA_DAYS = retAttrMap.get("n_delete_data_days").trim();
				String p_MULTI_REG = retAttrMap.get("n_multi_reg").trim();
				String p_SALE_RETURN = retAttrMap.get("n_sale_return").trim(); // stored as n_show_credit, as for a salesman
				String p_NEW_ITEM_DAYS = retAttrMap.get("n_new_item_days").trim();
				String p_SALES_RETURN_SUMMARY = retAttrMap.get("n_sale_return_summary").trim();
				String p_MAX_BILL_CHECK = retAttrMap.get("n_max_bill_check").trim();
				String p_DISC_EDIT = retAttrMap.get("n_disc_edit").trim();
				String p_SCHEME_EDIT = retAttrMap.get("n_sch_edit").trim();
				String p_RATE_EDIT = retAttrMap.get("n_rate_edit").trim();
				String p_RATE_EDIT_PER = retAttrMap.get("n_rate_edit_per").trim();
				String p_GEO_PROMPT = retAttrMap.get("n_geo_prompt").trim();
				String p_GEO_PREFRD_SRC = retAttrMap.get("n_geo_prefrd_src").trim();
				String p_ITEM_DISC_COLOR_FLAG = retAttrMap.get("n_item_disc_color_flag").trim();
				String p_MIN_DISC = retAttrMap.get("n_min_disc").trim();
				String p_SHOW_MARGIN = retAttrMap.get("n_show_margin").trim();
				String p_SHOW_ORDER_VALUE = retAttrMap.get("n_show_order_value").trim();
				String p_ALLOW_CRNT_DOWNLOAD = retAttrMap.get("n_allow_crnt_download").trim();
				String p_ALLOW_CRNT_SETTLE = retAttrMap.get("n_allow_crnt_settle").trim();
				String p_ALLOW_REC = retAttrMap.get("n_allow_rec").trim();
				String p_ALLOW_DISC = retAttrMap.get("n_allow_disc").trim();
				String p_ALLOW_REV_DISC = retAttrMap.get("n_allow_rev_disc").trim();
				String p_REC_SMS = retAttrMap.get("n_rec_sms").trim();
				String p_ALLOW_ADVANCE = retAttrMap.get("n_allow_advance").trim();
				String p_PRINT_REC = retAttrMap.get("n_print_rec").trim();
				String p_ALLOW_ZERO_AMT_REC = retAttrMap.get("n_allow_zero_amt_rec").trim();
				String p_FNAME = retAttrMap.get("stkname").trim();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String formattedDate = sdf.format(new Date());

				// tbl_firm_mst gets chemCode as the login id, the typed password, the returned
				// firm code, the stkname value as c_firm_name, and today's yyyy-MM-dd as both
				// d_date and d_last_sync.
				db.insertRow(new String[] { "c_login_id", "c_firm_code", "c_admin_psw", "c_user_name", "c_service_id", "c_imei", "d_date", "c_email", "c_firm_name", "d_last_sync" }, new String[] { "" + chemCode, p_FIRM_CODE, passw, "", "", "", formattedDate, "", p_FNAME, formattedDate }, "tbl_firm_mst");
				// The chemist's tbl_chem_mst row uses the returned smanCode as both c_code and
				// c_sman_code, which is where getSmanCode reads it in chemist mode; the other
				// numeric columns start at "0".
				db.insertRow(new String[] { "c_code", "c_name", "c_sman_code", "n_lock", "c_firm_code", "c_visit_order", "n_target", "n_disc_perc", "n_credit_days" }, new String[] { p_USER_CODE, c_NAME, p_USER_CODE, "0", p_FIRM_CODE, "0", "0", "0", "0" }, "tbl_chem_mst");
				// tbl_user_info stores chemCode as c_code and the typed passw, not the returned
				// psw, as c_password; the remaining columns take the same tags as in
				// updateUserInfo, including n_delete_data_days into n_order_expiry.
				db.insertRow(new String[] { "c_code", "c_name", "c_login_id", "c_password", "c_firm_code", "c_firm_name", "n_stock_visibility", "n_sman_selection", "n_lock_days", "n_wipe_days", "n_show_scheme_mst", "n_multi_reg", "n_show_credit", "n_sale_return_summary", "n_allow_scheme", "n_new_item_days", "n_order_expiry", "n_max_bill_check", "n_disc_edit", "n_sch_edit", "n_rate_edit", "n_rate_edit_per", "n_geo_prompt", "n_geo_prefrd_src", "n_item_disc_color_flag", "n_min_disc", "n_show_margin", "n_show_order_value", "n_allow_crnt_download", "n_allow_crnt_settle", "n_allow_rec", "n_allow_disc", "n_allow_rev_disc", "n_rec_sms", "n_allow_advance", "n_print_rec", "n_allow_zero_amt_rec" }, new String[] { chemCode, c_NAME, "", passw, p_FIRM_CODE, p_FNAME, p_VISIBLE_STATUS , p_SMAN_SELECTION, p_LOCK_DAYS, p_WIPE_DAYS, p_SHOW_SCHEME, p_MULTI_REG, p_SALE_RETURN, p_SALES_RETURN_SUMMARY, p_ALLOW_SCHEME,
							p_NEW_ITEM_DAYS, p_WIPE_DATA_DAYS, p_MAX_BILL_CHECK, p_DISC_EDIT, p_SCHEME_EDIT, p_RATE_EDIT, p_RATE_EDIT_PER, p_GEO_PROMPT, p_GEO_PREFRD_SRC, p_ITEM_DISC_COLOR_FLAG, p_MIN_DISC, p_SHOW_MARGIN, p_SHOW_ORDER_VALUE,
							p_ALLOW_CRNT_DOWNLOAD, p_ALLOW_CRNT_SETTLE, p_ALLOW_REC, p_ALLOW_DISC, p_ALLOW_REV_DISC, p_REC_SMS, p_ALLOW_ADVANCE, p_PRINT_REC, p_ALLOW_ZERO_AMT_REC }, "tbl_user_info");	// USER INFO table.
				returnResult = true;
			}
		}
		return returnResult;
	}
}
