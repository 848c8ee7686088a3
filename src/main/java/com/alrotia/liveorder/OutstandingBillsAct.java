/*
 * Shows a customer's pending bills from the local database, either for one chemist or grouped by
 * areas the user ticks in a sliding drawer. The intent extra chemCode picks the mode: "0" means
 * area mode, and any other value is the code of one customer. In area mode, closing the drawer
 * runs FillTable. It walks checked areas, then chemists, then bills, and fills the parallel
 * typeList and dataList, which OutBillsAdapter turns into rows through inflateRow. In
 * single-chemist mode, fillSingleChemist builds finished views into viewList, and the adapter
 * returns those as they are. Tapping a bill number fetches a preview address over the network and
 * opens it in a WebView dialog. The font size is kept in preferences and applied to both existing
 * views and new rows.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.util.ArrayList;
import java.util.List;

public class OutstandingBillsAct extends Activity
{
	/**
	 * Every query below wraps its reads in mDb.open() and mDb.close() on this shared App.db
	 * instance.
	 */
	DB mDb = App.db;
	
	Bundle extras;
	/**
	 * Read from the "chemCode" extra in onCreate; "0" selects area mode, and every mode check in
	 * this class compares against "0".
	 */
	String chemCode = "";
	
	ProgressDialog pDlg;
	
	Window window;
	TextView tvNoRecord, tvFirmNoHdr;
	FrameLayout lytFrame;
	SlidingDrawer sdAreas;
	ImageView imvHiderArea;
	Button btnFilter;	
	EditText txtFilter;
	ListView lvAreas, lvOutBills;
	CheckBox chkSelAll;
	ImageButton ibBack;
	
	/**
	 * Holds the single length filter that onCreate puts on the days box.
	 */
	InputFilter[] filter;	
	AreaListAdapter adap;	
	OutBillsAdapter outBillAdap;		
	
	String[] areaNames;
	/**
	 * A SQL condition fragment from ToolBox.getFirmCondn, appended after "area.", "pb." or with no
	 * table prefix, depending on the query.
	 */
	String firmCondn;
	
	/**
	 * areaMst rows are [code, name]. checkedAreas holds the same array objects taken from areaMst,
	 * so contains and indexOf match by reference; a copied array would never be found.
	 */
	List<String[]> areaMst, checkedAreas;
	/**
	 * typeList and dataList run in parallel: the entry at index i gives the row type (1 area, 2
	 * chemist, 3 bill, 4 total), and the dataList entry at i gives that row's fields.
	 */
	List<Integer> typeList;
	List<String[]> dataList;
	/**
	 * Prebuilt row views for single-chemist mode, in display order.
	 */
	List<View> viewList;
	
	/**
	 * When this equals 1, the queries in FillTable drop their "n_total_amt > 0" condition.
	 */
	int creditNoteLock;
	
	static final String FONT_PREF_OUTSTAND = "FontListOutstanding";
	SharedPreferences sPref;	
	/**
	 * Font size in pixels, because every setTextSize call here uses COMPLEX_UNIT_PX; it is stored
	 * in preferences as a string.
	 */
	protected float fontSize = 0;
	MenuItem adjustFont, plus, minus;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// If the environment check fails, onCreate returns before the layout is set, so none of
		// the fields below are initialised.
		if (!ToolBox.environmentCheck(this))
			return;	

		setContentView(R.layout.act_outstanding_bills);
		
		areaMst = new ArrayList<String[]>();		
		dataList =  new ArrayList<String[]> ();
		typeList =  new ArrayList<Integer> ();
		checkedAreas = new ArrayList<String[]>();
		outBillAdap = new OutBillsAdapter();
		adap = new AreaListAdapter(this);
		viewList = new ArrayList<View> ();
		
		//Act Bar Handling
		getActionBar().setTitle("Pending Bills");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is the font_default dimension turned into a string, so both stored and
		// default values go through the same parse; a stored "24.0" gives 24.
		fontSize = Float.parseFloat(sPref.getString(FONT_PREF_OUTSTAND, "" + getResources().getDimension(R.dimen.font_default)));
		firmCondn = ToolBox.getFirmCondn(mDb, false);

		mDb.open();
			creditNoteLock = ToolBox.getCreditNoteLock(mDb);
		mDb.close();
		
		window = getWindow();
		window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		extras = getIntent().getExtras();
		// Assumes the intent always carries extras with a chemCode string.
		chemCode = extras.getString("chemCode");
		lytFrame = (FrameLayout) findViewById(R.id.frame);
		sdAreas = (SlidingDrawer) findViewById(R.id.slider_area);
		imvHiderArea = (ImageView) findViewById(R.id.imv_hider);
		lvAreas = (ListView) findViewById(R.id.lv_area);
		txtFilter = (EditText) findViewById(R.id.txt_filter);
		lvOutBills = (ListView) findViewById(R.id.lv_out_bills);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
		tvFirmNoHdr = (TextView) findViewById(R.id.tv_firmno_hdr);
		chkSelAll = (CheckBox) findViewById(R.id.chk_sel_all);
		btnFilter = (Button) findViewById(R.id.btn_filter);
		
		// Stops one touch gesture from being split across two area rows at once.
		lvAreas.setMotionEventSplittingEnabled(false); 
		
		filter = new InputFilter[1]; 
		// Caps the days box at 3 characters, so the largest minimum age the user can type is 999
		// days.
		filter[0] = new InputFilter.LengthFilter(3);
		txtFilter.setFilters(filter);
		
		//Back Button
		ibBack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				onBackPressed();
			}
		});
		
		//Filter Button
		btnFilter.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Closing the drawer fires its close listener, and that listener is what reloads
				// the bill list.
				sdAreas.animateClose();
			}
		});

		lytFrame.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				hideSoftKeyboard();
			}
		});
		
		//Select All Check box
		chkSelAll.setOnClickListener(new View.OnClickListener()
		{	
			public void onClick(View v)
			{
				// Ticking replaces checkedAreas with every areaMst entry, and unticking empties
				// it; the notify then redraws each checkbox from checkedAreas.
				boolean val = chkSelAll.isChecked();
				Log.i("TEST",""+ val);
				if (val == false)
					checkedAreas.clear();
				else
				{
					checkedAreas.clear();
					for (int i = 0; i < areaMst.size(); i++) 
						checkedAreas.add(areaMst.get(i));
				}
				adap.notifyDataSetChanged();
			}
		});
		
		lvOutBills.setAdapter(outBillAdap);
		
		if (!App.isMultiFirm)	tvFirmNoHdr.setVisibility(View.GONE);
		
		// Area mode: load the area list, then let the user pick areas in the drawer.
		if (chemCode.equalsIgnoreCase("0"))
		{
			mDb.open();
			
			// Picks the distinct areas that have at least one chemist for the current firm, sorted
			// by area name.
			String sql = "SELECT DISTINCT area.c_code , area.c_name FROM "+
							"tbl_chem_mst chem LEFT JOIN tbl_area_mst area "+
							"ON chem.c_firm_code= area.c_firm_code and "+
							"chem.c_area_code=area.c_code WHERE area."+firmCondn+" order by area.c_name";
			
			areaMst = mDb.getUserData(sql);
			mDb.close();
			
			// The adapter reads the areaMst field directly, so the reassignment above is what it
			// shows.
			lvAreas.setAdapter(adap);

			sdAreas.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
			{
				public void onDrawerClosed()
				{
					// Each close starts a new FillTable with the days text as its only parameter.
					new FillTable().execute(""+txtFilter.getText().toString());
					imvHiderArea.setImageResource(R.drawable.sd_handle_open);
				}
			});
			
			sdAreas.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() 
			{
				public void onDrawerOpened() 
				{ 
					imvHiderArea.setImageResource(R.drawable.sd_handle_close);
				}
			});
			// The drawer starts open, so the user picks areas before any bills load.
			sdAreas.animateOpen();
		}
		else
		{
			// Single-chemist mode has no area picker, so the drawer is hidden and the rows are
			// built at once.
			sdAreas.setVisibility(View.GONE);
			fillSingleChemist();
		}
		
		try
		{
			// Any failure while relabelling the header is swallowed and the default label stays.
			if (sPref.getBoolean("ShowBillDiscAmt", false))		
				((TextView) findViewById(R.id.tv_disc_hdr)).setText("Disc %/Amt");
		}
		catch(Exception e)	{}
		
		// Applies the stored font size to the header, list and drawer views that are already on
		// screen.
		defFont();
	}
	
	
	@Override
	public void onBackPressed()
	{
		// Area mode goes back to HomeAct; single-chemist mode only closes this screen.
		if (chemCode.equalsIgnoreCase("0"))
		{
			startActivity(new Intent(OutstandingBillsAct.this, HomeAct.class));
			finish();
			super.onBackPressed();
		}
		else
			finish();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.listfontsize, menu);
		adjustFont = menu.findItem(R.id.action_adjustFont);
		plus = menu.findItem(R.id.action_plus);
		minus = menu.findItem(R.id.action_minus);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Reveals the plus and minus items and hides this one; nothing here hides them again.
			case R.id.action_adjustFont:
				Log.e("FontSizeeeeeeeee","true");
				plus.setVisible(true);
				minus.setVisible(true);
				adjustFont.setVisible(false);
				return true;
			case R.id.action_plus:
				incFont();
				return true;
			case R.id.action_minus:
				decFont();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	
	protected void incFont()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.e("incFont",getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
		// The size is checked against font_max before the one-pixel step, and then saved and
		// applied.
		if (fontSize >= getResources().getDimension(R.dimen.font_max))		return;

		fontSize += 1;
		// commit writes the new size synchronously, so it is in place the next time onCreate reads
		// it.
		sPref.edit().putString(FONT_PREF_OUTSTAND, "" + fontSize).commit();

		// changeFonts resizes views already drawn, and the notify rebuilds the area rows, which
		// take fontSize when they are inflated.
		changeFonts();
		adap.notifyDataSetChanged();
	}

	protected void defFont()
	{
		changeFonts();
		adap.notifyDataSetChanged();
	}

	protected void decFont()
	{
		Log.e("decFont",getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
		// Mirror of incFont: one pixel down, but not once the size is at or below font_min.
		if (fontSize <= getResources().getDimension(R.dimen.font_min))	return;

		fontSize -= 1;
		sPref.edit().putString(FONT_PREF_OUTSTAND, "" + fontSize).commit();

		changeFonts();
		adap.notifyDataSetChanged();
	}

	protected void changeFonts()
	{
		// The three roots that hold text: the header, the list area and the area drawer.
		changeFonts((LinearLayout) findViewById(R.id.lyt_header));
		changeFonts((LinearLayout) findViewById(R.id.lyt_list));
		changeFonts((SlidingDrawer) findViewById(R.id.slider_area));
	}

	protected void changeFonts(ViewGroup root)
	{
		// Walks the tree recursively. Any TextView, including Button, CheckBox and EditText, which
		// extend it, gets fontSize, and any other ViewGroup is searched further.
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			if (v instanceof TextView)
				((TextView) v).setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			else if (v instanceof ViewGroup)	
				changeFonts((ViewGroup) v);
		}
	}
	
	
	//It will inflate and initialize layout.
	//It will take an integer as row type and an array of attributes as parameters.
	//This will return a view on which all controls are initialized.
	public View inflateRow(int rowType, String[] data)
	{
		// rowType picks the layout. Type 1 takes [code, name], type 2 takes [code, name, city,
		// phone], type 3 takes the nine bill-query columns, and type 4 takes [total, balance]. Any
		// other type returns null. Each call inflates a new view.
		LayoutInflater myInflater = getLayoutInflater();
		
		switch (rowType) 
		{
		case 1:	//For Area
			
			View areaLayout = myInflater.inflate(R.layout.tblrow_pb_area, null);
			TextView tvAreaCode = (TextView) areaLayout.findViewById(R.id.tv_area_code);
			TextView tvAreaName = (TextView) areaLayout.findViewById(R.id.tv_area_name);
			
			tvAreaCode.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvAreaName.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			
			tvAreaCode.setText(data[0]);
			tvAreaName.setText(data[1]);
			
			return areaLayout;
			
		case 2:	//For Chemist
			
			View rowLayout = myInflater.inflate(R.layout.tblrow_pb_chem, null);
			TextView tvChCode = (TextView) rowLayout.findViewById(R.id.tv_chem_code);
			TextView tvChName = (TextView) rowLayout.findViewById(R.id.tv_chem_name);
			TextView tvCity = (TextView) rowLayout.findViewById(R.id.tv_city);
			TextView tvPhone = (TextView) rowLayout.findViewById(R.id.tv_phone);
			
			tvChCode.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvChName.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvCity.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvPhone.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			
			tvChCode.setText(data[0]);
			tvChName.setText(data[1]);
			tvCity.setText(data[2]);
			tvPhone.setText(data[3]);
			
			return rowLayout;
			
		case 3:	//For Outstanding Bill
			
			View billLayout = myInflater.inflate(R.layout.tblrow_pb_bill, null);
			TextView tvPrefix = (TextView) billLayout.findViewById(R.id.tv_prefix);
			// Final so the click listener can read the bill number shown in this row.
			final TextView tvBillNo = (TextView) billLayout.findViewById(R.id.tv_bill_no);
			TextView tvBillDate = (TextView) billLayout.findViewById(R.id.tv_bill_date);
			TextView tvInvTotal = (TextView) billLayout.findViewById(R.id.tv_inv_total);
			TextView tvInvBal = (TextView) billLayout.findViewById(R.id.tv_inv_bal);
			TextView tvDisc = (TextView) billLayout.findViewById(R.id.tv_disc);
			TextView tvDays = (TextView) billLayout.findViewById(R.id.tv_days);
			TextView tvFirmNo = (TextView) billLayout.findViewById(R.id.tv_firmno);
			
			tvPrefix.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvBillNo.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvBillDate.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvInvTotal.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvInvBal.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvDisc.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvDays.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			tvFirmNo.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
			
			tvPrefix.setText(data[0]);
			tvBillNo.setText(data[1]);
			tvBillDate.setText(data[2]);
			tvInvTotal.setText(data[3]);
			tvInvBal.setText(data[4]);
			tvBillNo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// The preview uses the global App.firmCode as the seller, not this row's firm
					// column in data[7].
					showInvoicePreview(App.firmCode, tvBillNo.getText().toString());
				}
			});
			if (sPref.getBoolean("ShowBillDiscAmt", false))
			{
				// When ShowBillDiscAmt is on, the amount follows the percentage only if it parses
				// as a non-zero int. For example, data[5]="5" with data[8]="20" shows "5/20",
				// while "0" or an unparseable "12.5" shows just "5".
				int discAmt = 0;
				try
				{
					discAmt = Integer.parseInt(data[8]);
				}
				catch(Exception e)	{}

				tvDisc.setText( (discAmt==0)? data[5]: data[5]+"/"+discAmt );
			}
			else
				tvDisc.setText(data[5]);

			tvDays.setText(data[6]);
			// Column 7 is the bill's firm code, passed to ToolBox to set the firm-number cell.
			ToolBox.setMultiFirmNoView(data[7], tvFirmNo);
			
			return billLayout;
			
		case 4:	// For Total
				
				// The totals row reuses the bill layout: it shows the top border, labels the date
				// column and blanks every cell except the two amounts.
				View totalRow = myInflater.inflate(R.layout.tblrow_pb_bill, null);
				View totalsBorder = totalRow.findViewById(R.id.vTotalsBorder);
				TextView tvtPrefix = (TextView) totalRow.findViewById(R.id.tv_prefix);
				TextView tvtBillNo = (TextView) totalRow.findViewById(R.id.tv_bill_no);
				TextView tvtBillDate = (TextView) totalRow.findViewById(R.id.tv_bill_date);
				TextView tvtInvTotal = (TextView) totalRow.findViewById(R.id.tv_inv_total);
				TextView tvtInvBal = (TextView) totalRow.findViewById(R.id.tv_inv_bal);
				TextView tvtDisc = (TextView) totalRow.findViewById(R.id.tv_disc);
				TextView tvtDays = (TextView) totalRow.findViewById(R.id.tv_days);
				TextView tvtFirmNo = (TextView) totalRow.findViewById(R.id.tv_firmno);
				
				tvtPrefix.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtBillNo.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtBillDate.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtInvTotal.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtInvBal.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtDisc.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtDays.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				tvtFirmNo.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);
				
				totalsBorder.setVisibility(View.VISIBLE);
				tvtPrefix.setText("");
				tvtBillNo.setText("");
				tvtBillDate.setText("Total :");
				tvtInvTotal.setText(data[0]);
				tvtInvBal.setText(data[1]);
				tvtDisc.setText("");
				tvtDays.setText("");
				tvtFirmNo.setVisibility(View.GONE);
				
				return totalRow;
		default:
			break;
		}
		
		return null;
	}
	
	private void showInvoicePreview(String sellerCode, String invNo){
		// The seller code and invoice number go into one pipe-separated data parameter, and the
		// whole address passes through ToolBox.serverUrl before the request is made.
		String url = "https://api.service.example/backend/web/erpsync/trackinv?data=dbCode=1|sellerCode="+sellerCode+"|invNo="+invNo;
		Log.e("urlll",url);
		// Shows a toast when ToolBox reports no network.
		if (!ToolBox.checkNetwork(this))
		{
			try {

				Toast.makeText(OutstandingBillsAct.this,"Please check the internet ! ",Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}

		extras = getIntent().getExtras();
		// A new Volley queue is created on each tap, and the response arrives on the main thread.
		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, ToolBox.serverUrl(url), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The dialog is built only on a successful response; the error listener is empty,
				// so a failed request shows nothing.
				final Dialog dialog = new Dialog(OutstandingBillsAct.this, android.R.style.Theme_Light);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_layout_outstanding_bill);
				WebView webView = (WebView) dialog.findViewById(R.id.webview);
				TextView tvClose = (TextView) dialog.findViewById(R.id.tvClose);
				// Extract the preview url from the response
				if(response.toString().split(">").length > 3 && !(response.toString().split(">")[3].replace("</url","").equalsIgnoreCase(""))){
					// The preview URL is the fourth '>'-separated piece with "</url" removed. For
					// example, "<a><b><url>X</url>" splits into "<a", "<b", "<url", "X</url" and
					// yields X. A response with fewer than three '>' has no preview.
					webView.loadUrl(response.toString().split(">")[3].replace("</url",""));
					// Links followed inside the page load in this WebView instead of leaving the
					// app.
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String wurl) {
							view.loadUrl(wurl);
							return false;
						}
					});
				}else {
					// Shown when the response has fewer than four '>'-separated pieces or the
					// fourth piece is empty, and the dialog still opens with its close control.
					Toast.makeText(getApplicationContext(), "No Preview Available", Toast.LENGTH_LONG).show();
				}
				tvClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		queue.add(stringRequest);
	}
	
	public void fillSingleChemist()
	{
		// Runs on the UI thread and builds the chemist header, one view per bill and a totals row,
		// adding them to viewList in display order.
		LayoutInflater myInflater = getLayoutInflater();
		View rowLayout = myInflater.inflate(R.layout.tblrow_pb_chem, null);
		TextView tvChCode = (TextView) rowLayout.findViewById(R.id.tv_chem_code);
		TextView tvChName = (TextView) rowLayout.findViewById(R.id.tv_chem_name);
		TextView tvCity = (TextView) rowLayout.findViewById(R.id.tv_city);
		TextView tvPhone = (TextView) rowLayout.findViewById(R.id.tv_phone);
		// For Chemist details
		mDb.open();
		// sqlEscapeString quotes the code, and the first matching row fills the chemist header.
		List<String[]> chemdet = mDb.getUserData("tbl_chem_mst", new String[] {"c_code","c_name","c_city","c_phone"}, "c_code = "+DatabaseUtils.sqlEscapeString(chemCode)+" and "+firmCondn, null);
		mDb.close();
		
		tvChCode.setText(chemdet.get(0)[0]);
		tvChName.setText(chemdet.get(0)[1]);
		tvCity.setText(chemdet.get(0)[2]);
		tvPhone.setText(chemdet.get(0)[3]);
		
		List<String[]> billDet = new ArrayList<String[]>();

		mDb.open();
		// Columns, in order: prefix, bill number, date as dd-mm-yyyy, total, balance, discount %,
		// whole days since the bill date, firm code and discount amount (0 when null). Their
		// indexes match inflateRow's type 3. Unlike FillTable, this query always requires a
		// positive total and applies no days filter.
		billDet = mDb.getUserData("select c_prefix, n_bill_no, strftime('%d-%m-%Y', d_date), n_total_amt, n_bal, n_disc_perc, " +
				"CAST((julianday('now') - julianday(d_date)) as INT) as days, c_firm_code, IFNULL(n_disc_amt,0) from tbl_pending_bills where c_cust_code "+
                "= "+DatabaseUtils.sqlEscapeString(chemCode)+" and n_total_amt > 0 and "+firmCondn+" order by c_firm_code, d_date,c_prefix, n_bill_no");
		mDb.close();

	    // The chemist header is added only when there is at least one bill, so an empty result
	    // leaves viewList empty.
	    if(billDet.size() > 0)			viewList.add(rowLayout);
	    
		// Sums are floats, and an amount that does not parse is skipped. For example, "100.50" and
		// "200" give 300.5, shown as "300.5".
		float total = 0;
		float totalBal = 0;
		
		for (int j = 0; j < billDet.size(); j++)
		{
			View billLayout = myInflater.inflate(R.layout.tblrow_pb_bill, null);
			TextView tvPrefix = (TextView) billLayout.findViewById(R.id.tv_prefix);
			final TextView tvBillNo = (TextView) billLayout.findViewById(R.id.tv_bill_no);
			TextView tvBillDate = (TextView) billLayout.findViewById(R.id.tv_bill_date);
			TextView tvInvTotal = (TextView) billLayout.findViewById(R.id.tv_inv_total);
			TextView tvInvBal = (TextView) billLayout.findViewById(R.id.tv_inv_bal);
			TextView tvDisc = (TextView) billLayout.findViewById(R.id.tv_disc);
			TextView tvDays = (TextView) billLayout.findViewById(R.id.tv_days);
			TextView tvFirmNo = (TextView) billLayout.findViewById(R.id.tv_firmno);
			tvPrefix.setText(billDet.get(j)[0]);
			tvBillNo.setText(billDet.get(j)[1]);
			tvBillDate.setText(billDet.get(j)[2]);
			tvInvTotal.setText(billDet.get(j)[3]);
			tvInvBal.setText(billDet.get(j)[4]);
			tvBillNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.e("clickkk","heree");
					showInvoicePreview(App.firmCode, tvBillNo.getText().toString());
				}
			});
			// Same discount display as inflateRow: "perc/amt" only for a non-zero integer amount.
			if (sPref.getBoolean("ShowBillDiscAmt", false))
			{
				int discAmt = 0;
				try
				{
					discAmt = Integer.parseInt(billDet.get(j)[8]);
				}
				catch(Exception e)	{}

				tvDisc.setText( (discAmt==0)? billDet.get(j)[5]: billDet.get(j)[5]+"/"+discAmt );
			}
			else
				tvDisc.setText(billDet.get(j)[5]);

			tvDays.setText(billDet.get(j)[6]);
			ToolBox.setMultiFirmNoView(billDet.get(j)[7], tvFirmNo);
			// Each bill view goes into viewList right after the header, so the list order follows
			// the query's sort.
			viewList.add(billLayout);
			
			try
			{
				total += Float.parseFloat(billDet.get(j)[3]);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			} 
			
			try
			{
				totalBal += Float.parseFloat(billDet.get(j)[4]);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		
		//To show total of all bills
		
			View totalRow = myInflater.inflate(R.layout.tblrow_pb_bill, null);
			View totalsBorder = totalRow.findViewById(R.id.vTotalsBorder);
			TextView tvtPrefix = (TextView) totalRow.findViewById(R.id.tv_prefix);
			TextView tvtBillNo = (TextView) totalRow.findViewById(R.id.tv_bill_no);
			TextView tvtBillDate = (TextView) totalRow.findViewById(R.id.tv_bill_date);
			TextView tvtInvTotal = (TextView) totalRow.findViewById(R.id.tv_inv_total);
			TextView tvtInvBal = (TextView) totalRow.findViewById(R.id.tv_inv_bal);
			TextView tvtDisc = (TextView) totalRow.findViewById(R.id.tv_disc);
			TextView tvtDays = (TextView) totalRow.findViewById(R.id.tv_days);
			TextView tvtFirmNo = (TextView) totalRow.findViewById(R.id.tv_firmno);

			
			totalsBorder.setVisibility(View.VISIBLE);
			tvtPrefix.setText("");
			tvtBillNo.setText("");
			tvtBillDate.setText("Total :");
			tvtInvTotal.setText(""+total);
			tvtInvBal.setText(""+totalBal);
			tvtDisc.setText("");
			tvtDays.setText("");
			tvtFirmNo.setVisibility(View.GONE);
			// The totals row is built every time but added only when there are bills.
			if(billDet.size() > 0)			viewList.add(totalRow);
		
		
		
		// The empty-state label shows only when no rows were added.
		if(viewList.size() == 0)
			tvNoRecord.setVisibility(View.VISIBLE);
		else
			tvNoRecord.setVisibility(View.GONE);
		
		Log.e("viewList size:",""+viewList.size());
		
		if(viewList.size() == 0)
			tvNoRecord.setVisibility(View.VISIBLE);
		else
			tvNoRecord.setVisibility(View.GONE);


		// The adapter returns viewList's views as they are, so this notify makes them appear.
		outBillAdap.notifyDataSetChanged();
	}
	
	public void hideSoftKeyboard() 
	{
		// Hide the soft keyboard if a view currently has focus.
	    InputMethodManager inputManager =  (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Without a focused view there is no window token to pass, so nothing is done.
	    if (this.getCurrentFocus() != null)
	    	inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	}
	
	
	
	
	/**
	 * Shows one checkbox row per areaMst entry, with each box's state taken from checkedAreas.
	 */
	public class AreaListAdapter extends BaseAdapter
	{
		Context mContext;
		
		public AreaListAdapter(Context c)
		{
			mContext = c;
		}
		
		/**
		 * Every time the list asks for the count, this also toggles the empty label and the area
		 * list's visibility.
		 */
		public int getCount()
		{
			if(areaMst.size() == 0)
			{
				tvNoRecord.setVisibility(View.VISIBLE);
				lvAreas.setVisibility(View.GONE);
			}
			else
			{
				tvNoRecord.setVisibility(View.GONE);
				lvAreas.setVisibility(View.VISIBLE);
			}
			return areaMst.size();
		}
		
		public View getView(final int position, View view, ViewGroup parent)
		{
			
			// A new row is inflated on every call; the recycled view is ignored, so each row's
			// listener is tied to its own position.
			if (!chemCode.equalsIgnoreCase(""))
			{
				LayoutInflater myInflater = getLayoutInflater();
				Log.e("LayoutInflaterrrrrrrrr","listrow_area_chk");
				view = myInflater.inflate(R.layout.listrow_area_chk, null);
				final CheckBox chk = (CheckBox) view.findViewById(R.id.chk_area);
				chk.setText(areaMst.get(position)[1]);
				// The tag holds the area code, and the label shows the area name.
				chk.setTag(areaMst.get(position)[0]);
				chk.setTextSize( TypedValue.COMPLEX_UNIT_PX , fontSize);

				chk.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Checking adds the shared areaMst array, and unchecking removes it by
						// reference and also clears the select-all box.
						if ( chk.isChecked() )
							checkedAreas.add(areaMst.get(position));
						else
						{
							checkedAreas.remove(checkedAreas.indexOf(areaMst.get(position)));
							chkSelAll.setChecked(false);
						}
					}
				});
				
				// Rows are rebuilt on each redraw, so the checked state is restored from
				// checkedAreas here.
				if (checkedAreas.contains(areaMst.get(position)))
					chk.setChecked(true);
				else
					chk.setChecked(false);

				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// performClick toggles the box and runs its listener, which keeps
						// checkedAreas.
						chk.performClick();
					}
				});
				return view;
			}
			else return null;

		}
		/**
		 * The list needs only getView and getCount, so items and ids are placeholders.
		 */
		public Object getItem(int arg0) 
		{
			return null;
		}

		public long getItemId(int arg0) 
		{
			return 0;
		}
	}
	
	/**
	 * Serves bill rows in both modes: built on demand from typeList and dataList in area mode, or
	 * taken from viewList otherwise.
	 */
	public class OutBillsAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// The count must come from the same list that getView reads, or positions would run
			// past its end.
			if(chemCode.equalsIgnoreCase("0") )
				return dataList.size();
			else
				return viewList.size();
		}

		public View getView(int position, View inflatedView, ViewGroup parent)
		{
			Log.e("responsee","hereee");
			// Area mode inflates a new row for each position, so font changes reach rows as they
			// are redrawn.
			if(chemCode.equalsIgnoreCase("0") )
				return inflateRow ( typeList.get(position) , dataList.get(position) );
			else
				return viewList.get(position);
		}
		
		public Object getItem(int arg0) 
		{
			return null;
		}

		public long getItemId(int arg0) 
		{
			return 0;
		}
		
		/**
		 * Rows take no list clicks or selection; the bill number cell has its own click listener.
		 */
		@Override
	    public boolean isEnabled(int position)
	    {
	        return false;
	    }
	}
	
	/**
	 * Builds the area-mode rows in the background and applies them on the UI thread.
	 */
	public class FillTable extends AsyncTask<String, String, Void> 
	{
		// An empty days box means no minimum age.
		String filter = "0";
		/**
		 * This String filter hides the activity's InputFilter[] field of the same name inside the
		 * task.
		 */
		String[] inflateData;
		// The rows are built here off the UI thread and handed to the adapter in onPostExecute,
		// so the list never sees its content change between notifications.
		List<Integer> typeList = new ArrayList<Integer>();
		List<String[]> dataList = new ArrayList<String[]>();
		
		/**
		 * Shows a blocking progress dialog, then empties the shared lists and notifies, so the old
		 * rows disappear before the new ones are built.
		 */
		protected void onPreExecute() 
		{
			super.onPreExecute();
			Log.i("fillTable", "onPreExec");
			pDlg = new ProgressDialog(OutstandingBillsAct.this);
			pDlg.setTitle("Please wait");
			pDlg.setMessage("Loading Data...");
			pDlg.setCancelable(false);
			pDlg.setIcon(R.drawable.app_icon);
			pDlg.show();

			OutstandingBillsAct.this.dataList.clear();
			OutstandingBillsAct.this.typeList.clear();
			outBillAdap.notifyDataSetChanged();
			Log.i("fillTable checkedAreas.size() :", ""+ checkedAreas.size());
		}

		/**
		 * A non-empty days text is trimmed and parsed, so " 007" becomes "7", and the result is
		 * written straight into the age condition of both queries.
		 */
		protected Void doInBackground(String... params)
		{
			if ( !params[0].equalsIgnoreCase("") )
			{
				try
				{
					filter = String.valueOf(Integer.parseInt(params[0].trim()));
				}
				catch (NumberFormatException e)
				{
					filter = null;
				}
			}

			for (int i = 0; i < checkedAreas.size(); i++)
			{
				Log.i("AREA FOR LOOP", "" + checkedAreas.get(i)[1]);
				
				List<String[]> chemDet = new ArrayList<String[]>();
				
				// Finds the distinct chemists in this area that have pending bills of the current
				// firm at least filter days old, and, unless creditNoteLock is 1, with a positive
				// total.
				mDb.open();
				
				//Query to get chemist details for selected area
				chemDet = mDb.getUserData(" select distinct chem.c_code, chem.c_name, chem.c_city, chem.c_phone from tbl_pending_bills as pb "+
					" inner join tbl_chem_mst as chem on pb.c_cust_code = chem.c_code and pb.c_firm_code = chem.c_firm_code "+
					" where c_area_code = "+DatabaseUtils.sqlEscapeString(checkedAreas.get(i)[0])+" "+((creditNoteLock==1)?" ":" and pb.n_total_amt > 0 ")+"and "+
					" CAST((julianday('now') - julianday(d_date)) AS INT) >= "+filter+" and pb."+firmCondn);

				mDb.close();
				Log.i("fillTable chemDet size :", ""+chemDet.size());	
				
				// The area header row is added only when the area has at least one matching
				// chemist. A worked example: area A with chemist C1 (bills B1, B2) and C2 (B3)
				// gives types 1, 2, 3, 3, 4, 2, 3, 4.
				if(chemDet.size() > 0)
				{
					//Adding data list for next time use
					typeList.add(1);
					dataList.add(checkedAreas.get(i));
					

					//Adding inflating sequence(chemist, bill, bill(total))
					for (int j = 0; j < chemDet.size(); j++)
					{	
						//Adding data list for next time use
						typeList.add(2);
						dataList.add(chemDet.get(j));
						
						List<String[]> billDet = new ArrayList<String[]>();

						mDb.open();
						// This per-chemist bill query uses the same credit-note and age conditions
						// as the chemist query, and its columns follow the order of the
						// single-chemist query.
						String sql = "select c_prefix, n_bill_no, strftime('%d-%m-%Y', d_date), n_total_amt, n_bal, n_disc_perc, CAST((julianday('now') - julianday(d_date)) AS INT) as days, c_firm_code, IFNULL(n_disc_amt,0) from tbl_pending_bills where c_cust_code = "+DatabaseUtils.sqlEscapeString(chemDet.get(j)[0])+" "+((creditNoteLock==1)?" ":" and n_total_amt > 0 ")+"and CAST((julianday('now') - julianday(d_date)) AS INT) >= "+filter+" and "+firmCondn+" order by c_firm_code, d_date,c_prefix, n_bill_no ";
						billDet = mDb.getUserData(sql );
						mDb.close();
						
						Log.i("fillTable no of bills for : "+chemDet.get(j)[1], ""+billDet.size());
						
						// Float sums for this chemist's totals row; an amount that does not parse
						// is skipped instead of stopping the load.
						float total = 0;
						float totalBal = 0;
						for (int k = 0; k < billDet.size(); k++)
						{
							//Adding data list for next time use
							typeList.add(3);
							dataList.add(billDet.get(k));
							
							try
							{
								total += Float.parseFloat(billDet.get(k)[3]);
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
							
							try
							{
								totalBal += Float.parseFloat(billDet.get(k)[4]);
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						
						//Adding data list for next time use
						typeList.add(4);
						
						//Adding total string array for next time use(Invoice total, balance)
						dataList.add(new String[] {"" + total, "" + totalBal } );
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread: it appends the built rows to the shared lists, updates the empty
		 * label, refreshes the list and closes the progress dialog.
		 */
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			Log.i("TEST","typleList size :"+ typeList.size());
			OutstandingBillsAct.this.typeList.addAll(typeList);
			OutstandingBillsAct.this.dataList.addAll(dataList);
			
			// Checks the task's own list, so the label shows when no checked area produced any
			// rows.
			if(dataList.size() == 0)
				tvNoRecord.setVisibility(View.VISIBLE);
			else
				tvNoRecord.setVisibility(View.GONE);

			outBillAdap.notifyDataSetChanged();
			
			pDlg.dismiss();
		}
	}
}
