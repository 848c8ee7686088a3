/*
 * Edits one customer receipt: amounts paid against the customer's pending bills, plus an optional
 * advance, minus an optional credit note, paid by cash or cheque. A new receipt (recNo 0) starts
 * from a chosen customer. An existing one is read back by loadReceipt, which sets firm and the
 * form before setCustomer and fillBills rebuild the bill rows. Every amount field shares
 * totalWatcher, so the Total label follows total(). save validates the form, then in one
 * transaction deletes and reinserts the tbl_chem_rec header and one tbl_chem_rec_det row per
 * non-zero bill amount, all under the same n_temp_srno.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReceiptEntry extends Activity {
    /**
     * These are the request codes for onActivityResult: REQ_CUST for the CustomerAct pick and
     * REQ_CRNT for the PendingNotesAct pick.
     */
    static final int REQ_CUST = 1, REQ_CRNT = 2;

    /**
     * firm is set by loadReceipt for a saved receipt and by setCustomer only for a new one.
     * entryDate and recDate stay null until loadReceipt or the first save sets them.
     */
    String firmCondn, chemCode = "", firm, crNtNo = "", entryDate, recDate;
    /**
     * crNtAmt holds whole units rounded from the credit note's amount, and total() subtracts it.
     */
    long crNtAmt;
    int recNo;
    /**
     * editable is true only when no recStatus extra is passed; otherwise every input is disabled
     * and Save is hidden.
     */
    boolean editable;
    /**
     * Each bills row holds prefix, bill number, yyyy-MM-dd date, balance, entered amount and
     * dd-MM-yyyy date; amts holds that row's EditText at the same index.
     */
    List<String[]> bills = new ArrayList<>();
    List<EditText> amts = new ArrayList<>();
    /**
     * These lists run parallel to the spinner items, so a spinner position indexes them directly.
     */
    List<String> bankCodes = new ArrayList<>(), refNos = new ArrayList<>();
    Calendar chqDate = Calendar.getInstance();

    TextView tvCustomer, tvCrnt, tvChqDate, tvTotal;
    LinearLayout lytBills, lytCheque, lytRef;
    RadioButton rbCash, rbCheque;
    EditText txtAdvance, txtChqNo, txtBranch, txtMicr, txtRemark;
    Spinner spBank, spRef;
    Button btnSave;

    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    final SimpleDateFormat userDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    final TextWatcher totalWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            tvTotal.setText("Total: " + total());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ToolBox.environmentCheck(this)) return;
        setContentView(R.layout.act_receipt_entry);
        getActionBar().setTitle("Receipt Entry");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        firmCondn = ToolBox.getFirmCondn(App.db, false);
        recNo = getIntent().getIntExtra("recNo", 0);
        editable = getIntent().getIntExtra("recStatus", -1) == -1;

        tvCustomer = (TextView) findViewById(R.id.tv_customer);
        lytBills = (LinearLayout) findViewById(R.id.lyt_bills);
        tvCrnt = (TextView) findViewById(R.id.tv_crnt);
        txtAdvance = (EditText) findViewById(R.id.txt_advance);
        rbCash = (RadioButton) findViewById(R.id.rb_cash);
        rbCheque = (RadioButton) findViewById(R.id.rb_cheque);
        lytCheque = (LinearLayout) findViewById(R.id.lyt_cheque);
        txtChqNo = (EditText) findViewById(R.id.txt_chq_no);
        tvChqDate = (TextView) findViewById(R.id.tv_chq_date);
        spBank = (Spinner) findViewById(R.id.sp_bank);
        txtBranch = (EditText) findViewById(R.id.txt_branch);
        txtMicr = (EditText) findViewById(R.id.txt_micr);
        lytRef = (LinearLayout) findViewById(R.id.lyt_ref);
        spRef = (Spinner) findViewById(R.id.sp_ref);
        txtRemark = (EditText) findViewById(R.id.txt_remark);
        tvTotal = (TextView) findViewById(R.id.tv_total);
        btnSave = (Button) findViewById(R.id.btn_save);

        List<String> bankNames = new ArrayList<>();
        for (String[] r : App.db.getUserData("select distinct c_code, c_name from tbl_bank_mst where " + firmCondn + " order by c_name")) {
            bankCodes.add(r[0]);
            bankNames.add(r[1]);
        }
        spBank.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bankNames));
        // With the reference flag on, only reference numbers that no other receipt uses are
        // offered; the current receipt's own number stays on offer because its rows are excluded
        // by n_temp_srno <> recNo.
        if (ToolBox.getUserFlag(App.db, "n_ref_flag") == 1) {
            for (String[] r : App.db.getUserData("select c_ref_no from tbl_ref_det where c_ref_no not in (select n_ref_no from tbl_chem_rec where n_temp_srno <> ?) order by c_ref_no", "" + recNo))
                refNos.add(r[0]);
            spRef.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, refNos));
        } else lytRef.setVisibility(View.GONE);
        if (ToolBox.getUserFlag(App.db, "n_allow_crnt_settle") != 1) tvCrnt.setVisibility(View.GONE);
        // The hidden views still feed total(): an empty advance counts as 0, and crNtAmt stays 0
        // unless a saved receipt carries a credit note.
        if (ToolBox.getUserFlag(App.db, "n_allow_advance") != 1) txtAdvance.setVisibility(View.GONE);

        tvCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a receipt is saved its customer is fixed; only a new receipt can change it.
                if (recNo == 0) pickCustomer();
            }
        });
        tvCrnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chemCode.equals("")) {
                    Toast.makeText(ReceiptEntry.this, "Select a customer", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivityForResult(new Intent(ReceiptEntry.this, PendingNotesAct.class).putExtra("chemCode", chemCode)
                        .putExtra("forReceipt", true).putExtra("firm", firm), REQ_CRNT);
            }
        });
        rbCheque.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lytCheque.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        tvChqDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ReceiptEntry.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        chqDate.set(year, monthOfYear, dayOfMonth);
                        showChqDate();
                    }
                }, chqDate.get(Calendar.YEAR), chqDate.get(Calendar.MONTH), chqDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        txtAdvance.addTextChangedListener(totalWatcher);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // The labels are filled before loading, so a new receipt shows today's cheque date and no
        // credit note.
        showChqDate();
        showCrnt();
        if (recNo != 0) {
            loadReceipt();
        } else {
            String code = getIntent().getStringExtra("chemCode");
            // A missing, empty or "0" chemCode extra opens the customer picker at once.
            if (code == null || code.equals("") || code.equals("0")) pickCustomer();
            else setCustomer(code);
        }
        // Disabling happens after loading, so the saved values still show; the bill amount fields
        // get their state in fillBills from editable.
        if (!editable) {
            for (View v : new View[]{tvCrnt, txtAdvance, rbCash, rbCheque, txtChqNo, tvChqDate, spBank, txtBranch, txtMicr, spRef, txtRemark})
                v.setEnabled(false);
            btnSave.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the form unchanged.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_CUST) {
            // A new customer drops any chosen credit note, because that note was picked from the
            // previous customer's notes.
            crNtNo = "";
            crNtAmt = 0;
            showCrnt();
            setCustomer(data.getStringExtra("chemCode"));
        } else if (requestCode == REQ_CRNT) {
            crNtNo = data.getStringExtra("crNtNo");
            // For example, an amount of 149.5 becomes 150; a non-numeric extra throws
            // NumberFormatException.
            crNtAmt = Math.round(Double.parseDouble(data.getStringExtra("crNtAmt")));
            showCrnt();
        }
    }

    void insert(String table, ContentValues cv) {
        // The column order follows the ContentValues key set, and every value is passed to
        // insertRow as a string.
        String[] cols = cv.keySet().toArray(new String[0]);
        String[] vals = new String[cols.length];
        for (int i = 0; i < cols.length; i++) vals[i] = cv.getAsString(cols[i]);
        // A negative row id is turned into SQLException so that save's catch rolls the transaction
        // back.
        if (App.db.insertRow(cols, vals, table) < 0) throw new SQLException("insert into " + table + " failed");
    }

    void pickCustomer() {
        startActivityForResult(new Intent(this, CustomerAct.class).putExtra("forReceipt", true), REQ_CUST);
    }

    void setCustomer(String code) {
        // The lookup is limited by the firm condition; an unknown code leaves chemCode and the
        // bill rows as they were.
        List<String[]> r = App.db.getUserData("select c_name, c_firm_code from tbl_chem_mst where c_code = ? and " + firmCondn, code);
        if (r.size() == 0) {
            Toast.makeText(this, "Customer not found", Toast.LENGTH_SHORT).show();
            return;
        }
        chemCode = code;
        // On an existing receipt, firm keeps the value loadReceipt read, even if the customer row
        // names another firm.
        if (recNo == 0) firm = r.get(0)[1];
        tvCustomer.setText(code + " - " + r.get(0)[0]);
        fillBills();
    }

    void loadReceipt() {
        // The indexes 0 to 14 below read this select by position; ifnull turns missing cheque,
        // bank and credit-note values into empty text or 0, so the setters and parseDouble receive
        // text.
        String[] r = App.db.getUserData("select c_chem_code, c_firm_code, c_debit_act_code, ifnull(c_chq_no,''), ifnull(d_chq_dt,''), ifnull(c_bank_no_cust,''), "
                + "ifnull(c_bank_branch,''), ifnull(c_micr_code,''), ifnull(n_advance,0), ifnull(c_remark,''), ifnull(n_crnt_no,''), ifnull(n_crnt_amt,0), "
                + "ifnull(n_ref_no,0), d_entryDate, d_rec_date from tbl_chem_rec where n_temp_srno = ?", "" + recNo).get(0);
        getActionBar().setTitle("Receipt No: " + recNo);
        firm = r[1];
        rbCheque.setChecked(r[2].equals("CHEQUE"));
        txtChqNo.setText(r[3]);
        // An unparsable date is only logged, and the cheque date keeps its current value.
        if (!r[4].equals("")) {
            try {
                chqDate.setTime(dateFormat.parse(r[4]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            showChqDate();
        }
        // A bank or reference number no longer in its list leaves the spinner on its default item.
        if (bankCodes.indexOf(r[5]) >= 0) spBank.setSelection(bankCodes.indexOf(r[5]));
        txtBranch.setText(r[6]);
        txtMicr.setText(r[7]);
        txtAdvance.setText(r[8]);
        txtRemark.setText(r[9]);
        crNtNo = r[10];
        crNtAmt = Math.round(Double.parseDouble(r[11]));
        if (refNos.indexOf(r[12]) >= 0) spRef.setSelection(refNos.indexOf(r[12]));
        entryDate = r[13];
        recDate = r[14];
        showCrnt();
        // setCustomer runs last, after firm is set, so fillBills lists the saved firm's bills and
        // merges in the saved amounts.
        setCustomer(r[0]);
    }

    void fillBills() {
        // Only this customer's bills with a positive balance in this firm are listed, oldest
        // first, with column 4 left empty for the amount.
        bills = App.db.getUserData("select ifnull(c_prefix,''), n_bill_no, date(d_date), n_bal, '', strftime('%d-%m-%Y', d_date) from tbl_pending_bills "
                + "where c_cust_code = ? and c_firm_code = ? and n_bal > 0 order by d_date", chemCode, firm);
        // Saved detail rows are merged in: a row matching a listed bill by prefix and number fills
        // that bill's amount, and a row whose bill is no longer pending is appended, with its
        // saved outstanding shown as the balance.
        for (String[] d : App.db.getUserData("select c_inv_prefix, n_invoice_no, d_inv_date, n_os, n_amount, strftime('%d-%m-%Y', d_inv_date) "
                + "from tbl_chem_rec_det where n_temp_srno = ?", "" + recNo)) {
            boolean found = false;
            for (String[] b : bills) {
                if (b[0].equals(d[0]) && b[1].equals(d[1])) {
                    b[4] = d[4];
                    found = true;
                }
            }
            if (!found) bills.add(d);
        }
        // The rows are rebuilt from scratch, so amts is cleared to keep its indexes aligned with
        // bills.
        lytBills.removeAllViews();
        amts.clear();
        for (String[] b : bills) {
            LinearLayout row = new LinearLayout(this);
            TextView tv = new TextView(this);
            tv.setText(b[0] + b[1] + "  " + b[5] + "  Bal: " + b[3]);
            row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            EditText et = new EditText(this);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A plain number keyboard and at most 9 digits keep each amount small enough for num
            // to parse as a long.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            et.setHint("Amount");
            et.setText(b[4]);
            et.setEnabled(editable);
            et.addTextChangedListener(totalWatcher);
            row.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            lytBills.addView(row);
            amts.add(et);
        }
        tvTotal.setText("Total: " + total());
    }

    void showCrnt() {
        tvCrnt.setText(crNtNo.equals("") ? "Credit note: none (tap to select)" : "Credit note " + crNtNo + ": " + crNtAmt);
        tvTotal.setText("Total: " + total());
    }

    void showChqDate() {
        tvChqDate.setText("Cheque date: " + userDateFormat.format(chqDate.getTime()));
    }

    long num(EditText et) {
        String s = et.getText().toString().trim();
        // Only text that is empty after trimming counts as 0; any other text is parsed as a long.
        return s.equals("") ? 0 : Long.parseLong(s);
    }

    long total() {
        // For example, an advance of 100, a credit note of 150 and bill amounts of 200 and 50 give
        // 100 - 150 + 250 = 200.
        long t = num(txtAdvance) - crNtAmt;
        for (EditText et : amts) t += num(et);
        return t;
    }

    void save() {
        String msg = null;
        long total = total();
        for (int i = 0; i < bills.size(); i++) {
            // A bill amount may reach its balance rounded up: with a balance of 120.40 the limit
            // is 121, so 121 passes and 122 fails. When several bills are over their limit, the
            // last one's message wins.
            if (num(amts.get(i)) > Math.ceil(Double.parseDouble(bills.get(i)[3])))
                msg = "Amount exceeds the balance of bill " + bills.get(i)[0] + bills.get(i)[1];
        }
        // This chain replaces the bill message whenever one of its checks matches, so a missing
        // customer, a negative total, a zero total, a missing cheque number or a missing reference
        // is reported first.
        if (chemCode.equals("")) msg = "Select a customer";
        else if (total < 0) msg = "Credit note exceeds the amount received";
        else if (total == 0 && ToolBox.getUserFlag(App.db, "n_allow_zero_amt_rec") != 1) msg = "Zero amount receipt not allowed";
        else if (rbCheque.isChecked() && txtChqNo.getText().toString().trim().equals("")) msg = "Enter the cheque number";
        else if (lytRef.getVisibility() == View.VISIBLE && spRef.getSelectedItem() == null) msg = "No manual receipt number available";
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new receipt takes one more than the highest stored number, e.g. 1 on an empty table;
        // an existing receipt keeps recNo, so its rows are replaced.
        int no = recNo != 0 ? recNo : Integer.parseInt(App.db.getUserData("select ifnull(max(n_temp_srno),0)+1 from tbl_chem_rec").get(0)[0]);
        // The dates are set only on the first save; later saves keep the original entry and
        // receipt dates.
        if (entryDate == null) {
            Date now = new Date();
            entryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(now);
            recDate = dateFormat.format(now);
        }
        ContentValues cv = new ContentValues();
        cv.put("n_temp_srno", no);
        cv.put("c_chem_code", chemCode);
        cv.put("c_firm_code", firm);
        cv.put("c_sman_code", ToolBox.getSmanCode());
        cv.put("n_ref_no", spRef.getSelectedItem() == null ? "0" : spRef.getSelectedItem().toString());
        cv.put("d_entryDate", entryDate);
        cv.put("d_rec_date", recDate);
        cv.put("c_debit_act_code", rbCheque.isChecked() ? "CHEQUE" : "CASH");
        // c_chq_no is always written, empty for cash, while the other cheque columns are written
        // only for cheque payments.
        cv.put("c_chq_no", "");
        if (rbCheque.isChecked()) {
            cv.put("c_chq_no", txtChqNo.getText().toString().trim());
            cv.put("d_chq_dt", dateFormat.format(chqDate.getTime()));
            // The bank code comes from the parallel list at the selected position, or is empty
            // when no banks are loaded.
            cv.put("c_bank_no_cust", spBank.getSelectedItem() == null ? "" : bankCodes.get(spBank.getSelectedItemPosition()));
            cv.put("c_bank_branch", txtBranch.getText().toString().trim());
            cv.put("c_micr_code", txtMicr.getText().toString().trim());
        }
        // Both columns carry the net total, after the credit note is subtracted.
        cv.put("n_total", total);
        cv.put("n_chq_amount", total);
        cv.put("n_advance", num(txtAdvance));
        cv.put("c_remark", txtRemark.getText().toString().trim());
        // -1 is the pending status a new or edited receipt is stored with.
        cv.put("n_status", -1);
        if (!crNtNo.equals("")) {
            cv.put("n_crnt_no", crNtNo);
            cv.put("n_crnt_amt", crNtAmt);
        }
        // Location is optional: without a last known fix the coordinate columns are left out, and
        // n_geo_src is 1 for a GPS fix and 0 otherwise.
        Location loc = lastLocation();
        if (loc != null) {
            cv.put("c_lat", "" + loc.getLatitude());
            cv.put("c_lng", "" + loc.getLongitude());
            cv.put("n_geo_src", loc.getProvider().equals(LocationManager.GPS_PROVIDER) ? 1 : 0);
        }

        // Deleting first lets the same path insert a new receipt or overwrite an edited one under
        // number no.
        App.db.beginTransact();
        try {
            App.db.execSQL("delete from tbl_chem_rec where n_temp_srno = ?", no);
            App.db.execSQL("delete from tbl_chem_rec_det where n_temp_srno = ?", no);
            insert("tbl_chem_rec", cv);
            for (int i = 0; i < bills.size(); i++) {
                // A zero or empty amount stores no detail row, so clearing an amount removes that
                // bill from the receipt.
                if (num(amts.get(i)) == 0) continue;
                ContentValues dv = new ContentValues();
                dv.put("n_temp_srno", no);
                dv.put("c_inv_prefix", bills.get(i)[0]);
                dv.put("n_invoice_no", bills.get(i)[1]);
                // n_os keeps the bill's balance at saving time; fillBills shows it as the balance
                // for bills that are no longer pending.
                dv.put("n_os", bills.get(i)[3]);
                dv.put("n_amount", num(amts.get(i)));
                dv.put("d_inv_date", bills.get(i)[2]);
                insert("tbl_chem_rec_det", dv);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Only SQLException is caught here; the plain ROLLBACK ends the transaction, and the
            // screen stays open with the entries intact.
            App.db.execSQL("ROLLBACK");
            Toast.makeText(this, "Receipt not saved", Toast.LENGTH_SHORT).show();
            return;
        }
        App.db.endTransact();
        Toast.makeText(this, "Receipt saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    Location lastLocation() {
        try {
            LocationManager lMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is preferred and the network fix is used only when GPS has none; any
            // exception, such as a missing permission, yields null.
            Location loc = lMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return loc != null ? loc : lMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return null;
        }
    }
}
