/*
 * Runs a tablet order-entry screen: the user picks a customer (and, where one exists, a ship
 * code), fills an order table from a searchable item list, edits quantities, rates and scheme
 * flags, and then saves, confirms or sends the order to a server. The current order lives in ORD,
 * which every adapter, listener and dialog reads and changes, while savedStatus, chemChange and
 * ordSelectedRow track unsaved edits, whether the next customer pick re-points the current order,
 * and which row an item pick replaces. Each item added or deleted is mirrored on worker threads
 * into the tbl_orders_temp and tbl_order_items_temp tables, and onCreate reopens that cached order
 * when the screen starts in new-order mode. Item and customer lists are rebuilt by SQL queries on
 * each keystroke or filter change. The nested SendOrders task authenticates, refreshes user and
 * multi-firm data, uploads orders and marks them SNT.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.classes.CustomACTV;
import com.alrotia.classes.Customer;
import com.alrotia.classes.Item;
import com.alrotia.classes.Order;
import com.alrotia.classes.OrderItem;
import com.alrotia.engine.App;
import com.alrotia.engine.CustomSlidingDrawer;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.WS;
import com.alrotia.engine.XMLfunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity that owns the whole order-entry flow. Most state is package-private fields shared
 * between the inner adapters, anonymous listeners and SendOrders. ORD must be set by onCreate
 * before any order-table listener fires, and it is replaced wholesale whenever another order or a
 * new customer is chosen.
 */
public class OrderEntryAct extends Activity {
    //java classes
    Order ORD;
    /**
     * Customer rows behind lv_chemist. fillChemList replaces the reference with each query result,
     * and ListAdapterChem reads it by position.
     */
    List<Customer> chem_temp = new ArrayList<Customer>();
    /**
     * Rows currently shown in the item drawer. fillItemList either copies baseItemList into it or
     * replaces it with a fresh query result, and ListAdapterItem reads it directly.
     */
    List<Item> itemList = new ArrayList<Item>();
    /**
     * Cached unfiltered item list for the current customer's rates. It is only queried when empty,
     * so every place that changes the customer or order clears it first to force a reload.
     */
    List<Item> baseItemList = new ArrayList<Item>();

    //UI elements
    LocationManager lMan;
    /**
     * Autocomplete box inside itemSearchDialog. Picking a suggestion adds the item through
     * addItemToOrder, and cancelling the dialog copies its text into txt_itemSearch.
     */
    CustomACTV txtFilter;
    Animation fadeIn, tbRowFadeIn, translate;
    FrameLayout lytFrame;
    AlertDialog dialog, itemSearchDialog;
    SlidingDrawer sd_item;
    CustomSlidingDrawer sd_chemist;
    ListView lv_chemist, lv_item, lvOrder;
    ImageView imv_hider_chem;
    TextView tv_searchMode, tv_helpMode, tv_noItem, tv_noChem, hdFreq, hdTotOrdQty,
            tvOrderNo, tv_chemistName, tv_chemistAddr, tv_balAmt;
    TextView tvSman, tv_date, tv_discPerc, tv_crDays, tv_totalItemsOrdered, tv_totalAmount, tvShipCode,
            tvLock1, tvLock2, tvLock3, tvLock4;
    CheckBox chkShowCode, chk_scheme, chk_newItems;
    EditText txt_chemistSearch, txt_itemSearch;
    ImageButton ibMenu, ibBack, ibConfirm, ibSave, ib_addRow, ib_helpMode;
    Button btnSave, btnConfirm, btnCancel;
    LinearLayout lytLockDet;
    CheckBox chkFastOrder;
    HorizontalScrollView hsv_itemList;
    View vSdItemBg;

    //java variables
    DB db = App.db;
    /**
     * Single adapter instances reused across refreshes. fillChemList and fillItemList only notify
     * them, or reattach itemAdapter, instead of creating new ones.
     */
    ListAdapterChem chemAdapter = new ListAdapterChem();
    ListAdapterItem itemAdapter = new ListAdapterItem();
    SimpleDateFormat userFormatDate = new SimpleDateFormat("dd-MM-yyyy");
    SharedPreferences sPref;

    /**
     * savedStatus is true when the order has no unsaved edits. onBackPressed leaves without asking
     * only then, and openOrder resets it to true. The other flags are per-user permissions loaded
     * in loadBgVariables.
     */
    boolean savedStatus = true,
            maxBillCheck, schEdit, discEdit, allowSchemeChange, rateEdit;
    String firmCondn,
            newItemDays, geoPrfrdProvider;
    /**
     * geoPrompt 0 suppresses the location-settings prompt, and 1 makes it cancelable. schemeLock 1
     * shows the scheme columns. showMargin 1 reveals retailer margin in item rows.
     */
    int intentAction, // 0 -> new order ; otherwise the temp order no. to open
            geoPrompt, schemeLock, showMargin, itemDiscColor;
    /**
     * chemChange true means the next customer pick re-points the current ORD instead of starting a
     * new order. shipChange true means the ship-code dialog was opened from tvShipCode, so
     * choosing a ship code must not auto-open the item picker.
     */
    boolean chemChange = false, shipChange = false;
    /**
     * Index into ORD of the row the user tapped to replace its item, or -1 when no row is
     * selected.
     */
    int ordSelectedRow = -1;
    /**
     * disableCalc suppresses the qty and rate text watchers and calcTotAmt while loadOrderRow is
     * filling a row, so programmatic setText calls do not recompute amounts. defSchState is the
     * initial scheme flag given to each new OrderItem.
     */
    boolean disableCalc = false, defSchState;
    /**
     * Most recent fixes reported by lListener, one per provider. getBestLocation prefers them over
     * the system's last known location.
     */
    Location locGPS, locNW;
    double minDisc;
    /**
     * Allowed rate deviation passed to OrderItem.rateInvalid. A value of 0 also keeps the rate
     * field read-only in loadOrderRow.
     */
    Double rateEditPerc;
    /**
     * LIMIT applied to item queries, except in manufacturer (M) search mode, which returns every
     * match.
     */
    int itemLoadCount = 50;

