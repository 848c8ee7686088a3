/*
 * Lists the pending cheques of one customer, whose code comes in the "chemCode" intent extra,
 * limited by the firm condition. fillListView runs two queries, one for the rows and one for their
 * summed amount, then attaches ListAdapter. The adapter's getCount both sizes the list and
 * switches the no-record message on or off. The count label is read from the list after the
 * adapter is set.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.util.ArrayList;
import java.util.List;

public class PendingCheqAct extends Activity {
    DB mDb = App.db;
    ListView lvList;
    /**
     * chemCode is the customer code from the intent; firmCondn is an SQL fragment ANDed onto both
     * queries.
     */
    String chemCode, firmCondn;

    TextView tvNoRecord, tvTotCount, tvTotAmt, tvFirmNoHdr;
    ImageButton ibBack;
    Bundle extras;
    ListAdapter adap = new ListAdapter(this);
    /**
     * Each row holds bill number, cheque number, date, amount and firm code, in query order.
     */
    List<String[]> dataList = new ArrayList<String[]>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity", "pCheqAct");

        if (!ToolBox.environmentCheck(this)) return;
        setContentView(R.layout.act_pending_cheq);
        // Keeps the screen awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        firmCondn = ToolBox.getFirmCondn(mDb,false);

        extras = getIntent().getExtras();
        // Assumes extras are present, since getExtras returns null when the intent carries none.
        chemCode = extras.getString("chemCode");

        lvList = (ListView) findViewById(R.id.lv_pending_cheq);
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
        tvTotCount = (TextView) findViewById(R.id.tv_tot_count);
        tvTotAmt = (TextView) findViewById(R.id.tv_tot_amt);
        tvFirmNoHdr = (TextView) findViewById(R.id.tv_firmno_hdr);
        lvList.setMotionEventSplittingEnabled(false);

        ibBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });

        if(!App.isMultiFirm) tvFirmNoHdr.setVisibility(View.GONE);
        fillListView();
    }

    void fillListView(){
        String qry, totAmt;
        // Escape quotes so the customer code cannot break out of the SQL literal
        String custCode = String.valueOf(chemCode).replace("'", "''");

        // String.valueOf turns a missing code into the text "null", so the query still runs
        // instead of throwing.
        mDb.open();
        qry = "select n_bill_no, c_chq_no,  d_date, n_total_amt, c_firm_code from tbl_pending_cheq where c_cust_code = '"+custCode+"' and "+firmCondn;
        dataList = mDb.getUserData(qry);

        // ifnull makes the total 0 when the customer has no rows, so get(0)[0] still has a value
        // to show.
        totAmt = mDb.getUserData("select ifnull(sum(n_total_amt),0) from tbl_pending_cheq where c_cust_code = '"+custCode+"' and "+firmCondn).get(0)[0];
        mDb.close();

        // Setting the adapter is what sizes the list and switches the empty state through
        // getCount.
        lvList.setAdapter(adap);
        tvTotAmt.setText(totAmt);
        // lvList.getCount returns the adapter count, which is the size of dataList.
        tvTotCount.setText(""+lvList.getCount());
    }

    public class ListAdapter extends BaseAdapter {

        Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Shows the no-record text instead of the list when there are no rows, on every count
         * request.
         */
        public int getCount() {
            if (dataList.size() == 0) {
                tvNoRecord.setVisibility(View.VISIBLE);
                lvList.setVisibility(View.GONE);
            } else {
                tvNoRecord.setVisibility(View.GONE);
                lvList.setVisibility(View.VISIBLE);
            }
            return dataList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused; a new one is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.listrow_pending_cheq, null);
            }

            TextView tvBillNo = (TextView) v.findViewById(R.id.tv_bill_no);
            TextView tvCheqNo = (TextView) v.findViewById(R.id.tv_cheq_no);
            TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
            TextView tvAmt = (TextView) v.findViewById(R.id.tv_amt);
            TextView tvFirmNo = (TextView) v.findViewById(R.id.tv_firmno);


            tvBillNo.setText(dataList.get(position)[0]);
            tvCheqNo.setText(dataList.get(position)[1]);
            tvDate.setText(dataList.get(position)[2]);
            tvAmt.setText(dataList.get(position)[3]);
            // Fills the firm number cell from the firm code column.
            ToolBox.setMultiFirmNoView(dataList.get(position)[4],tvFirmNo);

            return v;
        }

    }
}
