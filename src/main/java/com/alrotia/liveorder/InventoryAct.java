/*
 * Shows the item master as a searchable, filterable stock list whose text size the user can
 * change. onCreate loads every item row for the current firm condition into itemMst, together with
 * its count. onCreateOptionsMenu wires up the search box and runs the first fillItemList.
 * fillItemList rebuilds itemTemp either from that cached copy (all items, no keyword) or from a
 * fresh query built from the keyword and the mode picked in the action bar drop-down or the radio
 * group, and InventoryAdapter renders itemTemp. The text size lives in fontSize, is saved under
 * FONT_PREF_INVENTORY, and is applied both to the header and list layouts and to every row the
 * adapter binds.
 */
package com.alrotia.liveorder;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.util.ArrayList;
import java.util.List;

public class InventoryAct extends Activity implements WifiP2pManager.ActionListener , ActionBar.OnNavigationListener {
    /**
     * Preference key whose value is a float pixel size stored as text.
     */
    static final String FONT_PREF_INVENTORY = "FontListInv";
    DB mDb = App.db;
    /**
     * Text size in pixels for headers and rows; stays 0 until onCreate reads the saved preference.
     */
    protected float fontSize = 0;
    ListView lvInventory;
    InventoryAdapter adap = new InventoryAdapter(this);
    MenuItem adjustFont;
    MenuItem plus;
    MenuItem minus;
    TextView tvNoRecord, tvCount, tvFirmNoHdr;
    RelativeLayout lytInv;
    RadioGroup rgInvMode;
    /**
     * Unfiltered rows loaded once in onCreate; each array holds the ten queried columns in order,
     * item code at index 0 through firm code at index 9.
     */
    List<String[]> itemMst = new ArrayList<String[]>();
    /**
     * Rows the adapter actually shows; fillItemList either copies itemMst into it or replaces it
     * with a query result.
     */
    List<String[]> itemTemp = new ArrayList<String[]>();
    private EditText txtSearch;
    /**
     * Read from the database in onCreate; 0 hides the scheme radio button, the scheme header and
     * the scheme cell of each row.
     */
    int schemeLock;

    ImageButton ibBack;
    SharedPreferences sPref;
    /**
     * Filter mode: 0 all items, 1 rows with a non-empty scheme, 2 items dated within the new-item
     * day window; the values match the drop-down positions.
     */
    private int itemType = 0;
    /**
     * firmCondn is an SQL fragment appended to every item query; totItems is the count text shown
     * when no filter applies.
     */
    String firmCondn, totItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity", "InvAct");

        // If the environment check fails, setup stops here and no layout is set.
        if (!ToolBox.environmentCheck(this)) return;
        setContentView(R.layout.act_inventory);
        getActionBar().setTitle("Inventory");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved size is kept as text; when it is absent, the font_default dimension is turned
        // into a string and parsed back, so a first run starts at the default pixel size.
        fontSize = Float.parseFloat(sPref.getString(FONT_PREF_INVENTORY, getResources().getDimension(R.dimen.font_default) + ""));
        firmCondn = ToolBox.getFirmCondn(mDb,false);

        // Every database access in this class is wrapped in its own open/close pair.
        mDb.open();
        schemeLock = ToolBox.getSchemeLock(mDb);
        mDb.close();

        tvCount = (TextView) findViewById(R.id.tv_count);
        lytInv = (RelativeLayout) findViewById(R.id.lytItemList);
        rgInvMode = (RadioGroup) findViewById(R.id.rg_inv_mode);
        lvInventory = (ListView) findViewById(R.id.lv_inventory);
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
        tvFirmNoHdr = (TextView) findViewById(R.id.tv_firmno_hdr);
        // Keeps a multi-touch gesture from being split across several rows.
        lvInventory.setMotionEventSplittingEnabled(false);

