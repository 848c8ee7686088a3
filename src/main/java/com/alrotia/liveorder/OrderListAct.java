/*
 * Shows the user's locally stored orders in a filterable list, lets saved orders be ticked and
 * confirmed, and then starts a sync with the server. onCreate builds the status filter labels,
 * restores the ticked filters from preferences and calls fillOrderList. fillOrderList joins one
 * SQL part per ticked filter and reloads orderList for display. It also reloads savedOrderList,
 * the unfiltered saved orders that select-all and confirmOrders work from. The two inner adapters
 * read and change the activity's lists (checkedFilters, checkedOrders, orderList) directly, and
 * the ticked filters are written back to preferences when leaving through onBackPressed.
 */
package com.alrotia.liveorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alrotia.classes.Order;
import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.SyncOrders;
import com.alrotia.engine.ToolBox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderListAct extends Activity {

    Button btn_confirm, btnFilter, btnFilterHide, btnEmailOrders;
    ImageButton ibback;
    ListView lvOrderList, lvFilters;
    CheckBox chkSelAll, chkSelAllFilters;
    TextView tvNoRecord;
    SlidingDrawer sdFilter;

    /**
     * Shared database handle from App; every method here opens it right before its queries and
     * closes it right after.
     */
    DB mDb = App.db;
    /**
     * Text size in pixels, applied with COMPLEX_UNIT_PX; stays 0 until onCreate reads the stored
     * preference.
     */
    protected float fontSize = 0;

    /**
     * Indices into filters for the status groups currently ticked, e.g. [0, 1, 4]; fillOrderList
     * sorts it in place before building the query.
     */
    List<Integer> checkedFilters = new ArrayList<>();
    /**
     * Rows currently shown, rebuilt by fillOrderList from the union of the ticked filter queries.
     */
    List<Order> orderList = new ArrayList<>();
    /**
     * Raw rows of every saved order regardless of filters; element [0] of each row is
     * n_temp_orderNo, matching the first column of getQuery(-2).
     */
    List<String[]> savedOrderList = new ArrayList<>();
    /**
     * Temp order numbers (not list positions) of the ticked saved orders, so ticks survive a
     * reload that reorders rows.
     */
    List<Integer> checkedOrders = new ArrayList<>();

    /**
     * Filter labels; a label's index is what checkedFilters stores, and fillOrderList maps that
     * index to a getQuery argument.
     */
    String[] filters;
    OrderListAdapter OrderAdap;
    FilterAdapter fAdap;
    /**
     * Font size preference string
     */
    static final String FONT_PREF_ORDER = "FontListOrder";

    SharedPreferences sPref;
    private MenuItem myActionMenuItem;
    MenuItem plus;
    MenuItem minus;
    Window window;
    MenuItem adjustFont;
    /**
     * SQL condition fragment from ToolBox, appended after both the "chem." and "ord." aliases in
     * every query, so it must name a column present on both tables.
     */
    String firmCondn;

    Location locNW, locGPS;
    String geoPrfrdProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity", "OrderListAct");
        getActionBar().setTitle("Orders List");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // If the environment check fails, onCreate stops before the layout is set, so none of the
        // views or listeners below exist.
        if(!ToolBox.environmentCheck(this)){
            return;
        }
        setContentView(R.layout.act_order_list);

        // For the non-PHP server the index minus 2 is the n_server_status queried, e.g. "Stores
        // In" at index 7 gives getQuery(5). For the PHP server, indices 0 and 1 are shifted the
        // same way and the rest are passed unchanged.
        if(!App.isPhpServer) {
            filters = new String[]{"Saved", "Confirmed", "Sent to Server", "Order Downloaded", "Inv. Generated", "Bill Check", "Stores In", "Stores Out", "Check In", "Check Out", "Inv. Delivered"};
        } else {
            filters = new String[]{"Saved", "Confirmed", "ORDER UPLOADED", "ORDER DOWNLOADED", "ORDER INVOICED", "IN TRANSIT", "ORDER DELIVERED"};
        }
        // Read once here; later changes to the firm selection are not seen until the activity is
        // recreated.
        firmCondn = ToolBox.getFirmCondn(mDb, false);
        // n_geo_prefrd_src 0 is the network provider, 1 is GPS, as on the order entry screen
        geoPrfrdProvider = (ToolBox.getUserFlag(mDb, "n_geo_prefrd_src") == 0) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;


        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The size is stored as a String, so the default dimension (already in pixels) is turned
        // into text first and parsed back as a float.
        fontSize = Float.parseFloat(sPref.getString(FONT_PREF_ORDER, getResources().getDimension(R.dimen.font_default) + ""));


        lvOrderList = (ListView) findViewById(R.id.lvOrderList);
        // Tick state is tracked in checkedOrders by the row checkboxes, not through the ListView's
        // own checked positions.
        lvOrderList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        chkSelAll = (CheckBox) findViewById(R.id.chk_sel_all);

        ibback = (ImageButton) findViewById(R.id.ib_back);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);

        sdFilter = (SlidingDrawer) findViewById(R.id.slider_filter);
        chkSelAllFilters = (CheckBox) findViewById(R.id.chk_sel_all_filters);
        lvFilters = (ListView) findViewById(R.id.lv_filters);
        btnFilter = (Button) findViewById(R.id.btn_filter);
        btnEmailOrders = (Button) findViewById(R.id.btn_email_orders);
        btnFilterHide = (Button) findViewById(R.id.btn_filter_close);
        // Disabling split touches keeps a second finger from pressing another row or filter while
        // one is already being pressed.
        lvFilters.setMotionEventSplittingEnabled(false);
        lvOrderList.setMotionEventSplittingEnabled(false);

        ibback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdFilter.animateOpen();
            }
        });

        btnEmailOrders.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderListAct.this, EmailAct.class);
                startActivity(intent);
            }
        });

        btnFilterHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdFilter.animateClose();
            }
        });

        // Confirming only runs when at least one saved order is ticked; the dialog's Yes button
        // hands off to confirmOrders, while Cancel does nothing.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TEST checkedOrders.size : ()", checkedOrders.size() + "");
                if (checkedOrders.size() > 0) {
                    AlertDialog aDialog = new AlertDialog.Builder(OrderListAct.this).setTitle("Attention!")
                            .setMessage("Confirm order(s) and sync with server?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    confirmOrders();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();

                    // The dialog is shown without a title bar and pinned to the vertical centre of
                    // the right edge by changing its window gravity before show.
                    aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams wmlp = aDialog.getWindow().getAttributes();

                    wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    aDialog.getWindow().setAttributes(wmlp);
                    aDialog.show();
                } else {
                    Toast.makeText(OrderListAct.this, "No orders selected", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A click listener, not a checked-change one, so the select-all box unticked in code by a
        // row does not clear checkedOrders.
        chkSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!chkSelAll.isChecked()) {
                    checkedOrders.clear();
                } else {
                    checkedOrders.clear();
                    // Select-all draws from savedOrderList, so saved orders hidden by the current
                    // filters are ticked as well as the visible ones.
                    for (int i = 0; i < savedOrderList.size(); i++) {
                        checkedOrders.add(Integer.parseInt(savedOrderList.get(i)[0]));
                    }
                }
                OrderAdap.notifyDataSetChanged();
            }
        });

        // Ticks every index 0..filters.length-1 or none; the list itself is not reloaded until the
        // drawer closes.
        chkSelAllFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isChecked = chkSelAllFilters.isChecked();
                Log.i("TEST chkSelAllFilters.ischecked", isChecked + "");
                if (!isChecked) {
                    checkedFilters.clear();
                } else {
                    checkedFilters.clear();
                    for (int i = 0; i < filters.length; i++) {
                        checkedFilters.add(i);
                    }
                }
                fAdap.notifyDataSetChanged();
            }
        });

        // Filter ticks take effect only here: closing the drawer, by button, drag or a row
        // long-press, rebuilds the order list.
        sdFilter.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {

                fillOrderList();
            }
        });
        // An empty preference means nothing was stored yet, so every filter index for the active
        // server type is ticked by default.
        String filtersSaved = sPref.getString("orderFilters", "");
        if (filtersSaved.equals("")) {
            if (!App.isPhpServer)
                filtersSaved = "0~1~2~3~4~5~6~7~8~9~10";
            else
                filtersSaved = "0~1~2~3~4~5~6";
        }
        // The stored form is indices joined with "~" as written by onBackPressed; the tilde is
        // escaped because split takes a regular expression.
        String[] temp = filtersSaved.split("\\~");
        for (int i = 0; i < temp.length; i++) {
            checkedFilters.add(Integer.parseInt(temp[i]));
        }

        // check changed in listener
        chkSelAllFilters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Fires on programmatic setChecked too, so the label stays in step when a filter
                // row unticks select-all.
                if (buttonView.isChecked()) {
                    buttonView.setText("Deselect All");
                } else {
                    buttonView.setText("Select All");
                }
            }
        });

        // instantiate adapter(s)
        fAdap = new FilterAdapter(this);
        lvFilters.setAdapter(fAdap);

        OrderAdap = new OrderListAdapter(this);
        lvOrderList.setAdapter(OrderAdap);


        // First load; the same method reruns after drawer close, delete and nothing else on this
        // screen.
        fillOrderList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listfontsize, menu);
        // Plus and minus start hidden per the menu resource and are revealed by the adjust-font
        // item below.
        adjustFont = menu.findItem(R.id.action_adjustFont);
        plus = menu.findItem(R.id.action_plus);
        minus = menu.findItem(R.id.action_minus);
        myActionMenuItem = menu.findItem(R.id.action_search);

        // Font sizes are first applied here rather than in onCreate, once the menu and layout both
        // exist.
        defFont();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_adjustFont) {
            // Reveals the size buttons and hides the adjust item; nothing here hides them again.
            plus.setVisible(true);
            minus.setVisible(true);
            adjustFont.setVisible(false);

            return true;

        } else if (item.getItemId() == R.id.action_plus) {
            incFont();
            return true;
        } else if (item.getItemId() == R.id.action_minus) {

            decFont();
            return true;

        } else if (item.getItemId() == android.R.id.home) {

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Increase font size by one.
     */
    protected void incFont() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.e("incFont", getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
        // Stops once fontSize has reached font_max; steps are one pixel, e.g. 20 becomes 21 and is
        // persisted before being applied.
        if (fontSize >= getResources().getDimension(R.dimen.font_max))
            return;
        fontSize += 1;
        // commit writes synchronously so the new size is stored before changeFonts redraws.
        sPref.edit().putString(FONT_PREF_ORDER, "" + fontSize).commit();
        changeFonts();
    }

    /**
     * Default font size.
     */
    protected void defFont() {

        // Only reapplies the stored fontSize; it does not reset it to the default dimension.
        changeFonts();
    }

    /**
     * Decrease font size by one.
     */
    protected void decFont() {

        Log.e("decFont", getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
        // Mirror of incFont: stops once fontSize is at or below font_min, otherwise drops one
        // pixel and persists it.
        if (fontSize <= getResources().getDimension(R.dimen.font_min))
            return;
        fontSize -= 1;
        sPref.edit().putString(FONT_PREF_ORDER, "" + fontSize).commit();
        changeFonts();
    }

    /**
     * Changes font size of all text on this activity.
     */
    protected void changeFonts() {

        // These three containers hold the header and list area; the dialogs are not covered.
        changeFonts((LinearLayout) findViewById(R.id.lytHead));
        changeFonts((LinearLayout) findViewById(R.id.lyt_list));
        changeFonts((LinearLayout) findViewById(R.id.lyt_header));
    }

    /**
     * Changes font size of all text on this activity.
     */
    protected void changeFonts(ViewGroup layout) {

        View v;
        // Walks depth-first, resizing every TextView, which includes Buttons and CheckBoxes since
        // they extend TextView; other ViewGroups are recursed into, including list rows currently
        // attached.
        for (int i = 0; i < layout.getChildCount(); i++) {

            v = layout.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            } else if (v instanceof ViewGroup)
                changeFonts((ViewGroup) v);
        }
    }

    public class FilterAdapter extends BaseAdapter {

        Context mContext;

        public FilterAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // One row per label; getItem and getItemId are unused placeholders because the rows
            // read the lists directly.
            return filters.length;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets a
            // fresh checkbox and listener.
            View row = getLayoutInflater().inflate(R.layout.listrow_filters, null);

            final CheckBox chk = (CheckBox) row.findViewById(R.id.chk_filter);
            chk.setText(filters[position]);
            // Edits checkedFilters immediately, but the order list only reloads when the drawer
            // closes.
            chk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (chk.isChecked()) {
                        checkedFilters.add(position);
                    } else {
                        // indexOf turns the filter index into its position so remove(int) drops
                        // that entry rather than treating the index value as a position.
                        checkedFilters.remove(checkedFilters.indexOf(position));
                        // Any unticked filter means not all are ticked, so the select-all box is
                        // cleared; its click listener does not fire, so the other filters stay
                        // ticked.
                        chkSelAllFilters.setChecked(false);
                    }
                    for (int i = 0; i < checkedFilters.size(); i++) {
                        Log.i("checkedFilters : " + i, checkedFilters.get(i) + "");
                    }
                }
            });

            // Restores the tick from checkedFilters on each redraw, since the row is inflated new
            // each time.
            if (checkedFilters.contains(position)) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            return row;
        }
    }

    public class OrderListAdapter extends BaseAdapter {

        Context mContext;

        public OrderListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Besides counting, it swaps the list for the no-record text whenever orderList is
            // empty, so every notifyDataSetChanged also updates that visibility.
            if (orderList.size() == 0) {
                tvNoRecord.setVisibility(View.VISIBLE);
                lvOrderList.setVisibility(View.GONE);
            } else {
                tvNoRecord.setVisibility(View.GONE);
                lvOrderList.setVisibility(View.VISIBLE);
            }
            return orderList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row per call, ignoring convertView; the font size and listeners are
            // set for every row below.
            View row = getLayoutInflater().inflate(R.layout.listrow_orderlist, null);


            CheckBox chk = (CheckBox) row.findViewById(R.id.listrow_orderlist_chk);
            TextView tvOrderNo = (TextView) row.findViewById(R.id.listrow_orderlist_order_no);
            TextView tvCode = (TextView) row.findViewById(R.id.listrow_orderlist_code);
            TextView tvCustName = (TextView) row.findViewById(R.id.listrow_orderlist_cust_name);
            TextView tvCustAddr = (TextView) row.findViewById(R.id.listrow_orderlist_cust_addr);
            TextView tvDate = (TextView) row.findViewById(R.id.listrow_orderlist_date);
            TextView tvTotalItems = (TextView) row.findViewById(R.id.listrow_orderlist_total_items);
            TextView tvValue = (TextView) row.findViewById(R.id.listrow_orderlist_value);
            TextView tvStatus = (TextView) row.findViewById(R.id.listrow_orderlist_status);

            // Rows apply fontSize themselves so rows created after a size change match the rest of
            // the screen.
            tvOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvCustName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvCustAddr.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvTotalItems.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);


            String orgStat = orderList.get(position).status;
            String disStat;
            // For the non-PHP server the stored status is shifted by 2 before lookup, e.g. an SNT
            // order with n_server_status 3 looks up 5 and shows "5- Bill Check".
            if (!App.isPhpServer)
                disStat = processStat(orgStat, orderList.get(position).serverStatus + 2);
            else
                disStat = processStat(orgStat, orderList.get(position).serverStatus);

            // Sent orders get their number and status in a separate colour with bold status; other
            // orders use the plain colour and normal weight.
            if (orderList.get(position).status.equalsIgnoreCase("SNT")) {

                tvOrderNo.setText(orderList.get(position).tempOrderNo);
                tvOrderNo.setTextColor(Color.parseColor("#247FD4"));
                tvStatus.setTextColor(Color.parseColor("#247FD4"));
                tvStatus.setTypeface(null, Typeface.BOLD);
            } else {
                tvOrderNo.setText(orderList.get(position).tempOrderNo);
                tvOrderNo.setTextColor(Color.parseColor("#000000"));
                tvStatus.setTextColor(Color.parseColor("#000000"));
                tvStatus.setTypeface(null, Typeface.NORMAL);
            }
            // With several firms, orders past saved get the firm's number from ToolBox in brackets
            // after the temp order number.
            if (App.isMultiFirm && !orderList.get(position).status.equalsIgnoreCase("SAV")) {
                tvOrderNo.setText(tvOrderNo.getText() + "[" + ToolBox.getMultiFirmNo(orderList.get(position).firmCode) + "]");
            }
            tvCode.setText(orderList.get(position).custCode);
            tvCustName.setText(orderList.get(position).custName);
            tvCustAddr.setText(orderList.get(position).addrs);


            tvCustName.setSelected(true);
            tvCustAddr.setSelected(true);

            // The stored date is yyyy-MM-dd and shown as dd-MM-yyyy; if parsing fails the date
            // cell stays empty.
            SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat spf2 = new SimpleDateFormat("dd-MM-yyyy");
            String newD = "";
            try {
                newD = spf2.format(spf.parse(orderList.get(position).orderDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tvDate.setText(newD);


            tvTotalItems.setText(orderList.get(position).orderQty + "");
            tvValue.setText(orderList.get(position).orderValue + "");
            tvStatus.setText(disStat);
            tvStatus.setSelected(true);


            // Stores the order's temp number, not the row position, so the tick still belongs to
            // the same order after a reload reorders rows.
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (chk.isChecked()) {
                        checkedOrders.add(Integer.parseInt(orderList.get(position).tempOrderNo));
                    } else {
                        // indexOf on the boxed number gives its position, so remove(int) deletes
                        // that entry instead of treating the order number as an index.
                        checkedOrders.remove(checkedOrders.indexOf(Integer.parseInt(orderList.get(position).tempOrderNo)));
                        // Clearing select-all in code does not fire its click listener, so the
                        // other ticked orders stay in checkedOrders.
                        if (chkSelAll.isChecked()) {
                            chkSelAll.setChecked(false);
                        }
                    }
                }
            });

            // Only saved orders can be ticked for confirmation; all others show disabled and
            // unticked regardless of checkedOrders.
            if (orderList.get(position).status.equalsIgnoreCase("SAV")) {
                chk.setEnabled(true);
                if (checkedOrders.contains(Integer.parseInt(orderList.get(position).tempOrderNo))) {
                    chk.setChecked(true);
                } else
                    chk.setChecked(false);
            } else {
                chk.setEnabled(false);
                chk.setChecked(false);
            }

            // A click opens an actions dialog titled with the temp number, plus the server order
            // number in brackets when one exists.
            row.setOnClickListener(new View.OnClickListener() {

                String[] options;

                @Override
                public void onClick(View v) {
                    String str = orderList.get(position).tempOrderNo;

                    if (orderList.get(position).orderNo != null) {
                        str += "[" + orderList.get(position).orderNo + "]";
                    }

                    // Deleting is offered only for saved orders; others get the edit option alone.
                    if (orderList.get(position).status.equalsIgnoreCase("SAV")) {
                        options = new String[]{"View/Edit Order", "Delete"};
                    } else {
                        options = new String[]{"View/Edit Order"};
                    }

                    AlertDialog aDialog = new AlertDialog.Builder(OrderListAct.this).setTitle("Order No. " + str)
                            .setItems(options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Option 0 is always View/Edit; any other index can only be
                                    // Delete, which exists only for saved orders.
                                    if (which == 0) {
                                        Intent intent = new Intent(OrderListAct.this, OrderEntryAct.class);
                                        // OrderEntryAct receives the temp order number as the int
                                        // extra "intentAction".
                                        intent.putExtra("intentAction", Integer.parseInt(orderList.get(position).tempOrderNo));
                                        startActivity(intent);
                                    } else {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(OrderListAct.this);
                                        alertDialog.setTitle("Order No." + tvOrderNo.getText());
                                        alertDialog.setMessage("Are you sure you want to delete this order?");
                                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removes both the order header and its item rows by
                                                // temp order number, then reloads so the row and its
                                                // savedOrderList entry disappear.
                                                mDb.open();
                                                mDb.deleteRows("tbl_orders", "n_temp_orderNo = " + orderList.get(position).tempOrderNo);
                                                mDb.deleteRows("tbl_order_items", "n_temp_orderNo = " + orderList.get(position).tempOrderNo);
                                                mDb.close();
                                                fillOrderList();
                                            }
                                        });
                                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        AlertDialog ad = alertDialog.create();
                                        ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();

                                        wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                                        ad.getWindow().setAttributes(wmlp);
                                        ad.show();
                                        fillOrderList();
                                        dialog.dismiss();
                                    }
                                }
                            }).create();

                    aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams wmlp = aDialog.getWindow().getAttributes();

                    wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    aDialog.getWindow().setAttributes(wmlp);
                    aDialog.show();
                }
            });

            // Long press first closes an open filter drawer, which reloads the list through its
            // close listener; only when the drawer is shut does it show the order's customer
            // details.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String str = orderList.get(position).tempOrderNo;

                    if (orderList.get(position).orderNo != null) {
                        str += "[" + orderList.get(position).orderNo + "]";
                    }

                    if (sdFilter.isOpened()) {
                        sdFilter.animateClose();
                    } else {
                        AlertDialog.Builder b = new AlertDialog.Builder(OrderListAct.this);
                        b.setTitle("Order No. " + str)
                                .setMessage("Chemist : " + orderList.get(position).custName + "(" + orderList.get(position).custCode + ") "
                                        + "\nAddress : " + orderList.get(position).addrs
                                        + "\nPhone : " + orderList.get(position).phone
                                        + "\nOrder Remarks : " + orderList.get(position).remark)
                                .setIcon(R.drawable.app_icon)
                                .show();
                    }
                    // Returning true consumes the long press, so the row's click dialog does not
                    // open as well.
                    return true;
                }
            });

            return row;
        }
    }

    /**
     * Turns the stored c_status and an adjusted server status into the label shown in the status
     * column; any pair not listed gives "erR".
     */
    private String processStat(String stat, int serverStat) {
        if (!App.isPhpServer) {
            // Expects serverStat already shifted by 2 by the caller, so saved (-2) arrives as 0
            // and confirmed (-1) as 1; an SNT order still at -1 arrives as 1 and shows "1-
            // Unverified".
            if (stat.equalsIgnoreCase("SAV") && serverStat == 0) {
                return "0- Saved";
            } else if (stat.equalsIgnoreCase("CNF") && serverStat == 1) {
                return "1- Confirmed";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 1) {
                return "1- Unverified";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 2) {
                return "2- Sent to Server";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 3) {
                return "3- Order Downloaded";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 4) {
                return "4- Invoice Generated";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 5) {
                return "5- Bill Check";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 6) {
                return "6- Stores In";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 7) {
                return "7- Stores Out";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 8) {
                return "8- Check In";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 9) {
                return "9- Check Out";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 10) {
                return "10- Invoice Delivered";
            } else {
                return "erR";
            }
        } else {
            // The PHP caller passes the raw value, so only the negative local states are shifted
            // here, e.g. -1 becomes 1 and a CNF order shows "1- Confirmed"; SNT values 2 to 6 are
            // used as stored.
            if (serverStat == -2 || serverStat == -1) {
                serverStat += 2;
            }
            if (stat.equalsIgnoreCase("SAV") && serverStat == 0) {
                return "0- Saved";
            } else if (stat.equalsIgnoreCase("CNF") && serverStat == 1) {
                return "1- Confirmed";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 2) {
                return "4- ORDER UPLOADED";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 3) {
                return "12- ORDER DOWNLOADED";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 4) {
                return "5- ORDER INVOICED";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 5) {
                return "6- IN TRANSIT";
            } else if (stat.equalsIgnoreCase("SNT") && serverStat == 6) {
                return "7- ORDER DELIVERED";
            } else {
                return "erR";
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Joins the ticked indices with "~", e.g. [0, 1, 4] becomes "0~1~4". With no filter ticked
        // the result is empty, which onCreate reads as the ticked-by-default case next time.
        String strFilters = "";

        for (int i = 0; i < checkedFilters.size(); i++) {
            if (i > 0) {
                strFilters += "~";
            }
            strFilters += String.valueOf(checkedFilters.get(i));
        }

        // Filters are saved only on this path, which the back button, the header back button and
        // the up arrow all reach.
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("orderFilters", strFilters);
        ed.commit();

        // Home is started explicitly and this activity finished, rather than returning to whatever
        // screen opened it.
        Intent i = new Intent(OrderListAct.this, HomeAct.class);
        startActivity(i);

        finish();
    }


    /**
     * Tries the preferred provider's fix, then the other one, then the system's last known GPS fix
     * and finally the network fix; returns null when none is found or a location permission is
     * missing.
     */
    private Location getBestLocation() {

        try {
            Location location;
            // This screen keeps no fixes of its own (locNW and locGPS stay null), so the system's
            // last known fixes below are used.
            if(geoPrfrdProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                location = locNW;
            } else {
                location = locGPS;
            }
            if (location != null) {
                return location;
            }

            if(geoPrfrdProvider.equals(LocationManager.GPS_PROVIDER)) {
                location = locNW;
            } else {
                location = locGPS;
            }
            if (location != null) {
                return location;
            }

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Without either location permission no lookup is attempted and the order is confirmed
            // with a null location.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                return location;
            }
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                return location;
            }
        } catch (Exception e) {
            // Any failure during the lookup is logged and treated as no location.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Confirms each ticked order and then starts a sync. Multi-firm setups go through
     * ToolBox.splitAndConfirm with a location attached; single-firm setups run one update per
     * order, setting c_status CNF and n_server_status -1 only where n_server_status is still
     * negative. For example, a saved order at -2 becomes CNF/-1, while one already at 0 is left as
     * it is.
     */
    void confirmOrders() {
        mDb.open();
        for (int i = 0; i < checkedOrders.size(); i++) {
            if (App.isMultiFirm) {
                for (int j = 0; j < savedOrderList.size(); j++) {
                    // A linear scan of every saved order for each ticked number, so orders the
                    // filters hide (ticked by select-all) are confirmed too.
                    if (checkedOrders.get(i).equals(Integer.parseInt(savedOrderList.get(j)[0]))) {
                        Log.e(" ", "checkedOrders-" + String.valueOf(checkedOrders.get(i)) + "-" + Integer.parseInt(savedOrderList.get(j)[0]));
                        // The Order is built from the temp number; the false flag's meaning
                        // belongs to Order, and status, server status, number and location are
                        // then set on the instance.
                        Order currentOrder = new Order(savedOrderList.get(j)[0] + "", false);
                        currentOrder.status = "CNF";
                        currentOrder.serverStatus = Order.CNF;
                        currentOrder.tempOrderNo = savedOrderList.get(j)[0];
                        // Looked up once per confirmed order, so each may carry a different fix.
                        currentOrder.loc = getBestLocation();
                        Log.e("OrderListSrnooooooooo", currentOrder.tempOrderNo + "-" + String.valueOf(checkedOrders.get(i)));
                        ToolBox.splitAndConfirm(currentOrder, mDb);
                    }
                }
            } else
                mDb.updateData("tbl_orders", new String[]{"c_status", "n_server_status"}, new String[]{"CNF", "-1"},
                        "n_temp_orderNo = " + String.valueOf(checkedOrders.get(i)) + " and n_server_status < 0");
        }
        // Closed before the toast and sync so SyncOrders is not started while this loop still
        // holds the handle open.
        mDb.close();
        Toast.makeText(OrderListAct.this, "Orders Confirmed", Toast.LENGTH_SHORT).show();

        // Sync starts right after local confirmation; checkedOrders is not cleared here, and the
        // list is not reloaded by this method.
        new SyncOrders(OrderListAct.this, mDb, false).execute();

    }

    /**
     * Rebuilds orderList from the ticked filters and savedOrderList from the saved-orders query,
     * then refreshes the order adapter.
     */
    void fillOrderList() {

        new Thread() {
            @Override
            public void run() {
                super.run();


                // The worker thread only posts this block, so the query, the list replacement and
                // the adapter refresh all run on the UI thread, where the adapters read these
                // lists.
                runOnUiThread(() -> {

                    try {
                        // Each ticked filter adds one SELECT inside this subquery; distinct
                        // collapses identical rows that appear more than once in the union.
                        String qry = "select distinct * from ( ";

                        // Sorting ascending makes the parts appear in label order; it also
                        // reorders checkedFilters itself, which is the order later saved in
                        // preferences.
                        Collections.sort(checkedFilters, (o1, o2) -> Integer.signum(o1 - o2));
                        for (int i = 0; i < checkedFilters.size(); i++) {
                            // Non-PHP: index i queries status i-2, e.g. index 2 gives getQuery(0),
                            // the SNT rows at -1 or 0. PHP: indices 0 and 1 become -2 and -1,
                            // while index 4 queries status 4 directly.
                            if (!App.isPhpServer)
                                qry += getQuery(checkedFilters.get(i) - 2);
                            else {
                                Log.e("FOR-QUERY", "" + String.valueOf(checkedFilters.get(i)));
                                if (checkedFilters.get(i) == 0)
                                    qry += getQuery(checkedFilters.get(i) - 2);
                                else if (checkedFilters.get(i) == 1)
                                    qry += getQuery(checkedFilters.get(i) - 2);
                                else
                                    qry += getQuery(checkedFilters.get(i));
                            }

                            // UNION ALL goes between parts only, so the chain has no trailing
                            // joiner.
                            if (i < checkedFilters.size() - 1) {
                                qry += " UNION ALL ";
                            }
                        }

                        // This ORDER BY ends the UNION ALL chain inside the subquery, sorting the
                        // combined rows newest date first and then by ascending temp order number.
                        qry += " order by ord.d_orderDate DESC,ord.n_temp_orderNo ASC) tmp";


                        Log.i("qry :", qry);
                        mDb.open();
                        List<String[]> orderRows = new ArrayList<>();
                        if (!qry.equalsIgnoreCase("")) {
                            // A new list is assigned rather than the old one cleared, so the
                            // adapter keeps showing old rows until notifyDataSetChanged below.
                            orderList = new ArrayList<>();
                            orderRows = mDb.getUserData(qry);
                            for (int i = 0; i < orderRows.size(); i++) {
                                orderList.add(new Order(orderRows.get(i)));
                            }
                        } else {
                            orderRows.clear();
                            orderList = new ArrayList<>();
                        }
                        Log.e("qry", "" + getQuery(-2));
                        // Always the unfiltered saved-orders query, so select-all and
                        // confirmOrders see every saved order whichever filters are ticked.
                        savedOrderList = mDb.getUserData(getQuery(-2));
                        mDb.close();
                        OrderAdap.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure the lists keep whatever they last held and the adapter is
                        // refreshed with them.
                        OrderAdap.notifyDataSetChanged();
                    }

                });
            }
        }.start();
    }

    /**
     * Every branch selects the same 14 columns in the same order, temp order number first, which
     * is the row layout Order(String[]) and savedOrderList[0] depend on.
     */
    private String getQuery(Integer filter) {

        // -2 and -1 match the local states: saved (SAV at -2) and confirmed (CNF at -1).
        if (filter == -2) {   // SAVED
            return "select ord.n_temp_orderNo, ord.n_orderNo, ord.c_chem_code,chem.c_name, ord.d_orderDate, ord.n_orderQty," +
                    " ord.n_orderValue, ord.c_status, ord.c_firm_code, ord.n_server_status, chem.c_addr_1 || ', ' || chem.c_city, chem.c_phone, ord.c_remark , ord.d_orderTime " +
                    "from tbl_orders ord, tbl_chem_mst chem where ord.c_chem_code = chem.c_code and c_status = 'SAV'" +
                    " and n_server_status = -2 and chem." + firmCondn + " and ord." + firmCondn;
        } else if (filter == -1) {   // CONFIRMED
            return "select ord.n_temp_orderNo, ord.n_orderNo, ord.c_chem_code,chem.c_name, ord.d_orderDate, ord.n_orderQty," +
                    " ord.n_orderValue, ord.c_status, ord.c_firm_code, ord.n_server_status, chem.c_addr_1 || ', ' || chem.c_city, chem.c_phone, ord.c_remark , ord.d_orderTime " +
                    "from tbl_orders ord, tbl_chem_mst chem where ord.c_chem_code = chem.c_code and c_status = 'CNF'" +
                    " and n_server_status = -1 and chem." + firmCondn + " and ord." + firmCondn;
        } else if (filter == 0) {  // UNVERIFIED
            // Filter 0 matches SNT orders whose server status is still -1 or 0.
            return "select ord.n_temp_orderNo, ord.n_orderNo, ord.c_chem_code,chem.c_name, ord.d_orderDate, ord.n_orderQty," +
                    " ord.n_orderValue, ord.c_status, ord.c_firm_code, ord.n_server_status, chem.c_addr_1 || ', ' || chem.c_city, chem.c_phone, ord.c_remark , ord.d_orderTime " +
                    " from tbl_orders ord, tbl_chem_mst chem where ord.c_chem_code = chem.c_code and " +
                    "c_status = 'SNT' and (n_server_status = -1 or n_server_status = 0) and chem." + firmCondn + " and ord." + firmCondn;
        } else {
            // Any other value matches SNT orders at exactly that n_server_status, e.g. getQuery(3)
            // returns the SNT rows at 3.
            return "select ord.n_temp_orderNo, ord.n_orderNo, ord.c_chem_code,chem.c_name, ord.d_orderDate, ord.n_orderQty," +
                    " ord.n_orderValue, ord.c_status, ord.c_firm_code, ord.n_server_status, chem.c_addr_1 || ', ' || chem.c_city, chem.c_phone, ord.c_remark , ord.d_orderTime " +
                    "from tbl_orders ord, tbl_chem_mst chem where ord.c_chem_code = chem.c_code and c_status = 'SNT'" +
                    " and n_server_status = " + filter + "" +
                    " and chem." + firmCondn + "  and ord." + firmCondn;
        }
    }
}
