/*
 * Shows the local receipts in a list and lets the user open, create, delete, send and print them.
 * Each onResume calls fillListView, which queries the database into dataList and puts an empty
 * placeholder at index 0. ReceiptListAdapter reads dataList by position: row 0 is a new-receipt
 * row and every other row is one receipt. checkedReceipts holds the selected receipt numbers; the
 * row checkboxes and the select-all box write to it, and confirmReceipts hands it to SendReceipts.
 * Printing can first switch Bluetooth on and wait for it, and the font size is kept in preferences
 * and applied to the layouts and to each row.
 */
package com.alrotia.liveorder;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.PosPrinterActivity;
import com.alrotia.engine.Print;
import com.alrotia.engine.PrintAem;
import com.alrotia.engine.SendReceipts;
import com.alrotia.engine.ToolBox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReceiptListAct extends PosPrinterActivity {

	/**
	 * Shared database handle from App. Every use in this class opens it, runs its queries and
	 * closes it again.
	 */
	DB mDb = App.db;
	MenuItem plus, minus, adjustFont;
	/**
	 * Text size in pixels, loaded in onCreate and used with COMPLEX_UNIT_PX. incFont and decFont
	 * change it in steps of 1 between the font_min and font_max dimensions.
	 */
	protected float fontSize = 0;
	/**
	 * Preference key under which fontSize is stored as a string; onCreate reads it back with
	 * Float.parseFloat.
	 */
	static final String FONT_PREF_RECEIPT = "FontListReceipt";
	SharedPreferences sPref;
	Button btnFilter, btnEmailOrders;
	Button btnFilterHide, btnConfirm;
	RelativeLayout lytFrame;
	TextView tvNoRecord, tvOrderList, tvItem;
	ListView lvOrderList;
	private EditText txtSearch;
	private MenuItem myActionMenuItem;
	Button btnNewReceipt;
	TextView tvNewReceipt;
	CheckBox chkSelAll;
	/**
	 * SQL fragment from ToolBox.getFirmCondn. fillListView places it straight after "rec." in the
	 * WHERE clause, so it has to begin with a tbl_chem_rec column.
	 */
	String firmCondn;
	/**
	 * onBackPressed joins these values with "~" and stores them under the orderFilters preference.
	 */
	List<Integer> checkedFilters = new ArrayList<Integer>();

	ReceiptListAdapter receiptAdap = new ReceiptListAdapter();
	/**
	 * Rows from fillListView, with columns 0 n_temp_srno, 1 d_rec_date, 2 summed n_amount, 3
	 * n_status, 4 c_chem_code, 5 c_debit_act_code and 6 n_firm_no. Index 0 is an empty placeholder
	 * for the new-receipt row, so receipt rows start at position 1.
	 */
	List<String[]> dataList = new ArrayList<String[]>();
	List<String[]> orderList = new ArrayList<String[]>();
	/**
	 * Result of the select-all query: one single-column row per receipt with status -1.
	 */
	List<String[]> savedReceipts = new ArrayList<String[]>();
	Window window;
	ImageButton ibBack;

	BluetoothAdapter mBluetoothAdapter;
	// Waits for Bluetooth, switched on from a print dialog, to be on; see printWhenBluetoothOn.
	BroadcastReceiver btOnReceiver;
	/**
	 * Receipt numbers (n_temp_srno), not list positions. getView reads them to restore checkbox
	 * state and confirmReceipts sends them.
	 */
	List<Integer> checkedReceipts = new ArrayList<Integer>();

	@Override
	protected void onResume() {
		super.onResume();
		fillListView();
	}

	/**
	 * The bound is checked before the increment, so the size can go past font_max by less than 1.
	 * For example, with font_max 30.5 and fontSize 30, the check passes and the size becomes 31.
	 * The new value is saved before it is applied.
	 */
	protected void incFont() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.e("incFont", getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
		if (fontSize >= getResources().getDimension(R.dimen.font_max)) return;
		fontSize += 1;

		sPref.edit().putString(FONT_PREF_RECEIPT, "" + fontSize).commit();
		changeFonts();
	}

	/**
	 * Applies the loaded fontSize without changing it. onCreate calls this once the views exist.
	 */
	protected void defFont() {
		changeFonts();
	}

	protected void decFont() {
		Log.e("decFont", getResources().getDimension(R.dimen.font_min) + "=" + fontSize + "---" + getResources().getDimension(R.dimen.font_max));
		// Same check-then-step rule as incFont, so the size can drop below font_min by less than
		// 1.
		if (fontSize <= getResources().getDimension(R.dimen.font_min)) return;
		fontSize -= 1;

		sPref.edit().putString(FONT_PREF_RECEIPT, "" + fontSize).commit();
		changeFonts();
	}

	/**
	 * Only these two containers are walked. Rows the adapter creates later take fontSize in
	 * getView.
	 */
	protected void changeFonts() {
		changeFonts((LinearLayout) findViewById(R.id.lyt_list));
		changeFonts((LinearLayout) findViewById(R.id.lyt_header));
	}

	/**
	 * Recursive walk. Buttons, CheckBoxes and EditTexts are TextViews too, so they are resized as
	 * well. Any other ViewGroup, including a ListView and the rows it is showing, is descended
	 * into.
	 */
	protected void changeFonts(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View nextChild = v.getChildAt(i);
			if (nextChild instanceof TextView) {
				TextView t = (TextView) nextChild;
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			} else if (nextChild instanceof ViewGroup) {

				changeFonts((ViewGroup) nextChild);
			}
		}
	}

	/**
	 * getCount includes the placeholder at index 0. getItem returns null and getItemId returns 0,
	 * so every listener reads dataList directly by position.
	 */
	public class ReceiptListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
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
			View view;
			if (position == 0) {
				view = getLayoutInflater().inflate(R.layout.listrow_chemist, null);
				ImageView ivOrders = (ImageView) view.findViewById(R.id.listrow_chemist_iv_orders);
				TextView tvChemistName = (TextView) view.findViewById(R.id.listrow_chemist_tv_chemistName);
				TextView tvChemistAddrCity = (TextView) view.findViewById(R.id.listrow_chemist_tv_chemistCity);
				TextView tvChemistAddr2 = (TextView) view.findViewById(R.id.listrow_chemist_tv_chemistAddr2);
				TextView tvChemistAddr1 = (TextView) view.findViewById(R.id.listrow_chemist_tv_chemistAddr1);

				tvChemistAddrCity.setVisibility(View.GONE);
				tvChemistAddr2.setVisibility(View.GONE);
				tvChemistAddr1.setVisibility(View.GONE);
				ivOrders.setVisibility(View.GONE);
				tvChemistName.setVisibility(View.GONE);
				ivOrders.setImageResource(R.drawable.add);
				tvChemistName.setText("New Reciept");
				tvChemistName.setTypeface(Typeface.DEFAULT_BOLD);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (App.isDevVersion) {
							Toast.makeText(getApplicationContext(), "hre", Toast.LENGTH_SHORT);
						}
						// Passes the chemCode this list was opened with. The New Receipt button
						// passes "0" instead.
						Intent i = new Intent(ReceiptListAct.this, ReceiptEntry.class);
						i.putExtra("chemCode", chemCode);
						startActivity(i);
					}
				});
			} else {
				view = getLayoutInflater().inflate(R.layout.listrow_orderlist, null);
				final CheckBox chk = (CheckBox) view.findViewById(R.id.listrow_orderlist_chk);

				TextView tvOrderNo = (TextView) view.findViewById(R.id.listrow_orderlist_order_no);
				TextView tvCode = (TextView) view.findViewById(R.id.listrow_orderlist_code);
				TextView tvCustName = (TextView) view.findViewById(R.id.listrow_orderlist_cust_name);
				TextView tvCustAddr = (TextView) view.findViewById(R.id.listrow_orderlist_cust_addr);
				TextView tvDate = (TextView) view.findViewById(R.id.listrow_orderlist_date);
				TextView tvTotalItems = (TextView) view.findViewById(R.id.listrow_orderlist_total_items);
				TextView tvValue = (TextView) view.findViewById(R.id.listrow_orderlist_value);
				TextView tvStatus = (TextView) view.findViewById(R.id.listrow_orderlist_status);

				// These headings belong to the activity layout, not to the row. Every receipt row
				// hides the order-number heading and centres the status heading again.
				final TextView tvOrderNoHeading = (TextView) findViewById(R.id.tvOrderNoHeading);
				final TextView tvStatusHeading = (TextView) findViewById(R.id.tvStatusHeading);
				// Looks up the name and address by column 4. The inner join on tbl_chem_mst in
				// fillListView lists only receipts whose code exists there, so get(0) finds a row.
				mDb.open();
				Log.e("DATA", dataList.get(position)[4] + "--");
				String qry = "SELECT c_name  FROM tbl_chem_mst where  c_code ='" + dataList.get(position)[4] + "'";
				List<String[]> data = mDb.getUserData(qry);

				tvCustName.setText(data.get(0)[0]);
				String qry1 = "SELECT c_addr_1" + " FROM tbl_chem_mst where  c_code ='" + dataList.get(position)[4] + "'";
				List<String[]> data1 = mDb.getUserData(qry1);

				tvCustAddr.setText(data1.get(0)[0]);
				mDb.close();

				// On multi-firm setups the firm number is appended in brackets, for example code
				// C01 with firm 2 shows "C01[2]".
				tvCode.setText(App.isMultiFirm ? dataList.get(position)[4] + "[" + dataList.get(position)[6] + "]" : dataList.get(position)[4]);
				tvTotalItems.setText(dataList.get(position)[5]);

				tvOrderNo.setText(dataList.get(position)[0]);
				tvOrderNo.setVisibility(View.GONE);
				tvOrderNoHeading.setVisibility(View.GONE);

				tvStatusHeading.setGravity(Gravity.CENTER);
				try {
					// Dates are stored as yyyy-MM-dd and shown as dd-MM-yyyy. If parsing fails,
					// the stack trace is printed and the date view keeps its layout text.
					tvDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(dataList.get(position)[1])));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Because of the LEFT JOIN, the sum is null for a receipt without detail rows. ""
				// + null gives "null", parseDouble turns that into 0.0, and the row shows "0.00".
				tvValue.setText(String.format("%.2f", parseDouble("" + dataList.get(position)[2])));

				//checking for saved record
				if (dataList.get(position)[3].equals("-1")) {
					chk.setEnabled(true);
					tvStatus.setText("Saved");
					chk.setEnabled(true);
				} else if (dataList.get(position)[3].equals("0")) {
					tvStatus.setText("Sent, Unverified");
					chk.setEnabled(true);
				} else if (dataList.get(position)[3].equals("1")) {
					tvStatus.setText("Sent");
					chk.setEnabled(true);
				} else if (dataList.get(position)[3].equals("2")) {
					tvStatus.setText("Approved");
					chk.setEnabled(true);
				} else if (dataList.get(position)[3].equals("3")) {
					tvStatus.setText("Rejected");
					chk.setEnabled(true);
				}
				tvStatus.setGravity(Gravity.CENTER_HORIZONTAL);

				// Opens the receipt in ReceiptEntry with chemCode "0" and the receipt's number and
				// status parsed as ints. A non-numeric value in either column makes parseInt
				// throw.
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ReceiptListAct.this, ReceiptEntry.class);
						i.putExtra("chemCode", "0");
						i.putExtra("recNo", Integer.parseInt(dataList.get(position)[0]));
						i.putExtra("recStatus", Integer.parseInt(dataList.get(position)[3]));
						startActivity(i);
					}
				});

				// If select-all is ticked, the whole selection is emptied first and select-all is
				// unticked, so this tap starts a new selection from this row.
				chk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chkSelAll.isChecked()) {
							checkedReceipts.clear();
							chkSelAll.setChecked(false);
						}
						if (chk.isChecked()) {
							checkedReceipts.add(Integer.parseInt(dataList.get(position)[0]));
							Log.v("added index", dataList.get(position)[0] + "");
							Log.v("checked column count ", checkedReceipts.size() + "");
						} else {
							// checkedReceipts holds Integers, so remove(Integer) and remove(int)
							// would both compile. indexOf turns the receipt number into a list
							// position, so the int overload removes that receipt rather than the
							// element at that index.
							checkedReceipts.remove(checkedReceipts.indexOf(Integer.parseInt(dataList.get(position)[0])));

							if (chkSelAll.isChecked()) {
								chkSelAll.setChecked(false);
							}
							Log.v("unchecked column index", dataList.get(position)[0] + "");
							Log.v("checked column count ", checkedReceipts.size() + "");
						}

					}
				});
				// This runs after the status block above, so it decides the final checkbox state.
				// Only saved receipts (status -1) can be selected. Every other status is cleared
				// and disabled, whatever checkedReceipts holds.
				if (dataList.get(position)[3].equalsIgnoreCase("-1")) {
					chk.setEnabled(true);
					if (checkedReceipts.contains(Integer.parseInt(dataList.get(position)[0]))) {
						chk.setChecked(true);
						// A saved receipt that is already selected shows as ticked but disabled.
						// Unticking select-all clears checkedReceipts and redraws, which is what
						// releases it.
						chk.setEnabled(false);
					} else {
						chk.setChecked(false);
					}

				} else {
					chk.setEnabled(false);
					chk.setChecked(false);
				}
				// Receipts with status 0 or higher only offer Print. Saved receipts (-1) get a
				// menu with Delete, Sync with Server and Print.
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (Integer.parseInt(dataList.get(position)[3]) > -1) {
							AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
									.setTitle("Print")
									.setMessage("Are you sure you want to Print?")
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Log.e("RecFlagggggggggg", ToolBox.getUserFlag(mDb, "n_print_rec").toString() + "~~~");
											// Printing goes ahead only when the user flag
											// n_print_rec is "1". Otherwise Yes closes the dialog
											// and nothing else happens.
											if (ToolBox.getUserFlag(mDb, "n_print_rec").toString().equalsIgnoreCase("1")) {

												// ToolBox.checkBluetooth result: 1 means the device
												// has no Bluetooth, 2 means it is switched off, and
												// any other value prints straight away.
												if (ToolBox.checkBluetooth() == 1) {
													Toast.makeText(getApplicationContext(), "Device does not support Bluetooth", Toast.LENGTH_LONG).show();
												} else if (ToolBox.checkBluetooth() == 2) {
													Toast.makeText(getApplicationContext(), "Bluetooth is not enabled", Toast.LENGTH_LONG).show();
													AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
															.setTitle("BlueTooth")
															.setMessage("Are you sure you want to on bluetooth?")
															.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// enable() returns before the radio is on, so the
																	// print is left to the state receiver.
																	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
																	mBluetoothAdapter.enable();
																	Log.e("setOnLongClickListener", "111111111");
																	printWhenBluetoothOn(position);

																}
															})
															.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																}
															})
															.create();
													// Every dialog in this class is shown without a
													// title bar and anchored to the right edge, centred
													// vertically.
													d.requestWindowFeature(Window.FEATURE_NO_TITLE);
													WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
													wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
													d.getWindow().setAttributes(wmd);
													d.show();
												} else {
													receiptPrint(position);
												}
											}

										}
									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									})
									.create();
							d.requestWindowFeature(Window.FEATURE_NO_TITLE);
							WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
							wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
							d.getWindow().setAttributes(wmd);
							d.show();
						} else {
							String[] menulist = {"Delete", "Sync with Server", "Print"};
							AlertDialog dialog = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
									.setTitle("Reciept No. " + dataList.get(position)[0])
									.setIcon(R.drawable.app_icon)
									.setCancelable(true)
									.setItems(menulist, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// which is the index into menulist: 0 Delete, 1 Sync
											// with Server, anything else Print.
											if (which == 0) {
												AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
														.setTitle("Reciept No. " + dataList.get(position)[0])
														.setMessage("Are you sure you want to delete this reciept?")
														.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																// Removes the receipt header and its detail rows by
																// n_temp_srno, then calls onResume so the list is
																// queried again.
																mDb.open();
																mDb.deleteRows("tbl_chem_rec", "n_temp_srno = " + dataList.get(position)[0]);
																mDb.deleteRows("tbl_chem_rec_det", "n_temp_srno = " + dataList.get(position)[0]);
																mDb.close();
																onResume();
															}
														})
														.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														})
														.create();
												d.requestWindowFeature(Window.FEATURE_NO_TITLE);
												WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
												wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
												d.getWindow().setAttributes(wmd);
												d.show();

											} else if (which == 1) {
												// goto sync
												new SendReceipts(ReceiptListAct.this, mDb, new Runnable() {
													@Override
													public void run() {
														onResume();
													}
												}).execute(new String[]{dataList.get(position)[0]});
											} else {
												AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
														.setTitle("Print")
														.setMessage("Are you sure you want to Print?")
														.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																if (ToolBox.getUserFlag(mDb, "n_print_rec").toString().equalsIgnoreCase("1")) {

																	if (ToolBox.checkBluetooth() == 1) {
																		Toast.makeText(getApplicationContext(), "Device does not support Bluetooth", Toast.LENGTH_LONG).show();
																	} else if (ToolBox.checkBluetooth() == 2) {
																		Toast.makeText(getApplicationContext(), "Bluetooth is not enable", Toast.LENGTH_LONG).show();
																		AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
																				.setTitle("BlueTooth")
																				.setMessage("Are you sure you want to on bluetooth?")
																				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																						mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
																						mBluetoothAdapter.enable();
																						Log.e("setOnLongClickListener", "111111111");
																						printWhenBluetoothOn(position);

																					}
																				})
																				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																					}
																				})
																				.create();
																		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
																		WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
																		wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
																		d.getWindow().setAttributes(wmd);
																		d.show();
																	} else {
																		receiptPrint(position);
																	}
																}
															}
														})
														.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														})
														.create();
												d.requestWindowFeature(Window.FEATURE_NO_TITLE);
												WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
												wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
												d.getWindow().setAttributes(wmd);
												d.show();
											}
										}
									})
									.create();
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							WindowManager.LayoutParams wmd = dialog.getWindow().getAttributes();
							wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
							dialog.getWindow().setAttributes(wmd);
							dialog.show();
						}
						// Consumed, so the row's click (which opens the receipt) does not follow.
						return true;
					}
				});
				// Rows are inflated fresh each time, so every value view takes the current
				// fontSize here.
				tvCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvCustName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvCustAddr.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvTotalItems.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
			return view;
		}
	}

	/**
	 * Filled from the "chemCode" extra in onCreate. An empty value lists receipts for every code;
	 * otherwise fillListView restricts the query to that code.
	 */
	String chemCode = "";

	/**
	 * Builds one query that sums detail amounts per receipt and attaches the firm number. It keeps
	 * only receipts whose code is in tbl_chem_mst, applies firmCondn and orders by receipt date
	 * with the newest first.
	 */
	private void fillListView() {
		String recCond = "";

		if (!chemCode.equalsIgnoreCase("")) {

			recCond = "rec.c_chem_code = '" + chemCode + "' and ";
		}
		mDb.open();
		dataList = mDb.getUserData("SELECT rec.n_temp_srno, rec.d_rec_date, sum(n_amount), rec.n_status,rec.c_chem_code" +
				",rec.c_debit_act_code,mFirm.n_firm_no "
				+ "FROM tbl_chem_rec rec LEFT JOIN tbl_chem_rec_det det ON rec.n_temp_srno = det.n_temp_srno "
				+ "LEFT JOIN tbl_multi_firm_det mFirm ON rec.c_firm_code = mFirm.c_firm_code "
				+ "join tbl_chem_mst cus on rec.c_chem_code=cus.c_code "
				+ "WHERE " + recCond + "   rec." + firmCondn + " GROUP BY rec.n_temp_srno, rec.d_entryDate, rec.n_status ORDER BY rec.d_rec_date desc");
		mDb.close();
		tvNoRecord.setText("Num of Rows Listed : " + dataList.size());
		tvNoRecord.setVisibility(View.GONE);
		// position 0 is the header row of the adapter
		dataList.add(0, new String[]{});
		// Setting the adapter again makes the ListView redraw against the newly assigned dataList,
		// which getCount reads from the field.
		lvOrderList.setAdapter(receiptAdap);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("activity", "ReciptCompleteListAct");

		// The activity has to be started with extras; getExtras is dereferenced straight away.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		chemCode = bundle.getString("chemCode");

		// When the check fails, onCreate returns before the layout, views or listeners are set up.
		if (!ToolBox.environmentCheck(this)) {
			return;
		}

		setContentView(R.layout.act_order_list);

		getActionBar().setTitle("Receipts");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Must be set before the first onResume, because fillListView puts it into the query.
		firmCondn = ToolBox.getFirmCondn(mDb, false);

		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is the font_default dimension in pixels, stored in the same string form that
		// incFont and decFont write.
		fontSize = Float.parseFloat(sPref.getString(FONT_PREF_RECEIPT, "" + getResources().getDimension(R.dimen.font_default)));

		lvOrderList = (ListView) findViewById(R.id.lvOrderList);
		// The ListView's own choice state is not read anywhere. Selection is tracked in
		// checkedReceipts.
		lvOrderList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		chkSelAll = (CheckBox) findViewById(R.id.chk_sel_all);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		tvNoRecord = (TextView) findViewById(R.id.tv_noRecord);
		btnFilter = (Button) findViewById(R.id.btn_filter);

		btnEmailOrders = (Button) findViewById(R.id.btn_email_orders);
		btnFilterHide = (Button) findViewById(R.id.btn_filter_close);
		tvOrderList = (TextView) findViewById(R.id.tv_orderlist);
		tvItem = (TextView) findViewById(R.id.tv_item);
		tvOrderList.setText("Receipt Details");
		tvItem.setText("Cash/Cheque");
		btnEmailOrders.setVisibility(View.GONE);
		btnConfirm.setText(" Send ");

		// The layout's filter button is used here as the New Receipt button.
		btnFilter.setText("  New Receipt  ");
		ViewGroup.LayoutParams params = btnFilter.getLayoutParams();
		btnFilter.setLayoutParams(params);
		chkSelAll.setClickable(true);
		lvOrderList.setMotionEventSplittingEnabled(false);

		ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//add new receipt
				Intent i = new Intent(ReceiptListAct.this, ReceiptEntry.class);
				// Starts a blank receipt: chemCode "0" and status -1, the saved state.
				i.putExtra("chemCode", "0");
				i.putExtra("recStatus", -1);
				startActivity(i);

			}
		});
		btnConfirm.setOnClickListener(v -> {
			Log.i("checkedReceipts.size", checkedReceipts.size() + "");
			// The size check matters because confirmReceipts reads checkedReceipts.get(0) and
			// would throw on an empty list.
			if (checkedReceipts.size() > 0) {
				AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this)
						.setTitle("Attention!")
						.setMessage("Confirm receipt(s) and sync with server?")
						.setPositiveButton("Yes", (dialog, which) -> confirmReceipts())
						.setNegativeButton("Cancel", (dialog, which) -> {
						})
						.create();
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
				wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				d.getWindow().setAttributes(wmd);
				d.show();
			} else {
				Toast.makeText(ReceiptListAct.this, "No Receipts Selected", Toast.LENGTH_SHORT).show();
			}
		});
		lvOrderList.setAdapter(receiptAdap);

		// Unticking clears the selection. Ticking replaces it with every status -1 receipt in
		// tbl_chem_rec, queried with neither the chemCode nor the firm condition.
		chkSelAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!chkSelAll.isChecked()) {
					checkedReceipts.clear();
				} else {
					checkedReceipts.clear();
					mDb.open();

					savedReceipts = mDb.getUserData("select n_temp_srno from tbl_chem_rec  where  n_status = '-1'");

					mDb.close();


					Log.v("count itemzzzzz", savedReceipts.size() + "");
					for (int i = 0; i < savedReceipts.size(); i++) {
						checkedReceipts.add(Integer.parseInt(savedReceipts.get(i)[0]));
						Log.v("items", savedReceipts.get(i)[0] + "");
					}
				}
				// Redraws the rows so each checkbox follows the new checkedReceipts.
				receiptAdap.notifyDataSetChanged();
			}
		});

		defFont();
	}

	/**
	 * Turns the selected receipt numbers into strings, for example [12, 15] becomes {"12", "15"},
	 * and passes them to SendReceipts with onResume as the refresh callback. The list must not be
	 * empty.
	 */
	void confirmReceipts() {
		Log.v("SENDING DATA", checkedReceipts.get(0) + "");
		String data[] = new String[checkedReceipts.size()];
		List<String> listdata = new ArrayList<String>(checkedReceipts.size());
		for (Integer j : checkedReceipts) {

			listdata.add(String.valueOf(j));
		}
		Log.v("array size........", data.length + "");
		data = listdata.toArray(new String[listdata.size()]);

		new SendReceipts(ReceiptListAct.this, mDb, this::onResume).execute(data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listfontsize, menu);
		adjustFont = menu.findItem(R.id.action_adjustFont);
		plus = menu.findItem(R.id.action_plus);
		minus = menu.findItem(R.id.action_minus);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_adjustFont) {
			plus.setVisible(true);
			minus.setVisible(true);
			adjustFont.setVisible(false);
			return true;
		} else if (id == R.id.action_plus) {
			incFont();
			return true;
		} else if (id == R.id.action_minus) {
			decFont();
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		String strfilters = "";
		for (int i = 0; i < checkedFilters.size(); i++) {
			if (i > 0) strfilters += "~";
			strfilters += String.valueOf(checkedFilters.get(i));
		}
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString("orderFilters", strfilters);
		editor.commit();
		startActivity(new Intent(ReceiptListAct.this, HomeAct.class));
		finish();
	}

	/**
	 * BluetoothAdapter.enable() only starts switching Bluetooth on, so the receipt is printed
	 * once the adapter reports that it is on.
	 */
	void printWhenBluetoothOn(final int position) {
		btOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the STATE_ON change matters. The receiver unregisters itself and clears the
				// field so onDestroy does not unregister it again, then prints.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					unregisterReceiver(this);
					btOnReceiver = null;
					receiptPrint(position);
				}
			}
		};
		registerReceiver(btOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver if Bluetooth never reported STATE_ON while this activity was
		// alive.
		if (btOnReceiver != null) unregisterReceiver(btOnReceiver);
		super.onDestroy();
	}

	/**
	 * Prints the receipt number in column 0 of the given position. A device for which
	 * isAlpsPosDevice is true prints through the inherited printReceipt. Otherwise a saved Device
	 * preference is required: the AEM printer type uses PrintAem and any other type uses Print.
	 * Without a saved device, a dialog offers to open Settings.
	 */
	public void receiptPrint(int position) {
		Log.e("receiptPrint", "receiptPrint()");
		if (isAlpsPosDevice()){
			printReceipt(dataList.get(position)[0]);
		} else {
			if (sPref.getString("Device", null) != null) {
				if (sPref.getInt("PrinterType", 0) == Settings.AEM_PRINTER) {
					new PrintAem(ReceiptListAct.this).printReceipt(dataList.get(position)[0]);
				} else {
					new Print(ReceiptListAct.this).printReceipt(dataList.get(position)[0]);
				}
			} else {
				AlertDialog d = new AlertDialog.Builder(ReceiptListAct.this, AlertDialog.THEME_HOLO_DARK)
						.setTitle("Device")
						.setMessage("Please select the printer! ")
						.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(ReceiptListAct.this, Settings.class);
								startActivity(i);
							}
						})
						.create();
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams wmd = d.getWindow().getAttributes();
				wmd.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				d.getWindow().setAttributes(wmd);
				d.show();
			}
		}
	}

	/**
	 * Any parse failure returns 0.0. For example, "null" or "abc" gives 0.0 and "12.5" gives 12.5.
	 */
	private Double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0.0;
		}
	}
}