        if(schemeLock == 0){
            RadioButton rbScheme = (RadioButton) findViewById(R.id.rb_scheme);
            rbScheme.setVisibility(View.GONE);

            TextView tvhdScheme =   (TextView) findViewById(R.id.tv_hd_scheme);
            tvhdScheme.setVisibility(View.GONE);
        }


        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        lytInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboardAndDrawer();
            }
        });

        rgInvMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the scheme button changes itemType; the list is then refreshed with the
                // current mode and keyword.
                if (i == R.id.rb_scheme) itemType = 1;
                fillItemList();
            }
        });

        // The firm number header is shown only in multi-firm setups; each row fills the matching
        // cell through ToolBox.setMultiFirmNoView.
        if(!App.isMultiFirm) tvFirmNoHdr.setVisibility(View.GONE);

        mDb.open();
        // Cached copy that fillItemList reuses whenever the mode is 0 and the search is empty, so
        // clearing the search needs no query.
        itemMst = mDb.getUserData("tbl_item_mst", new String[]{"c_code", "c_name", "c_pack", "n_mrp", "n_sale_rate", "c_scheme", "n_qty", "c_mfac_name", "n_min_stock", "c_firm_code"}, firmCondn, null);
        // Takes the first cell of the single count row and shows it as "N items" for the
        // unfiltered list.
        totItems = mDb.getUserData("select count(c_code) from tbl_item_mst" + " where " + firmCondn).get(0)[0];
        mDb.close();

        lvInventory.setAdapter(adap);

        final ActionBar actionBar = getActionBar();
        // The order of the drop-down entries maps onto itemType values 0, 1 and 2 through
        // onNavigationItemSelected.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        ArrayList<String> modes = new ArrayList<String>();
        modes.add("All Items");
        modes.add("Scheme List");
        modes.add("New Items");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(InventoryAct.this,
                R.layout.list_customer_item, R.id.txtCusType, modes);
        // Specify a SpinnerAdapter to populate the dropdown list.
        actionBar.setListNavigationCallbacks(arrayAdapter, InventoryAct.this);
    }

    @Override
    public void onBackPressed() {
        // Back always opens HomeAct and finishes this screen instead of popping the back stack.
        startActivity(new Intent(this, HomeAct.class));
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listmenu, menu);

        adjustFont = menu.findItem(R.id.action_adjustFont);
        plus = menu.findItem(R.id.action_plus);
        minus = menu.findItem(R.id.action_minus);


        // The search box lives inside the action view of the search menu item.
        View view = menu.findItem(R.id.action_search).getActionView();

        if (view != null) {
            txtSearch = (EditText) view.findViewById(R.id.txt_cust_search);
        }
        // txtSearch must be assigned here before fillItemList runs, because fillItemList reads its
        // text.
        txtSearch.requestFocus();

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("action", actionId + "");
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboardAndDrawer();
                }
                // Returning false lets the default editor action go on.
                return false;
            }
        });

        txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reruns the filter, which queries the database whenever the
                // keyword is non-empty.
                fillItemList();
            }
        });

        // The first fill happens here because it needs txtSearch; defFont then applies the saved
        // size.
        fillItemList();
        defFont();

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_adjustFont) {
            Log.e("FontSizeeeeeeeee", "true");
            // The adjust-font item hides itself and shows the plus and minus items in its place.
            plus.setVisible(true);
            minus.setVisible(true);
            adjustFont.setVisible(false);
            return true;
        }

        if (id == R.id.action_plus) {
            incFont();
            return true;
        } else if (id == R.id.action_minus) {
            decFont();
            return true;
        } else if (id == R.id.action_search) {
            txtSearch.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    protected void incFont() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Log.e("incFont", getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));

        // The upper bound is checked before the step: with font_max at 30px and fontSize at 29,
        // one tap gives 30 and the next tap is ignored.
        if (fontSize >= getResources().getDimension(R.dimen.font_max)) return;
        fontSize++;
        // Saved at once so the size survives a restart; the notify re-binds the rows at the new
        // size.
        sPref.edit().putString(FONT_PREF_INVENTORY, fontSize + "").apply();
        changeFonts();
        adap.notifyDataSetChanged();
    }

    /**
     * Applies the current fontSize without changing it.
     */
    protected void defFont() {
        changeFonts();
        adap.notifyDataSetChanged();
    }

    protected void decFont() {
        Log.e("decFont", getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
        // Mirror of incFont, stepping down by one pixel and stopping at font_min.
        if (fontSize <= getResources().getDimension(R.dimen.font_min)) return;
        fontSize--;
        sPref.edit().putString(FONT_PREF_INVENTORY, fontSize + "").apply();
        changeFonts();
        adap.notifyDataSetChanged();
    }

    /**
     * Resizes the header and list layouts; rows are sized separately in getView.
     */
    protected void changeFonts() {
        LinearLayout lytScreen = (LinearLayout) findViewById(R.id.lyt_list);
        changeFonts(lytScreen);

        lytScreen = (LinearLayout) findViewById(R.id.lyt_header);
        changeFonts(lytScreen);
    }

    /**
     * Walks the tree recursively, giving every TextView descendant fontSize in pixels and skipping
     * other leaf views.
     */
    protected void changeFonts(ViewGroup viewParent) {
        View view;
        for (int i = 0; i < viewParent.getChildCount(); i++) {
            view = viewParent.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            } else if (view instanceof ViewGroup) {
                changeFonts((ViewGroup) view);
            }
        }
    }

    public void fillItemList() {
        // Single quotes are doubled so the keyword stays inside the SQL string literal.
        String keyword = txtSearch.getText().toString().trim().replace("'", "''");
        Log.i("fillItemList ", "keyword : _" + keyword + "_ length :" + keyword.length());
        String whereCondn;
        // Quotes are already escaped above; spaces become SQL wildcards
        keyword = keyword.trim().replace(" ", "%");

        mDb.open();
        // Day threshold used by the new-items mode.
        String newItemDays = ToolBox.getNewItemDays(mDb);
        mDb.close();

        itemTemp.clear();
        // Unfiltered case: copies the cache and shows the stored total instead of running a query.
        if (itemType == 0 && keyword.equalsIgnoreCase("")) {
            itemTemp.addAll(itemMst);
            adap.notifyDataSetChanged();
            tvCount.setText(totItems + " items");
        } else {
            // The keyword must match the start of the name or the code; because spaces become %,
            // "PARA 500" turns into the pattern PARA%500%, which matches "PARACETAMOL 500".
            whereCondn = "(c_name like '" + keyword + "%' or c_code like '" + keyword + "%')";

            // Mode 1 keeps rows that have a scheme; mode 2 keeps rows whose d_date is fewer than
            // newItemDays days before now.
            if (itemType == 1)
                whereCondn += " and c_scheme <> ''";
            else if (itemType == 2)
                whereCondn += " and (julianday('now') - julianday(d_date)) < " + newItemDays;

            Log.i("fillItemList", "whereCondn :" + whereCondn);

            mDb.open();
            // The firm condition is always ANDed on, just as in the initial load.
            itemTemp = mDb.getUserData("tbl_item_mst", new String[]{"c_code", "c_name", "c_pack", "n_mrp", "n_sale_rate", "c_scheme", "n_qty", "c_mfac_name", "n_min_stock", "c_firm_code"}, (whereCondn + " and " + firmCondn), null);
            mDb.close();

            Log.e("fillItemList", "TEST 1" + whereCondn);
            adap.notifyDataSetChanged();
            Log.e("fillItemList", "TEST 2" + whereCondn);
            // Shows the filtered size, unlike the unfiltered branch, which shows the stored total.
            tvCount.setText(itemTemp.size() + " items");
        }
    }

    /**
     * Reads the outer itemTemp field on every call, so a list reassigned by fillItemList is picked
     * up after the notify.
     */
    public class InventoryAdapter extends BaseAdapter {

        Context mContext;

        public InventoryAdapter(Context context) {
            mContext = context;
        }

        /**
         * Also switches between the no-record text and the list, so every notify refreshes the
         * empty state.
         */
        public int getCount() {
            if (itemTemp.size() == 0) {
                tvNoRecord.setVisibility(View.VISIBLE);
                lvInventory.setVisibility(View.GONE);
            } else {
                tvNoRecord.setVisibility(View.GONE);
                lvInventory.setVisibility(View.VISIBLE);
            }
            return itemTemp.size();
        }

        /**
         * No item objects or ids are exposed; rows are bound by position only.
         */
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
                v = vi.inflate(R.layout.listrow_inventory, null);
            }

            TextView tvCode = (TextView) v.findViewById(R.id.tv_code);
            TextView tvName = (TextView) v.findViewById(R.id.tv_name);
            TextView tvPack = (TextView) v.findViewById(R.id.tv_pack);
            TextView tvMRP = (TextView) v.findViewById(R.id.tv_MRP);
            TextView tvRate = (TextView) v.findViewById(R.id.tv_rate);
            TextView tvScheme = (TextView) v.findViewById(R.id.tv_scheme);
            TextView tvStock = (TextView) v.findViewById(R.id.tv_stock);
            TextView tvMFAC = (TextView) v.findViewById(R.id.tv_MFAC);
            TextView tvFirmNo = (TextView) v.findViewById(R.id.tv_firmno);


            // Cells are resized on every bind, so a font change reaches the visible rows as soon
            // as the adapter is notified.
            tvCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvPack.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvMRP.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvScheme.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvStock.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvMFAC.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvFirmNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            tvCode.setText(itemTemp.get(position)[0]);
            tvName.setText(itemTemp.get(position)[1]);
            tvPack.setText(itemTemp.get(position)[2]);
            tvMRP.setText(itemTemp.get(position)[3]);
            tvRate.setText(itemTemp.get(position)[4]);
            tvScheme.setText(itemTemp.get(position)[5]);
            tvMFAC.setText(itemTemp.get(position)[7]);

            // The selected state is what lets marquee ellipsizing scroll long text, if the row
            // layout uses it.
            tvName.setSelected(true);
            tvScheme.setSelected(true);
            tvMFAC.setSelected(true);

            if(schemeLock == 0) tvScheme.setVisibility(View.GONE);

            int minimumStock, qty;

            // When raw stock is hidden, the quantity is shown as a level. With a minimum of 10,
            // qty 0 shows "NA" in red, 5 shows "Low" (5 ≤ 10/2) and 6 shows "Avl". Integer
            // division means a minimum of 7 gives a threshold of 3, and non-integer text makes
            // parseInt throw.
            if (!App.showStock) {
                minimumStock = Integer.parseInt(itemTemp.get(position)[8]);
                qty = Integer.parseInt(itemTemp.get(position)[6]);

                if (qty <= 0) {
                    tvStock.setText("NA");
                    tvStock.setTextColor(Color.parseColor("#FF0000"));
                } else if (qty <= (minimumStock / 2)) {
                    tvStock.setText("Low");
                    tvStock.setTextColor(Color.parseColor("#FC7106"));
                } else {
                    tvStock.setText("Avl");
                    tvStock.setTextColor(Color.parseColor("#179019"));
                }
            } else
                tvStock.setText(itemTemp.get(position)[6]);

            // Index 9 is the firm code column.
            ToolBox.setMultiFirmNoView(itemTemp.get(position)[9],tvFirmNo);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row only hides the keyboard.
                    hideSoftKeyboardAndDrawer();
                }
            });

            return v;
        }
    }


    /**
     * Hides the soft keyboard only when some view has focus; nothing else is closed here.
     */
    public void hideSoftKeyboardAndDrawer() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long l) {
        // The drop-down position is used directly as itemType.
        itemType = position;
        fillItemList();
        // Returning false leaves the event unconsumed.
        return false;
    }

    /**
     * Empty implementations of the WifiP2pManager.ActionListener callbacks.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(int i) {
    }
}
