/*
 * Lists a customer's pending bills that have a negative total, are not referenced by any
 * tbl_chem_rec row, have an adjustment type of 0, 2, empty or null, and whose waiting period has
 * passed, along with their count and summed amount. onCreate reads the customer code, optional
 * firm and receipt flag from the intent extras. fillListView then loads the rows into dataList,
 * which the inner adapter reads by position when the list draws. In receipt mode, tapping a row
 * hands its number and amount back to the calling screen.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PendingNotesAct extends Activity{
	/**
	 * Shared database handle; every query here is wrapped in open and close.
	 */
	DB mDb = App.db;
	
	ListAdapter adap;
	ListView lvList ;
	ImageButton ibBack;
	
	Bundle intentExtras;
	/**
	 * When true, rows become tappable and return a result. Otherwise the screen is only for
	 * viewing.
	 */
	boolean forReceipt;
	
	String firm, chemCode, firmCondn;
	
	TextView tvNoRecord, tvTotCount, tvTotAmt;
	TextView tvFirmNoHdr;
	
	SimpleDateFormat userDateFormat = new SimpleDateFormat("dd-MM-yy");
	
	List<String[]> dataList ;
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.v("activity","PNotesAct");
		
		adap = new ListAdapter(this);
		dataList = new ArrayList<String[]>();
		forReceipt = false;
		
		// If the environment check fails, onCreate stops before any layout is set, so none of the
		// views below exist.
		if ( ToolBox.environmentCheck(this)==false ) return;
		setContentView(R.layout.act_pending_notes);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		firmCondn = ToolBox.getFirmCondn(mDb, false);
		intentExtras = getIntent().getExtras();
		
		// getExtras is used without a null check, so the launching intent must carry extras. A
		// missing firm leaves firm null, which fillListView treats as "use the general firm
		// condition".
		chemCode = intentExtras.getString("chemCode");
		forReceipt = intentExtras.getBoolean("forReceipt");
		firm = intentExtras.getString("firm");
		
		lvList = (ListView)findViewById(R.id.lv_pending_notes);
		ibBack = (ImageButton)findViewById(R.id.ib_back);
		
		tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
		tvTotCount = (TextView) findViewById(R.id.tv_tot_count);
		tvTotAmt   = (TextView) findViewById(R.id.tv_tot_amt);
		tvFirmNoHdr = (TextView) findViewById(R.id.tv_firmno_hdr);
		
		// Turning off split touches stops two rows from taking taps at the same time, so a second
		// finger cannot send a second result.
		lvList.setMotionEventSplittingEnabled(false);
		
		ibBack.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                onBackPressed();
        		return;
        	}
        });
		
		// The firm-number column header only matters when several firms are in use.
		if (!App.isMultiFirm) tvFirmNoHdr.setVisibility(View.GONE);
		
		fillListView();
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	/**
	 * Leaving the screen in any way ends it with a cancelled result, unless a row click has
	 * already set RESULT_OK and finished.
	 */
	@Override
	protected void onStop() {
        super.onStop();
		setResult(RESULT_CANCELED, new Intent());
        finish();
	}
	
	void fillListView ( ){
		mDb.open();
		
		// With a firm given, the rows are limited to that exact firm code. Otherwise App.firmCondn
		// is appended after the "tb1." prefix.
		String firmClause;
		if (firm!=null) firmClause = " and tb1.c_firm_code = "+sqlLiteral(firm)+" ";
		else firmClause = " and tb1."+App.firmCondn;  
		
		// The list and total queries share the same filters. The date test keeps a bill only once
		// n_adj_after days past its date fall strictly before today; for example, with n_adj_after
		// of 5, the bill appears from the sixth day after its date.
		dataList = mDb.getUserData(
					"select tb1.n_bill_no,strftime('%d/%m/%Y', tb1.d_date) as d_date, "+
				    " tb1.n_disc_perc, abs(tb1.n_total_amt), tb1.c_firm_code from tbl_pending_bills as tb1 "+
					" left JOIN tbl_chem_rec as tb2 on ( tb1.n_bill_no=tb2.n_crnt_no ) "+
					" where tb2.n_crnt_no is null and tb1.c_cust_code = "+sqlLiteral(chemCode)+" and tb1.n_total_amt < 0 "+firmClause+
					" and (tb1.n_adj_type in (0,2,'') or tb1.n_adj_type is null) and date(tb1.d_date,'+'||tb1.n_adj_after||' days') < date('now') "
				);
		// An aggregate query always returns exactly one row, so get(0) is safe, and ifnull turns
		// an empty match into 0. The sum uses raw negative amounts: rows of -150 and -50 show as
		// 150.00 and 50.00, while the total reads -200.
		String[] totalRow = mDb.getUserData(
					"select ifnull(sum(tb1.n_total_amt),0)  from tbl_pending_bills as tb1 "+
					" left JOIN tbl_chem_rec as tb2  on ( tb1.n_bill_no=tb2.n_crnt_no ) "+
					" where tb2.n_crnt_no is null and tb1.c_cust_code = "+sqlLiteral(chemCode)+" and tb1.n_total_amt < 0 "+firmClause+
					" and (tb1.n_adj_type in (0,2,'') or tb1.n_adj_type is null) and date(tb1.d_date,'+'||tb1.n_adj_after||' days') < date('now') "
				).get(0);
		mDb.close();
		
		// Setting the adapter here, after dataList has been replaced, makes the list read the
		// fresh rows. getCount also switches between the list and the no-record text at this
		// point.
		lvList.setAdapter(adap);
		tvTotAmt.setText(totalRow[0]);
		tvTotCount.setText(""+lvList.getCount());
		
	}
	
	/**
	 * String.valueOf turns a null value into the text null before quoting, so a missing code
	 * matches no real customer instead of throwing.
	 */
	private String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Any value that cannot be parsed, including the string "null" made from a null column,
	 * becomes 0.0 and is shown as 0.00.
	 */
	private Double parseDouble(String value) {
		try{
		return Double.parseDouble(value);
	}
	catch(Exception e){
		return 0.0;
	}
	}
	
	/**
	 * Reads the outer dataList field on each call rather than keeping its own copy.
	 */
	public class ListAdapter extends BaseAdapter{ // ListAdapter is BaseAdapter
		Context mContext;
		
		public ListAdapter(Context ctx){
			mContext = ctx;
		}
		
		/**
		 * Besides returning the size, this shows the no-record text and hides the list when there
		 * are no rows, and does the reverse otherwise.
		 */
		@Override
		public int getCount() {
			if ( dataList.size()==0 ){
				tvNoRecord.setVisibility(View.VISIBLE);
				lvList.setVisibility(View.GONE);
			}else{
				tvNoRecord.setVisibility(View.GONE);
				lvList.setVisibility(View.VISIBLE);
			}
			return dataList.size();
		}
				
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Rows are disabled for the list's own item clicks, so the only click handling is the
		 * per-row listener set in getView.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(final int position, View child, ViewGroup parent) {
			
			// Recycled row views are reused, so each field is rewritten below on every call.
			if (child == null ){
				LayoutInflater inflater = getLayoutInflater();
				child = inflater.inflate(R.layout.listrow_pending_notes, null);
			}
			
			TextView crntNoView = (TextView)child.findViewById(R.id.tv_crnt_no);
			TextView dateView = (TextView)child.findViewById(R.id.tv_date);
			TextView discPercView = (TextView)child.findViewById(R.id.tv_disc_perc);
			TextView amtView = (TextView)child.findViewById(R.id.tv_amt);
			TextView firmNoView = (TextView)child.findViewById(R.id.tv_firmno);
			
			crntNoView.setText(dataList.get(position)[0]);
			dateView.setText(dataList.get(position)[1]+"");
			discPercView.setText(String.format("%.2f",parseDouble(""+dataList.get(position)[2])));
			amtView.setText(String.format("%.2f",parseDouble(""+dataList.get(position)[3])));
			ToolBox.setMultiFirmNoView(dataList.get(position)[4], firmNoView);
			
			// The listener captures the row position. crNtAmt is the absolute-value amount string
			// from the query.
			if (forReceipt)	{
				child.setOnClickListener(new View.OnClickListener() {
		        		
		        	public void onClick(View v) {
		        		Intent intent = new Intent();
		        		intent.putExtra("crNtNo", dataList.get(position)[0]);
		        		intent.putExtra("crNtAmt", dataList.get(position)[3]);
		                setResult(RESULT_OK, intent);
		                finish();
		        	}
		        });
			}			
			return child;
		}
	}
	
}