    /**
     * Receives updates from both providers registered in initLocation. Only onLocationChanged does
     * anything.
     */
    private final LocationListener lListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location loc) {
            // Any provider other than GPS is stored as the network fix, so a passive or fused fix
            // would also land in locNW.
            if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) locGPS = loc;
            else locNW = loc;

            Log.v("onLocat " + loc.getProvider() + " provider", "lat : " + loc.getLatitude() + "    long : " + loc.getLongitude());
        }
    };

    /**
     * Builds the screen and decides which order to show: a cached unsaved order, a blank new
     * order, or the existing order whose temp number arrived in the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity", "oEntryAct");
        // When the environment check fails, onCreate stops before inflating the layout, so no view
        // or order field is initialised.
        if (!ToolBox.environmentCheck(OrderEntryAct.this)) return;
        setContentView(R.layout.act_order_entry);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //initializing variables
        lMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sPref = PreferenceManager.getDefaultSharedPreferences(OrderEntryAct.this);

        // loadBgVariables must run before initializeViews, because schemeLock decides which scheme
        // columns initializeViews hides.
        loadBgVariables();
        initializeViews();
        setItemLayoutListeners();
        setChemLayoutListeners();
        setLayoutListeners();

        // The intent must carry an intentAction extra; getExtras() returns null without one.
        intentAction = getIntent().getExtras().getInt("intentAction");

        tv_searchMode.setText(sPref.getString("SearchMode", "IN"));
        fillChemList();
        fillItemList();
        createItemSearchDialog();
        // In new-order mode, rows left in tbl_orders_temp mean an order was being entered and not
        // saved, so that order is restored instead of a blank one.
        if (intentAction == 0) {
            if (Integer.parseInt(db.getUserData("select count(*) from tbl_orders_temp").get(0)[0]) > 0)
                openCachedOrder();
            else {
                ORD = new Order();
                openOrder();
                openCustDrawer();
                // The 300 ms delay gives the customer drawer time to start opening before focus
                // and the keyboard are requested on its search box.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txt_chemistSearch.requestFocus();
                        showSoftKeyboard(txt_chemistSearch);
                    }
                }, 300);
                try {
                    // With exactly one customer visible under firmCondn, the first row is clicked
                    // automatically so the user lands straight on that customer. Any query or
                    // parse failure leaves the drawer open for a manual pick.
                    if (parseInteger(db.getUserData(
                            "select count(c_code) from tbl_chem_mst where " + firmCondn).get(0)[0]) == 1) {
                        // getView(0, null, null) inflates a fresh row for index 0 with its click
                        // listener attached, and performClick runs that listener without touching
                        // the visible list.
                        lv_chemist.getAdapter().getView(0, null, null).performClick();
                    }
                } catch (Exception e) {
                }
            }

        } else {
            // Editing an existing order hides the customer drawer, so the drawer cannot be opened
            // to start another order from this screen.
            sd_chemist.setVisibility(View.GONE);
            ORD = new Order(intentAction + "", false);
            baseItemList.clear(); // the untyped list carries this order's customer rates
            fillItemList();
            openOrder();
            // Set so that reopening the customer drawer and picking a customer changes this
            // order's customer instead of creating a new order.
            chemChange = true;
        }
    }

    /**
     * Restores the single cached order from tbl_orders_temp using the Order constructor's cache
     * flag (true), reloads item rates for its customer, and displays it.
     */
    private void openCachedOrder() {
        String tempOrdNo = db.getUserData("SELECT n_temp_orderNo FROM tbl_orders_temp").get(0)[0];
        Log.v("openCachedOrder", "tempOrdNo:" + tempOrdNo);
        ORD = new Order(tempOrdNo, true);
        baseItemList.clear(); // the untyped list carries this order's customer rates
        fillItemList();
        openOrder();
        // Set after openOrder, because openOrder always resets savedStatus to true; the restored
        // order has not been saved yet.
        savedStatus = false;
    }

    /**
     * Appends one order row to the temp cache on a new thread, first writing the order header if
     * the header table is empty. resetCacheItems calls it once per row after clearing the item
     * table.
     */
    private void addToCache(final OrderItem ordItem) {
        Log.e("SMAN1", ORD.smanCode + "-");

        Log.v("addToCache", "itemName:" + ordItem.item.name + " qty:" + ordItem.qty);
        Thread cacheThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Counting inside the thread means the header is written only by the first call
                // that finds the table empty.
                int orderCount = Integer.parseInt(db.getUserData("select count(*) from tbl_orders_temp").get(0)[0]);
                if (orderCount == 0) {
                    // Stores date as yyyy-MM-dd and time as HH:mm:ss. Latitude and longitude fall
                    // back to 0 without a location, and n_geo_src is 1 only for a gps-provider
                    // fix.
                    db.insertRow(new String[]{"n_temp_orderNo", "c_sman_code", "c_firm_code", "c_chem_code", "c_ship_code", "d_orderDate", "d_orderTime", "c_status", "n_server_status", "n_orderValue", "n_orderQty", "c_remark", "c_lat", "c_lng", "n_geo_src"},
                            new String[]{ORD.tempOrderNo, ORD.smanCode, ORD.firmCode, ORD.cust.code, ORD.cust.shipCode, new SimpleDateFormat("yyyy-MM-dd").format(ORD.date.getTime()), new SimpleDateFormat("HH:mm:ss").format(ORD.date.getTime()), ORD.status, ORD.serverStatus + "", ORD.orderValue + "", ORD.orderQty + "", ORD.remark, ((ORD.loc == null) ? 0 : ORD.loc.getLatitude()) + "", ((ORD.loc == null) ? 0 : ORD.loc.getLongitude()) + "", ((ORD.loc == null) ? 0 : (ORD.loc.getProvider().equals("gps")) ? 1 : 0) + ""},
                            "tbl_orders_temp");
                }

                // n_schflag is written as "0" when schFlag is true and "1" when false. n_rate_flag
                // is "1" only when the row rate differs from the item's master rate, e.g. 12.5
                // against 12.5 gives "0".
                db.insertRow(new String[]{"n_temp_orderNo", "n_item_row", "c_code", "n_qty", "n_schflag", "c_firm_code", "n_sch_qty", "n_disc_per", "n_original_rate", "n_rate", "n_disc_flag", "n_rate_flag"},
                        new String[]{ORD.tempOrderNo, ordItem.rowNo + "", ordItem.item.code, ordItem.qty + "", (ordItem.schFlag) ? "0" : "1", ordItem.item.firmCode, "0", "0", ordItem.item.sRate + "", ordItem.sRate + "", "0", (ordItem.sRate.equals(ordItem.item.sRate)) ? "0" : "1"},
                        "tbl_order_items_temp");
            }
        };

        cacheThread.start();
    }

    /**
     * Empties both temp cache tables on a worker thread. It runs after every save attempt and on
     * destroy, so a cached order survives only if the screen ends without reaching either.
     */
    private void clearCache() {
        Log.v("clearCache()", ".");
        Thread clearCacheThread = new Thread() {
            @Override
            public void run() {
                super.run();
                db.deleteRows("tbl_order_items_temp", "");
                db.deleteRows("tbl_orders_temp", "");
            }
        };
        clearCacheThread.start();
    }

    /**
     * Rebuilds the cached item rows from ORD on a worker thread. It is called after every add,
     * replace or delete so the cache always mirrors the current row order.
     */
    private void resetCacheItems() {
        Log.e("resetCacheItems()", "11111");
        Thread resetCacheThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Item rows are deleted first, so the cache never holds a row that ORD no longer
                // has.
                db.deleteRows("tbl_order_items_temp", "");
                // Each addToCache starts its own thread. The rows are written by those threads,
                // not by this loop.
                for (int i = 0; i < ORD.getSize(); i++) addToCache(ORD.getItemAt(i));
                if (ORD.getSize() == 0) db.deleteRows("tbl_orders_temp", "");
            }
        };
        resetCacheThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("OrderEntryAct", "onResume()");
        if (!ToolBox.environmentCheck(OrderEntryAct.this)) return;
        // Location updates are requested on every resume, so returning from the settings screen
        // re-registers the listener and re-checks the preferred provider.
        initLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("OrderEntryAct", "onDestroy()");
        try {
            // Stops both provider subscriptions made in initLocation. Any failure is only logged.
            lMan.removeUpdates(lListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing the screen discards any cached unsaved order.
        clearCache();
    }

    /**
     * Rebuilds the layout in place on rotation without recreating the activity. The UI state is
     * copied out first, then views are re-found, listeners re-attached and the state put back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("onConfigurationChanged", "" + newConfig.toString());
        // The snapshot must be taken before setContentView replaces the views it reads from.
        Bundle b = getStateBundle();
        hideSoftKeyboard();
        // Re-inflating matters because order rows hide several columns in portrait (see
        // OrderAdapter), so rows must be rebuilt for the new orientation.
        setContentView(R.layout.act_order_entry);
        initializeViews();
        setItemLayoutListeners();
        setChemLayoutListeners();
        setLayoutListeners();
        // openOrder runs before loadStateBundle, because openOrder closes the customer drawer and
        // the bundle may then reopen it.
        openOrder();
        // Restoring the search texts and checkboxes fires their listeners, which re-query the
        // customer and item lists.
        loadStateBundle(b);
        lv_item.setAdapter(itemAdapter);
        fillChemList();
        fillItemList();
        Log.e("onConfigurationChanged", "FINISHED");
    }

    /**
     * Captures drawer positions, search texts, filter checkboxes and the lock panel, keyed by the
     * getter each value came from, for loadStateBundle to reapply.
     */
    private Bundle getStateBundle() {
        Bundle b = new Bundle();
        b.putBoolean("sd_chemist.isOpened", sd_chemist.isOpened());
        b.putInt("sd_chemist.getVisibility", sd_chemist.getVisibility());
        b.putString("txt_chemistSearch.getText", txt_chemistSearch.getText().toString());
        b.putBoolean("chkShowCode.isChecked", chkShowCode.isChecked());
        b.putBoolean("sd_item.isOpened", sd_item.isOpened());
        b.putString("tv_helpMode.getText", tv_helpMode.getText().toString());
        b.putString("txt_itemSearch.getText", txt_itemSearch.getText().toString());
        b.putString("tv_searchMode.getText", tv_searchMode.getText().toString());
        b.putBoolean("chk_scheme.isChecked", chk_scheme.isChecked());
        b.putBoolean("chk_newItems.isChecked", chk_newItems.isChecked());
        b.putInt("lytLockDet.getVisibility", lytLockDet.getVisibility());
        b.putString("tvLock1.getText", tvLock1.getText().toString());
        b.putString("tvLock2.getText", tvLock2.getText().toString());
        b.putString("tvLock3.getText", tvLock3.getText().toString());
        b.putString("tvLock4.getText", tvLock4.getText().toString());
        return b;
    }

    /**
     * Reapplies a bundle from getStateBundle. Drawers are only opened, never closed, because the
     * fresh layout starts with them closed.
     */
    private void loadStateBundle(Bundle b) {
        if (b.getBoolean("sd_chemist.isOpened")) sd_chemist.open();
        sd_chemist.setVisibility(b.getInt("sd_chemist.getVisibility"));
        txt_chemistSearch.setText(b.getString("txt_chemistSearch.getText"));
        chkShowCode.setChecked(b.getBoolean("chkShowCode.isChecked"));
        if (b.getBoolean("sd_item.isOpened")) sd_item.open();
        tv_helpMode.setText(b.getString("tv_helpMode.getText"));
        txt_itemSearch.setText(b.getString("txt_itemSearch.getText"));
        tv_searchMode.setText(b.getString("tv_searchMode.getText"));
        chk_scheme.setChecked(b.getBoolean("chk_scheme.isChecked"));
        chk_newItems.setChecked(b.getBoolean("chk_newItems.isChecked"));
        lytLockDet.setVisibility(b.getInt("lytLockDet.getVisibility"));
        // The four lock texts are restored only when the lock panel was visible, since they are
        // meaningless otherwise.
        if (b.getInt("lytLockDet.getVisibility") == View.VISIBLE) {
            tvLock1.setText(b.getString("tvLock1.getText"));
            tvLock2.setText(b.getString("tvLock2.getText"));
            tvLock3.setText(b.getString("tvLock3.getText"));
            tvLock4.setText(b.getString("tvLock4.getText"));
        }
    }

    /**
     * Loads per-user settings once per activity: firm condition, scheme and permission flags,
     * location preferences, and the minimum-discount and rate-edit percentages from tbl_user_info.
     */
    private void loadBgVariables() {
        // firmCondn is an SQL condition fragment that is appended to almost every query in this
        // class.
        firmCondn = ToolBox.getFirmCondn(db, false);

        // loading user specific variables
        db.open();
        schemeLock = ToolBox.getSchemeLock(db);
        newItemDays = ToolBox.getNewItemDays(db);
        // Each flag is 1 or 0 in the database and becomes a boolean here, so any non-zero value
        // means enabled.
        allowSchemeChange = (ToolBox.getAllowSchemeChange(db) != 0);
        maxBillCheck = (ToolBox.getUserFlag(db, "n_max_bill_check") != 0);
        schEdit = (ToolBox.getUserFlag(db, "n_sch_edit") != 0);
        discEdit = (ToolBox.getUserFlag(db, "n_disc_edit") != 0);
        rateEdit = (ToolBox.getUserFlag(db, "n_rate_edit") != 0);
        //in db geoPrfrdtype 0 --> network , 1 --> gps
        geoPrfrdProvider = (ToolBox.getUserFlag(db, "n_geo_prefrd_src") == 0) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        geoPrompt = ToolBox.getUserFlag(db, "n_geo_prompt");
        showMargin = ToolBox.getUserFlag(db, "n_show_margin");
        itemDiscColor = ToolBox.getUserFlag(db, "n_item_disc_color_flag");

        // ifnull maps a missing value to 0. parseDouble also turns an unparsable value into 0.0.
        minDisc = parseDouble(db.getUserData("select ifnull(n_min_disc, 0) from tbl_user_info " +
                "where c_firm_code = '" + App.firmCode + "' and c_code = '" + App.userCode + "'").get(0)[0]);

        rateEditPerc = parseDouble(db.getUserData("select ifnull(n_rate_edit_per, 0) from tbl_user_info " +
                "where c_firm_code = '" + App.firmCode + "' and c_code = '" + App.userCode + "'").get(0)[0]);
        db.close();

        // Users who may not change schemes always start rows with the scheme on. Others use the
        // DefaultSchemeState preference, which defaults to true.
        defSchState = (!allowSchemeChange || sPref.getBoolean("DefaultSchemeState", true));
    }


    /**
     * Subscribes lListener to every enabled provider, network at 15 s or 10 m and GPS at 20 s or
     * 20 m, and prompts for location settings when the preferred provider is off.
     */
    private void initLocation() {
        try {
            // getProviders(true) lists only enabled providers, so a disabled provider is never
            // subscribed.
            if (lMan.getProviders(true).contains(LocationManager.NETWORK_PROVIDER)) {
                lMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 10, lListener);
            }
            if (lMan.getProviders(true).contains(LocationManager.GPS_PROVIDER)) {
                lMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 20, lListener);
            }
            // The prompt appears only when the preferred provider is off and geoPrompt is
            // non-zero. With geoPrompt 2 the dialog cannot be dismissed by back, leaving only the
            // settings button.
            if (!lMan.isProviderEnabled(geoPrfrdProvider)) {
                Log.e("initLocation", "Prefered provider " + geoPrfrdProvider + " is disabled!");

                // The settings screen is started as a new task from the dialog, and onResume
                // re-runs this check when the user returns.
                if (geoPrompt != 0)
                    new AlertDialog.Builder(OrderEntryAct.this)
                            .setTitle("Attention")
                            .setIcon(R.drawable.app_icon)
                            .setMessage("Please enable Location Services from Settings.")
                            .setCancelable((geoPrompt == 1))
                            .setPositiveButton("Go to Settings ",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(OrderEntryAct.this, "Error while initializing location services. Please contact support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds every view field to the current layout and applies static setup. It runs again after a
     * configuration change, so it must not depend on the order state.
     */
    private void initializeViews() {
        lv_chemist = ((ListView) findViewById(R.id.chemList));
        tv_noChem = (TextView) findViewById(R.id.tv_noChem);
        sd_chemist = (CustomSlidingDrawer) findViewById(R.id.slider_chemist);
        imv_hider_chem = (ImageView) findViewById(R.id.imv_hider_chemist);
        lvOrder = (ListView) findViewById(R.id.lv_order);
        lvOrder.setItemsCanFocus(true);
        lv_item = (ListView) findViewById(R.id.itemList);
        sd_item = ((SlidingDrawer) findViewById(R.id.slider_item));
        hsv_itemList = (HorizontalScrollView) findViewById(R.id.hsvItemList);
        hdFreq = (TextView) findViewById(R.id.tv_hd_freq);
        hdTotOrdQty = (TextView) findViewById(R.id.tv_hd_totOrdQty);
        txt_itemSearch = (EditText) findViewById(R.id.txt_item_search);
        tvOrderNo = ((TextView) findViewById(R.id.txtOrderNo));
        tv_chemistName = ((TextView) findViewById(R.id.txtChemistName));
        tv_chemistAddr = ((TextView) findViewById(R.id.txtChemistAddr));
        tv_totalItemsOrdered = ((TextView) findViewById(R.id.txtTotalItemsOrdered));
        tv_totalAmount = ((TextView) findViewById(R.id.txtTotalAmount));
        tv_date = ((TextView) findViewById(R.id.tvDate));
        chkShowCode = (CheckBox) findViewById(R.id.chkShowCode);
        txt_chemistSearch = (EditText) findViewById(R.id.txtChemistSearch);
        vSdItemBg = (View) findViewById(R.id.v_sd_item_bg);

        ibMenu = (ImageButton) findViewById(R.id.ib_menu);
        tvSman = (TextView) findViewById(R.id.tv_sman);
        tv_discPerc = (TextView) findViewById(R.id.tv_disc);
        tv_crDays = (TextView) findViewById(R.id.tv_cr_days);
        tv_balAmt = (TextView) findViewById(R.id.tv_bal_amt);
        tvShipCode = (TextView) findViewById(R.id.tv_ship_code);

        ibBack = (ImageButton) findViewById(R.id.ib_back);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSave = (Button) findViewById(R.id.btn_save);
        ibSave = (ImageButton) findViewById(R.id.ib_save);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        ibConfirm = (ImageButton) findViewById(R.id.ib_confirm);
        ib_addRow = (ImageButton) findViewById(R.id.ib_addRow);
        chkFastOrder = (CheckBox) findViewById(R.id.chkFastOrder);
        tv_helpMode = (TextView) findViewById(R.id.tv_help_mode);
        ib_helpMode = (ImageButton) findViewById(R.id.ib_help_mode);
        chk_scheme = (CheckBox) findViewById(R.id.chk_scheme);
        chk_newItems = (CheckBox) findViewById(R.id.chk_new_items);
        tv_searchMode = (TextView) findViewById(R.id.tv_search_mode);
        lytLockDet = (LinearLayout) findViewById(R.id.lyt_lock_det);
        tvLock1 = (TextView) findViewById(R.id.tv_lock1);
        tvLock2 = (TextView) findViewById(R.id.tv_lock2);
        tvLock3 = (TextView) findViewById(R.id.tv_lock3);
        tvLock4 = (TextView) findViewById(R.id.tv_lock4);

        // The visible-password variation together with no-suggestions turns off keyboard
        // prediction, so each typed character reaches the search watchers at once, in capitals.
        txt_chemistSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        txt_itemSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        tv_noItem = (TextView) findViewById(R.id.tv_noItem);

        // Disabling split touches stops two rows from being tapped at the same moment, which could
        // add two items or pick two customers.
        lv_chemist.setMotionEventSplittingEnabled(false);
        lv_item.setMotionEventSplittingEnabled(false);

        chkFastOrder.setChecked(sPref.getBoolean("FastOrder", false));

        // Inflates an order row as the table header, with its inputs disabled and transparent, so
        // header columns line up with data rows.
        View vHdrRow = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listrow_order_item, null);
        vHdrRow.setBackgroundResource(android.R.color.transparent);
        ((EditText) vHdrRow.findViewById(R.id.txt_qty)).setEnabled(false);
        ((EditText) vHdrRow.findViewById(R.id.txt_rate)).setEnabled(false);
        ((EditText) vHdrRow.findViewById(R.id.txt_qty)).setBackgroundResource(
                android.R.color.transparent);
        ((EditText) vHdrRow.findViewById(R.id.txt_rate)).setBackgroundResource(
                android.R.color.transparent);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout) findViewById(R.id.lyt_order_hdr)).addView(vHdrRow, params);
        // Without scheme lock 1 the scheme column, its header and the scheme filter checkbox are
        // all hidden.
        if (schemeLock != 1) {
            ((TextView) vHdrRow.findViewById(R.id.tv_scheme)).setVisibility(View.GONE);
            chk_scheme.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_sch_head2)).setVisibility(View.GONE);
        }
        fadeIn = AnimationUtils.loadAnimation(OrderEntryAct.this, R.anim.fade_in);
        translate = AnimationUtils.loadAnimation(OrderEntryAct.this, R.anim.tablerow_anim);
        tbRowFadeIn = AnimationUtils.loadAnimation(OrderEntryAct.this, R.anim.tbrow_fade_in);
        lytFrame = (FrameLayout) findViewById(R.id.frame);
    }

    /**
     * Shows a dialog and forces its window fullscreen, using the window flag before Jelly Bean and
     * system UI visibility from then on.
     */
    private void showAlert(AlertDialog dialog) {
        dialog.show();
        // The flags are applied after show(), because the decor view exists only once the dialog
        // is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Saves the order with action "SAV" (save or unconfirm) or "CNF" (confirm). It validates rows,
     * writes the order, then shows a result dialog that collects remarks and the approval flag and
     * leads either to a fresh order or back to the order list.
     */
    private void saveOrder(final String action) {
        Log.i("saveOrder", "action : " + action);
        // verifyDataForNewRow shows its own dialog for a quantity that breaks the min or max rule;
        // other failures return silently here.
        if (!verifyDataForNewRow()) return;

        // Read from the button text before anything changes: an order opened as CNF shows
        // "Unconfirm", and saving it as SAV is reported as unconfirmed.
        final boolean unConfirm = btnConfirm.getText().toString().equalsIgnoreCase("Unconfirm");
        try {
            btnSave.setEnabled(false);
            btnConfirm.setEnabled(false);
            ORD.status = action;
            // Any action other than "SAV" is treated as confirmed for the server status.
            ORD.serverStatus = (action.equalsIgnoreCase("SAV")) ? Order.SAV : Order.CNF;

            // Reaching this check requires at least one row, a non-zero quantity on each row, and
            // valid rates on all of them.
            if (!verifyDataForSaving()) {
                ToolBox.playSound(OrderEntryAct.this, "error");
                dialog = new AlertDialog.Builder(OrderEntryAct.this)
                        .setTitle("LiveOrder")
                        .setMessage("Order not saved, recheck order details.")
                        .setIcon(R.drawable.app_icon)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                closeCustDrawer();
                            }
                        })
                        .create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                dialog.getWindow().setAttributes(params);
                dialog.show();
            } else {
                // The location is captured at save time, not at order creation.
                ORD.loc = getBestLocation();
                String result;
                String msg;
                // Multi-firm confirmations go through splitAndConfirm. A result containing "&" is
                // read as several joined order numbers, and the message lists them.
                if (App.isMultiFirm && action.equals("CNF")) {
                    Log.e("TEST", "LiveOrderApp.isMultiFirm && action.equals(CNF)");
                    db.open();
                    result = ToolBox.splitAndConfirm(ORD, db);
                    db.close();

                    // Example: a result of "101&102" gives "Order split and confirmed as Order no
                    // 101&102".
                    if (result.contains("&")) msg = "Order split and confirmed as Order no " + result;
                    else msg = "Order no. " + ORD.tempOrderNo + " confirmed.";
                } else {
                    Log.e("TEST", "NOT LiveOrderApp.isMultiFirm && action.equals(CNF)");
                    Log.e("SMAN2", ORD.smanCode + "-");

                    // All other saves go through insertOrder. For SAV the message distinguishes a
                    // plain save from an unconfirm.
                    db.open();
                    result = db.insertOrder(ORD);
                    db.close();
                    if (action.equals("SAV")) {
                        if (unConfirm)
                            msg = "Order no. " + ORD.tempOrderNo + " unconfirmed.";
                        else
                            msg = "Order no. " + ORD.tempOrderNo + " saved.";
                    } else {
                        msg = "Order no. " + ORD.tempOrderNo + " confirmed.";
                    }
                }

                // Any result containing "erR" is treated as a failed write, and only an error
                // dialog is shown.
                if (result.contains("erR")) {
                    ToolBox.playSound(OrderEntryAct.this, "error");
                    dialog = new AlertDialog.Builder(OrderEntryAct.this).setTitle("LiveOrder")
                            .setMessage("Error while saving. Please contact support.")
                            .setIcon(R.drawable.app_icon).setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.gravity = Gravity.RIGHT | Gravity.CENTER;
                    dialog.getWindow().setAttributes(params);
                    dialog.show();
                } else {
                    // The order is marked saved before the dialog, so backing out afterwards does
                    // not prompt again.
                    savedStatus = true;

                    ToolBox.playSound(OrderEntryAct.this, "saved");
                    AlertDialog.Builder alertDLG = new AlertDialog.Builder(OrderEntryAct.this);
                    alertDLG.setTitle("LiveOrder");
                    alertDLG.setMessage(msg);
                    alertDLG.setIcon(R.drawable.app_icon);
                    alertDLG.setCancelable(false);

                    LinearLayout lytRemarksParent = new LinearLayout(OrderEntryAct.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Both views share this one params object, so each later setMargins call
                    // changes the margins of both the remarks box and the checkbox.
                    params.setMargins(15, 0, 15, 0);
                    final EditText txtRemarks = new EditText(OrderEntryAct.this);
                    txtRemarks.setLayoutParams(params);
                    txtRemarks.setHint("Remarks");
                    txtRemarks.setSingleLine(false);
                    txtRemarks.setText(ORD.remark);
                    txtRemarks.setSelectAllOnFocus(true);
                    params.setMargins(20, 0, 20, 0);
                    final CheckBox chkApprove = new CheckBox(OrderEntryAct.this);
                    chkApprove.setLayoutParams(params);
                    chkApprove.setText("To Be Verified");
                    // With rate editing allowed, the approval box is forced on and locked, so
                    // every such order is stored with n_approve "0".
                    if (rateEdit) {
                        chkApprove.setChecked(true);
                        chkApprove.setEnabled(false);
                    }

                    // A plain save shows the remark box and approval checkbox in a vertical
                    // layout; an unconfirm shows neither.
                    if (action.equals("SAV") && !unConfirm) {
                        lytRemarksParent.setOrientation(LinearLayout.VERTICAL);
                        lytRemarksParent.addView(txtRemarks);
                        lytRemarksParent.addView(chkApprove);
                        alertDLG.setView(lytRemarksParent);
                    }


                    // Confirmation shows the same fields and adds a SEND button that stores the
                    // remark and approval flag, then uploads this order through SendOrders.
                    if (action.equals("CNF")) {
                        alertDLG.setMessage(msg + " Touch SEND to sync order with server.");
                        params.setMargins(0, 0, 0, 0);
                        lytRemarksParent.addView(txtRemarks);
                        lytRemarksParent.addView(chkApprove);
                        alertDLG.setView(lytRemarksParent);
                        alertDLG.setNeutralButton(
                                "SEND",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        db.open();
                                        // The approval checkbox maps inversely: checked writes
                                        // "0", unchecked writes "1".
                                        db.updateData("tbl_orders", new String[]{
                                                        "c_remark", "n_approve"},
                                                new String[]{
                                                        txtRemarks.getText().toString(),
                                                        (chkApprove.isChecked()) ? "0" : "1"},
                                                "n_temp_orderNo = " + ORD.tempOrderNo);
                                        db.close();
                                        new SendOrders()
                                                .execute(new String[]{ORD.tempOrderNo});
                                    }
                                });
                    }


                    alertDLG.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // After an unconfirm, OK only redisplays the order now in SAV
                                    // state. The remark is not written and no new order is
                                    // started.
                                    if (unConfirm) {
                                        openOrder();
                                        return;
                                    }
                                    db.open();
                                    if (action.equals("SAV")) {
                                        Log.e("saveOrder", "saving remark");
                                        db.updateData("tbl_orders", new String[]{
                                                        "c_remark", "n_approve"}, new String[]{
                                                        txtRemarks.getText().toString(),
                                                        (chkApprove.isChecked()) ? "0" : "1"},
                                                "n_temp_orderNo = " + ORD.tempOrderNo);
                                    } else if (action.equals("CNF")) {
                                        db.updateData("tbl_orders", new String[]{
                                                        "c_remark", "n_approve"},
                                                new String[]{
                                                        txtRemarks.getText().toString(),
                                                        (chkApprove.isChecked()) ? "0" : "1"},
                                                "n_temp_orderNo = " + ORD.tempOrderNo);
                                    }
                                    db.close();
                                    // In new-order mode, OK refreshes the customer list (its order
                                    // flags may have changed) and starts a blank order. When
                                    // opened from the order list, it returns there.
                                    if (intentAction == 0) {
                                        fillChemList();
                                        ORD = new Order();
                                        chemChange = false; // a customer change of the last order must not keep the next one from its own number
                                        openOrder();
                                        openCustDrawer();
                                    } else {
                                        startActivity(new Intent(
                                                OrderEntryAct.this,
                                                OrderListAct.class));
                                        finish();
                                    }

                                }
                            });


                    // The keyboard is kept hidden when the dialog opens, so it does not cover the
                    // message; pan mode keeps the remarks box in view once focused.
                    AlertDialog ad = alertDLG.create();
                    ad.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams windowParams = ad.getWindow().getAttributes();
                    windowParams.gravity = Gravity.RIGHT | Gravity.CENTER;
                    ad.getWindow().setAttributes(windowParams);
                    ad.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToolBox.playSound(OrderEntryAct.this, "error");
            dialog = new AlertDialog.Builder(OrderEntryAct.this).setTitle("LiveOrder")
                    .setMessage("Error while saving. Please contact support.")
                    .setIcon(R.drawable.app_icon).setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.RIGHT | Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            dialog.show();
        } finally {
            // Runs on every path, including validation failure and exceptions: the buttons come
            // back and the temp cache is emptied. Development builds also export the database
            // through pullDB.
            btnSave.setEnabled(true);
            btnConfirm.setEnabled(true);
            clearCache();
            if (App.isDevVersion) ToolBox.pullDB(OrderEntryAct.this);
        }
    }

    /**
     * Saving requires a non-empty order in which every row has a non-zero quantity and a rate that
     * passes rateInvalid for rateEditPerc.
     */
    private boolean verifyDataForSaving() {
        if (ORD.getSize() == 0) return false;
        for (int i = 0; i < ORD.getSize(); i++) {
            if (ORD.getItemAt(i).qty == 0) return false;
            if (ORD.getItemAt(i).rateInvalid(rateEditPerc)) return false;
        }
        return true;
    }

    /**
     * Routes all header and footer button clicks to mClickListener, and attaches the few listeners
     * that need their own logic.
     */
    private void setLayoutListeners() {
        lytLockDet.setOnClickListener(mClickListener);
        btnSave.setOnClickListener(mClickListener);
        btnConfirm.setOnClickListener(mClickListener);
        btnCancel.setOnClickListener(mClickListener);
        ibBack.setOnClickListener(mClickListener);
        ibMenu.setOnClickListener(mClickListener);
        ibConfirm.setOnClickListener(mClickListener);
        ibSave.setOnClickListener(mClickListener);
        ib_addRow.setOnClickListener(mClickListener);
        tvShipCode.setOnClickListener(mClickListener);
        tvSman.setOnClickListener(mClickListener);

        // The fast-order choice is saved at once, so initializeViews restores it on the next
        // launch.
        chkFastOrder.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean chk) {
                        sPref.edit().putBoolean("FastOrder", chk).commit();
                    }
                });

        tv_chemistName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // For an editable order with the item drawer closed, the customer drawer is made
                // visible again, since it may have been hidden when an existing order was opened.
                // openCustDrawer then runs whichever branch was taken.
                if (!ORD.tempOrderNo.equals("")
                        && !sd_item.isOpened()
                        && (ORD.status.equals("NEW") || ORD.status
                        .equals("SAV"))) {
                    Log.e("ORDERCHANGEEEEEEEE", " HERE11111111111");
                    sd_chemist.setVisibility(View.VISIBLE);
                    openCustDrawer();
                } else if (ORD.tempOrderNo.equals("") && !sd_chemist.isOpened()) {
                    Log.e("ORDERCHANGEEEEEEEE", " HERE2222222222");
                }
                openCustDrawer();
            }
        });

        tv_chemistName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press shows the chosen customer's name, code and address. With no
                // customer yet it returns false, so the press is not consumed.
                if (!ORD.cust.code.equals("")) {
                    new AlertDialog.Builder(OrderEntryAct.this)
                            .setTitle(ORD.cust.name + " (" + ORD.cust.code + ")\n\n")
                            .setMessage(
                                    "Address : " + ORD.cust.addr1 + "," + ORD.cust.city
                                            + "\n")
                            .setIcon(R.drawable.app_icon).show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Wires the customer drawer and its search box. Typing re-queries customers on every change,
     * Done picks the first match, and the show-code box redraws rows.
     */
    private void setChemLayoutListeners() {
        sd_chemist.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                imv_hider_chem.setImageResource(R.drawable.sd_handle_open);
                tv_chemistName.setClickable(true);
            }
        });
        // Opening the drawer stops the name label from reopening it and hides the lock panel.
        sd_chemist.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                Log.v("sd_chemist", "DRAWER OPENED!!!!!");
                tv_chemistName.setClickable(false);
                txt_chemistSearch.setSelection(0, txt_chemistSearch.getText().length());
                if (lytLockDet.isShown()) lytLockDet.setVisibility(View.GONE);
                imv_hider_chem.setImageResource(R.drawable.sd_handle_close);
                // With nothing unsaved the search box gets focus and the keyboard. With unsaved
                // edits, chemChange is set instead, so the next pick changes this order's customer
                // rather than discarding the order.
                if (savedStatus) {
                    txt_chemistSearch.requestFocus();
                    showSoftKeyboard(txt_chemistSearch);
                } else {
                    if (!chemChange)
                        chemChange = true;
                }
            }
        });
        // Every text change runs a customer query synchronously on the UI thread.
        txt_chemistSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fillChemList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txt_chemistSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        txt_chemistSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or an Enter key-down from a hardware keyboard, clicks the first customer
                // in the list. The action is always consumed, so the keyboard's default handling
                // never runs.
                if (lv_chemist.getChildCount() > 0) {
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                            && (event != null && event.getAction() == KeyEvent.ACTION_DOWN))) {
                        if (lv_chemist.getAdapter().getCount() > 0)
                            lv_chemist.getAdapter().getView(0, null, null).performClick();
                    }
                }
                return true;
            }
        });
        chkShowCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chemAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Builds the quick-search dialog used when the QuickSearch preference is on: a single
     * autocomplete box whose suggestions add items directly, plus an "Item Help" button that falls
     * back to the full item drawer.
     */
    private void createItemSearchDialog() {
        LinearLayout parentLayout = new LinearLayout(OrderEntryAct.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 0, 15, 0);
        txtFilter = new CustomACTV(OrderEntryAct.this);
        txtFilter.setLayoutParams(params);
        txtFilter.setHint("Enter Item Name");
        txtFilter.setSingleLine(true);
        txtFilter.setSelectAllOnFocus(true);
        txtFilter.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        txtFilter.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // With a threshold of 20, typing alone rarely opens suggestions; onShow opens the dropdown
        // explicitly instead.
        txtFilter.setThreshold(20);
        // The adapter's filter queries tbl_item_mst by name only, so its items carry the master
        // sale rate and scheme, not customer-specific rates.
        txtFilter.setAdapter(new ItemAutoCompleteAdapter(OrderEntryAct.this, android.R.layout.simple_dropdown_item_1line));


        parentLayout.setLayoutParams(params);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        parentLayout.addView(txtFilter);

        itemSearchDialog = new AlertDialog.Builder(OrderEntryAct.this).setView(parentLayout)
                .setPositiveButton("Item Help", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        // Cancelling, by back or by the "Item Help" button, opens the item drawer and carries the
        // typed text into its search box, which triggers a filtered item query.
        itemSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                openItemDrawer();
                txt_itemSearch.setText(txtFilter.getText().toString());
            }
        });

        itemSearchDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.e("itemSearchDialog", "onShow");
                txtFilter.requestFocus();
                txtFilter.setSelection(0, txtFilter.length());
                txtFilter.showDropDown();
                // The positive button's listener is replaced after show, so clicking it cancels
                // instead of dismissing and the cancel listener above runs.
                itemSearchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemSearchDialog.cancel();
                    }
                });
            }
        });

        // The dialog is pinned to the top centre so the dropdown has room below it.
        itemSearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams alertDialogParams = itemSearchDialog.getWindow().getAttributes();
        alertDialogParams.gravity = Gravity.CENTER | Gravity.TOP;
        itemSearchDialog.getWindow().setAttributes(alertDialogParams);

    }

    /**
     * Wires the item drawer: a debounced search box, Done to add the first item, drawer open and
     * close behaviour, search-mode and help-mode pickers, and the scheme and new-item filters.
     * Each of these ends in fillItemList.
     */
    private void setItemLayoutListeners() {
        txt_itemSearch.addTextChangedListener(new TextWatcher() {
            // Per-watcher handler and task used to debounce item queries.
            Handler mHandler = new Handler();
            Runnable mFilterTask = new Runnable() {
                public void run() {
                    fillItemList();
                }
            };

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mHandler.removeCallbacks(mFilterTask);
                // Each keystroke cancels the pending query and reschedules it after
                // ItemFilterDelay milliseconds, default 0. Example: with 300, typing three letters
                // within 300 ms runs one query for the full text.
                long delay = Long.parseLong(sPref.getString("ItemFilterDelay", "0"));
                mHandler.postDelayed(mFilterTask, delay);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        txt_itemSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // Done, or an Enter key-down, adds the first listed item by clicking a freshly built row
        // 0. Consumed either way.
        txt_itemSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                if (lv_item.getChildCount() > 0) {
                    if ((actionId == EditorInfo.IME_ACTION_DONE)
                            || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                            && (event != null && event.getAction() == KeyEvent.ACTION_DOWN))) {
                        if (lv_item.getAdapter().getCount() > 0)
                            lv_item.getAdapter().getView(0, null, null).performClick();
                    }
                }
                return true;
            }
        });
        // While the item drawer is open the customer drawer is hidden and the item drawer is
        // locked, so it cannot be dragged shut; a tap on the dim background or back closes it.
        sd_item.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                Log.i("setOnDrawerOpenListener", "SD OPEN!!");
                sd_chemist.setVisibility(View.GONE);
                sd_item.lock();
                txt_itemSearch.requestFocus();
                showSoftKeyboard(txt_itemSearch);
                vSdItemBg.setVisibility(View.VISIBLE);
            }
        });
        // On close the customer drawer returns only in new-order mode, and any row selected for
        // replacement is cleared, so the next pick appends instead of replacing.
        sd_item.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                Log.i("sd", "SD CLOSED!!");
                if (intentAction == 0)
                    sd_chemist.setVisibility(View.VISIBLE);
                sd_item.unlock();
                clearOrderItemSelection();
                vSdItemBg.setVisibility(View.GONE);
            }
        });
        vSdItemBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap outside the drawer goes through hideSoftKeyboardAndDrawer, so the first
                // tap may only hide the keyboard.
                if (sd_item.isOpened()) hideSoftKeyboardAndDrawer();
            }
        });
        tv_searchMode.setOnClickListener(new View.OnClickListener() {
            // Labels and codes are matched by index; a code is what fillItemList compares against
            // and what is stored in the SearchMode preference.
            final String[] searchModes = {"Item Name", "Item Code",
                    "Item Code+Name", "MFAC", "Content"};
            final String[] searchVal = {"IN", "IC", "ICN", "M", "C"};

            @Override
            public void onClick(View arg0) {
                dialog = new AlertDialog.Builder(OrderEntryAct.this)
                        .setTitle("Select search mode :")
                        .setItems(searchModes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!tv_searchMode.getText().toString()
                                        .equalsIgnoreCase(searchVal[which])) {
                                    tv_searchMode.setText(searchVal[which]);
                                    // Setting the label text fires the watcher below, which
                                    // re-runs the item query. Choosing the current mode again
                                    // changes nothing.
                                    sPref.edit().putString("SearchMode", searchVal[which]).apply();
                                }
                            }
                        }).create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // setting dialog to the right side ,center of screen
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                dialog.getWindow().setAttributes(params);
                dialog.show();
            }
        });

        // Any change to the mode label, whether from the picker or loadStateBundle, refreshes the
        // item list.
        tv_searchMode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fillItemList();
            }
        });
        // Both filters add conditions to the query in every help mode except the cached full-list
        // case, which is bypassed whenever either is checked.
        chk_scheme.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean chk) {
                        fillItemList();
                    }
                });

        chk_newItems.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean chk) {
                        fillItemList();
                    }
                });

        // Chooses which item source fillItemList uses. The label text itself is the state
        // fillItemList checks, so these strings must match the ones compared there.
        ib_helpMode.setOnClickListener(new View.OnClickListener() {
            final String[] helpModes = {"Item Help",
                    "Favourite Item Help", "Neighborhood Item Help"};

            @Override
            public void onClick(View arg0) {
                Log.v("ib_helpMode", " clicked");
                dialog = new AlertDialog.Builder(OrderEntryAct.this).setTitle(
                        "Select search mode :").setIcon(R.drawable.app_icon).setItems(
                        helpModes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v("onClick", which + " clicked");
                                // Favourite help is allowed only when the firm row's c_fav_flag is
                                // "F"; otherwise a notice is shown and the mode is left unchanged.
                                if (which == 1) {
                                    db.open();
                                    List<String[]> userData = db.getUserData("select c_fav_flag from tbl_firm_mst where " + firmCondn);
                                    db.close();
                                    // An empty result also counts as not enabled.
                                    if (userData.size() > 0 && userData.get(0)[0].equalsIgnoreCase("F")) {
                                        if (!tv_helpMode.getText().toString()
                                                .equalsIgnoreCase(helpModes[which])) {
                                            tv_helpMode.setText(helpModes[which]);
                                            txt_itemSearch.setHint("Search Fav. Items");
                                            fillItemList();
                                        }
                                    } else {
                                        new AlertDialog.Builder(OrderEntryAct.this)
                                                .setTitle("Attention!")
                                                .setMessage("Feature not enabled, please contact support.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        }
                                                ).show();
                                    }
                                } else {
                                    if (!tv_helpMode.getText().toString()
                                            .equalsIgnoreCase(helpModes[which])) {
                                        tv_helpMode.setText(helpModes[which]);
                                        if (which == 0)
                                            txt_itemSearch.setHint("Search Item");
                                        else
                                            txt_itemSearch.setHint("Search NH Items");
                                        fillItemList();
                                    }
                                }
                            }
                        }).create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // setting dialog to the right side ,center of screen
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                dialog.getWindow().setAttributes(params);
                dialog.show();
            }
        });

    }

    /**
     * Back first closes an open item drawer. Otherwise it leaves at once if nothing is unsaved, or
     * asks whether to save, stay or discard.
     */
    @Override
    public void onBackPressed() {
        if (sd_item.isOpened()) {
            hideSoftKeyboardAndDrawer();
            return;
        }
        // The destination follows the entry mode: new-order mode returns to HomeAct, editing
        // returns to OrderListAct.
        if (savedStatus) {
            startActivity((intentAction == 0) ? new Intent(OrderEntryAct.this, HomeAct.class)
                    : new Intent(OrderEntryAct.this, OrderListAct.class));
            finish();
        } else {
            AlertDialog ad = new AlertDialog.Builder(OrderEntryAct.this)
                    .setTitle("Attention!")
                    .setMessage("Save the current order?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    saveOrder("SAV");
                                }
                            })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .setNeutralButton("Discard changes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Orders with more than five rows need a second confirmation
                                    // before discarding; five or fewer leave immediately.
                                    if (ORD.getSize() > 5) {
                                        new AlertDialog.Builder(OrderEntryAct.this)
                                                .setTitle("Attention!")
                                                .setMessage(
                                                        "Order contains " + ORD.getSize()
                                                                + " items. Are you sure you want to discard?")
                                                .setPositiveButton("Discard Changes",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                startActivity((intentAction == 0) ? new Intent(
                                                                        OrderEntryAct.this, HomeAct.class)
                                                                        : new Intent(OrderEntryAct.this, OrderListAct.class));
                                                                finish();
                                                            }
                                                        })
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        }).show();
                                    } else {
                                        startActivity((intentAction == 0) ? new Intent(OrderEntryAct.this, HomeAct.class)
                                                : new Intent(OrderEntryAct.this, OrderListAct.class));
                                        finish();
                                    }
                                }
                            }).create();
            ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = ad.getWindow().getAttributes();
            params.gravity = Gravity.LEFT | Gravity.CENTER;
            ad.getWindow().setAttributes(params);
            ad.show();
        }
    }

    /**
     * Re-queries up to the customers matching the search text and refreshes the adapter and the
     * empty-list notice.
     */
    private void fillChemList() {
        String keyword = txt_chemistSearch.getText().toString();
        // Spaces become SQL wildcards and single quotes are doubled. Example: "city med" becomes
        // "city%med" and matches names like "CITY CARE MEDICALS".
        keyword = keyword.replace(" ", "%").trim().replace("'", "\'\'");

        if (lv_chemist.getAdapter() == null)
            lv_chemist.setAdapter(chemAdapter);

        chem_temp.clear();

        // A prefix match on either c_multi_search or c_code.
        String sql = "(chem.c_multi_search like '" + keyword
                + "%' or chem.c_code like '" + keyword + "%')";

        // An area filter applies only when App.areaCode is set and is not the catch-all "%".
        if (App.areaCode != null && !App.areaCode.equalsIgnoreCase("%"))
            sql += " and (chem.c_area_code like '" + App.areaCode + "')";

        sql += " and chem." + firmCondn;
        db.open();
        // The result replaces chem_temp entirely, so the clear above only matters if this call
        // throws.
        chem_temp = db.getCustList(sql, 0, 100);
        db.close();
        // tv_noChem is shown exactly when the query returned no rows.
        tv_noChem.setVisibility((chem_temp.size() == 0) ? View.VISIBLE : View.GONE);
        chemAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over chem_temp. Each row's click chooses that customer for the order, and a long
     * click lists that customer's existing orders.
     */
    private class ListAdapterChem extends BaseAdapter {
        @Override
        public int getCount() {
            return chem_temp.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself; no caller here looks up rows through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their holder in the view tag. Click listeners are re-attached on
         * every bind so they capture the current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ChemViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listrow_chemist, null);
                holder = new ChemViewHolder();
                holder.ivOrderFlag = (ImageView) convertView.findViewById(R.id.listrow_chemist_iv_orders);
                holder.tvChemName = (TextView) convertView.findViewById(R.id.listrow_chemist_tv_chemistName);

                holder.tvCity = (TextView) convertView.findViewById(R.id.listrow_chemist_tv_chemistCity);
                holder.tvAddr2 = (TextView) convertView.findViewById(R.id.listrow_chemist_tv_chemistAddr2);
                holder.tvAddr1 = (TextView) convertView.findViewById(R.id.listrow_chemist_tv_chemistAddr1);
                convertView.setTag(holder);
            } else {
                holder = (ChemViewHolder) convertView.getTag();
            }

            // Appends the customer code in parentheses when the show-code box is checked; toggling
            // it calls notifyDataSetChanged to redraw.
            if (chkShowCode.isChecked()) {
                holder.tvChemName.setText(chem_temp.get(position).name
                        + " (" + chem_temp.get(position).code + ")");
            } else {
                holder.tvChemName.setText(chem_temp.get(position).name);
            }
            holder.tvCity.setText(chem_temp.get(position).city);
            holder.tvAddr2.setText(chem_temp.get(position).addr2);
            holder.tvAddr1.setText(chem_temp.get(position).addr1);

            // Selecting the text views enables marquee scrolling of long names and addresses.
            holder.tvChemName.setSelected(true);
            holder.tvCity.setSelected(true);
            holder.tvAddr2.setSelected(true);
            holder.tvAddr1.setSelected(true);

            if (chem_temp.get(position).orderExists) {
                holder.ivOrderFlag.setImageResource(R.drawable.chemist_order_not_empty);
            } else {
                holder.ivOrderFlag.setImageResource(R.drawable.chemist_order_empty);
            }
            // Picking a customer: set up the order's customer, reload rates, check license,
            // balance and ship codes, then either open the order or ask for a ship code.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // With chemChange the current order keeps its number and rows and is only
                    // marked unsaved. Otherwise a new Order is created with the next free temp
                    // number.
                    if (chemChange) {
                        savedStatus = false;
                    } else {
                        ORD = new Order();
                        ORD.tempOrderNo = getTempOrderNum();
                    }
                    ORD.cust = chem_temp.get(position);
                    // Must precede fillItemList, which reloads the base list only when it is
                    // empty.
                    baseItemList.clear(); // the untyped list carries this customer's rates

                    fillItemList();
                    db.open();
                    // An expired license shows a dialog and returns at once, before the ship
                    // count, balance, drawer close and salesman steps below.
                    if (!liscenceDateCheck(chem_temp.get(position).code)) {
                        AlertDialog alert = new AlertDialog.Builder(OrderEntryAct.this)
                                .setTitle("Attention!")
                                .setMessage("Customer drug license is expired !")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) { }
                                        }).create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                        // setting dialog to the left side ,center of screen
                        params.gravity = Gravity.LEFT | Gravity.CENTER;

                        alert.getWindow().setAttributes(params);
                        alert.show();
                        return;
                    }

                    // The ship-code count decides between going straight to the order (0) and
                    // showing the ship-code picker.
                    int shipCnt = db.getUserData("select c_ship_code from tbl_ship_det where c_code = '" + chem_temp.get(position).code + "' and " + firmCondn).size();
                    String balQry = "select ifnull(sum(n_bal),0) from tbl_pending_bills where c_cust_code = '"
                            + chem_temp.get(
                            position).code
                            + "' and " + firmCondn;
                    // Balance is the sum of pending bills for this customer, 0 when none.
                    ORD.chemBalAmt = db.getUserData(balQry).get(0)[0];
                    db.close();
                    closeCustDrawer();
                    sd_chemist.unlock();
                    // When editing an existing order the customer drawer is hidden again after the
                    // pick.
                    if (intentAction != 0) sd_chemist.setVisibility(View.GONE);

                    // Without ship codes the lock status panel is filled in the background, and a
                    // locked customer gets a warning that does not stop the order.
                    if (shipCnt == 0) {
                        showLockDet(chem_temp.get(position).code);

                        if (chem_temp.get(position).lock == 1) {
                            AlertDialog alert = new AlertDialog.Builder(OrderEntryAct.this)
                                    .setTitle("Attention!")
                                    .setMessage("Customer is locked")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }).create();
                            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                            params.gravity = Gravity.LEFT | Gravity.CENTER;
                            alert.getWindow().setAttributes(params);
                            alert.show();
                        }

                        // When salesman change is allowed, the DefaultSmanCode preference wins
                        // over the customer's own salesman, which is used only as its default.
                        ORD.smanCode = (App.smanChangeable) ? sPref.getString("DefaultSmanCode", chem_temp.get(position).smanCode) : chem_temp.get(position).smanCode;

                        openOrder();
                        // A brand-new order opens the item picker at once; a customer change on an
                        // existing order does not.
                        if (!chemChange) ib_addRow.performClick();
                    } else {
                        // The ship-code path sets the salesman, opens the order and may open the
                        // item picker inside its own dialog callback.
                        showShipSelection(chem_temp.get(position).code);
                    }
                    // A non-empty customer remark is shown after the other steps, even when a ship
                    // code is still being chosen.
                    if (chem_temp.get(position).chemRemark != null
                            && !chem_temp.get(position).chemRemark.equalsIgnoreCase("")) {
                        AlertDialog alert = new AlertDialog.Builder(OrderEntryAct.this)
                                .setTitle("Message")
                                .setMessage(chem_temp.get(position).chemRemark)
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                        // setting dialog to the left side ,center of screen
                        params.gravity = Gravity.LEFT | Gravity.CENTER;
                        alert.getWindow().setAttributes(params);
                        alert.show();
                    }
                }

            });
            convertView
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        public boolean onLongClick(View arg0) {
                            // The order list is available only for customers flagged with orders,
                            // and not while re-pointing an order, so choosing one cannot abandon
                            // an order being edited.
                            if (!chemChange
                                    && chem_temp.get(position).orderExists) {
                                db.open();
                                final List<String[]> orderList = db
                                        .getUserData("tbl_orders",
                                                new String[]{
                                                        "n_temp_orderNo",
                                                        "n_orderNo",
                                                        "c_status"},
                                                "c_chem_code = '"
                                                        + chem_temp.get(position).code
                                                        + "' and " + firmCondn,
                                                null);
                                db.close();
                                String[] orders = new String[orderList.size()];
                                for (int i = 0; i < orderList.size(); i++) {
                                    // Sent orders are labelled with the server order number,
                                    // others with the temp number, each followed by the status,
                                    // e.g. "57(SAV)".
                                    if (orderList.get(i)[2].equalsIgnoreCase("SNT"))
                                        orders[i] = orderList.get(i)[1] + "("
                                                + orderList.get(i)[2] + ")";
                                    else
                                        orders[i] = orderList.get(i)[0] + "("
                                                + orderList.get(i)[2] + ")";
                                }

                                dialog = new AlertDialog.Builder(OrderEntryAct.this)
                                        .setTitle("Orders from Chemist :")
                                        .setIcon(R.drawable.app_icon)
                                        .setItems(orders,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The chosen order is loaded by temp number,
                                                        // regardless of which number its label shows.
                                                        ORD = new Order(orderList.get(which)[0], false);
                                                        baseItemList.clear(); // the untyped list carries this order's customer rates
                                                        fillItemList();
                                                        openOrder();
                                                    }
                                                }).create();

                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                                params.gravity = Gravity.LEFT | Gravity.CENTER;
                                dialog.getWindow().setAttributes(params);
                                dialog.show();
                            }
                            return true;
                        }
                    });
            return convertView;
        }
    }

    /**
     * Caches a customer row's views so recycled rows skip findViewById.
     */
    static class ChemViewHolder {
        ImageView ivOrderFlag;
        TextView tvChemName, tvAddr1, tvAddr2, tvCity;
    }

    /**
     * Rebuilds itemList for the drawer according to the help mode, search mode, keyword and
     * filters. The four sources are: the cached full list, a master search, items ordered by
     * neighbouring customers, and the customer's favourites.
     */
    private void fillItemList() {
        String keyword = txt_itemSearch.getText().toString();
        Log.i("fillItemList ",
                "keyword : _" + keyword + "_ length :" + keyword.length());
        // Spaces become wildcards and quotes are doubled. Example: "para 500" becomes "para%500"
        // and, with the trailing %, matches "PARA TAB 500MG".
        keyword = keyword.replace(" ", "%").replace("'", "\'\'");
        String sql;
        itemList.clear();
        // Each refresh scrolls the wide item table back to its first column.
        hsv_itemList.fullScroll(HorizontalScrollView.FOCUS_LEFT);

        // The cached path applies only to plain Item Help with an empty keyword and both filters
        // off.
        if (tv_helpMode.getText().toString().equalsIgnoreCase("Item Help")
                && keyword.equalsIgnoreCase("") && !chk_scheme.isChecked() && !chk_newItems.isChecked()) {

            hdFreq.setVisibility(View.GONE);
            hdTotOrdQty.setVisibility(View.GONE);
            // The base list is queried only when empty. Clearing it on a customer or order change
            // is what brings in the new customer's rates.
            if (baseItemList.size() == 0) {
                // The ORD null checks matter here because onCreate calls fillItemList before
                // assigning ORD; a null ORD gives blank category and customer codes.
                String custCC = ((ORD != null) ? ORD.cust.custCatCode : "");
                String cond = firmCondn.replace("c_firm_code", "mst.c_firm_code");
                // The rate column prefers the customer's special rate, then the customer-category
                // rate, then the master sale rate, then "0". The scheme prefers the category
                // scheme, then the item's own, then an empty string.
                sql = "select mst.c_name, mst.c_code, mst.c_pack, mst.c_mfac_name, mst.c_mfac_code, " +
                        " IFNULL( IFNULL( IFNULL( sp.n_special_rate, custcat.n_special_rate),mst.n_sale_rate ) ,'0' ), mst.n_mrp, mst.n_ret_margin, " +
                        "IFNULL( IFNULL( sch.c_scheme, mst.c_scheme) , '' )," +
                        "mst. n_qty, mst.n_min_stock,mst.n_tax, mst.c_item_content, mst.c_firm_code, mst.n_qty_per_box, mst.c_image_link, mst.n_disc_rate, mst.n_max_disc," +
                        "mst.n_min_sale_qty,mst.n_max_sale_qty,'','' , mst.n_DPCO" +
                        " from tbl_item_mst mst" +
                        " LEFT OUTER JOIN tbl_scheme_mst sch " +
                        " on (mst.c_code = sch.c_code and mst.c_firm_code = sch.c_firm_code " +
                        " and sch.c_sch_cat_code = '" + custCC + "' )" +
                        " LEFT OUTER JOIN tbl_special_rate_mst sp on (mst.c_code = sp.c_item_code and " +
                        " mst.c_firm_code = sp.c_firm_code and sp.c_cust_code =  '" + ((ORD != null) ? ORD.cust.code : "") + "' ) " +
                        " LEFT OUTER JOIN  tbl_cust_cat_rate_mst custcat on ( custcat.c_cust_cat_code = '" + custCC +
                        "' and custcat.c_firm_code = mst.c_firm_code and custcat.c_item_code = mst.c_code ) " +
                        "where " + cond +
                        " limit " + itemLoadCount;

                db.open();
                // The adapter is reattached here, not just notified, so the list rebinds fully to
                // the new rows.
                baseItemList = db.getItemList(sql);
                db.close();

                itemList.clear();
                itemList.addAll(baseItemList);
                lv_item.setAdapter(itemAdapter);
                Log.i("fillItemList ", "Items FILLED");

                if (sd_item.isOpened()) txt_itemSearch.requestFocus();
            } else {
                // Reuses the cached list without a query. For example, after clearing a keyword
                // the full list returns instantly.
                Log.e("fillItemList", "FETCHING FROM PRELOADED MST");
                itemList.clear();
                itemList.addAll(baseItemList);
                itemAdapter.notifyDataSetChanged();
                if (sd_item.isOpened()) {
                    txt_itemSearch.requestFocus();
                    txt_itemSearch.setSelection(txt_itemSearch.getText().length());
                }
            }
        } else if (tv_helpMode.getText().toString().equalsIgnoreCase("Item Help")) {
            // Master search: the keyword is matched according to the search mode, then the scheme
            // and new-item filters narrow the result.
            hdFreq.setVisibility(View.GONE);
            hdTotOrdQty.setVisibility(View.GONE);
            Log.e("fillItemList ", "ITEM HELP");

            String condition = "";
            // IN and IC are name or code prefixes. ICN is an exact code or name prefix. M is a
            // manufacturer name prefix or exact code. C is a content prefix. Any other mode leaves
            // the condition empty.
            if (tv_searchMode.getText().toString().equalsIgnoreCase("IN")) {
                condition = "(mst.c_name like '" + keyword + "%')";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("IC")) {
                condition = "(mst.c_code like '" + keyword + "%')";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("ICN")) {
                condition = "(mst.c_code = '" + keyword + "' OR mst.c_name like '" + keyword + "%' )";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("M")) {
                condition = "(mst.c_mfac_name like '" + keyword + "%' OR mst.c_mfac_code = '" + keyword + "') ";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("C")) {
                condition = "(mst.c_item_content like '" + keyword + "%')";
            }

            // An item counts as scheme-bearing when either the master or the category scheme is
            // non-empty.
            if (chk_scheme.isChecked()) condition += " and (mst.c_scheme <> ''" + " OR sch.c_scheme <> '' )";
            // New items are those whose master date is fewer than newItemDays days before now,
            // computed with julianday differences.
            if (chk_newItems.isChecked()) condition += " and (julianday('now') - julianday(mst.d_date)) < " + newItemDays;
            Log.i("fillItemList", "whereCondn :" + condition);

            String custCC = ORD.cust.custCatCode;
            String cond = firmCondn.replace("c_firm_code", "mst.c_firm_code");
            // Ordered by code in IC mode and by name otherwise. M mode drops the LIMIT so a
            // manufacturer's whole range is listed.
            sql = "SELECT mst.c_name, mst.c_code, mst.c_pack, mst.c_mfac_name, mst.c_mfac_code,  " +
                    " IFNULL( IFNULL( IFNULL( sp.n_special_rate, custcat.n_special_rate),mst.n_sale_rate),'0'), mst.n_mrp, mst.n_ret_margin, " +
                    "IFNULL(IFNULL(sch.c_scheme,mst.c_scheme),'')," +
                    " mst.n_qty, mst.n_min_stock,mst.n_tax, mst.c_item_content, mst.c_firm_code," +
                    " mst.n_qty_per_box, mst.c_image_link, mst.n_disc_rate, mst.n_max_disc,mst.n_min_sale_qty,mst.n_max_sale_qty,''," +
                    "''  ,mst.n_DPCO" +
                    " FROM tbl_item_mst mst" +
                    " LEFT OUTER JOIN tbl_scheme_mst sch " +
                    " on (mst.c_code = sch.c_code and mst.c_firm_code = sch.c_firm_code " +
                    " and sch.c_sch_cat_code = '" + custCC + "' )" +
                    "  LEFT OUTER JOIN tbl_special_rate_mst sp" +
                    " on (mst.c_code = sp.c_item_code and " +
                    " mst.c_firm_code = sp.c_firm_code and sp.c_cust_code =  '" + ((ORD == null) ? "" : ORD.cust.code) + "' ) " +
                    " LEFT OUTER JOIN  tbl_cust_cat_rate_mst custcat on ( custcat.c_cust_cat_code = '" + custCC +
                    "' and custcat.c_firm_code = mst.c_firm_code and custcat.c_item_code = mst.c_code )" +
                    " WHERE " + condition + " and " + cond +
                    " ORDER BY " + ((tv_searchMode.getText().toString().equalsIgnoreCase("IC")) ? "mst.c_code" : "mst.c_name") +
                    " " + ((tv_searchMode.getText().toString().equalsIgnoreCase("M")) ? "" : "LIMIT " + itemLoadCount);

            db.open();
            // Unlike the cached branch, the result replaces itemList by reference and the adapter
            // is only notified.
            itemList = db.getItemList(sql);
            db.close();

            Log.e("fillItemList", "loaded from db");
            itemAdapter.notifyDataSetChanged();
            if (sd_item.isOpened()) {
                txt_itemSearch.requestFocus();
                txt_itemSearch.setSelection(txt_itemSearch.getText().length());
            }
        } else if (tv_helpMode.getText().toString().equalsIgnoreCase("Neighborhood Item Help")) {
            // Neighbourhood help lists items that appear in orders from customers mapped to this
            // customer in tbl_nh_map.
            Log.e("fillItemList ", "Neighborhood HELP");

            hdFreq.setVisibility(View.GONE);
            hdTotOrdQty.setVisibility(View.GONE);

            // items already in the order are excluded
            StringBuilder cond = new StringBuilder();
            // Builds the exclusion list. Example: codes A1 and B2 give "( 'A1', 'B2'", which
            // becomes " and itm_mst.c_code not in ( 'A1', 'B2')". With no rows it stays empty and
            // no exclusion is added.
            for (int i = 0; i < ORD.getSize(); i++) {
                if (i == 0) cond = new StringBuilder("(");
                if (i != 0) cond.append(",");
                cond.append(" '").append(ORD.getItemAt(i).item.code).append("'");
            }
            if (!cond.toString().equalsIgnoreCase(""))
                cond = new StringBuilder(" and itm_mst.c_code not in " + cond + ")");

            String custCC = ORD.cust.custCatCode;
            // The JOINs through order items, orders and tbl_nh_map return one row per matching
            // ordered item; there is no DISTINCT, so an item ordered several times can appear
            // several times.
            sql = "SELECT itm_mst.c_name, itm_mst.c_code, itm_mst.c_pack, " +
                    "itm_mst.c_mfac_name, itm_mst.c_mfac_code, " +
                    " IFNULL( IFNULL( IFNULL( sp.n_special_rate,  custcat.n_special_rate)," +
                    "itm_mst.n_sale_rate ) ," +
                    "'0' )," +
                    "itm_mst. n_mrp, itm_mst.n_ret_margin, " +
                    "IFNULL(IFNULL(sch.c_scheme,itm_mst.c_scheme),'')," +
                    " itm_mst.n_qty, " +
                    "itm_mst.n_min_stock," +
                    "itm_mst.n_tax, " +
                    "itm_mst.c_item_content, " +
                    "itm_mst.c_firm_code, " +
                    "itm_mst.n_qty_per_box, " +
                    "itm_mst.c_image_link, " +
                    "itm_mst.n_disc_rate, " +
                    "itm_mst.n_max_disc," +
                    "itm_mst.n_min_sale_qty," +
                    "itm_mst.n_max_sale_qty," +
                    "'',''  " +
                    ", itm_mst.n_DPCO" +
                    " FROM tbl_item_mst itm_mst" +
                    " JOIN tbl_order_items ord_itm" +
                    " on ord_itm.c_code = itm_mst.c_code" +
                    " JOIN tbl_orders ord" +
                    " on ord.n_temp_orderNo = ord_itm.n_temp_orderNo" +
                    " JOIN tbl_nh_map nh" +
                    " on nh.c_nh_code = ord.c_chem_code " +
                    " LEFT OUTER JOIN tbl_scheme_mst sch" +
                    " on (itm_mst.c_code = sch.c_code and itm_mst.c_firm_code = sch.c_firm_code " +
                    " and sch.c_sch_cat_code = '" + custCC + "' )" +
                    "  LEFT OUTER JOIN tbl_special_rate_mst sp" +
                    " on (itm_mst.c_code = sp.c_item_code and " +
                    " itm_mst.c_firm_code = sp.c_firm_code and sp.c_cust_code =  '" + ORD.cust.code + "' )" +
                    "  LEFT OUTER JOIN  tbl_cust_cat_rate_mst custcat" +
                    " on ( custcat.c_cust_cat_code = '" + custCC + "' " +
                    "and custcat.c_firm_code = itm_mst.c_firm_code and custcat.c_item_code = itm_mst.c_code )" +
                    "WHERE nh.c_cust_code = '" + ORD.cust.code + "' AND ";

            String condition = "";
            if (tv_searchMode.getText().toString().equalsIgnoreCase("IN")) {
                condition = "(itm_mst.c_name like '" + keyword + "%')";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("IC")) {
                condition = "(itm_mst.c_code like '" + keyword + "%')";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("ICN")) {
                condition = "(itm_mst.c_code = '" + keyword + "' OR itm_mst.c_name like '" + keyword + "%' )";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("M")) {
                condition = "(itm_mst.c_mfac_name like '" + keyword + "%' OR itm_mst.c_mfac_code = '" + keyword + "') ";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("C")) {
                condition = "(itm_mst.c_item_content like '" + keyword + "%')";
            }

            if (chk_scheme.isChecked()) condition += " and  (itm_mst.c_scheme <> '' OR sch.c_scheme <> '' )";
            if (chk_newItems.isChecked()) condition += " and (julianday('now') - julianday(itm_mst.d_date)) < " + newItemDays;

            // Firm condition and exclusion are appended after the mode condition, with the same
            // ordering and LIMIT rules as the master search.
            sql += condition + " and itm_mst." + firmCondn + cond +
                    " ORDER BY " + ((tv_searchMode.getText().toString().equalsIgnoreCase("IC")) ? "itm_mst.c_code" : "itm_mst.c_name") +
                    ((tv_searchMode.getText().toString().equalsIgnoreCase("M")) ? "" : " LIMIT " + itemLoadCount);
            Log.i("fillItemList", "qry :" + sql);
            db.open();
            itemList = db.getItemList(sql);
            db.close();
            itemAdapter.notifyDataSetChanged();
            if (sd_item.isOpened()) {
                txt_itemSearch.requestFocus();
                txt_itemSearch.setSelection(txt_itemSearch.getText().length());
            }
        } else if (tv_helpMode.getText().toString().equalsIgnoreCase("Favourite Item Help")) {
            // Favourite help lists the customer's items from tbl_fav_item and also fills the last
            // two item fields with its n_count and n_qty.
            Log.e("fillItemList ", "Favourite HELP");
            // The frequency and total-quantity headers are shown only in this mode, matching the
            // row columns ListAdapterItem reveals.
            hdFreq.setVisibility(View.VISIBLE);
            hdTotOrdQty.setVisibility(View.VISIBLE);

            // items already in the order are excluded
            StringBuilder cond = new StringBuilder();
            for (int i = 0; i < ORD.getSize(); i++) {
                if (i == 0) cond = new StringBuilder("(");
                if (i != 0) cond.append(",");
                cond.append(" '").append(ORD.getItemAt(i).item.code).append("'");
            }
            if (!cond.toString().equalsIgnoreCase(""))
                cond = new StringBuilder(" and itm_mst.c_code not in " + cond + ")");

            String custCC = ORD.cust.custCatCode;
            // The two trailing fav columns take the slots that the other queries fill with empty
            // strings, so getItemList reads one fixed column order for all sources.
            sql = "select itm_mst.c_name, itm_mst.c_code, itm_mst.c_pack, " +
                    "itm_mst.c_mfac_name, itm_mst.c_mfac_code, " +
                    " IFNULL( IFNULL( IFNULL( sp.n_special_rate, custcat.n_special_rate),itm_mst.n_sale_rate ) ,'0' ),itm_mst. n_mrp, itm_mst.n_ret_margin,  IFNULL(IFNULL(sch.c_scheme,itm_mst.c_scheme),'')," +
                    " itm_mst.n_qty, itm_mst.n_min_stock,itm_mst.n_tax, itm_mst.c_item_content, " +
                    "itm_mst.c_firm_code, itm_mst.n_qty_per_box, itm_mst.c_image_link, itm_mst.n_disc_rate, itm_mst.n_max_disc," +
                    "itm_mst.n_min_sale_qty,itm_mst.n_max_sale_qty, fav_itm.n_count, fav_itm.n_qty  , itm_mst.n_DPCO" +
                    " from tbl_item_mst itm_mst join tbl_fav_item fav_itm on itm_mst.c_code = fav_itm.c_code " +
                    " LEFT OUTER JOIN tbl_scheme_mst sch" +
                    " on (itm_mst.c_code = sch.c_code and itm_mst.c_firm_code = sch.c_firm_code " +
                    " and sch.c_sch_cat_code = '" + custCC + "' )" +
                    "  LEFT OUTER JOIN tbl_special_rate_mst sp on (itm_mst.c_code = sp.c_item_code and " +
                    " itm_mst.c_firm_code = sp.c_firm_code and sp.c_cust_code =  '" + ORD.cust.code + "' ) " +
                    " LEFT OUTER JOIN  tbl_cust_cat_rate_mst custcat on ( custcat.c_cust_cat_code = '" + custCC +
                    "' and custcat.c_firm_code = itm_mst.c_firm_code and custcat.c_item_code = itm_mst.c_code )" +
                    " where fav_itm.c_cust_code = '" + ORD.cust.code + "' AND ";

            String condition = "";
            if (tv_searchMode.getText().toString().equalsIgnoreCase("IN")) {
                condition = "(itm_mst.c_name like '" + keyword + "%')";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("IC")) {
                condition = "(itm_mst.c_code like '" + keyword + "%')";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("ICN")) {
                condition = "(itm_mst.c_code = '" + keyword + "' OR itm_mst.c_name like '" + keyword + "%' )";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("M")) {
                condition = "(itm_mst.c_mfac_name like '" + keyword + "%' OR itm_mst.c_mfac_code = '" + keyword + "') ";
            } else if (tv_searchMode.getText().toString().equalsIgnoreCase("C")) {
                condition = "(itm_mst.c_item_content like '" + keyword + "%')";
            }

            if (chk_scheme.isChecked()) condition += " and ( itm_mst.c_scheme <> '' OR sch.c_scheme <> '' )";
            if (chk_newItems.isChecked()) condition += " and (julianday('now') - julianday(itm_mst.d_date)) < " + newItemDays;

            sql += condition + " and itm_mst." + firmCondn + cond +
                    " ORDER BY " + ((tv_searchMode.getText().toString().equalsIgnoreCase("IC")) ? "itm_mst.c_code" : "itm_mst.c_name") +
                    ((tv_searchMode.getText().toString().equalsIgnoreCase("M")) ? "" : " LIMIT " + itemLoadCount);

            Log.i("fillItemList", "qry :" + sql);
            db.open();
            itemList = db.getItemList(sql);
            db.close();
            itemAdapter.notifyDataSetChanged();
            Log.i("fillItemList ", "Items FILLED");
            if (sd_item.isOpened()) {
                txt_itemSearch.requestFocus();
                txt_itemSearch.setSelection(txt_itemSearch.getText().length());
            }
        }
    }

    /**
     * Adapter over itemList for the item drawer. Tapping a row adds or replaces an order item, and
     * a long press opens the item's image link.
     */
    private class ListAdapterItem extends BaseAdapter {
        @Override
        public int getCount() {
            // getCount also toggles the "no items" notice and the table, so the empty state
            // follows every refresh without extra calls.
            int count = itemList.size();
            if (count == 0) {
                tv_noItem.setVisibility(View.VISIBLE);
                hsv_itemList.setVisibility(View.GONE);
            } else {
                tv_noItem.setVisibility(View.GONE);
                hsv_itemList.setVisibility(View.VISIBLE);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.listrow_item, null);

                holder = new ItemViewHolder();
                holder.tvItemName = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_itemName);
                holder.tvSOH = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Stock);
                holder.tvPack = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Pack);
                holder.tvQPB = (TextView) convertView.findViewById(R.id.listrow_item_tv_qpb);
                holder.tvItemCode = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Code);
                holder.tvMfacName = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_MFACName);
                holder.tvMfacCode = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_MFACCode);
                holder.tvRate = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Rate);
                holder.tvMRP = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_MRP);
                holder.tvMargin = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Margin);
                holder.tvScheme = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Scheme);
                holder.tvContent = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_content);
                holder.tvTax = (TextView) convertView
                        .findViewById(R.id.listrow_item_tv_Tax);
                holder.tvFreq = (TextView) convertView.findViewById(R.id.listrow_item_tv_freq);
                holder.tvTotOrdQty = (TextView) convertView.findViewById(R.id.listrow_item_tv_totOrdQty);

                // With scheme lock off, the scheme column is hidden once when the row is first
                // inflated.
                if (schemeLock != 1)
                    holder.tvScheme.setVisibility(View.GONE);

                // The holder is stored under a keyed tag rather than the default tag.
                convertView.setTag(R.id.lyt_frame, holder);
            } else {
                holder = (ItemViewHolder) convertView
                        .getTag(R.id.lyt_frame);
            }

            holder.tvItemName.setText(itemList.get(position).name);
            holder.tvPack.setText(itemList.get(position).pack);
            holder.tvQPB.setText(itemList.get(position).qtyPerBox);
            holder.tvItemCode.setText(itemList.get(position).code);
            holder.tvMfacName.setText(itemList.get(position).mfacName);
            holder.tvMfacCode.setText(itemList.get(position).mfacCode);
            holder.tvRate.setText(itemList.get(position).sRate + "");
            holder.tvMRP.setText(itemList.get(position).mrp + "");
            // Margin is shown only when showMargin is exactly 1; otherwise a dash is shown.
            holder.tvMargin.setText((showMargin == 1) ? itemList.get(position).retMargin : "-");
            holder.tvScheme.setText(itemList.get(position).scheme);
            holder.tvContent.setText(itemList.get(position).itemContent);
            holder.tvTax.setText(itemList.get(position).tax);

            holder.tvItemName.setSelected(true);
            holder.tvMfacName.setSelected(true);
            holder.tvContent.setSelected(true);

            if (tv_helpMode.getText().toString()
                    .equalsIgnoreCase("Favourite Item Help")) {
                holder.tvFreq.setVisibility(View.VISIBLE);
                holder.tvTotOrdQty.setVisibility(View.VISIBLE);
                holder.tvFreq.setText(itemList.get(position).favCount);
                holder.tvTotOrdQty.setText(itemList.get(position).favQty);
            } else {
                holder.tvFreq.setVisibility(View.GONE);
                holder.tvTotOrdQty.setVisibility(View.GONE);
            }

            // An item whose dpco field is "1" gets a yellow pack cell; the else branch resets
            // recycled rows to the normal background.
            if (itemList.get(position).dpco.equalsIgnoreCase("1")) {
                holder.tvPack.setBackgroundColor((getResources().getColor(R.color.yellow)));
            } else {
                holder.tvPack.setBackgroundColor((getResources().getColor(R.color.bg1)));
            }

            // Stock text and colour come from the item; stkColor must be a colour string that
            // Color.parseColor accepts.
            holder.tvSOH.setText(itemList.get(position).stkStatus);
            holder.tvSOH.setTextColor(Color.parseColor(itemList.get(position).stkColor));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (lytLockDet.getVisibility() == View.VISIBLE) {
                        lytLockDet.setVisibility(View.GONE);
                    }
                    // The cache is rebuilt after every pick so a restart can restore the order,
                    // including replaced rows.
                    addItemToOrder(itemList.get(position));
                    resetCacheItems();
                }
            });
            convertView
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        public boolean onLongClick(View arg0) {
                            try {
                                // A blank or null link shows a toast; a link that no activity can
                                // open raises the exception handled below.
                                if (itemList.get(position).imgLink != null
                                        && !itemList.get(position).imgLink
                                        .equals("")) {
                                    startActivity(new Intent(
                                            "android.intent.action.VIEW",
                                            Uri.parse(itemList.get(position).imgLink)));
                                } else {
                                    Toast.makeText(OrderEntryAct.this,
                                            "Image Link Blank!", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AlertDialog alert = new AlertDialog.Builder(OrderEntryAct.this)
                                        .setTitle("LiveOrder")
                                        .setMessage(
                                                "Error while opening link\nLink: "
                                                        + itemList.get(
                                                        position).imgLink)
                                        .setIcon(R.drawable.app_icon)
                                        .setCancelable(true)
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                }).create();
                                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                                // setting dialog to the right side ,center of
                                // screen
                                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                                alert.getWindow().setAttributes(params);
                                alert.show();
                            }
                            return true;
                        }
                    });

            // Row 0 is drawn as pressed because Done in the search box adds that row.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.row_pressed);
            } else {
                convertView.setBackgroundResource(R.xml.lv_row_bg_selector);
            }

            return convertView;
        }
    }

    /**
     * Adapter over ORD's rows for the order table. getView builds the holder once per view and
     * loadOrderRow binds data and listeners on every call.
     */
    private class OrderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ORD.getSize();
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
        public View getView(final int position, View v, ViewGroup parent) {
            // getItem and getItemId are unused placeholders; rows are identified through
            // getRowPosition.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.listrow_order_item, null);
                OrderItemViewHolder holder = new OrderItemViewHolder();
                holder.tvNo = (TextView) v.findViewById(R.id.tv_no);
                holder.tvCode = (TextView) v.findViewById(R.id.tv_code);
                holder.tvName = (TextView) v.findViewById(R.id.tv_item_name);
                holder.tvPack = (TextView) v.findViewById(R.id.tv_pack);
                holder.tvScheme = (TextView) v.findViewById(R.id.tv_scheme);
                holder.tvMRP = (TextView) v.findViewById(R.id.tv_MRP);
                holder.tvTax = (TextView) v.findViewById(R.id.tv_tax);
                holder.tvAmt = (TextView) v.findViewById(R.id.tv_amt);
                holder.tvStk = (TextView) v.findViewById(R.id.tv_stk);
                holder.txtQty = (EditText) v.findViewById(R.id.txt_qty);
                holder.txtRate = (EditText) v.findViewById(R.id.txt_rate);
                holder.txtQty.setTag(Integer.valueOf(position));
                // Portrait hides the code, MRP, rate, tax, amount and stock columns; this is why
                // onConfigurationChanged rebuilds the table after rotation.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    holder.tvCode.setVisibility(View.GONE);
                    holder.tvMRP.setVisibility(View.GONE);
                    holder.txtRate.setVisibility(View.GONE);
                    holder.tvTax.setVisibility(View.GONE);
                    holder.tvAmt.setVisibility(View.GONE);
                    holder.tvStk.setVisibility(View.GONE);
                }
                if (schemeLock != 1) holder.tvScheme.setVisibility(View.GONE);

                v.setTag(holder);
            }
            return loadOrderRow(v, position);
        }
    }

    /**
     * Fills one order row from ORD and attaches its listeners: scheme toggle, delete on long
     * press, replace on tap, quantity and rate watchers, and keyboard navigation.
     * refreshVisibleRows calls it directly on existing row views.
     */
    private View loadOrderRow(final View v, final int position) {
        final OrderItemViewHolder holder = (OrderItemViewHolder) v.getTag();
        // disableCalc stays true until every setText below has run, so the watchers do not write
        // display text back into the order.
        disableCalc = true;
        holder.tvNo.setText(ORD.getItemAt(position).rowNo + "");
        holder.tvCode.setText(ORD.getItemAt(position).item.code);
        holder.tvName.setText(ORD.getItemAt(position).item.name);
        holder.tvPack.setText(ORD.getItemAt(position).item.pack);
        holder.tvScheme.setText(ORD.getItemAt(position).item.scheme);
        holder.tvMRP.setText(ORD.getItemAt(position).item.mrp + "");
        holder.tvTax.setText(ORD.getItemAt(position).item.tax);
        holder.tvAmt.setText(ORD.getItemAt(position).amt + "");
        holder.tvStk.setText(ORD.getItemAt(position).item.stkStatus + "");
        holder.tvStk.setTextColor(Color.parseColor(ORD.getItemAt(position).item.stkColor));
        // A zero quantity shows as blank so the user types into an empty field.
        holder.txtQty.setText((ORD.getItemAt(position).qty == 0) ? "" : ORD.getItemAt(position).qty + "");
        // Quantities above stock are red. calcTotAmt also excludes such rows from the total.
        holder.txtQty.setTextColor(
                (ORD.getItemAt(position).qty > ORD.getItemAt(position).item.stk)
                        ? getResources().getColor(R.color.red)
                        : getResources().getColor(R.color.blue));
        holder.txtRate.setText(ORD.getItemAt(position).sRate + "");
        // The DPCO flag is read again from the item master on each bind. Only a "1" result turns
        // the pack cell yellow; nothing clears it back.
        String query = "select n_DPCO from tbl_item_mst where c_code ='" + ORD.getItemAt(position).item.code + "'" +
                " and c_firm_code = '" + ORD.getItemAt(position).item.firmCode + "'";
        List<String[]> userDPCO = db.getData(query);
        if (userDPCO.get(0)[0].equalsIgnoreCase("1")) {
            holder.tvPack.setBackgroundColor((getResources().getColor(R.color.yellow)));
        }

        // Rate validity is checked for the row the view currently shows, using the row number in
        // tvNo.
        if (ORD.getItemAt(getRowPosition(v)).rateInvalid(rateEditPerc)) {
            holder.txtRate.setTextColor(getResources().getColor(R.color.red));
        } else {
            holder.txtRate.setTextColor(getResources().getColor(R.color.blue));
        }
        // With scheme change allowed, the row number cell is green when the scheme applies and red
        // when not.
        if (allowSchemeChange)
            holder.tvNo.setBackgroundResource((ORD.getItemAt(position).schFlag) ? R.color.green : R.color.red);

        // Non-editable orders disable the quantity field. The rate field is also disabled when
        // rate editing is not permitted or the allowed percentage is 0.
        if (orderNotEditable()) {
            holder.txtQty.setEnabled(false);
            holder.txtQty.setBackgroundColor(0);
        }
        if (orderNotEditable() || (!rateEdit) || rateEditPerc == 0) {
            holder.txtRate.setEnabled(false);
            holder.txtRate.setBackgroundColor(0);
        }

        if (position == ordSelectedRow) {
            v.setBackgroundResource(R.drawable.tb_row_pressed);
        } else {
            v.setBackgroundResource(R.xml.tb_row_bg_selector);
        }
        // Re-enabled before listeners are attached, so the user's later edits trigger
        // calculations.
        disableCalc = false;

        // Scheme toggling works only on NEW or SAV orders, from either the number cell or the
        // scheme cell. The first tap while the item drawer is open only closes the drawer.
        if (allowSchemeChange && (ORD.status.equals("SAV") || ORD.status.equals("NEW"))) {
            holder.tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (itemHelpWasOpen()) return;
                    ORD.getItemAt(position).schFlag = !ORD.getItemAt(position).schFlag;
                    arg0.setBackgroundResource((ORD.getItemAt(position).schFlag) ? R.color.green : R.color.red);
                }
            });
            holder.tvScheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (itemHelpWasOpen()) return;
                    ORD.getItemAt(position).schFlag = !ORD.getItemAt(position).schFlag;
                    holder.tvNo.setBackgroundResource((ORD.getItemAt(position).schFlag) ? R.color.green : R.color.red);
                }
            });
        }
        // A long press on the code, name or row asks to delete the row. It does nothing on
        // non-editable orders or while the item drawer is open.
        View.OnLongClickListener listenerDelete = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if (itemHelpWasOpen()) return false;
                if (orderNotEditable()) return false;
                deleteRow(position);
                return true;
            }
        };
        holder.tvCode.setOnLongClickListener(listenerDelete);
        holder.tvName.setOnLongClickListener(listenerDelete);
        v.setOnLongClickListener(listenerDelete);

        // Tapping the code or name selects the row and opens the item picker, so the next pick
        // replaces this row's item while keeping its quantity.
        View.OnClickListener listenerAddNew = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (itemHelpWasOpen()) return;
                if (orderNotEditable()) return;
                setSelectedRow(position, v);
                ib_addRow.performClick();
            }
        };
        holder.tvCode.setOnClickListener(listenerAddNew);
        holder.tvName.setOnClickListener(listenerAddNew);

        // A quantity edit updates the row, its colour, its amount and the order total.
        holder.txtQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignored while loadOrderRow is filling the field.
                if (disableCalc) return;
                // The row is found through getRowPosition, so a recycled view updates the row it
                // currently shows. Non-numeric text becomes 0.
                ORD.getItemAt(getRowPosition(v)).qty = parseInteger(s.toString());
                holder.txtQty.setTextColor((ORD.getItemAt(getRowPosition(v)).qty > ORD.getItemAt(getRowPosition(v)).item.stk) ? getResources().getColor(R.color.red) : getResources().getColor(R.color.blue));
                ORD.getItemAt(getRowPosition(v)).calcAmt();

                holder.tvAmt.setText(ORD.getItemAt(getRowPosition(v)).amt + "");
                calcTotAmt();
            }
        });
        holder.txtQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                // Next, or an Enter key-down, moves on. Fast order jumps to the next row's
                // quantity and stops on the last row; normal mode opens the item picker for a new
                // row.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        && (event != null && event.getAction() == KeyEvent.ACTION_DOWN))) {
                    if (lytLockDet.getVisibility() == View.VISIBLE)
                        lytLockDet.setVisibility(View.GONE);
                    // The lock panel is hidden before moving so it does not cover the rows.
                    if (chkFastOrder.isChecked()) {
                        // On the last row the action is consumed and focus stays put.
                        if (getRowPosition(v) == ORD.getSize() - 1) return true;
                        if (!rowIsVisible(getRowPosition(v) + 1))
                            lvOrder.setSelection((getRowPosition(v) + 1));
                        focusOnEditText(getRowPosition(v) + 1);
                    } else {
                        ib_addRow.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        // Rate edits recompute the amount and total, and always recolour the rate by validity,
        // even while disableCalc is set.
        holder.txtRate.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Non-numeric rate text becomes 0.0.
                if (!disableCalc) {
                    ORD.getItemAt(getRowPosition(v)).sRate = parseDouble(s.toString());
                    ORD.getItemAt(getRowPosition(v)).calcAmt();
                    holder.tvAmt.setText(ORD.getItemAt(getRowPosition(v)).amt + "");
                    calcTotAmt();
                }

                // Uses the same rule as the save check, so a red rate blocks saving.
                if (ORD.getItemAt(getRowPosition(v)).rateInvalid(rateEditPerc)) {
                    holder.txtRate.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.txtRate.setTextColor(getResources().getColor(R.color.blue));
                }
            }
        });
        return v;
    }

    /**
     * Maps a row view to its ORD index from the 1-based row number shown in it. Example: "3" gives
     * 2; blank text gives -1.
     */
    private Integer getRowPosition(View v) {
        OrderItemViewHolder holder = (OrderItemViewHolder) v.getTag();
        return parseInteger(holder.tvNo.getText().toString()) - 1;
    }

    /**
     * Highlights a row and remembers it for replacement, after clearing any previous selection. It
     * does nothing for non-editable orders.
     */
    private void setSelectedRow(int pos, View v) {
        if (orderNotEditable()) return;

        clearOrderItemSelection();
        ordSelectedRow = pos;
        v.setBackgroundResource(R.drawable.tb_row_pressed);
    }

    /**
     * An order can be edited only while in NEW or SAV status and only once it has a temp number.
     */
    private boolean orderNotEditable() {
        return !(ORD.status.equals("SAV") || ORD.status.equals("NEW")) || ORD.tempOrderNo.equals("");
    }

    /**
     * Restores the selected row's normal background if it is on screen, then forgets the
     * selection.
     */
    private void clearOrderItemSelection() {
        if (ordSelectedRow == -1) return;
        View invRowView = getInvRowView();
        if (invRowView != null)
            invRowView.setBackgroundResource(R.xml.tb_row_bg_selector);
        ordSelectedRow = -1;
    }

    /**
     * Returns the on-screen view for ordSelectedRow, or null when that row is scrolled out of
     * view.
     */
    private View getInvRowView() {
        int startPos = lvOrder.getFirstVisiblePosition();
        int extraHeaders = lvOrder.getHeaderViewsCount();
        // Converts a data index to a child index. Example: selected row 7, first visible position
        // 5, no headers gives child 2.
        int wantedChild = ordSelectedRow - (startPos - extraHeaders);
        if ((wantedChild < 0) || (wantedChild >= lvOrder.getChildCount())) return null;
        return lvOrder.getChildAt(wantedChild);
    }

    /**
     * Focuses a row's quantity field, selects its text and shows the keyboard, if that row is on
     * screen.
     */
    private void focusOnEditText(final int pos) {
        // The 200 ms delay lets the list lay out after setAdapter or setSelection before its
        // children are looked up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int startPos = lvOrder.getFirstVisiblePosition();
                int extraHeaders = lvOrder.getHeaderViewsCount();
                int wantedChild = pos - (startPos - extraHeaders);
                Log.v("focusOnEditText()", "wantedChild : " + wantedChild
                        + " lvOrder.getChildCount() : " + lvOrder.getChildCount());
                if ((wantedChild >= 0) && (wantedChild < lvOrder.getChildCount())) {
                    ((EditText) lvOrder.getChildAt(wantedChild).findViewById(
                            R.id.txt_qty)).requestFocus();
                    ((EditText) lvOrder.getChildAt(wantedChild).findViewById(
                            R.id.txt_qty)).setSelection(0, ((EditText) lvOrder
                            .getChildAt(wantedChild).findViewById(R.id.txt_qty))
                            .getText().length());
                    showSoftKeyboard((EditText) lvOrder.getChildAt(wantedChild)
                            .findViewById(R.id.txt_qty));
                }
            }
        }, 200);
    }

    /**
     * Reports whether data index pos currently has a child view in lvOrder, using the same index
     * mapping as getInvRowView.
     */
    private boolean rowIsVisible(final int pos) {
        int startPos = lvOrder.getFirstVisiblePosition();
        int extraHeaders = lvOrder.getHeaderViewsCount();
        int wantedChild = pos - (startPos - extraHeaders);
        return (wantedChild >= 0) && (wantedChild < lvOrder.getChildCount());
    }

    /**
     * Rebinds every visible row in place without resetting the adapter, which keeps scroll
     * position and focus.
     */
    private void refreshVisibleRows() {
        Log.v("refreshVisibleRows()", "lvOrder.getChildCount() : " + lvOrder.getChildCount());
        for (int c = 0; c < lvOrder.getChildCount(); c++) {
            loadOrderRow(lvOrder.getChildAt(c), getRowPosition(lvOrder.getChildAt(c)));
        }
    }

    /**
     * Asks before removing a row. On confirm the order is re-rendered with a new adapter, the
     * cache is rebuilt and totals are recomputed.
     */
    private void deleteRow(final int position) {
        dialog = new AlertDialog.Builder(OrderEntryAct.this)
                .setTitle("Attention!")
                .setMessage("Are you sure you want to delete row no. " + (position + 1))
                .setIcon(R.drawable.app_icon)
                .setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ORD.removeItemAt(position);
                                // A new adapter is set rather than notified, because removeItemAt
                                // may renumber rows and every bound view must re-read its row
                                // number.
                                lvOrder.setAdapter(new OrderAdapter());
                                resetCacheItems();
                                calcTotAmt();
                                calcTotItems();
                                savedStatus = false;
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // setting dialog to the right side , center of screen
        params.gravity = Gravity.RIGHT | Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Returns true when the customer's d_dl_date is empty, null, or later than today's date in
     * SQLite; an earlier or equal date counts as expired.
     */
    private boolean liscenceDateCheck(String custCode)
    {
        // The comparison is a string comparison against date('now'), which yields yyyy-MM-dd, so
        // it holds only for dates stored in that form.
        String qry = " SELECT CASE WHEN  ((d_dl_date ='')  or (d_dl_date > date('now'))  or  (d_dl_date  is null))" +
                "    THEN 1  ELSE  0 END AS d_dl_date1 " +
                "from tbl_chem_mst" +
                " WHERE c_code ='" + custCode + "' and " + firmCondn;
        db.open();
        String s = db.getUserData(qry).get(0)[0];
        db.close();
        Log.e("liscenceDateCheckkkkkk", s + "~");
        if (s.equalsIgnoreCase("1"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds an item to the order, or replaces the selected row's item, refusing duplicates. It then
     * refreshes rows, totals, cache state and savedStatus.
     */
    private void addItemToOrder(Item item) {
        Log.e("addItemToOrder", "item.name:" + item.name);
        // A duplicate is the same item code and firm code, compared ignoring case.
        if (itemExists(item)) {

            Toast toast = Toast
                    .makeText(OrderEntryAct.this, "Item already exists", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER | Gravity.TOP, 0, 0);
            toast.show();
            return;
        }
        // Replacing keeps the row number and quantity but builds a new OrderItem with defSchState,
        // so a scheme flag toggled on that row is reset.
        if (ordSelectedRow != -1) {
            int savedQty = ORD.getItemAt(ordSelectedRow).qty;
            ORD.setItemAt(ordSelectedRow, new OrderItem(ORD.getItemAt(ordSelectedRow).rowNo,
                    item, defSchState));
            ORD.getItemAt(ordSelectedRow).qty = savedQty;
            ORD.getItemAt(ordSelectedRow).calcAmt();
            resetCacheItems();
            closeItemDrawer();
            clearOrderItemSelection();
            refreshVisibleRows();
            focusOnEditText(ordSelectedRow);
            calcTotAmt();
            calcTotItems();
            savedStatus = false;
            return;
        }
        // A new row is numbered one past the current count, keeping row numbers 1-based and
        // contiguous.
        ORD.addItem(new OrderItem(ORD.getSize() + 1, item, defSchState));
        // Fast order gives the new row quantity 1 and keeps the drawer open with the search text
        // selected, so the next item can be typed at once.
        if (chkFastOrder.isChecked()) {
            ORD.getItemAt(ORD.getSize() - 1).qty = 1;
            ORD.getItemAt(ORD.getSize() - 1).calcAmt();
            lvOrder.setAdapter(new OrderAdapter());
            lvOrder.setSelection(ORD.getSize() - 1);
            txt_itemSearch.setSelection(0, txt_itemSearch.getText().length());
        } else {
            closeItemDrawer();
            itemSearchDialog.dismiss();
            lvOrder.setAdapter(new OrderAdapter());
            lvOrder.setSelection(ORD.getSize() - 1);
            focusOnEditText(ORD.getSize() - 1);
        }
        calcTotAmt();
        calcTotItems();
        savedStatus = false;
    }

    private void closeItemDrawer() {
        if (sd_item.isOpened())
            sd_item.animateClose();
    }

    private void openItemDrawer() {
        if (!sd_item.isOpened()) {
            sd_item.animateOpen();
        }
    }

    private void closeCustDrawer() {
        if (sd_chemist.isOpened())
            sd_chemist.animateClose();
    }

    private void openCustDrawer() {
        if (!sd_chemist.isOpened()) {
            sd_chemist.animateOpen();
        }
    }

    /**
     * Linear scan of ORD for the same code and firm, both compared ignoring case.
     */
    private boolean itemExists(Item item) {
        for (int i = 0; i < ORD.getSize(); i++) {
            if (ORD.getItemAt(i).item.code.equalsIgnoreCase(item.code)
                    && ORD.getItemAt(i).item.firmCode
                    .equalsIgnoreCase(item.firmCode))
                return true;
        }
        return false;
    }

    /**
     * Sums the rounded row amounts into ORD.orderValue and the total label. It is skipped while
     * disableCalc is set.
     */
    private void calcTotAmt() {
        if (disableCalc) return;
        long amt = 0;
        for (int i = 0; i < ORD.getSize(); i++) {
            // Rows whose quantity exceeds stock are left out. Example: amounts 10.4 and 20.6 give
            // 10 + 21 = 31; if the second row's quantity is above its stock, the total is 10.
            if (ORD.getItemAt(i).qty <= ORD.getItemAt(i).item.stk)
                amt += Math.round(ORD.getItemAt(i).amt);
        }
        Log.i("calcTotAmt totAmt :", amt + "");
        // The label animates only when the displayed total actually changes.
        ORD.orderValue = parseDouble(amt + "");

        if (!tv_totalAmount.getText().toString().equalsIgnoreCase("" + amt)) {
            tv_totalAmount.setText(amt + "");
            tv_totalAmount.startAnimation(fadeIn);
        }
    }

    /**
     * ORD.orderQty holds the number of rows, not the sum of quantities.
     */
    private void calcTotItems() {
        // The count is always stored, but the label is left untouched while disableCalc is set.
        ORD.orderQty = ORD.getSize();
        if (!disableCalc && !tv_totalItemsOrdered.getText().toString().equalsIgnoreCase("" + ORD.getSize())) {
            tv_totalItemsOrdered.setText(ORD.getSize() + "");
            tv_totalItemsOrdered.startAnimation(fadeIn);
        }
    }

    /**
     * Returns 0.0 for null, blank or malformed text.
     */
    private Double parseDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns 0 for null, blank or malformed text, including decimals such as "2.5".
     */
    private Integer parseInteger(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Picks the save-time location in this order: the preferred provider's live fix, the other
     * provider's live fix, the last known GPS location, then the last known network location. Any
     * exception yields null.
     */
    private Location getBestLocation() {
        try {
            Location bestLoc = null;
            if (geoPrfrdProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                bestLoc = locNW;
            } else {
                bestLoc = locGPS;
            }

            if (bestLoc != null) return bestLoc;

            if (geoPrfrdProvider.equals(LocationManager.GPS_PROVIDER)) {
                bestLoc = locNW;
            } else {
                bestLoc = locGPS;
            }

            if (bestLoc != null) return bestLoc;

            bestLoc = lMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (bestLoc != null) {
                return bestLoc;
            }

            bestLoc = lMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return bestLoc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Validation run before adding a row and before saving. An empty order passes. A zero quantity
     * or invalid rate fails silently, and a quantity failing the min or max rule fails with a
     * dialog and focus on that row.
     */
    private boolean verifyDataForNewRow() {
        for (int i = 0; i < ORD.getSize(); i++) {
            if (ORD.getItemAt(i).qty == 0) return false;
            if (ORD.getItemAt(i).rateInvalid(rateEditPerc)) return false;
            // The failing row is scrolled into view and focused after the dialog is shown.
            if (!ORD.getItemAt(i).minAndMaxQtyCheck(ORD.getItemAt(i).qty + "")) {
                AlertDialog alert = new AlertDialog.Builder(OrderEntryAct.this).create();
                alert.setTitle("Invalid Quantity");
                alert.setIcon(R.drawable.app_icon);
                alert.setMessage("Quantity for Item " + ORD.getItemAt(i).item.name + "\nshould be " +
                        "multiples of " + ORD.getItemAt(i).item.minSaleQty + " and a maximum of " + ORD.getItemAt(i).item.maxSaleQty);
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                EditText txtQty = (EditText) this.findViewById(R.id.txt_qty);
                lvOrder.setSelection(i);
                focusOnEditText(i);
                showSoftKeyboard(txtQty);
                return false;
            }
        }
        return true;
    }

    /**
     * Shows ORD in the header and table and switches the controls to its status: NEW and SAV are
     * editable, CNF can only be unconfirmed, SNT is read-only.
     */
    private void openOrder() {
        // Sent orders show the server number after the temp number, e.g. "57(1204)".
        if (ORD.status.equals("SNT")) {
            tvOrderNo.setText(ORD.tempOrderNo + "(" + ORD.orderNo + ")");
        } else {
            tvOrderNo.setText(ORD.tempOrderNo);
        }
        tv_chemistName.setText(ORD.cust.name);
        tv_chemistAddr.setText(ORD.cust.addr1 + "," + ORD.cust.city);
        tv_date.setText(userFormatDate.format(ORD.date.getTime()));
        tvSman.setText(ORD.smanCode);
        tv_discPerc.setText(ORD.cust.discPerc);
        tv_crDays.setText(ORD.cust.crDays);
        tv_balAmt.setText(ORD.chemBalAmt);
        tvShipCode.setText(ORD.cust.shipCode);

        // Salesman, ship code and customer labels are clickable only for editable orders.
        tvSman.setEnabled(!orderNotEditable());
        tvShipCode.setEnabled(!orderNotEditable());
        tv_chemistName.setEnabled(!orderNotEditable());

        // For NEW and SAV the buttons are reset to visible, because a previous CNF or SNT order
        // may have hidden them.
        if (ORD.status.equalsIgnoreCase("NEW")
                || ORD.status.equalsIgnoreCase("SAV")) {
            btnConfirm.setText("Confirm");
            btnSave.setVisibility(View.VISIBLE);
            ibSave.setVisibility(View.VISIBLE);
            ib_addRow.setEnabled(true);
            chkFastOrder.setVisibility(View.VISIBLE);
        } else if (ORD.status.equalsIgnoreCase("CNF")) {
            Log.v("openOrder orderStat", ORD.status);
            btnConfirm.setText("Unconfirm");
            ibConfirm.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);
            ibSave.setVisibility(View.GONE);
            ib_addRow.setEnabled(false);
            chkFastOrder.setVisibility(View.INVISIBLE);
        } else if (ORD.status.equalsIgnoreCase("SNT")) {
            btnConfirm.setVisibility(View.GONE);
            ibConfirm.setVisibility(View.GONE);
            ibSave.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);
            ib_addRow.setEnabled(false);
            chkFastOrder.setVisibility(View.INVISIBLE);
        }
        closeCustDrawer();
        // Opening any order counts as saved; callers that load unsaved data set savedStatus to
        // false afterwards.
        savedStatus = true;
        disableCalc = false;
        calcTotAmt();
        calcTotItems();
        // A new adapter forces every row to rebind against the new ORD.
        lvOrder.setAdapter(new OrderAdapter());
    }

    /**
     * Lets the user pick one of the customer's ship codes, then sets the order's salesman and
     * customer from it and opens the order.
     */
    private void showShipSelection(final String chemCode) {
        Log.e("ERRORFROMMMMM", "HEREEEEEEEE");
        db.open();
        // Each returned Customer is one ship entry; its code is the ship code and its name is
        // shown in the picker.
        final List<Customer> data = db.getCustList("c_code = '" + chemCode + "' and " + firmCondn, 1, 0);
        db.close();
        if (data.size() == 0) {
            Toast.makeText(OrderEntryAct.this, "No ship codes", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] shipCodes = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            shipCodes[i] = data.get(i).name + " (" + data.get(i).code
                    + ")";
        }

        dialog = new AlertDialog.Builder(OrderEntryAct.this)
                .setTitle("Please select ship code :")
                .setIcon(R.drawable.app_icon).setCancelable(false)
                .setItems(shipCodes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        if (data.get(which).lock == 1) {
                            AlertDialog alert = new AlertDialog.Builder(
                                    OrderEntryAct.this).setTitle("Attention!")
                                    .setMessage("Customer is locked")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                }
                                            }
                                    )
                                    .create();
                            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            WindowManager.LayoutParams params = alert.getWindow().getAttributes();
                            params.gravity = Gravity.LEFT | Gravity.CENTER;
                            alert.getWindow().setAttributes(params);
                            alert.show();
                        }
                        ORD.smanCode = (App.smanChangeable) ? sPref.getString("DefaultSmanCode", data.get(which).smanCode) : data.get(which).smanCode;
                        ORD.cust = data.get(which);
                        // The ship entry's code is moved to shipCode and the real customer code
                        // restored, so cust.code always names the customer.
                        ORD.cust.shipCode = ORD.cust.code;
                        ORD.cust.code = chemCode;
                        openOrder();
                        // Only a pick during customer selection opens the item picker; a change
                        // started from tvShipCode does not. The flag is then reset for the next
                        // time.
                        if (!shipChange)
                            ib_addRow.performClick();
                        shipChange = false;
                    }
                }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.LEFT | Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Lists the salesmen mapped to this user and firm and sets the chosen one on the order, if
     * salesman change is allowed.
     */
    private void showSmanSelection() {
        if (!App.smanChangeable) {
            Toast.makeText(OrderEntryAct.this,
                    "No permission to change Salesman code!",
                    Toast.LENGTH_SHORT).show();
        } else {
            db.open();
            final List<String[]> data = db.getUserData("tbl_sman_map",
                    new String[]{"c_sman_code", "c_name"}, "c_user_code = '"
                            + App.userCode + "' and " + firmCondn, null);
            db.close();
            String[] sman = new String[data.size()];
            for (int i = 0; i < data.size(); i++) {
                // Entries are shown as "code [name]", or just the code when the name is blank.
                if (data.get(i)[1] != null
                        && !data.get(i)[1].equals("")) sman[i] = data.get(i)[0]
                        + " [" + data.get(i)[1] + "]";
                else
                    sman[i] = data.get(i)[0];
            }

            dialog = new AlertDialog.Builder(OrderEntryAct.this)
                    .setTitle("Please select salesman :")
                    .setIcon(R.drawable.app_icon)
                    .setItems(sman, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tvSman.setText(data.get(which)[0]);
                            ORD.smanCode = data.get(which)[0];
                            savedStatus = false;
                        }
                    }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.RIGHT | Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            dialog.show();
        }
    }

    /**
     * Computes four lock indicators for a customer in one query on a worker thread: overdue days,
     * credit limit, unpaid bill count and manual lock. The results go into tvLock1 to tvLock4.
     */
    private void showLockDet(final String chemCode) {
        // Overdue is Open when data is missing, auto-lock is off or debit days are 0, or when the
        // oldest unpaid bill plus n_debit_days reaches d_def_date. A 10-character dd-mm-yyyy value
        // is rebuilt as 20yy-mm-dd from its last two year digits, and other lengths take two
        // characters from position 7. Credit is Open when there is no balance or limit, or the
        // balance is below the limit, e.g. 8000 against 10000. The bill count is Open up to
        // n_lock_on_bills. The manual lock is Open when n_lock is 0.
        String lockDetQry = "SELECT CASE  WHEN mininvdate IS NULL OR d_def_date IS " +
                "NULL OR tbl_chem_mst_n_auto_lock = 0 OR n_debit_days = 0 " +
                " THEN 'Open' WHEN date( mininvdate , '+'|| n_debit_days ||' day') >= date(" +
                "Case When length(d_def_date) = 10 THen '20' || substr(d_def_date, 9, 2) else substr(d_def_date, 7, 2) end || '-' || substr(d_def_date, 4, 2) || '-' || substr(d_def_date, 1, 2)) " +
                " THEN 'Open' " +
                " ELSE 'Lock' " +
                " END dayscheck, " +
                "CASE " +
                " WHEN balamt IS NULL OR balamt = 0 OR n_credit_limit = 0 OR tbl_chem_mst_n_auto_lock = 0 " +
                " THEN 'Open' " +
                " WHEN ( c_cust_status = 'A' OR c_cust_status IS NULL ) AND balamt < n_credit_limit " +
                " THEN 'Open' " +
                " WHEN ( balamt + chqamt ) < n_credit_limit " +
                " THEN 'Open' " +
                " ELSE 'Lock' " +
                " END crlimit, " +
                " CASE " +
                " WHEN invcount = 0 OR tbl_chem_mst_n_auto_lock = 0 OR n_lock_on_bills = 0 " +
                " THEN 'Open' " +
                " WHEN invcount <= n_lock_on_bills " +
                " THEN 'Open' " +
                " ELSE 'Lock' " +
                " END InvC, " +
                "CASE " +
                " WHEN n_lock = 0 " +
                " THEN 'Open' " +
                " ELSE 'Lock' " +
                " END MLock " +
                " FROM  " +
                " (SELECT tbl_chem_mst.n_lock_on_bills, " +
                " CASE " +
                " WHEN tbl_chem_mst.n_auto_lock = 1 " +
                " THEN 1 " +
                " ELSE 0 " +
                " END  tbl_chem_mst_n_auto_lock, tbl_chem_mst.n_debit_days, tbl_chem_mst.n_credit_days, " +
                " tbl_chem_mst.c_cust_status, tbl_chem_mst.n_credit_limit, " +
                " (SELECT Sum(tbl_pending_bills.n_bal) " +
                " FROM   tbl_pending_bills " +
                " WHERE  tbl_pending_bills.c_cust_code = tbl_chem_mst.c_code " +
                " AND tbl_pending_bills.c_firm_code = tbl_chem_mst.c_firm_code) " +
                " AS balamt, " +
                " (SELECT Sum(n_total_amt) " +
                " FROM   tbl_pending_cheq " +
                " WHERE  ( tbl_chem_mst.c_code = tbl_pending_cheq.c_cust_code ) " +
                " AND ( tbl_chem_mst.c_firm_code = tbl_pending_cheq.c_firm_code )) " +
                " AS  chqamt, " +
                " (SELECT Min(tbl_pending_bills.d_date) " +
                " FROM   tbl_pending_bills " +
                " WHERE  tbl_pending_bills.c_cust_code = tbl_chem_mst.c_code " +
                " AND tbl_pending_bills.c_firm_code = tbl_chem_mst.c_firm_code " +
                " AND ( n_bal > 0 )) " +
                " AS mininvdate, " +
                " (SELECT d_def_date " +
                " FROM   tbl_sales " +
                " WHERE  tbl_chem_mst.c_code = tbl_sales.c_code " +
                " AND tbl_chem_mst.c_firm_code = tbl_sales.c_firm_code) " +
                " AS d_def_date, " +
                " (SELECT Count(tbl_pending_bills.n_bal) " +
                " FROM   tbl_pending_bills " +
                " WHERE  tbl_pending_bills.c_cust_code = tbl_chem_mst.c_code " +
                " AND tbl_pending_bills.c_firm_code = tbl_chem_mst.c_firm_code " +
                " AND ( n_bal > 0 )) " +
                " AS invcount, " +
                " tbl_chem_mst.n_lock, tbl_chem_mst.c_firm_code  " +
                " FROM   tbl_chem_mst " +
                " WHERE  c_code = '" + chemCode + "' AND " + firmCondn + ")";
        Log.e("ROBIN-QRY", lockDetQry + "-");
        // The query runs off the UI thread, and the views are updated through runOnUiThread.
        Thread lockDetThread = new Thread() {
            @Override
            public void run() {
                super.run();
                db.open();
                final List<String[]> data = db.getUserData(lockDetQry);
                db.close();
                // Only the first result row is read, columns 0 to 3 in the order the CASE
                // expressions appear.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lytLockDet.setVisibility(View.VISIBLE);
                        setLockTextView(tvLock1, data.get(0)[0]);
                        setLockTextView(tvLock2, data.get(0)[1]);
                        setLockTextView(tvLock3, data.get(0)[2]);
                        setLockTextView(tvLock4, data.get(0)[3]);
                    }
                });
            }
        };
        lockDetThread.start();
    }

    /**
     * "Open" is shown in black; any other value, including "Lock", in red.
     */
    private void setLockTextView(TextView tv, String lockStatus) {
        tv.setText(lockStatus);
        if (lockStatus.equals("Open")) {
            tv.setTextColor(Color.BLACK);
        } else {
            tv.setTextColor(Color.RED);
        }
    }

    /**
     * Used by row listeners: when the item drawer is open, the tap only closes the keyboard or
     * drawer and the caller returns without acting.
     */
    private boolean itemHelpWasOpen() {
        boolean res = sd_item.isOpened();
        if (res) hideSoftKeyboardAndDrawer();
        return res;
    }

    /**
     * Hides the keyboard and closes the item drawer only when the input manager's result is none
     * of HIDDEN, SHOWN or UNCHANGED_SHOWN, for example still -1. One back press may only hide the
     * keyboard, and a second closes the drawer.
     */
    private void hideSoftKeyboardAndDrawer() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IMMResult result = new IMMResult();
        if (getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0, result);
            int r = result.getResult();
            // r is read straight after the hide request, from whatever onReceiveResult has stored
            // by then.
            if (sd_item.isOpened() && r != InputMethodManager.RESULT_HIDDEN && r != InputMethodManager.RESULT_SHOWN && r != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                closeItemDrawer();
            }
        }
    }

    /**
     * Captures the result code of an input-method request; -1 means no result was received.
     */
    private static class IMMResult extends ResultReceiver {
        public int result = -1;

        public IMMResult() {
            super(null);
        }

        @Override
        public void onReceiveResult(int r, Bundle data) {
            result = r;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Hides the keyboard for the focused view. The result is not examined.
     */
    private void hideSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IMMResult result = new IMMResult();
        if (getCurrentFocus() != null)
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0, result);
    }

    /**
     * SHOW_FORCED opens the keyboard even when no physical interaction requested it, which the
     * delayed focus calls rely on.
     */
    private void showSoftKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Next temp order number as a string: one past the highest in tbl_orders, e.g. 41 gives "42",
     * and an empty table gives "1".
     */
    private String getTempOrderNum() {
        db.open();
        String s = db.getUserData("select ifnull(max(n_temp_orderNo),0) + 1 from tbl_orders").get(0)[0];
        db.close();
        return s;
    }

    /**
     * Background upload of confirmed orders. It opens db in onPreExecute and keeps it open until
     * onPostExecute closes it, authenticating, refreshing user and multi-firm data, sending each
     * order and recording the results.
     */
    public class SendOrders extends AsyncTask<String, Void, Integer> {
        ProgressDialog pDlg;
        String dlgMsg;
        Context ctx = OrderEntryAct.this;

        WS ws = new WS();
        String authResult;
        String[] orderNos;
        int sent_count = 0;
        /**
         * Its own firm condition, computed when the task object is created, shadows the activity's
         * field.
         */
        String firmCondn = ToolBox.getFirmCondn(db, false);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("SendOrders", "STARTTT!!!");
            // The database stays open across doInBackground, which makes all its db calls without
            // opening it again.
            db.open();
            pDlg = new ProgressDialog(ctx);
            pDlg.setTitle("Please wait");
            pDlg.setMessage("Authenticating User...");
            pDlg.setCancelable(false);
            pDlg.setCanceledOnTouchOutside(false);
            pDlg.setIcon(R.drawable.app_icon);
            pDlg.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            pDlg.setMessage(dlgMsg);
        }

        @Override
        protected Integer doInBackground(String... nos) {
            // Mobile data is switched on for the upload and switched off again in onPostExecute.
            ToolBox.setMobileDataEnabled(ctx, true, true);

            orderNos = nos;
            // In multi-firm mode the single order number is expanded to every order with the same
            // order date and time, so orders saved together are sent together.
            if (App.isMultiFirm) {
                String[] orderInfo = db.getUserData("tbl_orders", new String[]{"d_orderDate", "d_orderTime"}, "n_temp_orderNo = " + nos[0], null).get(0);
                List<String[]> selectedOrders = db.getUserData("tbl_orders", new String[]{"n_temp_orderNo"}, "d_orderDate = '" + orderInfo[0] + "' and d_orderTime = '" + orderInfo[1] + "'", null);
                orderNos = new String[selectedOrders.size()];
                for (int i = 0; i < selectedOrders.size(); i++) {
                    orderNos[i] = selectedOrders.get(i)[0];
                }
            }


            List<String[]> data = db
                    .getUserData(
                            "tbl_firm_mst",
                            new String[]{"c_service_id", "c_firm_code",
                                    "c_imei", "c_user_name", "c_admin_psw"},
                            firmCondn, null);

            if (ToolBox.checkNetwork(ctx)) {
                int count = 0;
                // Authentication is retried while the result is null or "serverError", at most
                // four calls (count 0 to 3). Without a network the result is "networkError" and
                // nothing is sent.
                while (authResult == null
                        || authResult.equalsIgnoreCase("serverError")) {
                    if (count > 3) break;
                    authResult = ws.authenticate(new String[]{
                            data.get(0)[0], data.get(0)[1],
                            data.get(0)[2], data.get(0)[3],
                            data.get(0)[4]});
                    count++;
                }
            } else {
                authResult = "networkError";
            }

            // A "true" authentication also refreshes the user's info from the 100v2 service. No
            // user rows or a failed update turns authResult into "false", and an unreachable
            // server turns it into "serverError".
            if (authResult.equalsIgnoreCase("true")) {
                String masters = ws.callService(new String[]{
                        App.firmCode, App.userCode, "",
                        "100v2",
                        ToolBox.getTabDet(ctx), ""});
                if (!masters.equals("serverError")) {
                    int userCount = XMLfunctions.ParseData(masters,
                            "LoginID", "Mastersrow").length;
                    if (userCount > 0) {
                        if (ToolBox.updateUserInfo(masters, "c_code = '" + App.userCode + "' and " + firmCondn)) {
                            Log.i("dataa", "doNothing");

                        } else authResult = "false";
                    } else authResult = "false";
                } else authResult = "serverError";
            }

            // Still authenticated: the multi-firm mapping for this firm is replaced with the rows
            // from the 100MLT service.
            if (authResult.equalsIgnoreCase("true")) {
                String masters = ws.callService(new String[]{App.firmCode, App.userCode, App.password, "100MLT", "", ""});
                if (!masters.equals("serverError")) {
                    int mult_firm_count = XMLfunctions.ParseData(masters, "c_multi_firm_code", "Mastersrow").length;
                    // The old mapping is deleted before inserting, so the table holds exactly the
                    // server's current rows.
                    db.deleteRows("tbl_multi_firm_det", "c_multi_firm_code = '" + App.firmCode + "'");
                    for (int i = 0; i < mult_firm_count; i++) {
                        db.insertRow(
                                new String[]{"c_multi_firm_code", "c_firm_code", "n_firm_no"},
                                new String[]{XMLfunctions.ParseData(masters, "c_multi_firm_code", "Mastersrow")[i]
                                        ,
                                        XMLfunctions.ParseData(masters, "c_firm_code", "Mastersrow")[i]
                                        ,
                                        XMLfunctions.ParseData(masters, "n_firm_no", "Mastersrow")[i]},
                                "tbl_multi_firm_det");
                    }
                } else authResult = "serverError";

            }

            // Each order is serialised and sent separately. The PHP server flag selects service
            // 110v7 instead of 110v6.
            if (authResult.equalsIgnoreCase("true")) {
                db.updateSyncDate(firmCondn);
                dlgMsg = "Syncing with LiveOrder server...";
                publishProgress();

                for (String orderNo : orderNos) {

                    String orderString = ToolBox.generateOrderString(db, orderNo);

                    String result = ws.callService(new String[]{App.firmCode, App.userCode, App.password,
                            App.isPhpServer ? "110v7" : "110v6",
                            orderString, ""});

                    if (!result.equalsIgnoreCase("serverError")) {
                        String srNo = XMLfunctions.ParseData(result,
                                "orderNo", "Mastersrow")[0]
                                .trim();

                        Log.i("SendData TEST srNo :", srNo);

                        // A non-zero server number marks the order and its items SNT with that
                        // number. Zero, or a server error, leaves the order unsent and uncounted.
                        if (Integer.parseInt(srNo) != 0) {
                            db.updateData("tbl_orders", new String[]{
                                    "n_orderNo", "c_status"}, new String[]{
                                    srNo, "SNT"}, "n_temp_orderNo = "
                                    + orderNo);
                            db.updateData("tbl_order_items",
                                    new String[]{"n_orderNo"},
                                    new String[]{srNo},
                                    "n_temp_orderNo = " + orderNo);

                            if (App.isPhpServer)
                                db.updateData("tbl_orders", new String[]{"n_server_status"},
                                        new String[]{"0"},
                                        "n_temp_orderNo = " + orderNo);

                            // Only orders passing verifyOrder count toward sent_count.
                            if (ToolBox.verifyOrder(db, orderNo)) {
                                sent_count++;
                            }
                        }
                    }
                }
                ToolBox.verifyAllOrders(db, firmCondn);

                ToolBox.updateOrderStatus(ctx);
            }

            Log.i("SendOrders", "doInBack over");
            // Returns 1 only when every order in orderNos was counted; a single failure gives 0.
            return (sent_count == orderNos.length) ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.i("SendOrders", "onPostExecute");

            ToolBox.setMobileDataEnabled(ctx, false, true);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            String syncDate = sdf.format(new Date());
            db.updateData("tbl_user_info",
                    new String[]{"d_last_export"}, new String[]{syncDate},
                    "c_code = '" + App.userCode + "' and " + firmCondn);

            db.close();
            pDlg.dismiss();

            // The success sound needs both authentication and a complete send.
            if (authResult.equalsIgnoreCase("true")
                    && result == 1) {
                ToolBox.playSound(ctx, "syncFinish");
            } else {
                ToolBox.playSound(ctx, "error");
            }
            // After successful authentication the dialog reports the count as sent_count/total,
            // e.g. "2/3 orders exported.", titled as a network error when incomplete.
            if (authResult.equalsIgnoreCase("true")) {
                if (result == 0) {
                    AlertDialog ad = new AlertDialog.Builder(ctx)
                            .setTitle("Network Error")
                            .setMessage("Order Sync Incomplete. Please try again.\n\n" +
                                    sent_count + "/" + orderNos.length
                                    + " orders exported.")
                            .setIcon(R.drawable.app_icon)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finalAction();
                                        }
                                    }).create();
                    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams params = ad.getWindow().getAttributes();
                    // setting dialog to the right side , center of screen
                    params.gravity = Gravity.RIGHT | Gravity.CENTER;
                    ad.getWindow().setAttributes(params);
                    ad.show();
                } else {
                    AlertDialog ad = new AlertDialog.Builder(ctx)
                            .setTitle("Success")
                            .setMessage(
                                    "Orders Synchronization complete.\n\n"
                                            + sent_count + "/"
                                            + orderNos.length
                                            + " orders exported.")
                            .setCancelable(false)
                            .setIcon(R.drawable.app_icon)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finalAction();
                                        }
                                    }).create();
                    ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams params = ad.getWindow().getAttributes();
                    // setting dialog to the right side , center of screen
                    params.gravity = Gravity.RIGHT | Gravity.CENTER;
                    ad.getWindow().setAttributes(params);
                    ad.show();
                }

            } else if (authResult.equalsIgnoreCase("false")) {
                AlertDialog ad = new AlertDialog.Builder(ctx)
                        .setTitle("Error!")
                        .setMessage("User Authentication failed. Please contact support.")
                        .setIcon(R.drawable.app_icon)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finalAction();
                                    }
                                }).create();
                ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = ad.getWindow().getAttributes();
                // setting dialog to the right side ,center of screen
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                ad.getWindow().setAttributes(params);
                ad.show();
            } else if (authResult.equalsIgnoreCase("serverError")) {
                AlertDialog ad = new AlertDialog.Builder(ctx).setTitle("LiveOrder")
                        .setMessage("Network Error. Please try again.")
                        .setIcon(R.drawable.app_icon).setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finalAction();
                                    }
                                }).create();
                ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = ad.getWindow().getAttributes();
                // setting dialog to the right side , center of screen
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                ad.getWindow().setAttributes(params);
                ad.show();
            } else if (authResult.equalsIgnoreCase("networkError")) {
                AlertDialog ad = new AlertDialog.Builder(ctx)
                        .setTitle("LiveOrder")
                        .setMessage("Network Unavailable, Please try again.")
                        .setIcon(R.drawable.app_icon)
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finalAction();
                                    }
                                }).create();
                ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams params = ad.getWindow().getAttributes();
                // setting dialog to the right side ,center of screen
                params.gravity = Gravity.RIGHT | Gravity.CENTER;
                ad.getWindow().setAttributes(params);
                ad.show();
            }
            Log.i("SendOrders", "OVERRR!!!");
        }

        /**
         * Same follow-up as the save dialog's OK: a new blank order in new-order mode, otherwise
         * back to the order list.
         */
        private void finalAction() {
            Log.e("TEST", "finalAction()");
            if (intentAction == 0) {
                fillChemList();
                ORD = new Order();
                chemChange = false; // a customer change of the last order must not keep the next one from its own number
                openOrder();
                openCustDrawer();
            } else {
                Intent in = new Intent(OrderEntryAct.this,
                        OrderListAct.class);
                startActivity(in);
                finish();
            }
        }
    }

    /**
     * Caches an order row's views; getRowPosition reads tvNo from this holder.
     */
    static class OrderItemViewHolder {
        TextView tvNo, tvCode, tvName, tvPack, tvScheme, tvMRP, tvTax, tvAmt, tvStk;
        EditText txtQty, txtRate;
    }

    /**
     * Caches an item row's views, stored under a keyed tag by ListAdapterItem.
     */
    private static class ItemViewHolder {
        TextView tvItemName, tvPack, tvSOH, tvQPB, tvItemCode, tvMfacName, tvMfacCode, tvRate, tvMRP,
                tvMargin, tvScheme, tvContent, tvTax, tvFreq, tvTotOrdQty;
    }

    /**
     * Dispatches clicks by comparing the clicked view with the button fields. Image buttons
     * forward to their text-button twins so both share one code path.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == ibBack) onBackPressed();

            else if (view == btnCancel)
                onBackPressed();

            else if (view == btnConfirm) {
                // Confirm and unconfirm do nothing until the order has a temp number. The button
                // text decides whether to save as CNF or SAV.
                if (!ORD.tempOrderNo.equalsIgnoreCase("")) {
                    if (btnConfirm.getText().toString()
                            .equalsIgnoreCase("Confirm"))
                        saveOrder("CNF");
                    else if (btnConfirm.getText().toString()
                            .equalsIgnoreCase("Unconfirm")) {
                        saveOrder("SAV");
                    }
                }
            } else if (view == ibConfirm) btnConfirm.performClick();

            else if (view == btnSave) {
                if (!ORD.tempOrderNo.equalsIgnoreCase(""))
                    saveOrder("SAV");
            } else if (view == ibSave) btnSave.performClick();
            else if (view == ib_addRow) {
                // A new row can be added only after a customer is chosen and all existing rows
                // pass validation.
                if (!ORD.tempOrderNo.equals("") && verifyDataForNewRow()) {
                    // The QuickSearch preference chooses between the fullscreen autocomplete
                    // dialog and the item drawer.
                    if (sPref.getBoolean("QuickSearch", false)) showAlert(itemSearchDialog);
                    else openItemDrawer();
                }
            } else if (view == ibMenu) {
                if (!ORD.cust.code.equals(""))
                    ToolBox.showChemistMenu(
                            OrderEntryAct.this,
                            ORD.cust.code,
                            (!ORD.cust.shipCode.equalsIgnoreCase("")) ? ORD.cust.shipCode
                                    : "");
            } else if (view == tvShipCode) {
                // shipChange stops the ship picker from auto-opening the item picker after the
                // change.
                shipChange = true;
                showShipSelection(ORD.cust.code);
            } else if (view == tvSman) showSmanSelection();
            else if (view == lytLockDet) lytLockDet.setVisibility(View.GONE);

        }
    };

    /**
     * Autocomplete adapter for txtFilter. Its filter loads up to 30 master items by name prefix,
     * and each row adds its item to the order when tapped.
     */
    public class ItemAutoCompleteAdapter extends ArrayAdapter<Item> implements Filterable {
        List<Item> dataList = new ArrayList<Item>();

        public ItemAutoCompleteAdapter(Context ctx, int resId) {
            super(ctx, resId);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Item getItem(int index) {
            return dataList.get(index);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listrow_autocomplete,
                        null);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvStk = (TextView) convertView.findViewById(R.id.tv_stk);
            // The pack text stays plain when dpco is anything but "1".
            if (dataList.get(position).dpco.equalsIgnoreCase("1")) {
                // DPCO items get their pack highlighted in yellow
                SpannableStringBuilder builder = new SpannableStringBuilder();
                String name = dataList.get(position).name + " - ";
                SpannableString nameSpannable = new SpannableString(name);
                nameSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, name.length(), 0);
                builder.append(nameSpannable);

                String pack = dataList.get(position).pack;
                SpannableString packSpannable = new SpannableString(pack);
                packSpannable.setSpan(new BackgroundColorSpan(Color.YELLOW), 0, pack.length(), 0);
                builder.append(packSpannable);

                tvName.setText(builder, TextView.BufferType.SPANNABLE);
            } else {
                tvName.setText(dataList.get(position).name + " - "
                        + dataList.get(position).pack);
            }
            tvStk.setText(dataList.get(position).stkStatus);
            tvStk.setTextColor(Color.parseColor(dataList.get(position).stkColor));
            // Tapping a suggestion adds the item and reselects the filter text, so the next name
            // can be typed over it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItemToOrder(dataList.get(position));
                    txtFilter.setSelection(0, txtFilter.length());
                }
            });
            convertView.setBackgroundResource(R.xml.tb_row_bg_selector);

            return convertView;
        }


        /**
         * Builds a new Filter each call; it runs the name query on the filter's worker thread.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence keyword) {
                    final FilterResults filterResults = new FilterResults();
                    if (keyword != null) {
                        // Matches names by prefix with spaces as wildcards and quotes doubled,
                        // restricted to firmCondn and limited to 30 rows.
                        String sql = "SELECT c_name, c_code, c_pack, c_mfac_name, c_mfac_code, n_sale_rate, n_mrp, n_ret_margin, " +
                                "c_scheme, n_qty, n_min_stock,n_tax, c_item_content, c_firm_code, n_qty_per_box, c_image_link, n_disc_rate, n_max_disc," +
                                "n_min_sale_qty,n_max_sale_qty,'',''  " +
                                ", n_DPCO" +
                                " FROM tbl_item_mst WHERE c_name like '" + keyword.toString().replace(" ", "%").toString().replace("'", "\'\'") + "%' AND " + firmCondn + " LIMIT 30";
                        db.open();
                        final List<Item> finalItems = db.getItemList(sql);
                        db.close();
                        // dataList and the filter results are set on the UI thread.
                        // performFiltering returns filterResults right after posting, so
                        // publishResults may see them before that runnable has run.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dataList = finalItems;
                                filterResults.values = dataList;
                                filterResults.count = dataList.size();
                            }
                        });
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // A non-empty result refreshes the dropdown; otherwise the adapter is
                    // invalidated.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }
}
