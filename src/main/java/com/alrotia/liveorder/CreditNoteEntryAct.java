/*
 * Drives a credit-note entry screen for one customer: a sliding drawer lists items from the local
 * database, and tapping one appends a row to the in-memory CreditNote held in crNote. Each row is
 * drawn twice, in two side-by-side ListViews fed by CreditNameAdapter (name and reason) and
 * CreditAdapter (rates and quantities), whose scroll positions are mirrored so the rows line up.
 * Text watchers on each row write typed values straight back into the matching CreditNoteItems,
 * and quantity edits recompute the row amount and the note total through calcTotAmt. fillItemList
 * rebuilds the drawer list whenever the search text, search mode, help mode or filter boxes
 * change. onCreate runs loadBgVariables before the first fillItemList because firmCondn and
 * newItemDays are spliced into its SQL.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alrotia.classes.CreditNote;
import com.alrotia.classes.CreditNoteItems;
import com.alrotia.classes.Item;
import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CreditNoteEntryAct extends Activity {

	TextView tvChem, tvShipcode, tvTotal, tvSman;
	Button btnExtras;
	LinearLayout lytExtras;
	ImageButton ib_addRow, ibSave, ibConfirm;
	View vSdItemBg;
	EditText txt_itemSearch;
	TextView tv_searchMode, tv_helpMode, tv_noItem;
	SlidingDrawer sd_item;
	HorizontalScrollView hsv_itemList;
	ImageButton ib_helpMode;
	CheckBox chk_scheme, chk_newItems;
	ListView lv_item, lvCreditNote, lvCreditNames;

	SharedPreferences sPref;
	AlertDialog dialog, itemSearchDialog;
	SimpleDateFormat dbFormatDate = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat userFormatDate = new SimpleDateFormat("dd-MM-yyyy");
	Animation translate, fadeIn, tbRowFadeIn;
	/**
	 * Shared database handle from App; the methods here wrap each use in db.open() and db.close()
	 * rather than holding it open.
	 */
	DB db = App.db;

	CreditNote crNote;
	/**
	 * baseItemList caches the unfiltered first page of items, so clearing the search does not
	 * query again; itemList is what the drawer shows, either a copy of that cache or a fresh query
	 * result.
	 */
	List<Item> itemList = new ArrayList<Item>(), baseItemList = new ArrayList<Item>();

	TextView hdFreq, hdTotOrdQty;

	/**
	 * The adapter reads the itemList field on each call, so assigning a new list to itemList and
	 * then calling notifyDataSetChanged is enough to show new results.
	 */
	ListAdapterItem itemAdapter = new ListAdapterItem();

	List<String[]> chemDetList = new ArrayList<String[]>();

	String firmCondn, geoPrfrdProvider;
	String newItemDays;
	int schemeLock, showMargin, geoPrompt;
	double minDisc;
	boolean maxBillCheck, schEdit, discEdit, rateEdit, allowSchemeChange, defSchState;
	int intentAction;
	/**
	 * Set to false whenever a row is added, replaced or deleted.
	 */
	boolean savedStatus = true;

	View touchSource, clickSource;
	/**
	 * ordSelectedRow is -1 when no credit row is selected; when set, both row binders paint that
	 * row pressed and addItemToCredit replaces its item instead of appending a new row.
	 */
	int ordSelectedRow = -1, itemDiscColor;
	/**
	 * Raised while a row is being bound so the quantity watcher and calcTotAmt ignore the setText
	 * calls made during binding.
	 */
	boolean disableCalc = false;
	/**
	 * Row cap for item queries; only the manufacturer search mode (M) drops the LIMIT.
	 */
	int itemLoadCount = 50;
	Double rateEditPerc;

	/**
	 * A row's reason is stored as a spinner index into this array, e.g. 2 is Expiry, so reordering
	 * these labels changes what stored reasons mean.
	 */
	String[] reasons = { "RateDiff", "Brkge:Recall", "Expiry", "Non mvng", "Sls Ret", "Recall" };

	// ///////////////////////////////////////////////////////
	// ACTIVITY LIFE CYCLE & LAYOUT FUNCTIONS
	// ///////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle inst) {
		super.onCreate(inst);
		setContentView(R.layout.act_credit_note_entry);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setTitle("Credit Note");
		// initViews comes first because fillItemList and fillCustomerData write into the views it
		// looks up, and it also attaches the drawer and search listeners.
		initViews();
		loadBgVariables();
		// crNote is still null at this point; the plain Item Help branch of fillItemList never
		// reads it, while the neighbourhood and favourite branches do.
		fillItemList();
		fillCustomerData();
		crNote = new CreditNote();
		// The customer comes from the chemCode extra; the favourite and neighbourhood item help use it.
		crNote.cust.code = getIntent().getStringExtra("chemCode");
		// Reserves the next temporary order number from tbl_orders for this note.
		crNote.tempOrderNo = getTempCreditNum();

		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Setting this text fires the afterTextChanged watcher on tv_searchMode, so the drawer
		// list is loaded again, now with the saved mode and with crNote in place.
		tv_searchMode.setText(sPref.getString("SearchMode", "IN"));
		btnExtras.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lytExtras.setVisibility(lytExtras.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		lvCreditNames.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lvCreditNote.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// keep both lists scrolled together
		lvCreditNote.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Dragging lvCreditNote clears isLeftListEnabled, which stops lvCreditNames' own
				// onScroll from copying positions back while it is moved from here; the flag is
				// restored when scrolling goes idle, so a fling keeps it cleared until it stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					isLeftListEnabled = false;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isLeftListEnabled = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View childView = view.getChildAt(0);
				if (childView != null) {
					if (isRightListEnabled) {
						// Both lists are placed from the first visible child's pixel top, e.g. row
						// 7 sitting 12 px above the list top gives setSelectionFromTop(7, -12) on
						// each.
						lvCreditNames.setSelectionFromTop(firstVisibleItem, childView.getTop());
						lvCreditNote.setSelectionFromTop(firstVisibleItem, childView.getTop());
					}
				}
			}
		});

		lvCreditNames.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Mirror of the handler above: a drag on the names list clears isRightListEnabled
				// so lvCreditNote stops copying positions back until scrolling goes idle.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					isRightListEnabled = false;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isRightListEnabled = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View childView = view.getChildAt(0);
				if (childView != null) {
					if (isLeftListEnabled) {
						lvCreditNote.setSelectionFromTop(firstVisibleItem, childView.getTop());
						lvCreditNames.setSelectionFromTop(firstVisibleItem, childView.getTop());
					}
				}
			}
		});

	}

	/**
	 * Returns max(n_temp_orderNo) + 1 as text, with ifnull giving "1" for an empty tbl_orders;
	 * e.g. a highest number of 41 yields "42". Reads row 0, column 0, which the aggregate query
	 * always produces.
	 */
	private String getTempCreditNum() {
		db.open();
		List<String[]> maxNum = db.getUserData("select ifnull(max(n_temp_orderNo),0) + 1 from tbl_orders");
		String max = maxNum.get(0)[0];
		db.close();
		return max;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar Up arrow behaves like the Back key; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looks up the screen's views and loads the three animations before wiring listeners, since
	 * the listeners refer to fields assigned here.
	 */
	private void initViews() {
		btnExtras = (Button) findViewById(R.id.btn_extras);
		lytExtras = (LinearLayout) findViewById(R.id.lyt_extras);
		sd_item = (SlidingDrawer) findViewById(R.id.slider_item);
		ib_addRow = (ImageButton) findViewById(R.id.ib_addRow);
		vSdItemBg = findViewById(R.id.v_sd_item_bg);
		txt_itemSearch = (EditText) findViewById(R.id.txt_item_search);
		hsv_itemList = (HorizontalScrollView) findViewById(R.id.hsvItemList);
		ib_helpMode = (ImageButton) findViewById(R.id.ib_help_mode);
		tv_helpMode = (TextView) findViewById(R.id.tv_help_mode);
		chk_scheme = (CheckBox) findViewById(R.id.chk_scheme);
		chk_newItems = (CheckBox) findViewById(R.id.chk_new_items);

		hdFreq = (TextView) findViewById(R.id.tv_hd_freq);
		hdTotOrdQty = (TextView) findViewById(R.id.tv_hd_totOrdQty);

		lv_item = (ListView) findViewById(R.id.itemList);
		tv_noItem = (TextView) findViewById(R.id.tv_noItem);
		hsv_itemList = (HorizontalScrollView) findViewById(R.id.hsvItemList);
		tv_searchMode = (TextView) findViewById(R.id.tv_search_mode);
		tvChem = (TextView) findViewById(R.id.tv_chemist);
		tvShipcode = (TextView) findViewById(R.id.tv_ship_id);
		tvSman = (TextView) findViewById(R.id.tv_sman);
		lvCreditNote = (ListView) findViewById(R.id.lvCreditItemDetails);
		lvCreditNames = (ListView) findViewById(R.id.lvCreditItemDetails1);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		translate = AnimationUtils.loadAnimation(this, R.anim.tablerow_anim);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		tbRowFadeIn = AnimationUtils.loadAnimation(this, R.anim.tbrow_fade_in);

		setListeners();
		setItemLayoutListeners();
	}

	/**
	 * Scroll-sync gates: each one is cleared while the user drags one of the lists, so that the
	 * other list's onScroll does not push a position back to it.
	 */
	boolean isLeftListEnabled = true;
	boolean isRightListEnabled = true;

	private void setItemLayoutListeners() {
		// Locking the open drawer disables touch on its handle, so it closes through
		// closeItemDrawer; the dimmed background view is shown to catch taps outside the drawer.
		sd_item.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {

				Log.i("setOnDrawerOpenListener", "SD OPEN!!");
				sd_item.lock();
				vSdItemBg.setVisibility(View.VISIBLE);
			}
		});

		sd_item.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {

				Log.i("setOnDrawerCloseListener", "SD CLOSED!!");

				sd_item.unlock();
				vSdItemBg.setVisibility(View.GONE);
			}
		});

		vSdItemBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sd_item.isOpened()) {
					closeItemDrawer();
				}
			}
		});

		// Each keystroke reloads the drawer list synchronously through fillItemList, which queries
		// the database unless the cached plain list applies.
		txt_itemSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fillItemList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			final Handler mHandler = new Handler();
			Runnable mFilterTask = new Runnable() {
				@Override
				public void run() {
					fillItemList();
				}
			};
		});

		// A View keeps only one click listener, so this replaces the one set above on vSdItemBg;
		// taps on the dimmed background go through hideSoftKeyboardAndDrawer.
		vSdItemBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sd_item.isOpened()) {
					hideSoftKeyboardAndDrawer();
				}
			}
		});

		tv_searchMode.setOnClickListener(new View.OnClickListener() {

			// searchModes holds the labels shown and searchVal the code stored at the same index,
			// e.g. choosing "MFAC" (index 3) stores "M". The code is saved under SearchMode for
			// onCreate to restore, and the text change reloads the list through the watcher below.
			String searchModes[] = { "Item Name", "Item Code", "Item Code+Name", "MFAC", "Content" };
			String searchVal[] = { "IN", "IC", "ICN", "M", "C" };

			@Override
			public void onClick(View v) {

				dialog = new AlertDialog.Builder(CreditNoteEntryAct.this)
						.setTitle("Select search mode :")
						.setItems(searchModes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								if (!tv_searchMode.getText().toString()
										.equalsIgnoreCase(searchVal[which])) {

									tv_searchMode.setText(searchVal[which]);
									sPref.edit()
											.putString("SearchMode",
													searchVal[which]).commit();
								}
							}
						}).create();
				// The dialog is shown without a title bar and pinned to the right edge, centred
				// vertically; the other dialogs here use the same placement.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
			}
		});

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

		chk_scheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fillItemList();
			}
		});

		chk_newItems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fillItemList();
			}
		});

		ib_helpMode.setOnClickListener(new View.OnClickListener() {

			// These labels double as mode keys: fillItemList and ListAdapterItem compare
			// tv_helpMode's text against these exact strings.
			String helpModes[] = { "Item Help", "Favourite Item Help", "Neighborhood Item Help" };

			@Override
			public void onClick(View v) {
				Log.v("ib_helpMode.setOnClickListener", " clicked");
				// HELP MODE LISTENER

				dialog = new AlertDialog.Builder(CreditNoteEntryAct.this)
						.setTitle("Select search mode :")
						.setIcon(R.drawable.app_icon)
						.setItems(helpModes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,	int which) {
								Log.v("onClick", which + " clicked");
								// Favourite help is allowed only when the first row of c_fav_flag
								// for the current firm equals F, ignoring case; otherwise an alert
								// is shown and the mode stays. The other two choices switch
								// directly. The list reloads only when the mode actually changes,
								// and the search hint follows the mode.
								if (which == 1) // favourite
								{
									db.open();
									List<String[]> flag = db.getUserData("select c_fav_flag from tbl_firm_mst where "+ firmCondn);
									db.close();
									if (flag.size() > 0 && flag.get(0)[0].equalsIgnoreCase("F")) {
										if (!tv_helpMode.getText().toString().equalsIgnoreCase(helpModes[which])) {
											tv_helpMode.setText(helpModes[which]);
											txt_itemSearch.setHint("Search Fav. Items");
											fillItemList();
										}
									} else {
										new AlertDialog.Builder(CreditNoteEntryAct.this)
												.setTitle("Attention!")
												.setMessage("Feature not enabled, please contact support.")
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {

													}
												}).show();
									}
								} else {
									if (!tv_helpMode.getText().toString().equalsIgnoreCase(helpModes[which])) {
										tv_helpMode.setText(helpModes[which]);
										if (which == 0) {
											txt_itemSearch.setHint("Search Item");
										} else {
											txt_itemSearch.setHint("Search NH Items");
										}
										fillItemList();
									}
								}

							}
						}).create();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
			}
		});

	}

	/**
	 * Derives the row index from the number shown in tvNo rather than from a captured position, so
	 * listeners on a recycled view act on the row it currently shows. Relies on rowNo equalling
	 * index + 1; e.g. tvNo "3" gives index 2, and an empty or non-numeric tvNo gives -1.
	 */
	private Integer getRowPosition(View convertView) {
		CreditItemViewHolder holder = (CreditItemViewHolder) convertView.getTag();
		return parseInteger(holder.tvNo.getText().toString()) - 1;
	}

	/**
	 * Same lookup for the names list, using the holder that CreditNameAdapter stores as the row
	 * tag.
	 */
	private Integer getNameRowPosition(View convertView) {
		CreditNameViewHolder holder = (CreditNameViewHolder) convertView.getTag();
		return parseInteger(holder.tvNo.getText().toString()) - 1;
	}

	/**
	 * Binds one CreditNoteItems row to the amounts list and attaches its listeners. tvNo is
	 * written first so that watchers left on this recycled view by an earlier binding, which find
	 * their row through getRowPosition, already point at the new row when the setText calls below
	 * fire them. A quantity or discount of 0 shows as a blank field, and CrPer, CST, TS, Cess and
	 * RE show 0.
	 */
	private View loadAmountRow(final View convertView, final int position) {
		final CreditItemViewHolder holder = (CreditItemViewHolder) convertView.getTag();
		disableCalc = true;
		holder.tvNo.setText("" + crNote.getItemAt(position).rowNo);
		holder.tvCrPer.setText("0");
		holder.tvSIRate.setText("" + crNote.getItemAt(position).item.sRate);
		holder.tvMrp.setText("" + crNote.getItemAt(position).item.mrp);
		holder.tvVat.setText("" + crNote.getItemAt(position).item.tax);
		holder.tvCst.setText("0");
		holder.tvTs.setText("0");
		holder.tvCess.setText("0");
		holder.tvRe.setText("0");
		holder.tvTotal.setText("" + crNote.getItemAt(position).amt);
		holder.txtQty.setText(crNote.getItemAt(position).qty == 0 ? "" : ""+ crNote.getItemAt(position).qty);
		holder.txtSqty.setText(crNote.getItemAt(position).schemeQty == 0 ? "" : ""+ crNote.getItemAt(position).schemeQty);
		holder.txtLQty.setText(crNote.getItemAt(position).looseQty == 0 ? "" : ""+ crNote.getItemAt(position).looseQty);
		holder.txtDisc.setText(crNote.getItemAt(position).disc == 0 ? "" : "" + crNote.getItemAt(position).disc);

		if (position == ordSelectedRow) {
			convertView.setBackgroundResource(R.drawable.tb_row_pressed);
		} else {
			convertView.setBackgroundResource(R.xml.tb_row_bg_selector);
		}
		disableCalc = false;

		// SCHEME LOCK LISTENER
		if (allowSchemeChange && (crNote.status.equals("SAV") || crNote.status.equals("NEW"))) {
			// Tapping the row number flips the scheme flag, green when set and red when cleared,
			// and is wired only when allowSchemeChange is on and the note status is SAV or NEW. It
			// uses the position captured at binding.
			holder.tvNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					crNote.getItemAt(position).schFlag = !crNote.getItemAt(position).schFlag;
					v.setBackgroundResource(crNote.getItemAt(position).schFlag ? R.color.green: R.color.red);
				}
			});
		}

		// A long press on the row asks to delete the position captured at binding.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				deleteRow(position);
				return true;
			}
		});

		
		// QTY LISTENER
		holder.txtQty.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Skips recalculation while loadAmountRow is filling the fields.
				if (disableCalc) {
					return;
				}

				crNote.getItemAt(getRowPosition(convertView)).qty = 
						parseInteger(s.toString());
				// Red marks a quantity above the item's stock and blue one within it; e.g. stock
				// 10 with 12 typed turns red, and calcTotAmt then leaves that row out of the
				// total.
				holder.txtQty
						.setTextColor(crNote.getItemAt(getRowPosition(convertView)).qty > crNote
								.getItemAt(getRowPosition(convertView)).item.stk ? getResources()
								.getColor(R.color.red) : getResources().getColor(
								R.color.blue));

				// Recomputes the row amount inside CreditNoteItems, shows it, then refreshes the
				// note total.
				crNote.getItemAt(getRowPosition(convertView)).calcAmt();
				holder.tvTotal.setText(""
						+ crNote.getItemAt(getRowPosition(convertView)).amt);
				calcTotAmt();
			}
		});
		// Returns false in every case, so the keyboard's own action for the field still runs.
		holder.txtQty.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
				} else if (actionId == EditorInfo.IME_NULL) {
					if (event != null) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
						}
					}
				}
				return false;
			}
		});
		// S QTY LISTENER
		holder.txtSqty.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Scheme quantity, loose quantity and discount are stored as typed, without
				// recalculating the amount or total, and non-numeric text stores 0. These watchers
				// do not check disableCalc, so binding writes back the value it has just shown; a
				// blank field stores 0, the value it stands for.
				crNote.getItemAt(getRowPosition(convertView)).schemeQty = parseInteger(s
						.toString());
			}
		});

		// L QTY LISTENER
		holder.txtLQty.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				crNote.getItemAt(getRowPosition(convertView)).looseQty = parseInteger(s
						.toString());
			}
		});

		// DISC LISTENER
		holder.txtDisc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Discount is parsed as an integer, so text such as 2.5 stores 0.
				crNote.getItemAt(getRowPosition(convertView)).disc = 
						parseInteger(s.toString());

			}
		});
		return convertView;
	}

	/**
	 * Binds the same row in the names list: the row number, the item name, an empty batch and a
	 * reason spinner, plus listeners for scheme toggling, reason changes and deletion.
	 */
	private View loadNameRow(final View convertView, final int position) {
		final CreditNameViewHolder holder = (CreditNameViewHolder) convertView.getTag();
		disableCalc = true;
		holder.tvNo.setText("" + crNote.getItemAt(position).rowNo);
		holder.tvName.setText(crNote.getItemAt(position).item.name);
		holder.tvBatch.setText("");
		// A new ArrayAdapter over reasons is built each time the row is bound.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, reasons);
		holder.spType.setAdapter(adapter);
		// The spinner opens at the stored reason index, e.g. a reason of 1 shows Brkge:Recall.
		holder.spType.setSelection(crNote.getItemAt(position).reason == 0 ? 0
				: crNote.getItemAt(position).reason);
		if (position == ordSelectedRow) {
			convertView.setBackgroundResource(R.drawable.tb_row_pressed);
		} else {
			convertView.setBackgroundResource(R.xml.tb_row_bg_selector);
		}
		disableCalc = false;

		// SCHEME LOCK LISTENER
		if (allowSchemeChange && (crNote.status.equals("SAV") || crNote.status.equals("NEW"))) {
			holder.tvNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					crNote.getItemAt(position).schFlag = !crNote.getItemAt(position).schFlag;
					v.setBackgroundResource(crNote.getItemAt(position).schFlag ? R.color.green
							: R.color.red);
				}
			});
		}

		holder.tvName.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		holder.tvName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// The selected index is written to the row found through tvNo, not to the captured
		// position, so a recycled view updates the row it now shows.
		holder.spType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				crNote.getItemAt(getNameRowPosition(convertView)).reason = holder.spType.getSelectedItemPosition();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// This shared listener replaces the long-click handlers set above on the row view and the
		// name, and is also placed on the spinner, so a long press on any of the three asks to
		// delete the captured row.
		OnLongClickListener listener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				deleteRow(position);
				return true;
			}
		};
		
		convertView.setOnLongClickListener(listener);
		holder.spType.setOnLongClickListener(listener);
		holder.tvName.setOnLongClickListener(listener);

		return convertView;
	}

	/**
	 * Asks before removing a row; the message numbers rows from 1, e.g. position 4 reads row no.
	 * 5. On confirm, both lists get new adapters so their counts and bindings match the shorter
	 * note, the total is recomputed, and the note is marked unsaved.
	 */
	private void deleteRow(final int position) {
		dialog = new AlertDialog.Builder(CreditNoteEntryAct.this)
				.setTitle("Attention!")
				.setMessage("Are you sure you want to delete row no. "
						+ (position + 1))
				.setIcon(R.drawable.app_icon)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								crNote.removeItemAt(position);
								lvCreditNote
										.setAdapter(new CreditAdapter());
								lvCreditNames
								.setAdapter(new CreditNameAdapter());
								calcTotAmt();

								savedStatus = false;
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	// ///////////////////////////////////////////////////////
	// LISTENERS
	// ///////////////////////////////////////////////////////
	private void setListeners() {
		ib_addRow.setOnClickListener(mClickListener);
	}

	// ///////////////////////////////////////////////////////
	// PRIVATE CONTROL CLASS VARIABLES
	// ///////////////////////////////////////////////////////
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		// Dispatches by view id; only the add-row button is handled, and it opens the item drawer.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_addRow: {
				openItemDrawer();
				break;
			}
			default:
			}
		}
	};

	// ///////////////////////////////////////////////////////
	// UTILITY LOGIC FUNCTIONS
	// ///////////////////////////////////////////////////////
	private Double parseDouble(String str) {
		// Any parse failure, including empty or null text, yields 0.0 instead of throwing.
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			return 0.0;
		}
	}

	/**
	 * Same rule for integers: "" and "12.5" both give 0, while "12" gives 12.
	 */
	private Integer parseInteger(String str) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The guard keeps animateClose from running on a drawer that is already closed; openItemDrawer
	 * below does the same for opening.
	 */
	private void closeItemDrawer() {
		if (sd_item.isOpened()) {
			sd_item.animateClose();
		}
	}

	private void openItemDrawer() {
		if (!sd_item.isOpened()) {
			sd_item.animateOpen();
		}
	}
	
	/**
	 * Linear scan of the note. An item counts as present only when both its code and firm code
	 * match, ignoring case, so the same code from another firm can still be added.
	 */
	private boolean itemExists(Item item) {
		for (int i = 0; i < crNote.getSize(); i++) {
			if (crNote.getItemAt(i).item.code
					.equalsIgnoreCase(item.code)
					&& crNote.getItemAt(i).item.firmCode
							.equalsIgnoreCase(item.firmCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs when a drawer item is tapped. A duplicate is refused with a toast at the top of the
	 * screen, and nothing else changes.
	 */
	private void addItemToCredit(Item item) {
		Log.e("addItemToOrder", "item.name:" + item.name);

		// CHECK ITEM EXISTS OR NOT
		if (itemExists(item)) {
			Toast toast = Toast.makeText(this, "Item already exists",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		// With a row selected, that row's item is swapped for the new one. The row number and
		// typed quantity are kept, the amount is recomputed from the new item, and the visible
		// rows are bound again to show it.
		if (ordSelectedRow != -1) {
			int savedQty = crNote.getItemAt(ordSelectedRow).qty;
			crNote.setItemAt(ordSelectedRow, new CreditNoteItems(
					crNote.getItemAt(ordSelectedRow).rowNo, item,
					defSchState));

			crNote.getItemAt(ordSelectedRow).qty = savedQty;
			crNote.getItemAt(ordSelectedRow).calcAmt();

			closeItemDrawer();
			clearOrderItemSelection();
			refreshVisibleRows();
			focusOnEditText(ordSelectedRow, R.id.txtQty);

			savedStatus = false;
		} else {
			Log.e("CRD", "" + crNote.getSize());
			// Otherwise a new row numbered size + 1 is appended, e.g. a note with 3 rows gets row
			// 4 at index 3. Both adapters are replaced so the lists include it, then the list
			// scrolls to it and its quantity field takes focus.
			crNote.addItem(new CreditNoteItems((crNote.getSize() + 1), item, false));
			closeItemDrawer();
			lvCreditNote.setAdapter(new CreditAdapter());
			lvCreditNames.setAdapter(new CreditNameAdapter());
			lvCreditNote.setSelection(crNote.getSize() - 1);
			focusOnEditText(crNote.getSize() - 1, R.id.txtQty);

			savedStatus = false;
		}
	}

	/**
	 * Waits 200 ms so the ListView has laid out its children after a new adapter or selection. If
	 * the row is then on screen, the field takes focus, its whole text is selected so typing
	 * replaces it, and the keyboard opens; a row that is off screen is left alone.
	 */
	private void focusOnEditText(final int position, final Integer txtId) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int start = lvCreditNote.getFirstVisiblePosition()
						- lvCreditNote.getHeaderViewsCount();
				int wantedChild = position - start;
				Log.v("focusOnEditText()", "wantedChild : " + wantedChild
						+ " lvOrder.getChildCount() : "
						+ lvCreditNote.getChildCount());
				// Say, first visible position is 8, you want position 10,
				// wantedChild will now be 2
				// So that means your view is child #2 in the ViewGroup:
				if (wantedChild < 0
						|| wantedChild >= lvCreditNote.getChildCount()) {
					// row is not visible
				} else {
					EditText txtItemcode = (EditText) lvCreditNote.getChildAt(wantedChild)
							.findViewById(txtId);
					txtItemcode.requestFocus();
					txtItemcode.setSelection(0, txtItemcode.getText().length());
					showSoftKeyboard(lvCreditNote.getChildAt(wantedChild)
							.findViewById(txtId));
				}
			}
		}, 200);
	}

	/**
	 * Restores the highlighted row's normal background if that row is visible, and sets
	 * ordSelectedRow to -1; returns at once when nothing is selected.
	 */
	private void clearOrderItemSelection() {
		if (ordSelectedRow == -1) {
			return;
		}
		View view = getInvRowView(ordSelectedRow);
		if (view != null) {
			view.setBackgroundResource(R.xml.tb_row_bg_selector);
		}
		ordSelectedRow = -1;
	}

	/**
	 * Maps ordSelectedRow to its child among the visible rows of lvCreditNote, e.g. first visible
	 * 5 and selection 9 gives child 4, and returns null when that row is scrolled off.
	 */
	private View getInvRowView(int pos) {
		int start = lvCreditNote.getFirstVisiblePosition()
				- lvCreditNote.getHeaderViewsCount();
		int wantedChild = ordSelectedRow - start;
		if (wantedChild < 0 || wantedChild >= lvCreditNote.getChildCount()) {
			return null;
		} else {
			return lvCreditNote.getChildAt(wantedChild);
		}
	}
	
	/**
	 * Binds again only the amount rows now on screen, each by the row number it shows; off-screen
	 * rows pick up changes when they are next bound.
	 */
	private void refreshVisibleRows() {
		Log.v("refreshVisibleRows()", "lvOrder.getChildCount() : "
				+ lvCreditNote.getChildCount());
		for (int i = 0; i < lvCreditNote.getChildCount(); i++) {
			loadAmountRow(lvCreditNote.getChildAt(i),
					getRowPosition(lvCreditNote.getChildAt(i)));
		}
	}
	// ///////////////////////////////////////////////////////
	// DATABASE LOGIC FUNCTIONS
	// ///////////////////////////////////////////////////////

	private void loadBgVariables() {
		// Reads firm and user settings once into fields. Each flag is 0 for off and any other
		// value for on; the preferred geo source becomes "network" for 0 and "gps" otherwise.
		firmCondn = ToolBox.getFirmCondn(db, false);

		db.open();
		schemeLock = ToolBox.getSchemeLock(db);
		newItemDays = ToolBox.getNewItemDays(db);
		allowSchemeChange = ToolBox.getAllowSchemeChange(db) == 0 ? false : true;
		maxBillCheck = ToolBox.getUserFlag(db, "n_max_bill_check") == 0 ? false : true;
		schEdit = ToolBox.getUserFlag(db, "n_sch_edit") == 0 ? false : true;
		discEdit = ToolBox.getUserFlag(db, "n_disc_edit") == 0 ? false : true;
		rateEdit = ToolBox.getUserFlag(db, "n_rate_edit") == 0 ? false : true;
		geoPrfrdProvider = ToolBox.getUserFlag(db, "n_geo_prefrd_src") == 0 ? "network"
				: "gps";
		geoPrompt = ToolBox.getUserFlag(db, "n_geo_prompt");
		showMargin = ToolBox.getUserFlag(db, "n_show_margin");
		db.close();
	}

	/**
	 * Refills the drawer list according to tv_helpMode. Plain Item Help with no keyword and no
	 * filter boxes uses the cached first page; Item Help with a keyword or a filter queries
	 * tbl_item_mst; the neighbourhood and favourite modes join other tables and leave out items
	 * already on the note. A help-mode text matching none of the four labels leaves itemList
	 * empty.
	 */
	private void fillItemList() {
		final String keyword = txt_itemSearch.getText().toString();
		Log.i("fillItemList ", "keyword : _" + keyword + "_ length :" + keyword.length());
		// Spaces become SQL wildcards and single quotes are doubled for the string literal; e.g.
		// typing para 5 gives para%5, which the name search turns into like 'para%5%'.
		final String keyword2 = keyword.replace(" ", "%").replace("'", "''");

		itemList.clear();

		// The wide result table is scrolled back to its left edge on each reload.
		hsv_itemList.fullScroll(HorizontalScrollView.FOCUS_LEFT);

		if (tv_helpMode.getText().toString().equalsIgnoreCase("Item Help")
				&& keyword2.equalsIgnoreCase("") && !chk_scheme.isChecked()
				&& !chk_newItems.isChecked()) {
			hdFreq.setVisibility(View.GONE);
			hdTotOrdQty.setVisibility(View.GONE);
			// The cache loads only while it is empty, so a query that returned no rows is run
			// again on the next call.
			if (baseItemList.size() == 0) {
				// Every item query returns the same 23 columns in this order. Columns 20 and 21 are
				// n_count and n_qty in favourite mode and '' placeholders elsewhere; the last is
				// n_DPCO, which Item reads as column 22, so all
				// queries share one reader.
				String qry = "select c_name, c_code, c_pack, c_mfac_name, c_mfac_code, n_sale_rate, n_mrp, n_ret_margin, c_scheme, n_qty, n_min_stock,n_tax, c_item_content, c_firm_code, n_qty_per_box, c_image_link, n_disc_rate, n_max_disc,n_min_sale_qty,n_max_sale_qty,'','', n_DPCO "
						+ "from tbl_item_mst where "
						+ firmCondn
						+ " limit "
						+ itemLoadCount;
				db.open();
				baseItemList = db.getItemList(qry);
				db.close();

				// Items are copied rather than aliased because itemList is cleared at the start of
				// every call and replaced by the other branches, and this must not touch the
				// cache.
				itemList.clear();
				for (int i = 0; i < baseItemList.size(); i++) {
					itemList.add(baseItemList.get(i));
				}

				// The first load attaches the adapter; later reloads only notify it.
				lv_item.setAdapter(itemAdapter);

				Log.i("fillItemList ", "Items FILLED");
				if (sd_item.isOpened()) {
					txt_itemSearch.requestFocus();
				}
			} else {
				Log.e("fillItemList", "FETCHING FROM PRELOADED MST");
				itemList.clear();
				for (int i = 0; i < baseItemList.size(); i++) {
					itemList.add(baseItemList.get(i));
				}
				itemAdapter.notifyDataSetChanged();
				if (sd_item.isOpened()) {
					txt_itemSearch.requestFocus();
					txt_itemSearch.setSelection(txt_itemSearch.getText()
							.length());
				}
			}
		} else if (tv_helpMode.getText().toString()
				.equalsIgnoreCase("Item Help")) {
			hdFreq.setVisibility(View.GONE);
			hdTotOrdQty.setVisibility(View.GONE);
			Log.e("fillItemList ", "ITEM HELP");
			String condition = "";

			// tv_searchMode holds the stored code: IN matches a name prefix, IC a code prefix, ICN
			// an exact code or a name prefix, M a manufacturer name prefix or exact manufacturer
			// code, and C a content prefix.
			if (tv_searchMode.getText().toString().equalsIgnoreCase("IN")) {
				condition = "(c_name like '" + keyword2 + "%')";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("IC")) {
				condition = "(c_code like '" + keyword2 + "%')";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("ICN")) {
				condition = "(c_code = '" + keyword2 + "' OR c_name like '"
						+ keyword2 + "%' )";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("M")) {
				condition = "(c_mfac_name like '" + keyword2	+ "%' OR c_mfac_code = '" + keyword2 + "') ";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("C")) {
				condition = "(c_item_content like '" + keyword2 + "%')";
			}
			if (chk_scheme.isChecked()) {
				condition += " and c_scheme <> ''";
			}
			// newItemDays is spliced in as a number of days; e.g. an item dated 5 days ago passes
			// when newItemDays is 7.
			if (chk_newItems.isChecked()) {
				condition += " and (julianday('now') - julianday(d_date)) < " + newItemDays;
			}
			Log.i("fillItemList", "whereCondn :" + condition);
			// Results are sorted by code in IC mode and by name otherwise, and only M mode returns
			// all matches without a LIMIT.
			String qry = "SELECT c_name, c_code, c_pack, c_mfac_name, c_mfac_code, n_sale_rate, n_mrp, n_ret_margin, c_scheme, n_qty, n_min_stock,n_tax, c_item_content, c_firm_code, n_qty_per_box, c_image_link, n_disc_rate, n_max_disc,n_min_sale_qty,n_max_sale_qty,'','', n_DPCO"
					+ " FROM tbl_item_mst "
					+ "WHERE "
					+ condition
					+ " and "
					+ firmCondn
					+ " ORDER BY "
					+ ((tv_searchMode.getText().toString()
							.equalsIgnoreCase("IC")) ? "c_code" : "c_name")
					+ " "
					+ (tv_searchMode.getText().toString()
							.equalsIgnoreCase("M") ? ""	: "LIMIT " + itemLoadCount);
			db.open();
			itemList = db.getItemList(qry);
			db.close();
			Log.e("fillItemList", "loaded from db");
			itemAdapter.notifyDataSetChanged();

			if (sd_item.isOpened()) {
				txt_itemSearch.requestFocus();
				txt_itemSearch.setSelection(txt_itemSearch.getText().length());
			}
		} else if (tv_helpMode.getText().toString()
				.equalsIgnoreCase("Neighborhood Item Help")) {
			Log.e("fillItemList ", "Neighborhood HELP");
			hdFreq.setVisibility(View.GONE);
			hdTotOrdQty.setVisibility(View.GONE);
			// Builds the exclusion list from the note's item codes. For codes A and B the loop
			// yields ( 'A', 'B' and the step below closes it into " and itm_mst.c_code not in (
			// 'A', 'B')". An empty note adds no clause.
			String itemCode = "";
			for (int i = 0; i < crNote.getSize(); i++) {
				itemCode += (i == 0 ? "(" : "") + (i != 0 ? "," : "") + " '"
						+ crNote.getItemAt(i).item.code + "'";
			}
			if (!itemCode.equalsIgnoreCase("")) {
				itemCode = " and itm_mst.c_code not in " + itemCode + ")";
			}
			// Offers items from order lines whose order's chemist code appears as c_nh_code in
			// tbl_nh_map rows whose c_cust_code is this note's customer.
			String qry = "SELECT itm_mst.c_name, itm_mst.c_code, itm_mst.c_pack, itm_mst.c_mfac_name, itm_mst.c_mfac_code, itm_mst.n_sale_rate,"
					+ "itm_mst. n_mrp, itm_mst.n_ret_margin, itm_mst.c_scheme, itm_mst.n_qty, itm_mst.n_min_stock,itm_mst.n_tax,"
					+ " itm_mst.c_item_content, itm_mst.c_firm_code, itm_mst.n_qty_per_box, itm_mst.c_image_link,"
					+ " itm_mst.n_disc_rate, itm_mst.n_max_disc,itm_mst.n_min_sale_qty,itm_mst.n_max_sale_qty,'','', itm_mst.n_DPCO"
					+ " FROM tbl_item_mst itm_mst JOIN tbl_order_items ord_itm on ord_itm.c_code = itm_mst.c_code"
					+ " JOIN tbl_orders CRD on CRD.n_temp_orderNo = ord_itm.n_temp_orderNo JOIN tbl_nh_map nh on nh.c_nh_code ="
					+ " CRD.c_chem_code WHERE nh.c_cust_code = '"
					+ crNote.cust.code + "' AND ";

			String condition = "";

			if (tv_searchMode.getText().toString().equalsIgnoreCase("IN")) {
				condition = "(itm_mst.c_name like '" + keyword2 + "%')";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("IC")) {
				condition = "(itm_mst.c_code like '" + keyword2 + "%')";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("ICN")) {
				condition = "(itm_mst.c_code = '" + keyword2	+ "' OR itm_mst.c_name like '" + keyword2 + "%' )";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("M")) {
				condition = "(itm_mst.c_mfac_name like '" + keyword2+ "%' OR itm_mst.c_mfac_code = '" + keyword2 + "') ";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("C")) {
				condition = "(itm_mst.c_item_content like '" + keyword2 + "%')";
			}
			if (chk_scheme.isChecked()) {
				condition += " and itm_mst.c_scheme <> ''";
			}
			if (chk_newItems.isChecked()) {
				condition += " and (julianday('now') - julianday(itm_mst.d_date)) < " + newItemDays;
			}
			// firmCondn is appended right after "itm_mst.", so it has to begin with a tbl_item_mst
			// column for the joined query to name the right table.
			qry += condition
					+ " and itm_mst."
					+ firmCondn
					+ itemCode
					+ " ORDER BY "
					+ ((tv_searchMode.getText().toString()
							.equalsIgnoreCase("IC")) ? "itm_mst.c_code"	: "itm_mst.c_name")
					+ (tv_searchMode.getText().toString()
							.equalsIgnoreCase("M") ? ""	: " LIMIT " + itemLoadCount);

			Log.i("fillItemList", "qry :" + qry);
			db.open();
			itemList = db.getItemList(qry);
			db.close();
			itemAdapter.notifyDataSetChanged();

			if (sd_item.isOpened()) {
				txt_itemSearch.requestFocus();
				txt_itemSearch.setSelection(txt_itemSearch.getText().length());
			}
		} else if (tv_helpMode.getText().toString().equalsIgnoreCase("Favourite Item Help")) {
			Log.e("fillItemList ", "Favourite HELP");
			// Favourite mode shows the frequency and total-ordered headers, which ListAdapterItem
			// fills per row from the two extra columns.
			hdFreq.setVisibility(View.VISIBLE);
			hdTotOrdQty.setVisibility(View.VISIBLE);
			String itemCode = "";
			for (int i = 0; i < crNote.getSize(); i++) {
				itemCode += (i == 0 ? "(" : "") + (i != 0 ? "," : "") + " '" + crNote.getItemAt(i).item.code + "'";
			}
			if (!itemCode.equalsIgnoreCase("")) {
				itemCode = " and itm_mst.c_code not in " + itemCode + ")";
			}
			// Only items listed in tbl_fav_item for this customer are offered, with
			// fav_itm.n_count and fav_itm.n_qty in the two extra columns.
			String qry = "select itm_mst.c_name, itm_mst.c_code, itm_mst.c_pack, itm_mst.c_mfac_name, itm_mst.c_mfac_code, itm_mst.n_sale_rate,"
					+ "itm_mst. n_mrp, itm_mst.n_ret_margin, itm_mst.c_scheme, itm_mst.n_qty, itm_mst.n_min_stock,itm_mst.n_tax,"
					+ " itm_mst.c_item_content, itm_mst.c_firm_code, itm_mst.n_qty_per_box, itm_mst.c_image_link,"
					+ " itm_mst.n_disc_rate, itm_mst.n_max_disc,itm_mst.n_min_sale_qty,itm_mst.n_max_sale_qty,"
					+ " fav_itm.n_count, fav_itm.n_qty, itm_mst.n_DPCO from tbl_item_mst itm_mst join tbl_fav_item fav_itm on itm_mst.c_code = fav_itm.c_code"
					+ " where fav_itm.c_cust_code = '"
					+ crNote.cust.code + "' AND ";

			String condition = "";

			if (tv_searchMode.getText().toString().equalsIgnoreCase("IN")) {
				condition = "(itm_mst.c_name like '" + keyword2 + "%')";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("IC")) {
				condition = "(itm_mst.c_code like '" + keyword2 + "%')";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("ICN")) {
				condition = "(itm_mst.c_code = '" + keyword2 + "' OR itm_mst.c_name like '" + keyword2 + "%' )";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("M")) {
				condition = "(itm_mst.c_mfac_name like '" + keyword2 + "%' OR itm_mst.c_mfac_code = '" + keyword2 + "') ";
			} else if (tv_searchMode.getText().toString().equalsIgnoreCase("C")) {
				condition = "(itm_mst.c_item_content like '" + keyword2	+ "%')";
			}
			if (chk_scheme.isChecked()) {
				condition += " and itm_mst.c_scheme <> ''";
			}
			if (chk_newItems.isChecked()) {
				condition += " and (julianday('now') - julianday(itm_mst.d_date)) < " + newItemDays;
			}
			qry += condition
					+ " and itm_mst."
					+ firmCondn
					+ itemCode
					+ " ORDER BY "
					+ ((tv_searchMode.getText().toString()
							.equalsIgnoreCase("IC")) ? "itm_mst.c_code"	: "itm_mst.c_name")

					+ (tv_searchMode.getText().toString()
							.equalsIgnoreCase("M") ? ""	: " LIMIT " + itemLoadCount);

			Log.i("fillItemList", "qry :" + qry);
			db.open();
			itemList = db.getItemList(qry);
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
	 * Shows the chemist name, the salesman as name[code] and the ship code for the chemCode extra.
	 * The code is quoted with DatabaseUtils.sqlEscapeString, and the left joins keep the chemist
	 * row when no salesman or ship record matches.
	 */
	private void fillCustomerData() {
		String query = "select chem.c_name,sman.c_name,ship.c_ship_code,sman.c_sman_code  from tbl_chem_mst chem left join  tbl_sman_map sman on (chem.c_sman_code=sman.c_sman_code) left join  tbl_ship_det ship on (chem.c_code=ship.c_code) where chem.c_code = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(getIntent().getStringExtra("chemCode")));
		db.open();
		chemDetList = db.getUserData(query);
		if (chemDetList.size() > 0) {
			tvChem.setText(chemDetList.get(0)[0]);
			tvSman.setText(chemDetList.get(0)[1] + "[" + chemDetList.get(0)[3]
					+ "]");
			tvShipcode.setText(chemDetList.get(0)[2]);
			db.close();
		}
	}

	/**
	 * Hides the keyboard from whichever view has focus; when no view is focused, nothing happens.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		IMMResult result = new IMMResult();
		if (this.getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0, result);
		}
	}

	private void showSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Reads the result code right after asking to hide the keyboard. The drawer closes only when
	 * that code is none of RESULT_HIDDEN, RESULT_SHOWN or RESULT_UNCHANGED_SHOWN, that is,
	 * RESULT_UNCHANGED_HIDDEN or still -1 because no result has arrived; a reported RESULT_HIDDEN
	 * leaves the drawer open.
	 */
	private void hideSoftKeyboardAndDrawer() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		IMMResult result = new IMMResult();
		if (this.getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0, result); // hide keyboard
			int res = result.getResult();
			if (sd_item.isOpened() && res != InputMethodManager.RESULT_HIDDEN && res != InputMethodManager.RESULT_SHOWN && res != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
				closeItemDrawer();
			}
		}
	}

	/**
	 * Rounds each row's amount to a whole number before summing and skips rows whose quantity
	 * exceeds stock; e.g. amounts 120.4 and 79.6 give 120 + 80 = 200. The total is stored in
	 * orderValue, and the label fades in only when its text changes.
	 */
	private void calcTotAmt() {
		if (disableCalc) {
			return;
		}
		long totAmt = 0;
		for (int i = 0; i < crNote.getSize(); i++) {
			if (crNote.getItemAt(i).qty <= crNote.getItemAt(i).item.stk) {
				totAmt = totAmt
						+ Math.round(crNote.getItemAt(i).amt);
			}
		}
		Log.i("calcTotAmt totAmt :", "" + totAmt);
		crNote.orderValue = parseDouble("" + totAmt);

		if (!tvTotal.getText().toString().equalsIgnoreCase("" + totAmt)) {
			tvTotal.setText("" + totAmt);
			tvTotal.startAnimation(fadeIn);
		}
	}

	// ///////////////////////////////////////////////////////
	// MISCELLANEOUS CLASS LEVEL STRUCTURES
	// ///////////////////////////////////////////////////////

	private static class ItemViewHolder {
		/**
		 * Cached views of one drawer row, which ListAdapterItem keeps under the R.id.lyt_frame tag
		 * key so the row's plain tag stays free.
		 */
		TextView tvItemName, tvContent;
		TextView tvSOH;
		TextView tvPack, tvQPB;
		TextView tvMfacCode, tvMfacName;
		TextView tvItemCode;
		TextView tvRate, tvMRP, tvMargin;
		TextView tvScheme;
		TextView tvTax;
		TextView tvFreq, tvTotOrdQty;
	}

	/**
	 * Holder for a names-list row, stored as the row's plain tag, which getNameRowPosition reads.
	 */
	static class CreditNameViewHolder {
		TextView tvNo;
		Spinner spType;
		TextView tvName,tvType,tvBatch;
	}
	
	/**
	 * Holder for an amounts-list row, stored as the plain tag that getRowPosition reads.
	 */
	static class CreditItemViewHolder {
		EditText txtQty,txtSqty,txtLQty,txtDisc;
		TextView tvNo, tvSIRate, tvMrp, tvVat, tvCst, tvCess,tvTs,tvRe, tvTotal, tvCrPer;
		Spinner spType;
	}
	
	/**
	 * Both row adapters return crNote.getSize() as their count, so the two lists hold the same
	 * rows, which the scroll mirroring in onCreate depends on.
	 */
	private class CreditNameAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return crNote.getSize();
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
		public View getView(final int position, android.view.View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.listrow_creditdetails, null);
				CreditNameViewHolder holder = new CreditNameViewHolder();
				holder.tvNo = (TextView) v.findViewById(R.id.tvNo);
				holder.spType = (Spinner) v.findViewById(R.id.spType);
				holder.tvName = (TextView) v.findViewById(R.id.tvItemName);
				holder.tvBatch = (TextView) v.findViewById(R.id.tvBatch);
				// The position tag is set only when the view is inflated; row lookups go through
				// tvNo instead, which each binding refreshes.
				holder.spType.setTag(Integer.valueOf(position));
				v.setTag(holder);
			}
			return loadNameRow(v, position);	
		}
	}
	
	private class CreditAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return crNote.getSize();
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
		public View getView(final int position, android.view.View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.listrow_creditnote, null);
				CreditItemViewHolder holder = new CreditItemViewHolder();
				holder.tvNo = (TextView) v.findViewById(R.id.tvNo);
				holder.spType = (Spinner) v.findViewById(R.id.spType);
				holder.tvCrPer = (TextView) v.findViewById(R.id.tvCrPer);
				holder.tvSIRate = (TextView) v.findViewById(R.id.tvSIRate);
				holder.tvMrp = (TextView) v.findViewById(R.id.tvMrp);
				holder.tvVat = (TextView) v.findViewById(R.id.tvVat);
				holder.tvCst = (TextView) v.findViewById(R.id.tvCst);
				holder.tvTs = (TextView) v.findViewById(R.id.tvTs);
				holder.tvCess = (TextView) v.findViewById(R.id.tvCess);
				holder.tvRe = (TextView) v.findViewById(R.id.tvRe);
				holder.tvTotal = (TextView) v.findViewById(R.id.tvTotal);
				holder.txtQty = (EditText) v.findViewById(R.id.txtQty);
				holder.txtSqty = (EditText) v.findViewById(R.id.txtSQty);
				holder.txtLQty = (EditText) v.findViewById(R.id.txtLQty);
				holder.txtDisc = (EditText) v.findViewById(R.id.txtDisc);
				holder.txtQty.setTag(Integer.valueOf(position));
				holder.txtSqty.setTag(Integer.valueOf(position));
				holder.txtLQty.setTag(Integer.valueOf(position));
				holder.txtDisc.setTag(Integer.valueOf(position));
				v.setTag(holder);
			}
			return loadAmountRow(v, position);	
		}
	}
	
	/**
	 * getCount also switches the empty state: zero results show tv_noItem and hide the result
	 * table, and any result reverses that.
	 */
	private class ListAdapterItem extends BaseAdapter {

		@Override
		public int getCount() {
			int c = itemList.size();
			if (c == 0) {
				tv_noItem.setVisibility(View.VISIBLE);
				hsv_itemList.setVisibility(View.GONE);
			} else {
				tv_noItem.setVisibility(View.GONE);
				hsv_itemList.setVisibility(View.VISIBLE);
			}
			return c;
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
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.listrow_item, null);
				holder = new ItemViewHolder();
				holder.tvItemName = (TextView) v.findViewById(R.id.listrow_item_tv_itemName);
				holder.tvSOH = (TextView)v.findViewById(R.id.listrow_item_tv_Stock);
				holder.tvPack = (TextView) v.findViewById(R.id.listrow_item_tv_Pack);
				holder.tvQPB = (TextView) v.findViewById(R.id.listrow_item_tv_qpb); 
				holder.tvItemCode = (TextView)v.findViewById(R.id.listrow_item_tv_Code);
				holder.tvMfacName = (TextView)v.findViewById(R.id.listrow_item_tv_MFACName);
				holder.tvMfacCode = (TextView)v.findViewById(R.id.listrow_item_tv_MFACCode);
				holder.tvRate = (TextView)v.findViewById(R.id.listrow_item_tv_Rate);
				holder.tvMRP = (TextView)v.findViewById(R.id.listrow_item_tv_MRP);
				holder.tvMargin = (TextView)v.findViewById(R.id.listrow_item_tv_Margin);
				holder.tvScheme = (TextView)v.findViewById(R.id.listrow_item_tv_Scheme);
				holder.tvContent = (TextView)v.findViewById(R.id.listrow_item_tv_content);
				holder.tvTax = (TextView)v.findViewById(R.id.listrow_item_tv_Tax);
				holder.tvFreq = (TextView) v.findViewById(R.id.listrow_item_tv_freq);
				holder.tvTotOrdQty = (TextView) v.findViewById(R.id.listrow_item_tv_totOrdQty);

				// SCHEME LOCK
				if (schemeLock != 1) {
					// Scheme column visibility is decided once per inflated view from schemeLock;
					// only a value of 1 keeps it visible.
					holder.tvScheme.setVisibility(View.GONE);
				}

				v.setTag(R.id.lyt_frame, holder);
			} else {
				holder = (ItemViewHolder) v.getTag(R.id.lyt_frame);
			}
			holder.tvItemName.setText(itemList.get(position).name);
			holder.tvPack.setText(itemList.get(position).pack);
			holder.tvQPB.setText(itemList.get(position).qtyPerBox);
			holder.tvItemCode.setText(itemList.get(position).code);
			holder.tvMfacName.setText(itemList.get(position).mfacName);
			holder.tvMfacCode.setText(itemList.get(position).mfacCode);
			holder.tvRate.setText("" + itemList.get(position).sRate);
			holder.tvMRP.setText("" + itemList.get(position).mrp);
			// The margin appears only when showMargin is 1; otherwise a dash is shown.
			holder.tvMargin.setText((showMargin == 1) ? itemList.get(position).retMargin : "-");
			holder.tvScheme.setText(itemList.get(position).scheme);
			holder.tvContent.setText(itemList.get(position).itemContent);
			holder.tvTax.setText(itemList.get(position).tax);
			holder.tvItemName.setSelected(true);
			holder.tvMfacName.setSelected(true);
			holder.tvContent.setSelected(true);

			// Recycled rows carry over their visibility, so both branches set it explicitly.
			if (tv_helpMode.getText().toString().equalsIgnoreCase("Favourite Item Help")) {
				holder.tvFreq.setVisibility(View.VISIBLE);
				holder.tvTotOrdQty.setVisibility(View.VISIBLE);
				holder.tvFreq.setText(itemList.get(position).favCount);
				holder.tvTotOrdQty.setText(itemList.get(position).favQty);
			} else {
				holder.tvFreq.setVisibility(View.GONE);
				holder.tvTotOrdQty.setVisibility(View.GONE);
			}
			holder.tvSOH.setText(itemList.get(position).stkStatus);
			holder.tvSOH.setTextColor(Color.parseColor(itemList.get(position).stkColor));

			// A tap adds this item to the note. A long press opens its image link in an app that
			// handles ACTION_VIEW, shows a toast for a blank or null link, and shows an alert if
			// starting the activity throws.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					addItemToCredit(itemList.get(position));				
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					try {
						if (itemList.get(position).imgLink != null && !itemList.get(position).imgLink.equals(""))
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(itemList.get(position).imgLink)));
						else
							Toast.makeText(CreditNoteEntryAct.this,"Image Link Blank!", Toast.LENGTH_SHORT).show();

					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog dialog = new AlertDialog.Builder(CreditNoteEntryAct.this).setTitle("LiveOrder")
								.setMessage("Error while opening link\nLink: "	+ itemList.get(position).imgLink)
								.setIcon(R.drawable.app_icon).setCancelable(true)
								.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).create();
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
						lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
						dialog.getWindow().setAttributes(lp);
						dialog.show();
					}
					return true;
				}
			});

			// The first result is drawn with the pressed background and the rest with the normal
			// selector.
			if (position == 0) {
				v.setBackgroundResource(R.drawable.row_pressed);
			} else {
				v.setBackgroundResource(R.xml.lv_row_bg_selector);
			}
			return v;
		}

	}

	/**
	 * Scrolls another view by the pixel distance this list has moved. offset accumulates the
	 * heights of rows that have left the top, and finalOffset adds how far the first visible row
	 * sits above the list top. E.g. after a 40 px first row scrolls off and the next row is 10 px
	 * above the top, offset is 40 and the synced view goes to 50; scrolling back subtracts the
	 * returning row's height.
	 */
	public class SyncedScrollListener implements OnScrollListener {
		private View mSyncedView;
		int offset;
		int oldVisibleItem = -1;
		int currentHeight;
		int prevHeight;

		public SyncedScrollListener(View syncedView) {
			if (syncedView == null)
				throw new IllegalArgumentException("syncedView is null");
			mSyncedView = syncedView;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			int[] location = new int[2];
			// With no visible rows there is nothing to measure, and getChildAt(0) would return
			// null.
			if (visibleItemCount == 0)
				return;

			if (oldVisibleItem != firstVisibleItem) {
				if (oldVisibleItem < firstVisibleItem) {
					prevHeight = currentHeight;
					currentHeight = view.getChildAt(0).getHeight();
					offset += prevHeight;

				} else {
					currentHeight = view.getChildAt(0).getHeight();
					View prevView = view.getChildAt(firstVisibleItem - 1);
					prevHeight = (prevView != null) ? prevView.getHeight() : 0;
					offset -= currentHeight;
				}
				oldVisibleItem = firstVisibleItem;
			}
			view.getLocationOnScreen(location);
			int top = location[1];
			view.getChildAt(0).getLocationOnScreen(location);

			int finalOffset = top - location[1] + offset;
			mSyncedView.scrollTo(0, finalOffset);
		}
	}

	/**
	 * Receives the keyboard show or hide result code, and result stays -1 until onReceiveResult
	 * runs. With a null Handler, the callback runs on the thread that delivers the result, not on
	 * the main thread.
	 */
	private class IMMResult extends ResultReceiver {
		public int result = -1;

		public IMMResult() {
			super(null);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			result = resultCode;
		}

		public int getResult() {
			return result;
		}
	}
}
