/*
 * Shows and edits one customer's contact, licence and GST details, then sends them to the server
 * along with up to three camera pictures and the device location. onCreate reads the customer and
 * shipping codes from the intent extras, loads the stored values from the local database into the
 * fields, and starts a remote GST lookup. Text watchers copy edits from the nine text fields into
 * the CustomerDetails object, and the location listener writes fixes into it too. The send path
 * reads only that object: it validates, uploads each picture on a worker thread, posts the '~'
 * joined detail string, and, when a GST number is entered, submits it over HTTP before closing.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.WS;
import com.alrotia.engine.XMLfunctions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustDetUpdationAct extends Activity {
    // for camera
    private static final int REQ_CODE_TAKE_PIC0 = 0;
    /**
     * The request codes 0 to 2 double as indexes into CUST.img and ivPic, so onActivityResult can
     * use requestCode directly as the picture slot.
     */
    private static final int REQ_CODE_TAKE_PIC1 = 1;
    private static final int REQ_CODE_TAKE_PIC2 = 2;

    /**
     * Shared database handle from App; fillCustDetails and updateGst open and close it around
     * their queries.
     */
    DB mDb = App.db;
    // for camera
    private Uri scanUri = null;
    // customer details container object
    CustomerDetails CUST;
    /**
     * Rows returned by the detail query in fillCustDetails; only row 0 is read, by column
     * position, so the column order of that query must stay in step with the indexes used there.
     */
    List<String[]> custDetList=new ArrayList<>();
    // pointer to the location manager
    LocationManager lMan;
    ImageButton ibBack;
    /**
     * tvLat and tvLng show the coordinates chosen by updateValues; tvValidTill shows the licence
     * validity date in dd-MM-yyyy form and opens a date picker when tapped.
     */
    TextView tvLat, tvLng, tvValidTill;
    EditText txtContactPerson, txtPh1, txtPh2, txtMobile, txtMobUsedBy, txtEmail, txtDL1, txtDL2, txtTIN;
    Button btnSend;


    ImageView ivGMaps;
    /**
     * Three preview slots, one per camera picture, filled by initViews and indexed by the same
     * numbers as CUST.img.
     */
    ImageView ivPic[] = new ImageView[3];
    /**
     * Extra condition from ToolBox.getFirmCondn that is appended to table queries; it must be set
     * before CustomerDetails is built, because that constructor uses it.
     */
    String firmCondn;

    /**
     * userDateFormat matches what the screen shows and what fillCustDetails receives from SQLite's
     * strftime('%d-%m-%Y'); serverDateFormat is the form put into the detail string sent to the
     * service.
     */
    final SimpleDateFormat userDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Progress dialog held as a field so the Volley callbacks in updateGst can dismiss it;
     * sendDetails uses its own local dialog instead.
     */
    ProgressDialog pDlg;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity", "CustDetUpdationAct");
        // check environment
        if (!ToolBox.environmentCheck(this)) return;
        setContentView(R.layout.act_cust_detail_updation);
        firmCondn = ToolBox.getFirmCondn(mDb,false);
        // CUST must exist before initViews, which appends CUST.name to the title, and before
        // fillCustDetails, whose text changes are copied into CUST by the watchers.
        CUST = new CustomerDetails(getIntent().getExtras().getString("chemCode"), getIntent().getExtras().getString("shipCode"));
        initViews();
        // setListeners registers the text watchers, so it has to run before fillCustDetails; the
        // setText calls there then also copy the stored values into CUST.
        setListeners();
        fillCustDetails();
        // The location manager is only fetched here; updates are requested in onResume, which runs
        // after onCreate.
        lMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the earlier picture in its slot untouched.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case REQ_CODE_TAKE_PIC0:
            case REQ_CODE_TAKE_PIC1:
            case REQ_CODE_TAKE_PIC2:
                try {
                    // The camera wrote the full picture to the file at scanUri, which openCamera
                    // stored just before launching it; the decoded bitmap is what sendDetails
                    // uploads later.
                    CUST.img[requestCode] = MediaStore.Images.Media.getBitmap(getContentResolver(), scanUri);
                    int w = ivPic[requestCode].getWidth(), h = ivPic[requestCode].getHeight();
                    // Only the preview is scaled to the view's current size; CUST.img keeps the
                    // full-size bitmap.
                    ivPic[requestCode].setImageBitmap(Bitmap.createScaledBitmap(CUST.img[requestCode], w, h, false));
                    // The temporary file is removed once its bitmap is held in memory; any failure
                    // above shows a toast and leaves the slot as it was.
                    new File(scanUri.getPath()).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Error while processing image.", Toast.LENGTH_LONG).show();
                }
                break;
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
        // Stops the GPS and network updates registered with lListener in initLocation.
        if (lMan != null)
            lMan.removeUpdates(lListener);
    }

    /**
     * Keeps the latest fix of each provider separately in CUST; CUST.getLoc prefers the GPS fix,
     * so a later network fix does not replace a GPS one.
     */
    private final LocationListener lListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            //Setting location in CUST class object
            if (loc.getProvider().equals(LocationManager.GPS_PROVIDER))
                CUST.locGPS = loc;
            else
                CUST.locNW = loc;
            updateValues();
            Log.v("onLocationChanged " + loc.getProvider() + " provider", "lat : " + loc.getLatitude() + "    long : " + loc.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    /**
     * Runs on each resume, registering lListener for every enabled provider, then prompts the user
     * when either GPS or the network provider is off.
     */
    private void initLocation() {
        Log.e("CustDetUpdationAct", "initLocation()");
        try {
            // check network ACCESS_COARSE_LOCATION provider
            if (lMan.getProviders(true).contains(LocationManager.NETWORK_PROVIDER)) {
                // Network fixes are asked for at most every 15000 ms and after 20 metres of
                // movement; GPS below uses 20000 ms and 20 metres.
                lMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 20, lListener);
            }
            // check gps ACCESS_FINE_LOCATION enabled
            if (lMan.getProviders(true).contains(LocationManager.GPS_PROVIDER)) {
                lMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 20, lListener);
            }

            // check if providers are ON
            // if not then take user to location settings
            if (!(lMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) || !(lMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Attention").setIcon(R.drawable.app_icon).setMessage("Please enable high accuracy mode to get exact location");
                alertDialog.setPositiveButton("Go to Settings ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intentGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The settings screen is launched as a new task; when the user returns,
                        // onResume runs initLocation again and picks up the newly enabled
                        // providers.
                        intentGPS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentGPS);
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error while initializing location services. Please contact support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the GPS fix when there is one, otherwise the network fix, otherwise "-" in both views;
     * this is the same order CUST.getLoc uses.
     */
    private void updateValues() {
        Log.e("CustDetUpdationAct", "updateValues()");
        if (CUST.locGPS != null) {
            tvLat.setText("" + CUST.locGPS.getLatitude());
            tvLng.setText("" + CUST.locGPS.getLongitude());
        } else if (CUST.locNW != null) {
            tvLat.setText("" + CUST.locNW.getLatitude());
            tvLng.setText("" + CUST.locNW.getLongitude());
        } else {
            tvLat.setText("-");
            tvLng.setText("-");
        }
    }

    private void setListeners() {
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivGMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location loc = CUST.getLoc();
                if (loc == null) return;
                // A geo: URI carrying the current latitude and longitude; nothing happens when no
                // fix has arrived yet.
                Intent gMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + loc.getLatitude() + "," + loc.getLongitude()));
                // Starting the intent only when some app resolves it avoids an
                // ActivityNotFoundException on devices without a map app.
                if (gMapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(gMapIntent);
                }
            }
        });
        for (int i = 0; i < 3; ++i) {
            // pos is copied into a final local so each of the three listeners opens the camera for
            // its own slot.
            final int pos = i;
            ivPic[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera(pos);
                }
            });
        }
        tvValidTill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the chosen or stored validity date, or on today when there
                // is none.
                Calendar cal = (CUST.dlValidTill != null) ? CUST.dlValidTill : Calendar.getInstance();
                DatePickerDialog dPicker = new DatePickerDialog(CustDetUpdationAct.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (CUST.dlValidTill == null) CUST.dlValidTill = Calendar.getInstance();
                        // Calendar and DatePicker both count months from 0, so monthOfYear can be
                        // stored unchanged; picking day 15 of the third month stores MONTH = 2 and
                        // displays 15-03 followed by the year.
                        CUST.dlValidTill.set(year, monthOfYear, dayOfMonth);
                        tvValidTill.setText(userDateFormat.format(CUST.dlValidTill.getTime()));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dPicker.setIcon(R.drawable.time);
                dPicker.show();
            }
        });
        setTextWatchers();
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateData marks each bad field with an error, so a failed check sends nothing
                // and leaves the marks visible.
                if (!validateData()) return;
                sendDetails();
            }
        });
    }

    private void sendDetails() {
        // Refuses to send when no location, no picture and no text field or validity date has been
        // set; with all three image slots null, the frequency of null equals img.length (3 == 3).
        if(CUST.getLoc()==null && Collections.frequency(Arrays.asList(CUST.img), null)==CUST.img.length &&  CUST.contactPerson.equals("") && CUST.ph1.equals("") && CUST.ph2.equals("") && CUST.mobile.equals("") && CUST.mobUsedBy.equals("") && CUST.email.equals("") && CUST.dlNo1.equals("")  &&  CUST.dlNo2.equals("") && CUST.gst.equals("") && CUST.dlValidTill==null){
            Toast.makeText(CustDetUpdationAct.this, "No details to send!", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog pDlg = new ProgressDialog(CustDetUpdationAct.this);
        pDlg.setTitle("Please wait");
        pDlg.setCancelable(false);
        pDlg.setMessage("Sending details...");
        pDlg.setIcon(R.drawable.app_icon);
        pDlg.show();
        // The uploads and the detail call are blocking service calls, so they run on this thread
        // and post all UI work back through runOnUiThread.
        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();
                boolean imgSent = true;
                // Each taken picture is uploaded in turn; a failure is noted but the loop still
                // tries the remaining pictures.
                for (int i = 0; i < CUST.img.length; ++i) {
                    if (CUST.img[i] == null) continue;
                    String imgData = ToolBox.getEncodedImage(CustDetUpdationAct.this, CUST.img[i]);
                    String imgDetail = CUST.code + "~" + CUST.shipCode + "~" + App.firmCode + "_" + CUST.code + "~";
                    String parentId = App.firmCode + "_" + CUST.code;
                    String res = new WS().uploadCustImage(new String[]{App.firmCode, App.userCode, "", "115", imgDetail, "", "", imgData, parentId});
                    Log.e("TEST", res);
                    // the service answers "1" for a stored image
                    if (res.equalsIgnoreCase("serverError") || !res.trim().equals("1")) {
                        imgSent = false;
                    }
                }
                // If any picture failed, the details are not sent at all, and the user can press
                // send again to retry everything.
                if (!imgSent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDlg.dismiss();
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CustDetUpdationAct.this);
                            alertDialog.setTitle("Attention").setIcon(R.drawable.app_icon).setMessage("Failed to send Images. Please try again!");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        }
                    });
                    return;
                }
                final String s1 = getDataString();
                // The details go out only after every picture upload has succeeded; the reply is
                // XML, read below.
                final String xml = new WS().callService(new String[]{App.firmCode, App.userCode, "", "114", s1, ""});
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDlg.dismiss();

                        // Success needs a reply that is not "serverError" and whose first "result"
                        // value is OK, ignoring case and surrounding spaces.
                        if (xml.equalsIgnoreCase("serverError") || !(XMLfunctions.ParseData(xml, "result", "Mastersrow")[0].trim().equalsIgnoreCase("OK"))) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CustDetUpdationAct.this);
                            alertDialog.setTitle("Attention").setIcon(R.drawable.app_icon).setMessage("Failed to send request. Please try again!");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.show();
                        } else {
                            // With a GST number entered, finishing is left to updateGst, which
                            // closes the screen only after the GST service reports success;
                            // without one, the screen closes here.
                            if(!CUST.gst.trim().equalsIgnoreCase("")){
                                updateGst(1);
                            } else {
                                Toast.makeText(CustDetUpdationAct.this, "Customer details sent successfully!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }

                    }
                });
            }
        };
        th.start();
    }

    // builds the '~' separated customer detail string for the service
    private String getDataString() {
        // Fourteen values, each followed by '~', so the string ends with a separator; empty values
        // keep their slot. The GST number is not part of this string and is sent by updateGst
        // instead.
        Location loc = CUST.getLoc();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(CUST.code).append("~");
        sBuilder.append(CUST.shipCode).append("~");
        sBuilder.append(CUST.contactPerson).append("~");
        sBuilder.append(CUST.ph1).append("~");
        sBuilder.append(CUST.ph2).append("~");
        sBuilder.append(CUST.mobile).append("~");
        sBuilder.append(CUST.mobUsedBy).append("~");
        sBuilder.append(CUST.email).append("~");
        sBuilder.append(CUST.dlNo1).append("~");
        sBuilder.append(CUST.dlNo2).append("~");
        // The validity date is written in yyyy-MM-dd form, or left empty when none is set.
        sBuilder.append(CUST.dlValidTill != null ? serverDateFormat.format(CUST.dlValidTill.getTime()) : "").append("~");
        sBuilder.append(CUST.tinNo).append("~");
        // Latitude and longitude come from CUST.getLoc, so a GPS fix wins over a network fix; both
        // slots stay empty without a fix.
        sBuilder.append(loc != null ? "" + loc.getLatitude() : "").append("~");
        sBuilder.append(loc != null ? "" + loc.getLongitude() : "").append("~");

        return sBuilder.toString();
    }

    /**
     * Every watcher stores the trimmed field text into its CUST member after each change, which
     * keeps CUST current for validateData, sendDetails and getDataString without reading the views
     * again.
     */
    private void setTextWatchers() {
        txtContactPerson.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.contactPerson = txtContactPerson.getText().toString().trim();
            }
        });
        txtPh1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.ph1 = txtPh1.getText().toString().trim();
            }
        });
        txtPh2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.ph2 = txtPh2.getText().toString().trim();
            }
        });
        txtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.mobile = txtMobile.getText().toString().trim();
            }
        });
        txtMobUsedBy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.mobUsedBy = txtMobUsedBy.getText().toString().trim();
            }
        });
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.email = txtEmail.getText().toString().trim();
            }
        });
        txtDL1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.dlNo1 = txtDL1.getText().toString().trim();
            }
        });
        txtDL2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CUST.dlNo2 = txtDL2.getText().toString().trim();
            }
        });
        txtTIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The GST field feeds CUST.gst, which sendDetails checks before calling updateGst
                // and which updateGst puts into its request.
                CUST.gst = txtTIN.getText().toString().trim();
            }
        });
    }

    private void initViews() {
        ibBack=(ImageButton)findViewById(R.id.ib_back);
        txtContactPerson = (EditText) findViewById(R.id.txt_contact_person);
        txtPh1 = (EditText) findViewById(R.id.txt_phone1);
        txtPh2 = (EditText) findViewById(R.id.txt_phone2);
        txtMobile = (EditText) findViewById(R.id.txt_mobile);
        txtMobUsedBy = (EditText) findViewById(R.id.txt_mobile_used_by);
        txtEmail = (EditText) findViewById(R.id.txt_email);
        txtDL1 = (EditText) findViewById(R.id.txt_dl1);
        txtDL2 = (EditText) findViewById(R.id.txt_dl2);

        txtTIN = (EditText) findViewById(R.id.txt_tin_no);

        tvValidTill = (TextView) findViewById(R.id.tv_dl_valid_til);
        btnSend = (Button) findViewById(R.id.btn_send_request);



        tvLat = (TextView) findViewById(R.id.tv_lat);
        tvLng = (TextView) findViewById(R.id.tv_lng);
        ivGMaps=(ImageView)findViewById(R.id.iv_g_maps);

        ivPic[0] = (ImageView) findViewById(R.id.iv_pic0);
        ivPic[1] = (ImageView) findViewById(R.id.iv_pic1);
        ivPic[2] = (ImageView) findViewById(R.id.iv_pic2);

        TextView tvT=(TextView)findViewById(R.id.tv_title);
        // Uses CUST.name, read from the local customer table in the CustomerDetails constructor,
        // so CUST must be built before this runs.
        tvT.append(" - "+CUST.name);
    }

    /**
     * Empty fields pass; a non-empty one must meet its rule. Every check runs even after a
     * failure, so all bad fields get their error mark at once.
     */
    private boolean validateData() {
        boolean valid = true;
        // Phone numbers need at least 6 characters and the mobile at least 10, so "12345" is
        // rejected while "" and "123456" are accepted.
        if (CUST.ph1.length() > 0 && CUST.ph1.length() < 6) {
            valid = false;
            txtPh1.setError("Enter a valid number!");
        } else txtPh1.setError(null);
        if (CUST.ph2.length() > 0 && CUST.ph2.length() < 6) {
            valid = false;
            txtPh2.setError("Enter a valid number!");
        } else txtPh2.setError(null);
        if (CUST.mobile.length() > 0 && CUST.mobile.length() < 10) {
            valid = false;
            txtMobile.setError("Enter a valid number!");
        } else txtMobile.setError(null);
        if (CUST.email.length() > 0 && !ToolBox.isEmailValid(CUST.email)) {
            valid = false;
            txtEmail.setError("Enter a valid e-mail address!!");
        } else txtEmail.setError(null);

        if (txtTIN.getText().toString().length() > 0) {

            // A GST number must be exactly 15 characters before the pattern is tried.
            if ( txtTIN.getText().toString().length()>15 || txtTIN.getText().toString().length()<15 ){
                txtTIN.setError("Invalid GST Number ");
                valid=false;
            }
            else {
                // Two digits, five letters, four digits, one letter and three letters or digits
                // make up the 15 characters; for example "12ABCDE3456F7Z8" matches, while
                // "12ABCDE34567F7Z" fails at the letter position.
                Pattern gstnoPattern = Pattern.compile("[0-9]{2}[A-Za-z]{5}[0-9]{4}[A-Za-z]{1}[0-9A-Za-z]{3}");
                Matcher m = gstnoPattern.matcher(txtTIN.getText().toString().trim());
                if (!m.matches()) {
                    valid = false;
                    txtTIN.setError("Invalid GST Number");
                }
            }
        }

        return valid;
    }

    /////////////// Taking image from camera ////////////////////////////////////////
    public void openCamera(int picNo) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            // The temporary file is deleted right away, so only its path is kept and the camera
            // app creates the file itself when it saves the picture.
            photoFile = ToolBox.getTemporaryFile(this, "img", ".jpg");
            photoFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CustDetUpdationAct.this, "Cannot create temporary file! Please check SD card.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri scanUri = Uri.fromFile(photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, scanUri);
            // The URI is kept in the field because onActivityResult reads the picture back from
            // it; picNo travels as the request code.
            this.scanUri = scanUri;
            startActivityForResult(takePictureIntent, picNo);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CustDetUpdationAct.this, "Error while opening camera application!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds all values the send path needs. It is an inner class, so its constructor reads the
     * activity's firmCondn. The text members start as "" so that length checks and equals("")
     * comparisons work before any input.
     */
    private class CustomerDetails {
        String code, shipCode, name, contactPerson, ph1, ph2, mobile, mobUsedBy, email, dlNo1, dlNo2, tinNo,gst;
        Calendar dlValidTill;
        Location locGPS, locNW;
        Bitmap[] img = new Bitmap[3];

        public CustomerDetails(String code, String shipCode) {
            this.code = code;
            this.shipCode = shipCode;
            this.contactPerson = "";
            this.ph1 = "";
            this.ph2 = "";
            this.mobile = "";
            this.mobUsedBy = "";
            this.email = "";
            this.dlNo1 = "";
            this.dlNo2 = "";
            this.tinNo = "";
            this.gst="";
            // get customer detail
            String whrClause = "c_code = " + DatabaseUtils.sqlEscapeString(code) + " ";
            // Takes the name from the first row that matches the escaped customer code and
            // firmCondn.
            this.name = (App.db.getUserData("tbl_chem_mst", new String[]{"c_name"}, whrClause + " and " + firmCondn, null)).get(0)[0];
        }

        /**
         * The GPS fix when one exists, otherwise the network fix, or null when neither has
         * arrived.
         */
        public Location getLoc() {
            return locGPS == null ? locNW : locGPS;
        }
    }

    public void fillCustDetails(){
        mDb.open();
        // Column order matters: indexes 0 to 9 below read c_name, the two phones, mobile, mobile
        // user, e-mail, the two licence numbers, the formatted validity date and c_st_no. strftime
        // turns the stored date into dd-MM-yyyy so userDateFormat can parse it.
        String query = "SELECT chem.c_name,chem.c_phone,chem.c_phone_2,chem.c_mobile,chem.c_mob_used_by,chem.c_email_id,chem.c_dl_no_1,chem.c_dl_no_2, strftime('%d-%m-%Y',chem.d_dl_date) as d_dl_date,chem.c_st_no from tbl_chem_mst chem " +
                "WHERE chem.c_code="+DatabaseUtils.sqlEscapeString(getIntent().getStringExtra("chemCode"))+" and chem."+firmCondn;
        custDetList = mDb.getUserData(query);
        Log.e("CustDetUpdate",""+custDetList.get(0)[8]);
        // Each setText also fires the matching text watcher, so these stored values reach CUST and
        // are sent again unless edited; column 0 (c_name) fills the contact person field.
        txtContactPerson.setText(custDetList.get(0)[0]);
        txtPh1.setText(custDetList.get(0)[1]);
        txtPh2.setText(custDetList.get(0)[2]);
        txtMobile.setText(custDetList.get(0)[3]);
        txtMobUsedBy.setText(custDetList.get(0)[4]);
        txtEmail.setText(custDetList.get(0)[5]);
        txtDL1.setText(custDetList.get(0)[6]);
        txtDL2.setText(custDetList.get(0)[7]);
        txtTIN.setText(custDetList.get(0)[9]);

        // An empty or null date leaves the view and CUST.dlValidTill unchanged; an unparsable date
        // clears CUST.dlValidTill while the view keeps the text.
        if(!(custDetList.get(0)[8]==null) && !(custDetList.get(0)[8].toString().equalsIgnoreCase(""))){
            tvValidTill.setText(custDetList.get(0)[8].toString());
            try { // the stored date is sent unless the user picks another
                CUST.dlValidTill = Calendar.getInstance();
                CUST.dlValidTill.setTime(userDateFormat.parse(custDetList.get(0)[8]));
            } catch (ParseException e) {
                CUST.dlValidTill = null;
            }
        }

        // Asks the GST service for this customer's stored number and mobile, which overwrite the
        // fields when the reply arrives.
        updateGst(2);
        mDb.close();

    }

    // mode 1 sends the GST number, mode 2 fetches it
    private void updateGst(final int mode){
                //for progress dialog
                pDlg = new ProgressDialog(CustDetUpdationAct.this);
                pDlg.setTitle("Please wait");
                pDlg.setCancelable(false);
                pDlg.setMessage("Sending details...");
                pDlg.setIcon(R.drawable.app_icon);
                pDlg.show();

                // Without a network only a toast is shown here; the request below is still queued
                // and its error callback then dismisses the dialog.
                if (!ToolBox.checkNetwork(CustDetUpdationAct.this)) {
                    try {
                        Toast.makeText(CustDetUpdationAct.this, "Please check the internet ! ", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                //From Extras
                String custCode = getIntent().getStringExtra("chemCode");
                getIntent().getExtras().getString("shipCode");

                String url="";
                String firmName="";
                String chemName="";
                String query;
                mDb.open();
                // The firm name and the customer name are both read from the first row of their
                // queries and sent only in mode 1.
                query = "SELECT c_firm_name FROM tbl_firm_mst";
                List<String[]> res = mDb.getUserData(query);
                firmName = res.get(0)[0];
                query = "SELECT c_name FROM tbl_chem_mst where c_code="+DatabaseUtils.sqlEscapeString(custCode);
                res = mDb.getUserData(query);
                chemName = res.get(0)[0];
                mDb.close();

                if(mode==1){
                    // Query for mode 1: firm code and name, customer code and name, the GST
                    // number, the mobile, and an empty pro_gst_num, each URL-encoded.
                    url = "http://gst-service.example/lcapi/backend/web/gst/insert-gst-data?idx=100&"
                            + ToolBox.encodeForURL("c2code") + "=" + ToolBox.encodeForURL(App.firmCode) + "&"
                            + ToolBox.encodeForURL("acc_code") + "=" + ToolBox.encodeForURL(custCode) + "&"
                            + ToolBox.encodeForURL("c2codename") + "=" + ToolBox.encodeForURL(firmName)+ "&"
                            + ToolBox.encodeForURL("acc_name") + "=" + ToolBox.encodeForURL(chemName)+"&"
                            + ToolBox.encodeForURL("gst_num") + "=" + ToolBox.encodeForURL(CUST.gst)+"&"
                            + ToolBox.encodeForURL("mob") + "=" + ToolBox.encodeForURL(CUST.mobile)  +"&"
                            + ToolBox.encodeForURL("pro_gst_num") + "="  + ToolBox.encodeForURL("");
                }else if(mode==2){
                    // Query for mode 2 names only the firm and the customer, and the reply lists
                    // the stored GST records.
                    url="http://gst-service.example/lcapi/backend/web/gst/get-gst-data?idx=100"
                        +"&c2code="+ToolBox.encodeForURL(App.firmCode)
                        +"&acc_code="+ToolBox.encodeForURL(custCode);
                }

                Log.e("queryString for url", url);

                // Creating volley request obj
                RequestQueue queue = Volley.newRequestQueue(CustDetUpdationAct.this);
                // Volley delivers both callbacks on the main thread, so they can dismiss the
                // dialog, show toasts and set field text directly.
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, ToolBox.serverUrl(url),null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if(pDlg!=null)
                                    pDlg.dismiss();
                                Log.i("responseeeeeeeeee ", response.toString());
                                if(mode==2) {
                                    try {
                                        Log.i("responseeeeeeeeee ", response.toString());
                                        JSONObject result = response.getJSONObject("result");
                                        JSONArray content = result.getJSONArray("content");
                                        // Parsing json object response
                                        // response will be a json object
                                        String cc2code = "", c2codename = "", accountcode = "", accountname = "", pgstno = "", gstno = "", mobile = "";
                                        // Each record overwrites the GST field, so the last record
                                        // in content wins; the mobile field changes only when a
                                        // record has a non-empty mobile. Through the watchers
                                        // these values also reach CUST.
                                        for (int i = 0; i < content.length(); i++) {

                                            JSONObject q = content.getJSONObject(i);
                                            cc2code = q.getString("c_c2code");
                                            c2codename = q.getString("c2codename");
                                            accountcode = q.getString("accountcode");
                                            accountname = q.getString("accountname");
                                            pgstno = q.getString("pro_gst_num");
                                            gstno = q.getString("gst_num");
                                            mobile = q.getString("mobile");

                                            txtTIN.setText(gstno);
                                            if (!mobile.equalsIgnoreCase("")) {
                                                txtMobile.setText(mobile);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }else if(mode==1){
                                    try {
                                        String m=response.getString("message");
                                        String s=response.getString("status");
                                        // Success needs status "200" and message "success", both
                                        // ignoring case; only then does the screen close,
                                        // otherwise it stays open for another try.
                                        if(s.equalsIgnoreCase("200") && m.equalsIgnoreCase("success")){
                                            Toast.makeText(CustDetUpdationAct.this, "Customer details sent successfully!", Toast.LENGTH_SHORT).show();
                                            CustDetUpdationAct.this.finish();
                                        }else{
                                            Toast.makeText(CustDetUpdationAct.this, "Updation Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(CustDetUpdationAct.this, "Updation Failed", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only dismisses the dialog and logs the message, so in
                        // mode 1 the screen stays open with no message shown.
                        if(pDlg!=null)
                            pDlg.dismiss();
                        Log.e("jsonResponse", "Error: " + error.getMessage());
                    }
                });

                // Each attempt waits up to 10000 ms, using Volley's default retry count and
                // backoff multiplier.
                int socketTimeout = 10000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjReq.setRetryPolicy(policy);
                // Adding request to request queue
                queue.add(jsonObjReq);
            }


}
