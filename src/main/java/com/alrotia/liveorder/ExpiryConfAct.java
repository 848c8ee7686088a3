/*
 * Shows one customer's drug-licence details from tbl_chem_mst, lets the user pick a new valid-till
 * date, and sends the record to the server as request 114. onCreate reads the row once into cust.
 * The date picker updates validTill (yyyy-MM-dd, for the server) and the label (dd-MM-yyyy, for
 * the user) together. The confirm button builds a tilde-separated record from cust and validTill
 * and runs SendTask. SendTask shows a progress dialog, calls the web service off the UI thread,
 * and closes the screen only when the reply's first result is OK.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.WS;
import com.alrotia.engine.XMLfunctions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExpiryConfAct extends Activity {
    String chemCode, validTill;
    String[] cust;
    Calendar validTillCal = Calendar.getInstance();
    TextView tvValidTill;

    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    final SimpleDateFormat userDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When environmentCheck fails, setup stops here and no layout is set.
        if (!ToolBox.environmentCheck(this)) return;
        setContentView(R.layout.act_expiry_conf);
        getActionBar().setTitle("Expiry Confirmation");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String firmCondn = ToolBox.getFirmCondn(App.db, false);
        chemCode = getIntent().getStringExtra("chemCode");

        // the CASE is OrderEntryAct.liscenceDateCheck's rule: 1 = valid, 0 = expired
        cust = App.db.getUserData("select c_name, ifnull(c_phone,''), ifnull(c_phone_2,''), ifnull(c_mobile,''), ifnull(c_mob_used_by,''), "
                + "ifnull(c_email_id,''), ifnull(c_dl_no_1,''), ifnull(c_dl_no_2,''), ifnull(date(d_dl_date),''), ifnull(c_st_no,''), "
                + "ifnull(strftime('%d-%m-%Y', d_dl_date),''), "
                + "CASE WHEN ((d_dl_date = '') or (d_dl_date > date('now')) or (d_dl_date is null)) THEN 1 ELSE 0 END "
                + "from tbl_chem_mst where c_code = ? and " + firmCondn, chemCode).get(0);
        // cust[8] is date(d_dl_date) in yyyy-MM-dd, which dateFormat parses; when it is empty or
        // unparsable, validTillCal stays at now and the picker opens on today.
        validTill = cust[8];
        if (!validTill.equals("")) {
            try {
                validTillCal.setTime(dateFormat.parse(validTill));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((TextView) findViewById(R.id.tv_customer)).setText(chemCode + " - " + cust[0]);
        ((TextView) findViewById(R.id.tv_sman)).setText(getIntent().getStringExtra("smanCode"));
        ((TextView) findViewById(R.id.tv_dl1)).setText(cust[6]);
        ((TextView) findViewById(R.id.tv_dl2)).setText(cust[7]);
        TextView tvStatus = (TextView) findViewById(R.id.tv_status);
        // cust[11] comes from the CASE column: an empty, null or later-than-today licence date
        // gives 1 and shows Valid in green, and anything else shows Expired in red.
        tvStatus.setText(cust[11].equals("1") ? "Valid" : "Expired");
        tvStatus.setTextColor(cust[11].equals("1") ? Color.rgb(46, 125, 50) : Color.RED);
        tvValidTill = (TextView) findViewById(R.id.tv_valid_till);
        // cust[10] is the same date formatted as dd-MM-yyyy, so it matches what the picker writes
        // to the label later.
        tvValidTill.setText(cust[10].equals("") ? "Not set" : cust[10]);
        tvValidTill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ExpiryConfAct.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based like Calendar.MONTH, so it goes into set
                        // without adjustment.
                        validTillCal.set(year, monthOfYear, dayOfMonth);
                        // Only a picked date changes validTill; confirming without picking resends
                        // the stored date, or an empty one when none was set.
                        validTill = dateFormat.format(validTillCal.getTime());
                        tvValidTill.setText(userDateFormat.format(validTillCal.getTime()));
                    }
                }, validTillCal.get(Calendar.YEAR), validTillCal.get(Calendar.MONTH), validTillCal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes before the task starts, so an offline tap sends nothing
                // and the screen stays open.
                if (!ToolBox.checkNetwork(ExpiryConfAct.this)) {
                    Toast.makeText(ExpiryConfAct.this, "Please check the internet !", Toast.LENGTH_SHORT).show();
                    return;
                }
                // CustDetUpdationAct's index 114 layout: code~ship~contact~ph1~ph2~mobile~mobUsedBy~email~dl1~dl2~validTill~tin~lat~lon~
                String data = chemCode + "~~";
                // cust[0] to cust[7] fill the slots from contact to dl2, so the name goes in the
                // contact slot; e.g. code C1 gives
                // C1~~name~phone~phone2~mobile~usedBy~email~dl1~dl2~ before validTill.
                for (int i = 0; i < 8; i++) data += cust[i] + "~";
                // cust[9] (c_st_no) fills the tin slot, and the trailing ~~~ closes tin, then
                // leaves lat and lon empty, giving all 14 fields of the layout.
                new SendTask().execute(data + validTill + "~" + cust[9] + "~~~");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class SendTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDlg;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it and
            // blocks a second confirm meanwhile.
            pDlg = ProgressDialog.show(ExpiryConfAct.this, "Please wait", "Sending details...", true, false);
        }

        @Override
        protected String doInBackground(String... data) {
            // The arguments are firm code, user code, an empty field, request index 114, the
            // record and another empty field; the call blocks, which is why it runs in
            // doInBackground.
            return new WS().callService(new String[]{App.firmCode, App.userCode, "", "114", data[0], ""});
        }

        @Override
        protected void onPostExecute(String xml) {
            pDlg.dismiss();
            // A literal serverError reply becomes an empty result and falls into the failure
            // branch, as does any reply whose first result is not OK; the screen then stays open
            // so the user can retry.
            String[] res = xml.equalsIgnoreCase("serverError") ? new String[0] : XMLfunctions.ParseData(xml, "result", "Mastersrow");
            if (res.length > 0 && res[0].trim().equalsIgnoreCase("OK")) {
                Toast.makeText(ExpiryConfAct.this, "Expiry confirmation sent successfully!", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                new AlertDialog.Builder(ExpiryConfAct.this).setTitle("Attention").setMessage("Failed to send request. Please try again!")
                        .setPositiveButton("OK", null).show();
            }
        }
    }
}
