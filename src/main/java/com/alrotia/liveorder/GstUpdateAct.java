/*
 * Shows a form for one chemist account's provisional GST number, permanent GST number and mobile
 * number, and sends it to a remote service. On creation it builds the form and calls updateGst in
 * mode 2 to prefill the fields from the server. The submit button validates the input and calls
 * updateGst in mode 1 to store it. updateGst reads the account codes from the launching intent,
 * looks up names in the local database and queues a Volley GET whose response handler branches on
 * the same mode. One RequestQueue is created on first use and stopped in onDestroy.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GstUpdateAct extends Activity {
    private EditText etProvisionalGstNO,etPermanentGstNO,etMobile;
    private Button btn_submit;
    private String jsonResponse;
    AlertDialog dialog;
    Bundle intentExtras;
    DB db= App.db;
    String chemCode="";
    String shipCode="";
    /**
     * Created on the first network call and reused by later calls; stays null if no request was
     * ever built.
     */
    RequestQueue reqQueue;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Log.v("activity", "GSTupdate");

        // When ToolBox.environmentCheck reports false, setup stops here, so no layout, listeners
        // or prefill request are set up.
        if(!ToolBox.environmentCheck(this)) return;

        setContentView(R.layout.dialog_gst_update);
        etProvisionalGstNO = (EditText) findViewById(R.id.et_number1);
        etPermanentGstNO = (EditText) findViewById(R.id.et_number2);
        etMobile=(EditText)findViewById(R.id.et_mobile);
        btn_submit=(Button)findViewById(R.id.btn_submit);
        // Letters are upper-cased as typed, which matters because the GST pattern only accepts
        // A-Z.
        etProvisionalGstNO.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        etPermanentGstNO.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        setListeners();
        // Mode 2 fetches any stored values for this account to prefill the form.
        updateGst(2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers once the screen is gone; the null check covers the case
        // where no request was ever queued, such as when there was no network.
        if (reqQueue != null)
            reqQueue.stop();
    }

    private void setListeners(){
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: mobile length, then both GST fields empty, then both
                // filled, then exactly one filled. The mobile check tests only length, so any 10
                // or more characters pass.
                if(etMobile.getText().toString().length() < 10){
                    Toast.makeText(GstUpdateAct.this,"Please enter a valid Phone number",1000).show();
                }else if(etProvisionalGstNO.getText().toString().length()<=0 && etPermanentGstNO.getText().toString().length()<=0){
                    Toast.makeText(GstUpdateAct.this,"Please Enter atleast provisional GST number or permanent GST number",1000).show();
                }else if(etProvisionalGstNO.getText().toString().length()>0 && etPermanentGstNO.getText().toString().length()>0){
                    // Only one field needs to be 15 characters long to get past this check, but
                    // both must then match the pattern, which itself needs exactly 15. For
                    // example, a valid 15-character provisional number with a 10-character
                    // permanent one ends in "Entered GST is not Valid".
                    if(etProvisionalGstNO.getText().toString().length()==15 || etPermanentGstNO.getText().toString().length()==15){

                        // The pattern is 2 digits, 5 letters, 4 digits, 1 letter and 3 letters or
                        // digits, which makes 15 characters. matches() tests the whole trimmed
                        // text.
                        Pattern VALID_GST_NUMBER_REGEX =
                                Pattern.compile("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[0-9A-Z]{3}");
                        Matcher gst1 = VALID_GST_NUMBER_REGEX.matcher(etProvisionalGstNO.getText().toString().trim());
                        Matcher gst2 = VALID_GST_NUMBER_REGEX.matcher(etPermanentGstNO.getText().toString().trim());
                        if (gst1.matches() && gst2.matches()) {
                            updateGst(1);
                        } else {

                            Toast.makeText(getApplicationContext(), "Entered GST is not Valid", Toast.LENGTH_LONG).show();
                            return;

                        }
                    }else{
                        Toast.makeText(GstUpdateAct.this,"Please enter 15 characters both fields",1000).show();
                    }
                }else if(etProvisionalGstNO.getText().toString().length()>0 || etPermanentGstNO.getText().toString().length()>0){
                    if(etProvisionalGstNO.getText().toString().length()>0) {
                        if (etProvisionalGstNO.getText().toString().length() == 15 ) {
                            Pattern VALID_GST_NUMBER_REGEX =
                                    Pattern.compile("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[0-9A-Z]{3}");
                            Matcher gst1 = VALID_GST_NUMBER_REGEX.matcher(etProvisionalGstNO.getText().toString().trim());
                            if (gst1.matches()) {
                                updateGst(1);
                            } else {
                                Toast.makeText(getApplicationContext(), "Provisional GST is not Valid", Toast.LENGTH_LONG).show();
                                return;

                            }
                        } else {
                            Toast.makeText(GstUpdateAct.this, "not a valid porvisional gst number", 1000).show();
                        }
                    }else if(etPermanentGstNO.getText().toString().length()>0) {
                        if (etPermanentGstNO.getText().toString().length() == 15) {

                            Pattern VALID_GST_NUMBER_REGEX =
                                    Pattern.compile("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[0-9A-Z]{3}");
                            Matcher gst2 = VALID_GST_NUMBER_REGEX.matcher(etPermanentGstNO.getText().toString().trim());
                            if (gst2.matches()) {
                                updateGst(1);
                            } else {
                                Toast.makeText(getApplicationContext(), "Provisional GST is not Valid", Toast.LENGTH_LONG).show();
                                return;

                            }

                        } else {
                            Toast.makeText(GstUpdateAct.this, "not a valid permanent gst number", 1000).show();

                        }

                    }

                }

            }
        });



    }
    /**
     * mode 1 submits the form and mode 2 fetches stored values. Any other value leaves the URL
     * empty. Both modes share the same request setup, and the listener checks mode again to decide
     * how to read the response.
     */
    private void updateGst(final int mode) {
        // Without a network the method shows a toast and returns before it reads the intent or
        // creates the queue.
        if(!ToolBox.checkNetwork(this)){
            try {
                Toast.makeText(this,"Please check the internet ! ", Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }
        // The launching intent must carry extras with chemCode. getExtras returns null when there
        // are none.
        intentExtras = this.getIntent().getExtras();
        chemCode = intentExtras.getString("chemCode");
        shipCode = intentExtras.getString("shipCode");

        String queryString = "SELECT c_firm_name FROM tbl_firm_mst";
        // Takes the first column of the first row, so tbl_firm_mst must hold at least one row.
        String cFirmName = db.getUserData(queryString).get(0)[0];

        // escape quotes so the code cannot break out of the SQL literal
        queryString = "SELECT c_name FROM tbl_chem_mst where c_code='" + String.valueOf(chemCode).replace("'", "''") + "'";
        // String.valueOf turns a missing chemCode into the text "null". As with the firm name, at
        // least one matching row must exist.
        String chemCodeName = db.getUserData(queryString).get(0)[0];
        String url = "";
       if(mode==1){
            // Every key and value is URL-encoded through ToolBox.encodeForURL. gst_num carries the
            // permanent field and pro_gst_num the provisional field. The data goes out as query
            // parameters of a GET.
            url ="https://www.service.example/lcapi/backend/web/gst/insert-gst-data?idx=100&"+
                    ToolBox.encodeForURL("c2code") + "=" + ToolBox.encodeForURL(App.firmCode) + "&" +
                    ToolBox.encodeForURL("acc_code") + "=" + ToolBox.encodeForURL(chemCode) + "&" +
                    ToolBox.encodeForURL("c2codename") + "=" + ToolBox.encodeForURL(cFirmName) + "&" +
                    ToolBox.encodeForURL("acc_name") + "=" + ToolBox.encodeForURL(chemCodeName) + "&" +
                    ToolBox.encodeForURL("gst_num") + "=" + ToolBox.encodeForURL(etPermanentGstNO.getText().toString())+"&"+
                   ToolBox.encodeForURL("mob") + "=" + ToolBox.encodeForURL(etMobile.getText().toString())+"&"+
                    ToolBox.encodeForURL("pro_gst_num") + "=" + ToolBox.encodeForURL(etProvisionalGstNO.getText().toString());
        }else if(mode==2){
            // The fetch is keyed only by the firm code from App and the chemist code.
            url="https://www.service.example/lcapi/backend/web/gst/get-gst-data?idx=100&c2code="+
                    ToolBox.encodeForURL(App.firmCode)+"&acc_code="+ToolBox.encodeForURL(chemCode);

        }


        Log.e("queryString for url", url);
        if (reqQueue == null)
            reqQueue = Volley.newRequestQueue(this);

        // The URL goes through ToolBox.serverUrl before it is used. The request has no body.
        JsonObjectRequest objectRequest = new JsonObjectRequest(  Request.Method.GET, ToolBox.serverUrl(url), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("responseeeeeeeeee ", response.toString());
                        if(mode==2)
                        {
                            try {

                                Log.i("responseeeeeeeeee ", response.toString());
                                JSONObject result=response.getJSONObject("result");
                                JSONArray contentArray=result.getJSONArray("content");
                                // Each element overwrites the same three fields, so with several
                                // rows the last one stays on screen. An empty array leaves the
                                // fields unchanged.
                                for(int k=0;k<contentArray.length();k++)
                                {
                                    JSONObject object=contentArray.getJSONObject(k);
                                    // getString throws if any of these keys is missing, even the
                                    // ones whose values are not used afterwards. Control then
                                    // jumps to the catch below.
                                    String cc2code=object.getString("c_c2code");
                                    String cc2codename=object.getString("c2codename");
                                    String accountcode=object.getString("accountcode");
                                    String accountname=object.getString("accountname");
                                    String pro_gst_num=object.getString("pro_gst_num");
                                    String gstNum=object.getString("gst_num");
                                    String mobile=object.getString("mobile");
                                    etProvisionalGstNO.setText(pro_gst_num);
                                    etPermanentGstNO.setText(gstNum);
                                    etMobile.setText(mobile);
                                }

                            }catch (Exception e){
                                // Any parse failure, such as a missing result, content or key,
                                // blanks all three fields.
                                etProvisionalGstNO.setText("");
                                etPermanentGstNO.setText("");
                                etMobile.setText("");

                                e.printStackTrace();
                            }
                        }else if(mode==1){
                            try {
                                JSONObject result=response.getJSONObject("result");

                                String status = result.getString("status");
                                // The status is compared case-insensitively with "1". Success
                                // closes the screen, while any other value keeps the form open for
                                // another try.
                                if(status.equalsIgnoreCase("1"))
                                {
                                    Toast.makeText(GstUpdateAct.this,"Update Succesfully",1000).show();
                                    finish();
                                }
                                else {
                                    Toast.makeText(GstUpdateAct.this,"Updation Failed",1000).show();
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(GstUpdateAct.this,"Updation Failed",1000).show();

                            }
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged, so the form keeps its current
                // contents.
                Log.e("jsonResponse", "Error: " + error.getMessage());
            }
        });

        // The first attempt uses a 10,000 ms timeout. With Volley's default of one retry and a
        // backoff multiplier of 1, the retry waits 10,000 + 10,000 × 1 = 20,000 ms.
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        objectRequest.setRetryPolicy(policy);
        reqQueue.add(objectRequest);
    }

}
