/*
 * Shows a searchable list of customers read from the local database, and either opens a
 * per-customer menu or, when the activity was started with extras, returns the tapped customer's
 * code to the caller. Each change to the search text, the action bar filter or the radio group
 * calls fillCustList, which starts a SearchCustomer task that empties the list, queries off the UI
 * thread and hands rows to CustAdapter through the shared custList field. Text size is a float
 * kept in default shared preferences, stepped by one pixel and applied to the header, the list
 * layout and every row. The search field only exists after onCreateOptionsMenu, which also runs
 * the first fill.
 */
package com.alrotia.liveorder;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.util.ArrayList;
import java.util.List;

public class CustomerAct extends Activity implements
		WifiP2pManager.ActionListener, ActionBar.OnNavigationListener {
    /**
     * Database handle taken from App when the activity is constructed; SearchCustomer opens and
     * closes it around building each query.
     */
    DB mDb=App.db;

	MenuItem adjustFont,plus,minus,addCustomerRequest;
	/**
	 * Text size in pixels, 0 until onCreate reads the preference; every setTextSize call in this
	 * class uses COMPLEX_UNIT_PX with it.
	 */
	protected float fontSize=0;
	protected View vFlasher;
    /**
     * Position of the action bar filter: 0 lists all customers, 1 only those with rows in
     * tbl_orders, 2 only those with rows in tbl_chem_rec.
     */
    private int cusType=0;

	/**
	 * The adapter reads custList directly instead of holding a copy, so when onPostExecute
	 * replaces the list, the next notify shows the new rows.
	 */
	CustAdapter adap=new CustAdapter(this);
	ImageButton ibBack;
	TextView tvCount;
	ListView lvCustList;
    private EditText txtSearch;
	/**
	 * Each row holds the query columns in order: code, name, address 1, address 2, route code,
	 * phone, pending balance, pending bill count.
	 */
	List<String[]> custList=new ArrayList<String[]>();
	LinearLayout tbl, header;
	RadioGroup rgCust;
    MenuItem myActionMenuItem;
    /**
     * SQL condition fragment inserted twice into the query: inside the pending bills subquery, and
     * after "chem." in the outer WHERE, so it must be valid in both places.
     */
    String firmCondn;
	
	RelativeLayout lytFrame;
	/**
	 * The size is stored as the string form of a float, for example "18.0".
	 */
	static final String FONT_PREF_CUST="FontListCust";
	
	SharedPreferences sPref;
	Window window;

    private ActionBar actionBar;
    // Title navigation Spinner data
    private ArrayList<SpinnerNavItem> navSpinner;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.v("activity","custAct");

        // When the environment check fails, setup stops before the layout is set and no views or
        // listeners are bound.
        if(!ToolBox.environmentCheck(this)) return;

		setContentView(R.layout.act_customer);
        getActionBar().setTitle("Customers List");

        // Any extras mean picker mode; getView applies the same test to decide what a tap does.
        if(getIntent().getExtras()==null){
        }else{
            getActionBar().setTitle("Select customer");
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        firmCondn= ToolBox.getFirmCondn(mDb, false);

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is the font_default dimension turned into a string, so both the stored and
		// the default value go through parseFloat.
		fontSize = Float.parseFloat(sPref.getString(FONT_PREF_CUST,""+getResources().getDimension(R.dimen.font_default)));

		tbl=(LinearLayout)findViewById(R.id.lyt_list);
		header=(LinearLayout)findViewById(R.id.llytHeader);
		tvCount=(TextView)findViewById(R.id.tv_count);
		rgCust=(RadioGroup)findViewById(R.id.rg_cust_mode);
		lytFrame = (RelativeLayout) findViewById(R.id.lytCustList);
		lvCustList = (ListView) findViewById(R.id.lv_cust_list);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(v -> onBackPressed()); // back, as on the other list screens
		// Keeps a multi-touch gesture from being split across two rows at once.
		lvCustList.setMotionEventSplittingEnabled(false);

		lytFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboardAndDrawer();
			}
		});

		rgCust.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				fillCustList();
			}
		});

		TextView tvRoute = (TextView) findViewById(R.id.tv_route);
		// The column header follows the same preference getView uses to show either the route code
		// or the outstanding balance, so header and cells agree.
		tvRoute.setText(sPref.getBoolean("ShowTotalOutstanding", false) ? "Outs. Bills" : "Route Code");
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Initializing array.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        // The order of these entries must match the cusType values 0, 1 and 2 tested in
        // doInBackground.
        spinnerArray.add(" All Customer ");
        spinnerArray.add(" Ordered Customers ");
        spinnerArray.add(" Customers with Receipts ");

        // Injecting the spinner data to Spinner
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.list_customer_item, R.id.txtCusType, spinnerArray);
        actionBar.setListNavigationCallbacks(spinnerAdapter, this);

	}

    /**
     * Returns RESULT_CANCELED so a caller waiting in picker mode gets no customer; the back button
     * and the home item also end up here.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.listmenu, menu);
		adjustFont=menu.findItem(R.id.action_adjustFont);
		addCustomerRequest=menu.findItem(R.id.action_customer_request);
		plus=menu.findItem(R.id.action_plus);
		minus=menu.findItem(R.id.action_minus);
        myActionMenuItem=menu.findItem(R.id.action_search);
        View actionView = myActionMenuItem.getActionView();

        if (actionView != null) {
            txtSearch = (EditText) actionView.findViewById(R.id.txt_cust_search);
            txtSearch.setGravity(Gravity.LEFT);
            txtSearch.requestFocus();
        }

        // The IME "next" action only hides the keyboard; returning false leaves the default
        // handling in place.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("action",actionId+"");
                if(actionId==EditorInfo.IME_ACTION_NEXT){
                    hideSoftKeyboardAndDrawer();
                }
                return false;
            }
        });
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke starts a fresh task, and whichever task finishes last decides
                // what custList holds.
                fillCustList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


		// The first fill runs here rather than in onCreate, so the keyword can be read from the
		// search field.
		fillCustList();

		defFont();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Reveals the plus and minus items and hides this one; nothing in this class hides them
		// again.
		if (id == R.id.action_adjustFont) {
			plus.setVisible(true);
			minus.setVisible(true);
			adjustFont.setVisible(false);
			return true;
		}
		if (id == R.id.action_plus) {
			incFont();
			return true;
		}
		if (id == R.id.action_minus) {
			decFont();
			return true;
		}
		if (id == R.id.action_customer_request) {

			Intent intent=new Intent(getApplicationContext(),AddCustomerRequest.class);
			startActivity(intent);
			return true;
		}
		if (item.getItemId() == R.id.action_search) {
            txtSearch.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return true;
         }
		 if (item.getItemId() == android.R.id.home) {
        onBackPressed();
        return true;
    }

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds one pixel unless the size is already at or above font_max, saves it, re-applies it to
	 * the static layouts and notifies the adapter so getView resizes the rows. With a max of 30
	 * and a size of 29.5, the result is 30.5.
	 */
	protected void incFont() {

		DisplayMetrics dimension = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dimension);
		Log.e("incFont", getResources().getDimension(R.dimen.font_min)+"="+fontSize+"---"+getResources().getDimension(R.dimen.font_max));
		if(fontSize>=getResources().getDimension(R.dimen.font_max)) return;
		fontSize++;
		sPref.edit().putString(FONT_PREF_CUST, fontSize+"").commit();
		changeFonts();
		adap.notifyDataSetChanged();
	}

	protected void defFont() {
		changeFonts();
	}

	/**
	 * Mirror of incFont: stops at or below font_min, otherwise subtracts one pixel, saves and
	 * re-applies.
	 */
	protected void decFont() {
		Log.e("decFont", getResources().getDimension(R.dimen.font_min)+"="+fontSize+"---"+getResources().getDimension(R.dimen.font_max));
		if(fontSize<=getResources().getDimension(R.dimen.font_min)) return;
		fontSize--;
		sPref.edit().putString(FONT_PREF_CUST, fontSize+"").commit();
		changeFonts();
		adap.notifyDataSetChanged();
		
	}

	/**
	 * Only the header and lyt_list containers are walked; rows inside the ListView get their size
	 * in getView.
	 */
	protected void changeFonts() {
		changeFonts((LinearLayout)findViewById(R.id.lyt_list));
		changeFonts((LinearLayout)findViewById(R.id.llytHeader));
		
	}

	/**
	 * Recursive walk: each TextView or subclass gets the size, nested groups are descended, and a
	 * TextView's own children are never visited.
	 */
	protected void changeFonts(ViewGroup lyt) {
		for (int i = 0; i < lyt.getChildCount(); i++) {
            View v=lyt.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			} else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v);
			}
		}
	}

	void fillCustList() {
        new SearchCustomer().execute();
	}

    /**
     * Hides the soft keyboard for the focused view's window; does nothing when no view has focus.
     */
    public void hideSoftKeyboardAndDrawer() {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    }

    /**
     * onPreExecute reads the keyword and empties the list on the UI thread, doInBackground builds
     * and runs the query, and onPostExecute swaps in the result.
     */
    private class SearchCustomer extends AsyncTask<Void, String, List<String[]> > {
        String keyword="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if(txtSearch!=null) {
                    // Doubling single quotes keeps the keyword inside the SQL string literal, so
                    // "O'Neil" becomes "O''Neil".
                    keyword= txtSearch.getText().toString().trim().replace("'","''");
                }
                // Clearing before the query runs removes stale rows while the search is in
                // progress.
                lvCustList.setAdapter(adap);
                custList.clear();
                adap.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected List<String[]> doInBackground(Void... params) {
            mDb.open();
            // Spaces become wildcards: "city med" gives c_multi_search like '%city%med%', matching
            // both words in that order with anything between. An empty keyword gives '%%', which
            // matches every non-null value.
            keyword=keyword.replace(" ","%");
            String qry="";
            qry="(c_code like '" + keyword + "' or c_multi_search like '%" + keyword + "%')";

            // Correlated count subqueries keep only customers with at least one order (filter 1)
            // or at least one receipt (filter 2).
            if (cusType==1) {
                qry += " and (select count(n_temp_orderNo) from tbl_orders where c_chem_code = c_code) > 0";
            }
            if(cusType==2){
                qry +=" and (select count(n_temp_srno) from tbl_chem_rec where c_chem_code = c_code) > 0";
            }

			// The area filter is skipped when App.areaCode is null or the "%" wildcard.
			if(App.areaCode != null && !App.areaCode.equalsIgnoreCase("%"))
				qry+=" and (c_area_code like '"+App.areaCode+"')";
			// The LEFT JOIN keeps customers with no pending bills, and IFNULL turns their missing
			// sum and count into 0; the column order fixes the indexes the adapter reads.
			String qry1 = "SELECT chem.c_code, chem.c_name, chem.c_addr_1, chem.c_addr_2, chem.c_route_code, chem.c_phone," +
					" IFNULL(pb.n_bal,0), IFNULL(pb.n_count,0)" +
					" FROM tbl_chem_mst chem" +
					" LEFT JOIN (SELECT c_cust_code, SUM(n_bal) n_bal, count(n_bal) n_count FROM tbl_pending_bills WHERE " + firmCondn + " GROUP BY c_cust_code) pb" +
					" ON chem.c_code = pb.c_cust_code" +
					" WHERE " + qry+ " and chem." + firmCondn;
            mDb.close();
            try {
                // Any failure yields an empty list, so onPostExecute still runs and the list stays
                // empty.
                return mDb.getUserData(qry1);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<String[]>();
            }
        }
        @Override
        protected void onPostExecute(List<String[]> result) {
            super.onPostExecute(result);
            custList =result;
            // The count text is updated only when rows came back; an empty result leaves the
            // previous count showing.
            if(custList.size()>0){
                tvCount.setText( custList.size()+" customers");
            }

            adap.notifyDataSetChanged();
        }

    }

	public class CustAdapter extends BaseAdapter {
		Context mContext;

		public CustAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return custList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled row is reused, and every field is set again below because it may still
			// show another customer's values.
			if (v == null) {
				LayoutInflater li = getLayoutInflater();
				v = li.inflate(R.layout.listrow_customer, null);
			}
			
			TextView tvCode,tvName,tvAddr1,tvAddr2,tvRouteCode, tvPhone;
			tvCode=(TextView)v.findViewById(R.id.tv_code);
			tvName=(TextView)v.findViewById(R.id.tv_name);
			tvAddr1=(TextView)v.findViewById(R.id.tv_addr1);
			tvAddr2=(TextView)v.findViewById(R.id.tv_addr2);
			tvRouteCode=(TextView)v.findViewById(R.id.tv_route_code);
			tvPhone=(TextView)v.findViewById(R.id.tv_phone);
			
			tvCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvAddr1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvAddr2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvRouteCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			tvPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			
			tvCode.setText(custList.get(position)[0]);
			tvName.setText(custList.get(position)[1]);
			tvAddr1.setText(custList.get(position)[2]);
			tvAddr2.setText(custList.get(position)[3]);
			tvPhone.setText(custList.get(position)[5]);

			// In outstanding mode the cell shows balance and bill count, for example "1250.5(3)";
			// the name turns red unless both values parse as zero.
			if (sPref.getBoolean("ShowTotalOutstanding", false)) {
				tvRouteCode.setText(custList.get(position)[6] + "(" +custList.get(position)[7] + ")");
				if((parseDouble(custList.get(position)[6]) == 0) &&
						(parseDouble(custList.get(position)[7]) == 0)) {
					tvName.setTextColor(getResources().getColor(R.color.textcolor));
				} else {
					tvName.setTextColor(getResources().getColor(R.color.red));
				}
			} else {
				tvRouteCode.setText(custList.get(position)[4]);
			}

			// Selecting the text views lets any marquee ellipsizing set in the row layout scroll.
			tvName.setSelected(true);
			tvAddr1.setSelected(true);
			tvAddr2.setSelected(true);
			tvRouteCode.setSelected(true);
			tvPhone.setSelected(true);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View b) {

					hideSoftKeyboardAndDrawer();
                    // Browse mode opens the customer menu; picker mode returns the code under
                    // "chemCode" with RESULT_OK and closes this screen.
                    if(getIntent().getExtras()==null) {
                        ToolBox.showChemistMenu(CustomerAct.this, custList.get(position)[0], "");
                    }else{
                        Intent intent=new Intent(CustomerAct.this,ReceiptEntry.class);
                        Log.e("444444444",custList.get(position)[0]);
                        intent.putExtra("chemCode",custList.get(position)[0]);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
				}
			});

			return v;
		}
	}

    public class SpinnerNavItem {

        private String title;

        public SpinnerNavItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }


	/**
	 * Both WifiP2pManager.ActionListener callbacks are left empty.
	 */
	@Override
	public void onFailure(int reason) {
	}

	@Override
	public void onSuccess() {
	}

	/**
	 * Stores the chosen filter position as cusType and reloads the list.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        cusType=itemPosition;
        fillCustList();
		return false;
	}

    /**
     * Any parse failure, including a null value, counts as 0.0, so a malformed balance does not
     * turn the name red.
     */
    private Double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 0.0;
        }
    }
}
