/*
 * Screen for entering a new customer request. It asks whether the entry is a sure or survey
 * customer, loads the server's mandatory-field and image rules with a mode-3 request, and collects
 * contact, licence, bank, date and location details. The location comes from GPS and network
 * listeners unless a point was picked on the map screen. Saving goes through sendRequest: mode 1
 * posts the mobile number to get a request id, mode 2 posts all details under that id, and mode 4
 * uploads a camera picture against it. The flags isSend and isImageUploaded decide what runs once
 * the id arrives, and the fields mode and mPicNo carry the current call into its asynchronous
 * response.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.ValidateChemistSingleton;
import com.alrotia.model.Validation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AddCustomerRequest extends Activity {

	ImageButton ibBack;
	/**
	 * Shared local database, read here for bank names and customer rows.
	 */
	DB mDb = App.db;
	private EditText txt_name, txtPh1, txtPh2, txtMobile, txtEmail, txtDL1, txtTIN, txt_city, txt_pincode, txtDL2, txtMobUsedBy,
	txt_gst_no1,txt_gst_no2,txtContactPerson;
	private EditText etBranch, etIfscCd, etAccNo, etMicrCode;
	/**
	 * Containers for the four image sections; the mode-3 response shows or hides each one
	 * according to its field's image-upload flag.
	 */
	private LinearLayout lytDrugLicense1,lytDrugLicense2,lytFirmName,lytTin;
	ImageView ivGMaps;
	Button btnSend;

	TextView tvLat, tvLng;
	EditText txt_address1, txt_address2, txt_address3;
	TextView tvValidTill;
	ProgressDialog pDlg;

	/**
	 * Rows read by fillCustDetails; only the first row is used.
	 */
	List<String[]> custDetList = new ArrayList<String[]>();

	LocationManager lMan;
	Location locGPS, locNW;
	/**
	 * Chosen drug-licence validity date; null until the picker first sets it, after which the
	 * picker reopens on this date.
	 */
	Calendar dlValidTill;
	/**
	 * File URI the camera writes to, set by openCamera and kept in the saved state so
	 * onActivityResult can still read the picture after the screen is recreated.
	 */
	private Uri scanUri = null;

	/**
	 * true : location set. false : location freshly taken using GPS
	 */
	private boolean isFromMap = false;
	/**
	 * Date-of-birth and anniversary fields; tapping them opens date pickers that fill sDob and
	 * sDoa.
	 */
	TextView etDob,etDoa;
	AutoCompleteTextView etBankName;
	private Spinner tvPaymentmethod,tvComputerized;
	/**
	 * Bank picked from the suggestion list. Only a picked suggestion sets it, so typed text alone
	 * leaves it null or at the last pick, and mode 2 sends this value rather than the field's
	 * text.
	 */
	String selectedBank;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("activity", "CustDetUpdationAct");
		// When the environment check fails, the method returns before any layout is set or any
		// view is bound.
		if (!ToolBox.environmentCheck(this))
			return;
		setContentView(R.layout.act_add_new_request);
		if (savedInstanceState != null) { // recreated while the camera app was open
			// picNo, type and id are needed in onActivityResult so that the picture goes to the
			// right slot, image type and request.
			scanUri = savedInstanceState.getParcelable("scanUri");
			mPicNo = savedInstanceState.getInt("picNo");
			type = savedInstanceState.getString("type");
			id = savedInstanceState.getString("id");
		}
		// SQL condition text appended to the local customer queries in fillCustDetails and
		// CustomerDetails.
		firmCondn = ToolBox.getFirmCondn(mDb, false);
		// initViews also starts the mode-3 request for mandatory fields, so section visibility and
		// the validation list change once it answers.
		initViews();
		setListeners();
		lMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// mEntryType is not stored in the saved state, so the type dialog appears on every
		// creation, including recreation while the camera was open.
		if (mEntryType == 0)
			dialogueForType();

	}
	/**
	 * 0 until the type dialog is answered, 1 for a sure customer, 2 for a survey customer.
	 * validateData skips every check for 2, and the mobile-number and required-image checks apply
	 * only to 1.
	 */
	private int mEntryType = 0;

	/**
	 * Shows a list that cannot be canceled, so a type must be chosen. The first item sets
	 * mEntryType to 1, the second to 2.
	 */
	private void dialogueForType() {

		final String spin_userType[] = { "Sure Customer", "Survey Customer" };
		new AlertDialog.Builder(this)
		.setTitle("Please select one")
		.setIcon(R.drawable.app_icon)
		.setCancelable(false)
		.setItems(spin_userType, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (spin_userType[which] == "Sure Customer")
					mEntryType = 1;
				else
					mEntryType = 2;
				Log.e("mEntryType -- ", mEntryType + " !");
			}

		}).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("scanUri", scanUri);
		outState.putInt("picNo", mPicNo);
		outState.putString("type", type);
		outState.putString("id", id);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			Log.e("resultok", "heree");
			return;
		}

		// The request code doubles as the index into img and ivPic, which is why the codes are 0
		// to 3.
		if (requestCode == REQ_CODE_TAKE_PIC0 || requestCode == REQ_CODE_TAKE_PIC2|| requestCode == REQ_CODE_TAKE_PIC1 || requestCode == REQ_CODE_TAKE_PIC3){

			Log.e("resultok1111", "heree");

			try {
				Log.e("resultok222", "heree");
				img[requestCode] = MediaStore.Images.Media.getBitmap(getContentResolver(), scanUri);
				Bitmap tempImg = img[requestCode];

				ImageView imgView = ivPic[requestCode];
				// a screen recreated while the camera was open is not laid out yet: its views' set size is used
				int w = imgView.getWidth() > 0 ? imgView.getWidth() : imgView.getLayoutParams().width;
				int h = imgView.getHeight() > 0 ? imgView.getHeight() : imgView.getLayoutParams().height;
				// The photo is stretched to the view's exact size without keeping its shape: for a
				// 200 by 150 pixel view, any photo becomes 200 by 150, and that scaled copy is
				// what gets uploaded.
				Bitmap resizedbitmap = Bitmap.createScaledBitmap(tempImg, w, h, false);
				try {
					pDlg = ProgressDialog.show(this, "Please Wait", "Uploading Image", false, false);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.e("datasss", getStringImage(resizedbitmap));
				Log.e("picnoo", mPicNo + "ppppp");
				// Mode 4 reads type and id set earlier by openCamera and the request flow; the
				// picNo argument is not used in that mode, and the response marks the slot in
				// mPicNo as uploaded.
				sendRequest(4, getStringImage(resizedbitmap), mPicNo);
				imgView.setImageBitmap(resizedbitmap);
				// The temporary camera file is removed once its bitmap has been read and encoded.
				new File(scanUri.getPath()).delete();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Error while processing image.", Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == 1000) {
			try {
				// Setting isFromMap stops later location fixes from overwriting the point chosen
				// on the map.
				isFromMap = true;
				Bundle bData = data.getBundleExtra("result");
				// Commas are stripped from the returned latitude only; the longitude text is used
				// as returned.
				tvLat.setText(bData.getString("lat").replace(",", ""));
				tvLng.setText(bData.getString("lon"));
				Log.e("OKKKKKKKKKKKKKK", bData.getString("lat")+" - "+bData.getString("lon"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onResume() {
		Log.e("CustDetUpdationAct", "onResume()");
		super.onResume();
		initLocation();
	}
	@Override
	protected void onDestroy() {
		Log.e("CustDetUpdationAct", "onDestroy()");
		super.onDestroy();
		try {
			if (lMan != null)
				lMan.removeUpdates(lListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Registers lListener with each enabled provider: network with a 15-second minimum interval
	 * and GPS with 20 seconds, both with a 20-metre minimum distance. If either provider is off, a
	 * dialog that cannot be canceled sends the user to location settings; returning calls onResume
	 * and so this method again.
	 */
	private void initLocation() {
		Log.e("CustDetUpdationAct", "initLocation()");

		try {
			List<String> locproviders = lMan.getProviders(true);
			if (locproviders.contains(LocationManager.NETWORK_PROVIDER)) {
				lMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 20, lListener);
			}

			if (locproviders.contains(LocationManager.GPS_PROVIDER)) {
				lMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 20, lListener);
			}

			// The prompt fires if either provider is disabled, not only when both are.
			if (!lMan.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				new AlertDialog.Builder(this).setTitle("Attention").setIcon(R.drawable.app_icon)
				.setMessage("Please enable high accuracy mode to get exact location")
				.setPositiveButton("Go to Settings ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}).setCancelable(false).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error while initializing location services. Please contact support.", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Shows the GPS fix when there is one, otherwise the network fix, otherwise a dash in both
	 * fields.
	 */
	private void updateValues() {
		Log.e("CustDetUpdationAct", "updateValues()");
		if (locGPS != null) {
			tvLat.setText("" + locGPS.getLatitude());
			tvLng.setText("" + locGPS.getLongitude());
		} else if (locNW != null) {
			tvLat.setText("" + locNW.getLatitude());
			tvLng.setText("" + locNW.getLongitude());
		} else {
			tvLat.setText("-");
			tvLng.setText("-");
		}
	}
	/**
	 * Keeps the newest fix per provider, with anything not from GPS stored as the network fix, and
	 * refreshes the display only while no map point has been chosen.
	 */
	private final LocationListener lListener = new LocationListener() {
		public void onLocationChanged(Location loc) {
			if (loc.getProvider().equals(LocationManager.GPS_PROVIDER))
				locGPS = loc;
			else
				locNW = loc;
			if (!isFromMap)
				updateValues();
			Log.v("onLocationChanged " + loc.getProvider() + " provider", "lat : " + loc.getLatitude() + "    long : " + loc.getLongitude());
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	List<String> bankNames = new ArrayList<String>();
	List<String> paymentType = new ArrayList<String>();
	List<String> computerized = new ArrayList<String>();
	/**
	 * Today's date, refreshed on each date-of-birth or anniversary tap, used as the picker's
	 * starting date.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Dates in year-month-day order without zero padding, empty until picked, and sent as d_dob
	 * and d_doa.
	 */
	String sDob="";
	String sDoa="";
	List<String[]> bankDet = new ArrayList<String[]>();
	String firmCondn;
	/**
	 * Fills the bank suggestions, the two spinners with hidden hint rows and the date pickers, and
	 * wires the map, picture, validity-date and send buttons.
	 */
	private void setListeners() {


		// Each row's first column is a bank name, copied into bankNames for the suggestion
		// adapter.
		bankDet = mDb.getUserData("select c_name from tbl_bank_mst");

		for (int i = 0; i < bankDet.size(); i++) {
			bankNames.add(bankDet.get(i)[0]);
		}
		ArrayAdapter<String> bankAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, bankNames);
		etBankName.setAdapter(bankAdapter);

		// Suggestions appear after the first typed character.
		etBankName.setThreshold(1);
		etBankName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {

				selectedBank = (String) parent.getItemAtPosition(position);
				Log.e("banknamee", selectedBank);

			}
		});

		computerized.add("No Computers");
		computerized.add("Using C-Square Solutions");
		computerized.add("Using Other Solutions");
		computerized.add("--Select--");

		// the last entry is the hint and is kept out of the drop-down
		final int listsize1 = computerized.size()-1;

		// The adapter reports one item fewer than the list holds, so the trailing hint is never
		// shown in the drop-down: four entries give a count of 3.
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				R.layout.spinnerlayout, computerized ){

			@Override
			public int getCount() {
				return listsize1; 
			}

		};
		adapter1.setDropDownViewResource(R.layout.spinnerdropdown);
		tvComputerized.setAdapter(adapter1); // Set adapter to spinner
		// Selecting index 3, past the visible count, shows the hint as the initial value.
		tvComputerized.setSelection(listsize1);
		tvComputerized.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override


			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// The tag holds the selected position, which mode 2 sends as c_computerized;
				// picking the second entry stores 1.
				tvComputerized.setTag(tvComputerized.getSelectedItemPosition());
				Log.e("SPINNERPOS1", tvComputerized.getTag().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// IFSC codes are forced to upper case as they are typed.
		etIfscCd.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

		etDob.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialog = new DatePickerDialog(AddCustomerRequest.this, 
						new DatePickerDialog.OnDateSetListener() {

					private void setDate(final int year, final int monthOfYear, final int dayOfMonth) {

					}

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


						Calendar calSelected = Calendar.getInstance();
						// calSelected keeps the current time of day, so only its date differs from
						// now.
						calSelected.set(year,monthOfYear , dayOfMonth);

						Calendar calC = Calendar.getInstance();
						// calSelected is built just before calC, so picking today gives a time no
						// later than now and is accepted; any later day shows the toast and leaves
						// sDob unchanged.
						if(calSelected.getTimeInMillis() <= calC.getTimeInMillis()){
							setDate(year, monthOfYear, dayOfMonth);
							// The picker's month is zero-based: day 5, month index 2 and year Y
							// show as 5-3-Y and store Y-3-5 in sDob.
							etDob.setText((dayOfMonth + "-" + (monthOfYear + 1) + "-"+ year));
							sDob = (year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth);
							Log.e("dateformat", sDob+"");
						}
						else{
							Toast.makeText(AddCustomerRequest.this,
									"Cannot select future date", Toast.LENGTH_SHORT).show();
						}


					}
				}, mYear, mMonth, mDay);
				datePickerDialog.show();
			}
		});

		// Unlike the birth date, the anniversary picker accepts future dates.
		etDoa.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialog = new DatePickerDialog(AddCustomerRequest.this, 
						new DatePickerDialog.OnDateSetListener() {

					private void setDate(final int year, final int monthOfYear, final int dayOfMonth) {

					}

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


						Calendar calSelected = Calendar.getInstance();
						calSelected.set(year,monthOfYear , dayOfMonth);

						etDoa.setText((dayOfMonth + "-" + (monthOfYear + 1) + "-"+ year));
						sDoa = (year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth);

					}
				}, mYear, mMonth, mDay);
				datePickerDialog.show();
			}
		});

		paymentType.add("Cash");
		paymentType.add("Cheque");
		paymentType.add("Weekely cash");
		paymentType.add("Weekely Cheque" );
		paymentType.add("Monthly Cash");
		paymentType.add("Monthly Cheque");
		paymentType.add("Mixed");
		paymentType.add("Online payment");
		paymentType.add("--Select--");
		// Nine entries with the hint last give a visible count of 8; positions run from 0 for Cash
		// to 7 for Online payment, and that position is sent as n_pay_method.
		final int listsize = paymentType.size()-1;

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				R.layout.spinnerlayout, paymentType){

			@Override
			public int getCount() {
				return listsize; 
			}

		};
		adapter2.setDropDownViewResource(R.layout.spinnerdropdown);
		tvPaymentmethod.setAdapter(adapter2); // Set adapter to spinner
		tvPaymentmethod.setSelection(listsize);


		tvPaymentmethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override


			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// The tag stores the chosen position for mode 2 to send.
				tvPaymentmethod.setTag(tvPaymentmethod.getSelectedItemPosition());
				Log.e("SPINNERPOS", tvPaymentmethod.getTag().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		// With a latitude on screen, opens the map screen with the current coordinates under
		// request code 1000; with an empty field it restarts location updates.
		ivGMaps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!tvLat.getText().toString().trim().equalsIgnoreCase("")) {
					Bundle bData = new Bundle();
					bData.putString("lat", tvLat.getText().toString());
					bData.putString("lon", tvLng.getText().toString());
					Intent iMap = new Intent(AddCustomerRequest.this, CustomerLocationActivity.class);
					iMap.putExtra("bDatas", bData);

					startActivityForResult(iMap, 1000);
				} else
					initLocation();
			}
		});
		// Each listener captures its own copy of the loop index, so slot i always opens the camera
		// for slot i.
		for (int i = 0; i < 4; i++) {
			int picNo = i;
			ivPic[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Marks that a picture is wanted, so that once a request id exists the camera
					// opens instead of details being sent.
					isImageUploaded = true;

					// A sure customer needs a mobile number first, because the mode-1 request that
					// creates the id posts that number.
					if (txtMobile.getText().toString().equalsIgnoreCase("") && mEntryType ==1) {
						txtMobile.setError("Please Enter Mobile Number to Proceed");
						isImageUploaded =false;
						return;
					}

					if (id.trim().equalsIgnoreCase("")) {

						// No id yet: mode 1 gets one, and its response opens the camera for this
						// slot when isSend is false.
						sendRequest(1, null, picNo);

						
					} else {

						// The click already runs on the UI thread, so this runs at once; isSend is
						// normally false here, so the camera opens for this slot.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (isSend) {
									isSend = false;

									if (pDlg != null && pDlg.isShowing())
										pDlg.dismiss();

									pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Sending Details", false, false);

									sendRequest(2, null, 0);

								} else if (isImageUploaded) {

									isImageUploaded = false;

									openCamera(picNo);

								}
							}

						});

					}
				}
			});
		}

		tvValidTill.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on the previously chosen validity date, or on today.
				Calendar cal = (dlValidTill != null) ? dlValidTill : Calendar.getInstance();
				DatePickerDialog dPick = new DatePickerDialog(AddCustomerRequest.this, AlertDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (dlValidTill == null)
							dlValidTill = Calendar.getInstance();
						dlValidTill.set(year, monthOfYear, dayOfMonth);
						// Shown as dd-MM-yyyy: day 7, month index 0 becomes 07-01 followed by the
						// four-digit year.
						tvValidTill.setText(userDateFormat.format(dlValidTill.getTime()));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dPick.setIcon(R.drawable.time);
				dPick.show();
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing is checked or sent while the network check fails.
				if (!ToolBox.checkNetwork(AddCustomerRequest.this))
					try {
						Toast.makeText(AddCustomerRequest.this, "Please check the internet ! ",
								Toast.LENGTH_SHORT).show();
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

				try {
					// For sure customers, each field whose rule has image flag 1 must have its
					// picture uploaded first: c_drug_license1 needs slot 0, c_drug_license2 slot
					// 3, c_cnt_person slot 2 and c_tin_no slot 1. The first missing image stops
					// the send.
					if (mEntryType == 1) {
						for (int i = 0; i < ValidateChemistSingleton.getInstance().getMultifirmlist().size(); i++) {
							
							if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmFieldName().equalsIgnoreCase("c_drug_license1"))
								if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmImageUploadCheckFlag().equalsIgnoreCase("1")) {
									
									if(!isDlImageUploaded){
										Toast.makeText(AddCustomerRequest.this, "Please Upload image for Drug License1", Toast.LENGTH_SHORT).show();
										isSend = false;
										return;
									}
								}			
							
							if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmFieldName().equalsIgnoreCase("c_drug_license2"))
								if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmImageUploadCheckFlag().equalsIgnoreCase("1")) {
									
									if(!isDl2ImageUploaded){
										Toast.makeText(AddCustomerRequest.this, "Please Upload Drug image for Drug License2", Toast.LENGTH_SHORT).show();
										isSend = false;
										return;
									}
								}
							
							if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmFieldName().equalsIgnoreCase("c_cnt_person"))
								if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmImageUploadCheckFlag().equalsIgnoreCase("1")) {
									
									if(!isFirmImageUploaded){
										Toast.makeText(AddCustomerRequest.this, "Please Upload image for FirmName", Toast.LENGTH_SHORT).show();
										isSend = false;
										return;
									}
								}

							if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmFieldName().equalsIgnoreCase("c_tin_no"))
								if (ValidateChemistSingleton.getInstance().getMultifirmlist().get(i).getmImageUploadCheckFlag().equalsIgnoreCase("1")) {
									
									if(!isTinImageUploaded){
										Toast.makeText(AddCustomerRequest.this, "Please Upload image for Tin Image", Toast.LENGTH_SHORT).show();
										isSend = false;
										return;
									}
								}

							
								
							}
						
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}

				// With the server rules loaded, the full validateData check decides whether to
				// send; without them only the mobile number is required.
				if(ValidateChemistSingleton.getInstance().getMultifirmlist()!=null){

					if(validateData(ValidateChemistSingleton.getInstance().getMultifirmlist())){
						// isSend tells the mode-1 response to go straight on to the mode-2 details
						// request once an id is returned.
						isSend = true;
						pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Sending Details", false, false);
						if (id.trim().equalsIgnoreCase("")) {
							sendRequest(1, null, 0);
						}else{
							// An id already exists, so the details go out directly as mode 2 on
							// the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isSend) {
										isSend = false;
										if (pDlg != null && pDlg.isShowing())
											pDlg.dismiss();

										pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Sending Details", false, false);

										sendRequest(2, null, 0);

									} else if (isImageUploaded) {

										isImageUploaded = false;

										openCamera(0);

									}
								}

							});

						}

					}
					
				} else {

					// Without loaded rules a sure customer still needs a mobile number before
					// anything is sent.
					if (txtMobile.getText().toString().equalsIgnoreCase("")&&mEntryType==1) {
						txtMobile.setError("This Fileld Required");
						return;
					} else {

						isSend = true;

						pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Sending Details", false, false);

						if (id.trim().equalsIgnoreCase("")) {

							sendRequest(1, null, 0);

						} else {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isSend) {
										isSend = false;
										if (pDlg != null && pDlg.isShowing())
											pDlg.dismiss();

										pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Sending Details", false, false);

										sendRequest(2, null, 0);

									} else if (isImageUploaded) {

										isImageUploaded = false;

										openCamera(0);

									}
								}

							});

						}
					}
					
				}
			}
		});
	}

	/**
	 * Display format of the validity date, which mode 2 sends as shown.
	 */
	private final SimpleDateFormat userDateFormat = new SimpleDateFormat("dd-MM-yyyy");
	@SuppressWarnings("unused")
	private final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Upload file name built per image in mode 4.
	 */
	private String imageName;
	/**
	 * One bitmap and one view per picture slot: 0 drug licence 1, 1 TIN, 2 firm, 3 drug licence 2.
	 */
	Bitmap[] img = new Bitmap[4];
	ImageView[] ivPic = new ImageView[4];
	/**
	 * Camera request codes equal the slot numbers so results index the arrays directly.
	 */
	private static final int REQ_CODE_TAKE_PIC0 = 0;
	private static final int REQ_CODE_TAKE_PIC1 = 1;
	private static final int REQ_CODE_TAKE_PIC2 = 2;
	private static final int REQ_CODE_TAKE_PIC3 = 3;
	Bitmap temp;

	/**
	 * Builds the JSON body for the given mode, posts it with Volley and handles the answer on the
	 * main thread. Mode 1 creates or finds the request id, mode 2 sends the full form, mode 3
	 * loads field rules and mode 4 uploads one image. Responses read the shared mode field rather
	 * than the argument, so each answer is handled according to the most recent call.
	 */
	private void sendRequest(final int where, String files, int picNo) {

		if (!ToolBox.checkNetwork(AddCustomerRequest.this))
			try {
				Toast.makeText(AddCustomerRequest.this, "Please check the internet ! ",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		mode = where;
		JSONObject queryObj = null;
		String url = "";
		// Mode 1 posts the firm code and the mobile number; the reply carries the request id.
		if (where == 1) {
			mode = 1;
			try {
				queryObj = new JSONObject();
				
				
				queryObj.put("idx", "100");
				queryObj.put("c2code", App.firmCode);
				queryObj.put("mobile", txtMobile.getText().toString());
				queryObj.put("status", "-1");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			url = "https://203.0.113.10/lcapi/backend/web/chemistrequestlist/save-chemist-mst-apk";

		} else if (where == 2) {
			mode = 2;
			try {
				queryObj = new JSONObject();
				queryObj.put("idx", "100");
				// Mode 2 nests the form under "val"; fields without an input on this screen are
				// sent as empty strings.
				JSONObject data = new JSONObject();

				data.put("c2code", App.firmCode);
				data.put("req_id", id);
				data.put("c_name", txt_name.getText().toString());
				data.put("c_address1", txt_address1.getText().toString());
				data.put("c_address2", txt_address2.getText().toString());
				data.put("c_address3", txt_address3.getText().toString());
				data.put("c_city", txt_city.getText().toString());
				data.put("c_pincode", txt_pincode.getText().toString());
				data.put("c_drug_license1", txtDL1.getText().toString());
				data.put("c_drug_license2", txtDL2.getText().toString());
				data.put("d_validtill", tvValidTill.getText().toString());
				data.put("c_pan_no", "");
				data.put("c_tin_no", "");
				data.put("c_gst_no", txt_gst_no1.getText().toString());
				data.put("c_gst2_no", "");
				data.put("c_phone1", txtPh1.getText().toString());
				data.put("c_phone_2", txtPh2.getText().toString());
				data.put("c_mobile", txtMobile.getText().toString());
				// Only a bank picked from the suggestions reaches the server; null if none was
				// picked.
				data.put("c_bank_name", selectedBank);
				data.put("n_acnt_no", etAccNo.getText().toString());
				data.put("c_mob_used_by", txtMobUsedBy.getText().toString());
				data.put("c_micr_code", etMicrCode.getText().toString());
				data.put("c_narcotic_no", "");
				data.put("c_cst_no", "");
				data.put("c_fax", "");
				data.put("c_tan_no", "");
				data.put("c_email_id", txtEmail.getText().toString());
				data.put("c_cnt_person", txtContactPerson.getText().toString());
				data.put("c_notif_no", "");
				data.put("n_upi_no", "");
				data.put("geo_lat", tvLat.getText().toString());
				data.put("geo_lon", tvLng.getText().toString());
				data.put("c_software_code", "");
				data.put("c_branch_name",etBranch.getText().toString());
				data.put("c_ifsc_code",etIfscCd.getText().toString());
				// Spinner positions, not labels, are sent for payment method and computerization.
				data.put("n_pay_method",tvPaymentmethod.getTag().toString());
				data.put("c_computerized",tvComputerized.getTag().toString());
				data.put("d_dob",sDob);
				data.put("d_doa",sDoa);
				queryObj.put("val", data);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			url = "https://api.service.example/backend/web/chemistrequestlist/chemist-register";


		} else if(where == 3){
			mode = 3;
			try {
				queryObj = new JSONObject();
				queryObj.put("idx", "100");
				queryObj.put("c2code", App.firmCode);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			url = "http://api.service.example/backend/web/chemistrequestlist/get-mandatory-fields";

		}else if (where == 4) {
			imageName ="";
			mode = 4;
			try {
				// Firm code plus the current time in whole seconds: firm code X at second N gives
				// the file name X_N.jpeg.
				imageName = App.firmCode +"_"+ System.currentTimeMillis()/1000;

				queryObj = new JSONObject();
				queryObj.put("idx", "100");
				queryObj.put("c2code", App.firmCode);
				queryObj.put("type", type);
				// The Base64 JPEG is sent as a data URI, tagged with the slot type and the current
				// request id.
				queryObj.put("image", "data:image/jpeg;base64,"+ files);
				queryObj.put("trans_id", id);
				queryObj.put("filename", imageName.trim() +  ".jpeg");
				queryObj.put("token", "");

				Log.e("type", type);
				Log.e("image", files);
				Log.e("trans_id", id + " !!!");
				Log.e("filename", imageName.trim() +  ".jpeg");

			} catch (Exception e) {
				e.printStackTrace();
			}

			url = "http://www.images.example/lcapi/backend/web/chemist/upload-image1";


		}

		final String finalRequestBody = queryObj.toString();
		Log.e("queryString url", url);
		Log.e("queryString for url", mode+"\n"+finalRequestBody);
		// The URL is passed through ToolBox.serverUrl before use.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, ToolBox.serverUrl(url), new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {
				try {
					// The progress dialog is closed before the body is parsed, so it closes even
					// when parsing fails.
					if (pDlg != null && pDlg.isShowing())
						pDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {

					final JSONObject jo = new JSONObject(response);
					if (mode == 1) {
						// Any result other than "data exists" is taken as the new id; for an
						// existing request, reqId is used only when no id is held yet.
						if(!jo.getString("result").equalsIgnoreCase("data exists")){
							id = jo.getString("result");
						} else if (id.trim().equalsIgnoreCase("")) {

							id =  jo.getString("reqId"); 
						}

						Log.e("ISDDDDDDD", id+" !");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// After the id arrives, a pending send goes to mode 2, otherwise a
								// pending picture opens the camera for the slot passed to this
								// call.
								if (isSend) {
									isSend = false;
									if (pDlg != null && pDlg.isShowing())
										pDlg.dismiss();

									pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Sending Details", false, false);

									sendRequest(2, null, 0);

								} else if (isImageUploaded) {

									isImageUploaded = false;

									openCamera(picNo);

								}
							}
						});

					} else if(mode == 2){
						// A successful details post closes the screen.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Log.e("responsee", response);
								finish();
								Toast.makeText(AddCustomerRequest.this, "Customer Added Successfully", Toast.LENGTH_SHORT).show();
							}

						});
					}
					else if(mode == 3){
						// Each rule toggles the image section of its field when it is one of the
						// four with a picture, and is stored as a Validation for later checks.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Log.e("responsevalidation", response);
								try{
									JSONArray jArray = jo.getJSONArray("result");

									for(int i=0;i<jArray.length();i++){

										JSONObject jData = jArray.getJSONObject(i);

										if(jData.getString("c_fieldname").equalsIgnoreCase("c_drug_license1")){
											if(jData.getString("n_image_upld_chk_flag").equalsIgnoreCase("1")){
												lytDrugLicense1.setVisibility(View.VISIBLE);
											}else{
												lytDrugLicense1.setVisibility(View.GONE);
											}							
										}
										if(jData.getString("c_fieldname").equalsIgnoreCase("c_drug_license2")){
											if(jData.getString("n_image_upld_chk_flag").equalsIgnoreCase("1")){
												lytDrugLicense2.setVisibility(View.VISIBLE);
											}else{
												lytDrugLicense2.setVisibility(View.GONE);
											}							
										}

										if(jData.getString("c_fieldname").equalsIgnoreCase("c_tin_no")){
											if(jData.getString("n_image_upld_chk_flag").equalsIgnoreCase("1")){
												lytTin.setVisibility(View.VISIBLE);
											}else{
												lytTin.setVisibility(View.GONE);
											}							
										}

										if(jData.getString("c_fieldname").equalsIgnoreCase("c_cnt_person")){
											if(jData.getString("n_image_upld_chk_flag").equalsIgnoreCase("1")){
												lytFirmName.setVisibility(View.VISIBLE);
											}else{
												lytFirmName.setVisibility(View.GONE);
											}							
										}

										Validation validationData = new Validation();
										validationData.setmFieldName(jData.getString("c_fieldname"));
										validationData.setmMandatoryFlag(jData.getString("n_mandatry_flag"));
										validationData.setmImageUploadCheckFlag(jData.getString("n_image_upld_chk_flag"));

										validationList.add(validationData);

										// The singleton is pointed at this screen's list, which
										// btnSend and validateData then read.
										ValidateChemistSingleton.getInstance().setMultifirmlist(validationList);

									}
								}catch(JSONException e){
									e.printStackTrace();
								}
							}
						});

					}else if(mode == 4){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								// Maps the slot just uploaded to its flag: 0 drug licence 1, 1
								// TIN, 2 firm, 3 drug licence 2.
								if (mPicNo == 0)
									isDlImageUploaded = true;
								
								if (mPicNo == 1)
									isTinImageUploaded = true;

								if (mPicNo == 3)
									isDl2ImageUploaded = true;

								if (mPicNo == 2)
									isFirmImageUploaded = true;

								Toast.makeText(AddCustomerRequest.this, "Image Uploaded Successfully", Toast.LENGTH_SHORT).show();
								// After the first image upload the mobile number is locked, since
								// the request id was obtained with it.
								txtMobile.setEnabled(false);
								txtMobile.setFocusable(false);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (pDlg != null)
					pDlg.dismiss();
				if (mode == 4) {
					Toast.makeText(AddCustomerRequest.this, "Image upload failed!", Toast.LENGTH_LONG).show();
					// A failed upload puts back the placeholder, and the slot's uploaded flag
					// stays false.
					ivPic[mPicNo].setImageDrawable(getResources().getDrawable(R.drawable.new_picture));
				} else if (mode == 2) {
					Toast.makeText(AddCustomerRequest.this, "Customer Request Already Exist ! ",
							Toast.LENGTH_SHORT).show();
				}
			}
		}) {
			@Override
			public String getBodyContentType() {
				return "application/json";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					return finalRequestBody == null ? null : finalRequestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", finalRequestBody, "utf-8");
					return null;
				}
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return null;
			}
		};
		// Add the request to the RequestQueue.
		RequestQueue queue = Volley.newRequestQueue(AddCustomerRequest.this);
		
		// Each attempt may take up to 50 seconds, with Volley's default retry count and backoff
		// multiplier.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(stringRequest);
		

	}

	/**
	 * Mode of the most recent sendRequest call, read by its response and error handlers.
	 */
	private int mode;
	/**
	 * Request id from the mode-1 reply; empty until then and kept in the saved state.
	 */
	String id = "";
	/**
	 * Set when a picture slot is tapped and cleared when the camera opens.
	 */
	private boolean isImageUploaded = false;
	/**
	 * Set when the send button passes its checks and cleared when the mode-2 request starts.
	 */
	private boolean isSend = false;
	/**
	 * Binds all views, resets the mobile field to editable, hides the TIN and firm image sections
	 * until the rules say otherwise, and starts the mode-3 rules request.
	 */
	private void initViews() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);

		txt_name = (EditText) findViewById(R.id.txt_name);
		txtContactPerson = (EditText)findViewById(R.id.txt_contact_person);
		txtPh1 = (EditText) findViewById(R.id.txt_phone1);
		txtPh2 = (EditText) findViewById(R.id.txt_phone2);
		txtMobile = (EditText) findViewById(R.id.txt_mobile);
		txtMobUsedBy = (EditText) findViewById(R.id.txt_mobile_used_by);
		txtEmail = (EditText) findViewById(R.id.txt_email);
		txtDL1 = (EditText) findViewById(R.id.txt_dl1);
		txtDL2 = (EditText)findViewById(R.id.txt_dl2);
		txtTIN = (EditText) findViewById(R.id.txt_tin_no);
		txt_address1 = (EditText) findViewById(R.id.txt_address1);
		txt_address2 = (EditText) findViewById(R.id.txt_address2);
		txt_address3 = (EditText) findViewById(R.id.txt_address3);
		txt_city = (EditText) findViewById(R.id.txt_city);

		txt_pincode = (EditText) findViewById(R.id.txt_pincode);
		txt_gst_no1 = (EditText)findViewById(R.id.txt_gst_no1);
		txt_gst_no2 = (EditText)findViewById(R.id.txt_gst_no2);
		tvValidTill = (TextView) findViewById(R.id.tv_dl_valid_til);
		btnSend = (Button) findViewById(R.id.btn_send_request);

		tvLat = (TextView) findViewById(R.id.tv_lat);
		tvLng = (TextView) findViewById(R.id.tv_lng);
		ivGMaps = (ImageView) findViewById(R.id.iv_g_maps);
		ivPic[0] = (ImageView)findViewById(R.id.iv_pic0);//drug image 1
		
		ivPic[1] = (ImageView)findViewById(R.id.iv_pic1);//tin image 
		ivPic[2] = (ImageView)findViewById(R.id.iv_pic2);//firm image
		
		ivPic[3] = (ImageView)findViewById(R.id.iv_pic3);//drug image 2
		lytDrugLicense1 = (LinearLayout)findViewById(R.id.lytDrugLicense1);
		lytDrugLicense2 = (LinearLayout)findViewById(R.id.lytDrugLicense2);	
		lytTin = (LinearLayout)findViewById(R.id.lytTin);
		lytFirmName = (LinearLayout)findViewById(R.id.lytFirmName);
		tvPaymentmethod= (Spinner)findViewById(R.id.tvPaymentmethod);
		tvComputerized= (Spinner)findViewById(R.id.tvComptr);
		etBankName = (AutoCompleteTextView) findViewById(R.id.etBankName);
		etBranch = (EditText)findViewById(R.id.etBranch);
		etIfscCd = (EditText)findViewById(R.id.etIfscCd);
		etAccNo = (EditText)findViewById(R.id.etAccNo);
		etMicrCode = (EditText)findViewById(R.id.etMicrCode);
		etDob = (TextView)findViewById(R.id.etDob);
		etDoa = (TextView)findViewById(R.id.etDoa);
		final StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(vmPolicy);
		txtMobile.setEnabled(true);
		txtMobile.setFocusable(true);
		
		lytTin.setVisibility(View.GONE);
		lytFirmName.setVisibility(View.GONE);
		
			// This loading dialog stays up until the mode-3 request answers or fails.
			pDlg = ProgressDialog.show(AddCustomerRequest.this, "Please Wait", "Loading", false, false);
			sendRequest(3, null, 0);
	}

	/**
	 * Image type sent with an upload: drug1, tin, firm or drug2, set by openCamera.
	 */
	private String type;
	/**
	 * Slot of the picture being taken or uploaded; kept in the saved state.
	 */
	private int mPicNo = 0;
	/**
	 * Per-slot upload flags, set by the mode-4 response and checked by btnSend for sure customers.
	 */
	private boolean isDlImageUploaded = false;

	
	private boolean isDl2ImageUploaded = false;
	private boolean isTinImageUploaded = false;
	private boolean isFirmImageUploaded = false;
	/**
	 * Field rules filled by the mode-3 response and shared through the singleton.
	 */
	private List<Validation> validationList = new ArrayList<Validation>();

	/**
	 * Returns true at once for survey customers. Otherwise it checks every rule with mandatory
	 * flag 1 against its field, then applies format checks to whatever was typed, marking each bad
	 * field with an error instead of stopping at the first one.
	 */
	private boolean validateData(List<Validation> validationList2) {

		if (mEntryType == 2) {
			return true;
		}

		boolean valid = true;

		// The mobile number is always required for sure customers, whatever the rules say.
		if (txtMobile.getText().toString().equalsIgnoreCase("") && mEntryType ==1) {
			txtMobile.setError("This Fileld Required");
			valid = false;
		}
		// Field names with no matching input on this screen are ignored.
		for(int i = 0; i < validationList2.size(); i++){

			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_address1"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txt_address1.getText().toString().equalsIgnoreCase("")) {
						txt_address1.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_address2"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txt_address2.getText().toString().equalsIgnoreCase("")) {
						txt_address2.setError("This Field Required");
						valid = false;
					}

			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_address3"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txt_address3.getText().toString().equalsIgnoreCase("")) {
						txt_address3.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_city"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txt_city.getText().toString().equalsIgnoreCase("")) {
						txt_city.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_cnt_person"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtContactPerson.getText().toString().equalsIgnoreCase("")) {
						txtContactPerson.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_drug_license1"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtDL1.getText().toString().equalsIgnoreCase("")) {
						txtDL1.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_drug_license2"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtDL2.getText().toString().equalsIgnoreCase("")) {
						txtDL2.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_email_id"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtEmail.getText().toString().equalsIgnoreCase("")) {
						txtEmail.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_gst_no"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
						
					if (txt_gst_no1.getText().toString().equalsIgnoreCase("")) {
						txt_gst_no1.setError("This Field Required");
						valid = false;
					}
			
			
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_mobile"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtMobile.getText().toString().equalsIgnoreCase("")) {
						txtMobile.setError("This Field Required");
						valid = false;
					}
			
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_mob_used_by"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtMobUsedBy.getText().toString().equalsIgnoreCase("")) {
						txtMobUsedBy.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_phone1"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtPh1.getText().toString().equalsIgnoreCase("")) {
						txtPh1.setError("This Field Required");
						valid = false;
					}
			
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_phone2"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txtPh2.getText().toString().equalsIgnoreCase("")) {
						txtPh2.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("c_pincode"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (txt_pincode.getText().toString().equalsIgnoreCase("")) {
						txt_pincode.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("d_validtill"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (tvValidTill.getText().toString().equalsIgnoreCase("")) {
						tvValidTill.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("geo_lat"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (tvLat.getText().toString().equalsIgnoreCase("")) {
						tvLat.setError("This Field Required");
						valid = false;
					}
			if(validationList2.get(i).getmFieldName().equalsIgnoreCase("geo_lon"))
				if(validationList2.get(i).getmMandatoryFlag().equalsIgnoreCase("1"))
					if (tvLng.getText().toString().equalsIgnoreCase("")) {
						tvLng.setError("This Field Required");
						valid = false;
					}	
			}
			
		
		
			// A non-empty phone number needs at least 6 characters: 5 digits fail; 6 or more clear
			// any earlier error.
			if (txtPh1.getText().toString().length() > 0 && txtPh1.getText().toString().length() < 6) {
				txtPh1.setError("Enter a valid number!");
				valid = false;
			} else if (txtPh1.getText().length() > 0)
				txtPh1.setError(null);

			if (txtPh2.getText().toString().length() > 0 && txtPh2.getText().toString().length() < 6) {
				txtPh2.setError("Enter a valid number!");
				valid = false;
			} else if (txtPh2.getText().length() > 0)
				txtPh2.setError(null);

			// A non-empty mobile number needs at least 10 characters.
			if (txtMobile.getText().toString().length() > 0 && txtMobile.getText().toString().length() < 10) {
				txtMobile.setError("Enter a valid number!");
				valid = false;
			} else if (txtMobile.getText().length() > 0)
				txtMobile.setError(null);

			if (txtEmail.getText().toString().length() > 0 && !ToolBox.isEmailValid(txtEmail.getText().toString())) {
				txtEmail.setError("Enter a valid e-mail address!!");
				valid = false;
			} else if (txtEmail.getText().length() > 0)
				txtEmail.setError(null);

			// A pin code must be empty or exactly 6 characters: 5 characters fail.
			if(txt_pincode.getText().toString().length() != 6 ){
				if(!txt_pincode.getText().toString().equalsIgnoreCase("")){
					txt_pincode.setError("Enter a valid Pincode!!");
					valid = false;
				}

			}
			// A non-empty GST number must be 15 characters and match the pattern below.
			if (txt_gst_no1.getText().length() > 0) {
				if (txt_gst_no1.getText().toString().length() != 15) {
					txt_gst_no1.setError("Invalid GST Number ");
					valid = false;
				} else {
					// 2 digits, 5 letters, 4 digits, 1 letter and 3 letters or digits, 15 in all:
					// 27ABCDE1234F1ZA matches.
					String regex = "[0-9]{2}[A-Za-z]{5}[0-9]{4}[A-Za-z]{1}[0-9A-Za-z]{3}";
					Pattern pat = Pattern.compile(regex);
					if (!pat.matcher(txt_gst_no1.getText().toString().trim()).matches()) {
						txt_gst_no1.setError("Invalid GST Number");
						valid = false;
					} 
				}
			} 
		return valid;
	}

	/**
	 * Records the slot and its image type, then starts the camera with a temporary file as the
	 * output and the slot number as the request code, so onActivityResult knows which slot the
	 * photo belongs to.
	 */
	public void openCamera(int picNo) {

		Log.e("response", "here");
		if (picNo == 0){
			mPicNo = 0;
			type = "drug1";
		}
		else if(picNo == 1){
			mPicNo = 1;
			type = "tin";
		}
		else if(picNo == 2){
			mPicNo = 2;
			type = "firm";
		}
		else if (picNo == 3){
			mPicNo = 3;
			type = "drug2";
		}	

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File cFile = null;
		try {
			// The file is created to obtain a unique path and then deleted so the camera writes a
			// new file there.
			cFile = ToolBox.getTemporaryFile(AddCustomerRequest.this, "img", ".jpg");
			cFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AddCustomerRequest.this, "Cannot create temporary file! Please check SD card.", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Uri imgUri = Uri.fromFile(cFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
			// scanUri is saved in onSaveInstanceState, so the photo can still be found if this
			// screen is recreated.
			scanUri = imgUri;
			Log.e("picnumber", picNo+"ooooo");
			startActivityForResult(intent, picNo);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("catchexceptionforcamera", e.getMessage());
			Toast.makeText(AddCustomerRequest.this, "Error while opening camera application!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Encodes the bitmap as JPEG at full quality and returns Base64 text with default line breaks;
	 * any failure returns an empty string.
	 */
	public String getStringImage(Bitmap bmp) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
			return encodedImage;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Newest GPS fix when there is one, else the network fix, else null.
	 */
	public Location getLoc() {
		return (locGPS != null) ? locGPS : locNW;
	}
	/**
	 * Fills the contact, phone, mobile, email and licence fields from the local customer row whose
	 * code comes from the chemCode intent extra. Expects at least one matching row and reads
	 * columns by position in the order of the select list.
	 */
	public void fillCustDetails(){
		mDb.open();
		// strftime turns the stored licence date into day-month-year, the same layout as
		// userDateFormat.
		String strCDetails = "select chem.c_name,chem.c_phone,chem.c_phone_2,chem.c_mobile,chem.c_mob_used_by,chem.c_email_id,chem."
				+ "c_dl_no_1,chem.c_dl_no_2, strftime('%d-%m-%Y',chem.d_dl_date) as d_dl_date,chem.c_st_no from tbl_chem_mst chem WHERE chem.c_code='"+getIntent().getStringExtra("chemCode")+"' and chem."+firmCondn ;
		custDetList = mDb.getUserData(strCDetails);
		Log.e("CustDetUpdate", ""+custDetList.get(0)[8]);
		txtContactPerson.setText(custDetList.get(0)[0]);
		txtPh1.setText(custDetList.get(0)[1]);
		txtPh2.setText(custDetList.get(0)[2]);
		txtMobile.setText(custDetList.get(0)[3]);
		txtMobUsedBy.setText(custDetList.get(0)[4]);
		txtEmail.setText(custDetList.get(0)[5]);
		txtDL1.setText(custDetList.get(0)[6]);
		txtDL2.setText(custDetList.get(0)[7]);
		// The validity date is shown only when the row has one, so an empty value keeps the field
		// as it was.
		if (!(custDetList.get(0)[8] == null || custDetList.get(0)[8].toString().equalsIgnoreCase("")))
			tvValidTill.setText(custDetList.get(0)[8].toString());

		mDb.close();
	}

	/**
	 * Holds one customer's details, looking up its name in the local customer table when
	 * constructed.
	 */
	private class CustomerDetails {
		Bitmap[] img = new Bitmap[3];
		String code, shipCode, mobile, name, ph1, ph2, dlNo1, dlNo2, tinNo, email, mobUsedBy, contactPerson;

		public CustomerDetails(final String code, final String shipCode) {
			this.code = code;
			this.shipCode = shipCode;
			contactPerson= "";
			ph1 = "";
			ph2 = "";
			mobile = "";
			mobUsedBy = "";
			email = "";
			dlNo1 = "";
			dlNo2 = "";
			tinNo = "";

			// Matches on the customer code, and also on the ship code when one is given.
			String conds = "c_code = '" + this.code + "' ";
			if (shipCode != null && !shipCode.equals(""))
				conds += " and c_ship_code = '" + this.shipCode + "'";

			String[] cols = { "c_name" };
			// Takes c_name from the first matching row, within the same firm condition used
			// elsewhere.
			this.name = App.db.getUserData("tbl_chem_mst", cols, conds + " and " + firmCondn, null).get(0)[0];

		}

		/**
		 * Same fix choice as the outer getLoc: GPS first, then network.
		 */
		public Location getLoc() {
			return (locGPS != null) ? locGPS : locNW;
		}
	}
}
