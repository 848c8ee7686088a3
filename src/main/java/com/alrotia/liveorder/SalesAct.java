/*
 * Shows per-area sales and return sums for the current and previous month in a list that cannot be
 * tapped, with a totals bar underneath. onCreate reads the firm condition and the sales/return
 * lock from the database and restores the saved font size. fillSalesList then runs one grouped
 * query into areaSales, which both SalesListAdapter and calcTotals read. The options menu reveals
 * plus and minus items that change fontSize by one pixel within dimension bounds. Each change is
 * stored as a string preference and applied to the layout and to every row on its next bind.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.util.ArrayList;
import java.util.List;

public class SalesAct extends Activity {
	/**
	 * Shared database handle from App; every use in this class is wrapped in open() and close().
	 */
	DB mDb = App.db;
	/**
	 * Text size in pixels, always applied with COMPLEX_UNIT_PX; loaded in onCreate before the
	 * first font pass.
	 */
	protected float fontSize = 0;
	/**
	 * Each row holds five strings in the order fillSalesList selects them: area name,
	 * current-month sales, current-month returns, previous-month sales, previous-month returns.
	 */
	List<String[]> areaSales = new ArrayList<String[]>();
	String firmCondn;
	/**
	 * Compared with 1 in fillSalesList; any other value makes the list come back empty.
	 */
	int salesRetLock;
	ListView lvAreaSales;
	TextView tvNoRecord;
	TextView tvSalesTotals1, tvSalesTotals2, tvSalesTotals3, tvSalesTotals4;
	SharedPreferences sPref;
	static final String FONT_PREF_SALES = "FontListSales";
	SalesListAdapter adap;
	MenuItem adjustFont, plus, minus;
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("activity", "SalesAct");
    // When the check fails, the method returns before any view is set up, so the remaining fields
    // stay null.
    if (!ToolBox.environmentCheck(this))
    	return;
		setContentView(R.layout.act_sales);
		getActionBar().setTitle("Area-wise Sales/Return Details");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		firmCondn = ToolBox.getFirmCondn(mDb, false);
		mDb.open();
		salesRetLock = ToolBox.getSalesRetLock(mDb);
		mDb.close();
		lvAreaSales = (ListView)findViewById(R.id.lvSalesList);
		tvNoRecord = (TextView)findViewById(R.id.tv_noRecord);
		tvSalesTotals1 = (TextView)findViewById(R.id.tv_sales_totals1);
		tvSalesTotals2 = (TextView)findViewById(R.id.tv_sales_totals2);
		tvSalesTotals3 = (TextView)findViewById(R.id.tv_sales_totals3);
		tvSalesTotals4 = (TextView)findViewById(R.id.tv_sales_totals4);
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is kept as a string, so it is parsed here; the default is the
		// font_default dimension in pixels, turned into a string that parses back to the same
		// value.
		fontSize = Float.parseFloat(sPref.getString(FONT_PREF_SALES, ""+getResources().getDimension(R.dimen.font_default)));
		// Stops one touch sequence from being split between several list children.
		lvAreaSales.setMotionEventSplittingEnabled(false);
		adap = new SalesListAdapter(this);
		lvAreaSales.setAdapter(adap);
		// The adapter must exist before this call because fillSalesList notifies it; defFont runs
		// afterwards so the totals bar gets the stored size.
		fillSalesList();
		defFont();
  }
	
	@Override
	public void onBackPressed() {
		// Back always opens HomeAct and finishes this screen, rather than returning to whatever
		// started it.
		startActivity(new Intent(this, HomeAct.class)); 
		finish();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listfontsize, menu);
		adjustFont = menu.findItem(R.id.action_adjustFont);
		plus = menu.findItem(R.id.action_plus);
		minus = menu.findItem(R.id.action_minus);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_adjustFont :
			Log.e("FontSizeeeeeeeee" , "true");
			// Swaps the single adjust item for the plus and minus pair; nothing in this class
			// hides them again.
			plus.setVisible(true);
			minus.setVisible(true);
			adjustFont.setVisible(false);
			return true;
		case R.id.action_plus :
			incFont();
			return true;
		case R.id.action_minus :
			decFont();
			return true;
		case android.R.id.home:
      onBackPressed();
      return true;
			default :				
				return super.onOptionsItemSelected(item);
		}
	}
	
	protected void incFont() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.e("incFont", getResources().getDimension(R.dimen.font_min)+"="+fontSize+"---"+getResources().getDimension(R.dimen.font_max));
		// Compares against the pixel value of font_max, so a size of 29.5 with a cap of 30 still
		// passes once and becomes 30.5, after which further presses stop.
		if (fontSize >= getResources().getDimension(R.dimen.font_max)) 
			return;
		fontSize += 1;
		// commit writes synchronously, so the new size is already stored when the views are
		// resized.
		sPref.edit().putString(FONT_PREF_SALES, ""+fontSize).commit();
		changeFonts();
		// Rows take their size from fontSize in getView, so notifying the adapter makes the
		// visible rows pick up the change.
		adap.notifyDataSetChanged();
	}

	/**
	 * Applies the stored size without changing it; called once at the end of onCreate.
	 */
	protected void defFont() {
		changeFonts();
		adap.notifyDataSetChanged();
	}
	
	
	
	protected void decFont() {
		Log.e("decFont", getResources().getDimension(R.dimen.font_min)+"="+fontSize+"---"+getResources().getDimension(R.dimen.font_max));
		// Mirror of the cap in incFont, checked against font_min.
		if (fontSize <= getResources().getDimension(R.dimen.font_min)) 
			return;
		fontSize -= 1;
		sPref.edit().putString(FONT_PREF_SALES, ""+fontSize).commit();
		changeFonts();
		adap.notifyDataSetChanged();
	}
	
	protected void changeFonts() {
		// Both containers are looked up by id and cast to LinearLayout, so act_sales must define
		// them with those ids.
		changeFonts((LinearLayout)findViewById(R.id.lyt_list));
		changeFonts((LinearLayout)findViewById(R.id.lyt_totalsBar));
	}
	
	/**
	 * Walks the tree depth-first: every TextView at any depth, including subclasses such as
	 * buttons, gets fontSize in pixels, and every other ViewGroup is descended into.
	 */
	protected void changeFonts(ViewGroup viewGroup) {
		View child;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			child = viewGroup.getChildAt(i);
			if (child instanceof TextView)
				((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			else if (child instanceof ViewGroup)
				changeFonts((ViewGroup)child);
		}
	}
	
	/**
	 * Replaces areaSales with the query result, then refreshes the list and recomputes the totals,
	 * in that order.
	 */
	void fillSalesList() {
		mDb.open();
		// Starts from chemist rows so the left joins keep chemists without an area or sales; sums
		// are turned from null to 0 and cast to text, so every numeric cell is a string calcTotals
		// can parse. Grouping by area code and name gives one row per area, and chemists with no
		// matching area share one group whose name is null.
		String query = "SELECT area.c_name,CAST(ifnull(sum(sal.n_cur_mon_sal),0) as text), CAST(ifnull(sum(sal.n_cur_mon_ret),0) as text), "
				+ "CAST(ifnull(sum(sal.n_prev_mon_sal),0) as text),CAST(ifnull(sum(sal.n_prev_mon_ret),0) as text) "
				+ "FROM tbl_chem_mst chem LEFT JOIN tbl_area_mst area ON chem.c_area_code = area.c_code  "
				+ "AND chem.c_firm_code = area.c_firm_code  LEFT JOIN tbl_sales sal  "
				+ "ON sal.c_code = chem.c_code AND sal.c_firm_code = chem.c_firm_code "
				+ "WHERE chem." + firmCondn + " "
				+ (salesRetLock != 1 ? " and 1 = 2 " : " ")
				+ "GROUP BY area.c_code, area.c_name  ORDER BY area.c_name";
		
		Log.e("SALESSSSSSSS" , query + " ~");
		areaSales = mDb.getUserData(query);
		mDb.close();
		// Notify before calcTotals so the list, and the visibility switch inside getCount, reflect
		// the new rows.
		adap.notifyDataSetChanged();
		calcTotals();
	}

	/**
	 * Binds areaSales rows to listrow_sales views; items carry no object or id and cannot be
	 * selected.
	 */
	public class SalesListAdapter extends BaseAdapter {

		Context mContext;

		public SalesListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// The empty state is toggled here: with zero rows the list is hidden and tvNoRecord
			// shown, and the reverse otherwise, every time the list asks for its count.
			if (areaSales.size() == 0) {
	      tvNoRecord.setVisibility(View.VISIBLE);
	      lvAreaSales.setVisibility(View.GONE);
	    } else {
	      tvNoRecord.setVisibility(View.GONE);
	      lvAreaSales.setVisibility(View.VISIBLE);
	    }
			return areaSales.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Recycled rows are reused as they are; the five TextViews are looked up again on
			// every bind.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.listrow_sales, null);
			TextView tvAreaName = (TextView) view.findViewById(R.id.tv_area_name);
			TextView tvCurMonSales = (TextView) view.findViewById(R.id.tv_cur_mon_sale);
			TextView tvCurMonRet = (TextView) view.findViewById(R.id.tv_cur_mon_return);
			TextView tvPrevMonSales = (TextView) view.findViewById(R.id.tv_prev_mon_sale);
			TextView tvPrevMonRet = (TextView) view.findViewById(R.id.tv_prev_mon_return);
			
			// Size is set on every bind so recycled rows follow the latest fontSize.
			tvAreaName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvCurMonSales.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvCurMonRet.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvPrevMonSales.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvPrevMonRet.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			
			tvAreaName.setText(areaSales.get(position)[0]);
			tvCurMonSales.setText(areaSales.get(position)[1]);
			tvCurMonRet.setText(areaSales.get(position)[2]);
			tvPrevMonSales.setText(areaSales.get(position)[3]);
			tvPrevMonRet.setText(areaSales.get(position)[4]);
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so taps on rows do nothing.
			return false;
		}
	}
	
	/**
	 * Sums columns 1 to 4 of every row as doubles and shows each total with no decimals; with
	 * column 1 values "120.5" and "80" the first total is 200.5, printed as "201" because %.0f
	 * rounds half up. An empty list prints "0" in all four.
	 */
	public void calcTotals() {
		Double totalSales1 = 0.0, totalSales2 = 0.0, totalSales3 = 0.0, totalSales4 = 0.0;
		for (int i = 0; i < areaSales.size(); i++) {
			// The columns line up with current-month sales, current-month returns, previous-month
			// sales and previous-month returns.
			totalSales1 += Double.parseDouble(areaSales.get(i)[1]);
			totalSales2 += Double.parseDouble(areaSales.get(i)[2]);
			totalSales3 += Double.parseDouble(areaSales.get(i)[3]);
			totalSales4 += Double.parseDouble(areaSales.get(i)[4]);
		}
		tvSalesTotals1.setText(""+String.format("%.0f", totalSales1));
		tvSalesTotals2.setText(""+String.format("%.0f", totalSales2));
		tvSalesTotals3.setText(""+String.format("%.0f", totalSales3));
		tvSalesTotals4.setText(""+String.format("%.0f", totalSales4));
	}
}
