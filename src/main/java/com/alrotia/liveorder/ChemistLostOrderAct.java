/*
 * Shows a read-only list of lost-order lines for one chemist, whose code comes from the launching
 * intent's "chemCode" extra. onCreate gets the firm filter, binds the views and calls
 * fillItemList, which loads all matching rows into itemList in one query and then attaches the
 * adapter. For each row it draws, the adapter runs a second query against the order items to find
 * the quantity that was first ordered. The adapter also switches between the list and the
 * no-record label each time the list asks for its count.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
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

public class ChemistLostOrderAct extends Activity {
	Bundle intentExtras;
	String firmCondn;
    
    DB mDb = App.db;
    ListAdapter adap = new ListAdapter(this);
    /**
     * Each row holds its columns in query order: item code, item name, lost quantity, invoice
     * number, invoice date, invoice total, firm code and temporary order number, and the adapter
     * reads them by these indexes.
     */
    List<String[]> itemList = new ArrayList<String[]>();
    
    String chemCode;
    
    //views
    ImageButton ibBack;
    TextView tvNoRecord, tvFirmNoHdr;
    ListView lvLostOrders;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity","chemLOact");
        // If the environment check fails, onCreate returns before setContentView, so no views are
        // bound and fillItemList never runs.
        if (ToolBox.environmentCheck(this) == false)
		   return;
        
        setContentView(R.layout.act_chem_lost_orders);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  	    
		
		// This is read before any query because both the lost-order query and each row's
		// ordered-quantity query append this condition.
		firmCondn = ToolBox.getFirmCondn(mDb, false);
        
		intentExtras = getIntent().getExtras();
		chemCode = intentExtras.getString("chemCode");
    	
    	lvLostOrders = (ListView) findViewById(R.id.lv_lost_orders);
    	ibBack = (ImageButton) findViewById(R.id.ib_back);
    	tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
    	tvFirmNoHdr = (TextView) findViewById(R.id.tv_firmno_hdr);
    	
        lvLostOrders.setMotionEventSplittingEnabled(false);
        
 	    ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
 	    
 	    // In a single-firm install the firm number column header is removed.
 	    if (!App.isMultiFirm)
 	    	tvFirmNoHdr.setVisibility(View.GONE);
	    
 	    fillItemList();
    }
    
    void fillItemList() {
    	mDb.open();
    	// The chemist code is escaped as an SQL string literal, and the firm condition gets the
    	// "lo." alias so that it applies to the lost-order side of the join.
    	itemList = mDb.getUserData("select im.c_code, im.c_name, lo.n_qty, lo.n_inv_no, lo.d_inv_date, n_inv_total, lo.c_firm_code, lo.n_temp_orderNo from tbl_item_mst im join tbl_lost_order lo on im.c_code = lo.c_code where lo.c_chem_code = "+DatabaseUtils.sqlEscapeString(String.valueOf(chemCode))+" and lo."+firmCondn);
    	mDb.close();
		
		lvLostOrders.setAdapter(adap);
		
    }	
    
    public class ListAdapter extends BaseAdapter{
    	Context mContext;
    	
		public ListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Returning false for every position makes no row clickable or selectable.
			return false;
		}
		
		@Override
		public int getCount() {
			// The ListView calls getCount when the adapter is set and during layout, so the empty
			// state is handled here: with no rows, the list is hidden and the no-record label is
			// shown.
			if (itemList.size()==0) {
				tvNoRecord.setVisibility(View.VISIBLE);
				lvLostOrders.setVisibility(View.GONE);
			}
			else {
				tvNoRecord.setVisibility(View.GONE);
				lvLostOrders.setVisibility(View.VISIBLE);
			}
			
			return itemList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup vg) { 
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.listrow_lost_orders, null);
			
			TextView tvCode = (TextView)view.findViewById(R.id.tv_code);
			TextView tvItemName = (TextView)view.findViewById(R.id.tv_item_name);
			TextView tvOrdQty = (TextView)view.findViewById(R.id.tv_ord_qty);
			TextView tvLostQty = (TextView)view.findViewById(R.id.tv_lost_qty);
			TextView tvInvNo = (TextView)view.findViewById(R.id.tv_inv_no);
			TextView tvInvDate = (TextView)view.findViewById(R.id.tv_inv_date);
			TextView tvInvTotal = (TextView)view.findViewById(R.id.tv_inv_total);
			TextView tvFirmNo = (TextView)view.findViewById(R.id.tv_firmno);
			
			tvCode.setText(itemList.get(position)[0]);
			tvItemName.setText(itemList.get(position)[1]);
			tvLostQty.setText(itemList.get(position)[2]);
			tvInvNo.setText(itemList.get(position)[3]);
			tvInvDate.setText(itemList.get(position)[4]);
			tvInvTotal.setText(itemList.get(position)[5]);
			
			// Looks up the ordered quantity of this item inside the same temporary order, under
			// the same firm condition.
			String sql = "select n_qty,0 from tbl_order_items where n_temp_orderNo = "+itemList.get(position)[7]+" and c_code = "+DatabaseUtils.sqlEscapeString(String.valueOf(itemList.get(position)[0]))+" and "+firmCondn;	
			// If no order item matches, get(0) throws, and the catch shows "?" in its place; the
			// finally closes the database whether or not the lookup worked.
			try {
				mDb.open();
				List<String[]> ordQtyRows = mDb.getUserData(sql);
				tvOrdQty.setText(ordQtyRows.get(0)[0]);
			}
			catch (Exception e) {
				tvOrdQty.setText("?");
			}	
			finally {
				mDb.close();
			}
			
			ToolBox.setMultiFirmNoView(itemList.get(position)[6], tvFirmNo);
							
			return view;
		}

    }
}
