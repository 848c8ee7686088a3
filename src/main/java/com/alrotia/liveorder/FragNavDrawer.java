/*
 * Builds the navigation drawer's menu and reports the chosen entry to the host activity. onCreate
 * fills the shared C.menus list with one array of labels, with fewer labels for chemist users, and
 * DrawerAdapter renders that array as rows. A row tap goes through selectItem, which stores the
 * position, marks the row, closes the drawer and notifies the host through
 * NavigationDrawerCallbacks. onAttach requires the host to implement that interface. The host must
 * call setUp with its drawer layout before toggleDrawer, onConfigurationChanged or
 * onOptionsItemSelected are used, since those read the drawer and its toggle.
 */
package com.alrotia.liveorder;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrotia.classes.C;
import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

public class FragNavDrawer extends Fragment {

	/**
	 * These labels are the text shown in the drawer rows.
	 */
	public final static String INVENTORY = "INVENTORY";
	public final static String CUSTOMER_LIST = "CUSTOMER LIST";
	public final static String SALES_RETURN = "SALES/RETURN";
	public final static String ORDER_LIST = "ORDER LIST";
	public final static String ORDER = "ORDER";
	public final static String RECEIPT_LIST = "RECEIPT LIST";
	public final static String RECEIPT_ENTRY = "RECEIPT ENTRY";
	public final static String OUTSTANDING_LIST = "OUTSTANDING LIST";
	public final static String RECEIPT_REPORT = "RECEIPT REPORT";

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	DB db;
	View parent;
	private ListView mDrawerListView;

	private View mFragmentContainerView;

	/**
	 * Index of the selected row in the label array; it is restored from saved state and compared
	 * in getView to highlight that row.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * Set when onCreate restores a saved selection; setUp reads it before its conditional
	 * openDrawer call.
	 */
	private boolean mFromSavedInstanceState;

	private NavigationDrawerCallbacks mCallbacks;

	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		db = new DB(getActivity());

		// C.menus is static and shared, so it is cleared first; otherwise each new fragment would
		// append another array while the adapter keeps reading index 0.
		C.menus.clear();

		// Chemist users get only ORDER and ORDER LIST; everyone else gets nine entries.
		if (App.isChemist) {
			C.menus
					.add(new String[]{ORDER, ORDER_LIST});
		} else {
			// The database is opened before ToolBox.getRecLock reads from it.
			db.openDatabase();
			if(ToolBox.getRecLock(db) == 1){
				
				C.menus
				.add(new String[] { ORDER, ORDER_LIST, RECEIPT_ENTRY,
						RECEIPT_LIST, 
						OUTSTANDING_LIST, INVENTORY, SALES_RETURN, CUSTOMER_LIST,RECEIPT_REPORT });
			}else{
			C.menus
					.add(new String[] { ORDER, ORDER_LIST, RECEIPT_ENTRY,
							RECEIPT_LIST, 
							OUTSTANDING_LIST, INVENTORY, SALES_RETURN, CUSTOMER_LIST,RECEIPT_REPORT });
			
		  }}

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		// This runs before onCreateView, so the list and the drawer are still null. Only the
		// stored position and the host callback, set in onAttach, take effect, so the host learns
		// the initial selection here.
		selectItem(mCurrentSelectedPosition);
	}

	/**
	 * Opens or closes the drawer only when it is not already in that state. mDrawerLayout is null
	 * until setUp runs, so calling this earlier throws.
	 */
	public void toggleDrawer(boolean open) {
		if (open) {
			if (!mDrawerLayout.isDrawerOpen(mFragmentContainerView))
				mDrawerLayout.openDrawer(mFragmentContainerView);
		}
		if (!open) {
			if (mDrawerLayout.isDrawerOpen(mFragmentContainerView))
				mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets the fragment take part in the options menu, so onOptionsItemSelected receives the
		// home button taps that the toggle handles.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		parent = inflater.inflate(R.layout.frag_nav_drawer, container, false);
		mDrawerListView = (ListView) parent.findViewById(R.id.lv);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectItem(position);
					}
				});
		DrawerAdapter adapter = new DrawerAdapter();
		mDrawerListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		return parent;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * fragmentId names the view in the activity that holds this fragment; that view is what opens
	 * and closes as the drawer. The host needs an action bar here so the home button can act as
	 * the drawer toggle.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		this.mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
				mDrawerLayout, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				// The drawer can finish closing after the fragment is detached, when getActivity
				// would return null.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu();
			}
		};

		if (!mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		mDrawerLayout.openDrawer(mFragmentContainerView);

		// syncState is posted so it runs after the drawer layout has settled its open or closed
		// state, keeping the toggle icon in step with it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Each step checks for null because this also runs from onCreate, before the list and the
	 * drawer exist.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;

		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}

		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// clear message rather than on the first selection.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that later selections do not reach the detached activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Needs the toggle that setUp creates.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle consumes the home button tap and opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class DrawerAdapter extends BaseAdapter {

		public DrawerAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// Reads the single array that onCreate put in C.menus; an empty list here would throw.
			return C.menus.get(0).length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View rowView = convertView;

			// Reuses the row view the list passes in and inflates a new one only when none is
			// given.
			if (rowView == null) {

				rowView = inflater.inflate(R.layout.row_drawer, null);
			}

			TextView tv = (TextView) rowView.findViewById(R.id.tv);
			tv.setText(C.menus.get(0)[position]);

			// The highlight follows mCurrentSelectedPosition as it stands when the row is drawn.
			rowView.setBackgroundColor(getResources()
					.getColor(
							(position == mCurrentSelectedPosition ? R.color.dark_action_bar_color
									: R.color.transparent)));

			return rowView;
		}
	}

}
