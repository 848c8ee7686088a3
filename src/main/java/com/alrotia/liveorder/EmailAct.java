/*
 * Lets the user email confirmed orders, optionally including ones already sent, that were placed
 * within a given number of days. callSendTask turns the checkbox and the day count into an SQL
 * condition and adds the firm condition fetched once in onCreate. It then reads the matching order
 * numbers and hands them to the EmailOrders task. The send button is disabled when no destination
 * address is stored in preferences.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.EmailOrders;
import com.alrotia.engine.ToolBox;

import java.util.List;

public class EmailAct extends Activity {

	DB mDb = App.db;

	RelativeLayout lytFrame;
	TextView tvDestEmailID;
	Button btnEmail;
	ImageButton ibBack;
	CheckBox chkSendSynced;
	EditText txtSendDays;

	SharedPreferences sPref;

	String firmCondn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("activity", "emailAct");
		// If the check fails, the activity stops here without a layout, so none of the view fields
		// are set.
		if (!ToolBox.environmentCheck(EmailAct.this)) {
			return;
		}

		setContentView(R.layout.act_email);

		sPref = PreferenceManager.getDefaultSharedPreferences(EmailAct.this);

		// The firm filter is computed once and appended to every order query in callSendTask.
		firmCondn = ToolBox.getFirmCondn(mDb, false);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		initializeViews();
		setListeners();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The checkbox state, the typed days and the caret position are captured before the new
		// layout replaces the widgets, then put back on the new ones. When nothing has focus, or
		// the focused view is not an EditText, id is NO_ID, findViewById returns null and focus is
		// not restored.
		boolean synced = chkSendSynced.isChecked();
		String days = txtSendDays.getText().toString();
		int id = getCurrentFocus() instanceof EditText ? getCurrentFocus().getId() : View.NO_ID;
		int start = id == View.NO_ID ? 0 : ((EditText) findViewById(id)).getSelectionStart();

		setContentView(R.layout.act_email);

		initializeViews();
		setListeners();

		chkSendSynced.setChecked(synced);
		txtSendDays.setText(days);

		EditText etFocus = (EditText) findViewById(id);
		if (etFocus != null) {
			etFocus.requestFocus();
			etFocus.setSelection(start);
		}
	}

	private void initializeViews() {
		lytFrame = (RelativeLayout) findViewById(R.id.frame);
		tvDestEmailID = (TextView) findViewById(R.id.tv_email_dest);
		chkSendSynced = (CheckBox) findViewById(R.id.chk_send_synced);
		txtSendDays = (EditText) findViewById(R.id.txt_days);
		btnEmail = (Button) findViewById(R.id.btn_send);
		ibBack = (ImageButton) findViewById(R.id.ib_back);

		// With no stored address, the label turns red and the send button is disabled and greyed.
		String email = sPref.getString("EmailAddress", "");
		if (!email.equals("")) {
			tvDestEmailID.setText(email);
		} else {
			tvDestEmailID.setText("No email registered!");
			tvDestEmailID.setTextColor(Color.RED);
			btnEmail.setEnabled(false);
			btnEmail.setTextColor(Color.parseColor("#7C898B"));
		}
	}

	private void setListeners() {
		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EmailAct.this.onBackPressed();
			}
		});
		lytFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftKeyboardAndDrawer();
			}
		});

		btnEmail.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				callSendTask();
			}
		});
	}

	/**
	 * Builds the WHERE clause from the UI. Example: with the checkbox ticked and 7 days, it gives
	 * "c_status in ('CNF', 'SNT') and (julianday('now') - julianday(d_orderDate)) <= 7.0" followed
	 * by " and " and firmCondn. With the box unticked, only status 'CNF' is kept.
	 */
	void callSendTask() {
		String where_cond = "";

		where_cond += chkSendSynced.isChecked() ? "c_status in ('CNF', 'SNT')"
				: "c_status = 'CNF'";
		where_cond += " and ";
		where_cond += "(julianday('now') - julianday(d_orderDate)) <= ";
		try {
			// Parsing as a double checks the field, so empty or non-numeric input shows a toast
			// and returns before any database access; the double's string form, such as 7.0, is
			// what goes into the SQL.
			where_cond += Double.parseDouble(txtSendDays.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(EmailAct.this, "Please enter the number of days", Toast.LENGTH_SHORT).show();
			return;
		}

		// The database is opened only for this query and closed before EmailOrders receives the
		// same handle.
		mDb.open();
		List<String[]> orders = mDb.getUserData("tbl_orders",
				new String[] { "n_temp_orderNo" }, where_cond + " and "
						+ firmCondn, null);
		mDb.close();

		// Only the first column of each row, the temporary order number, is kept.
		String[] orderNos = new String[orders.size()];
		for (int i = 0; i < orders.size(); i++) {
			orderNos[i] = orders.get(i)[0];
		}
		// When nothing matches, an alert says so, and its OK button only closes the dialog.
		if (orders.size() > 0) {
			new EmailOrders(EmailAct.this, mDb).execute(orderNos);
		} else {
			new AlertDialog.Builder(EmailAct.this)
					.setTitle("LiveOrder")
					.setMessage("No orders to send.")
					.setCancelable(false)
					.setIcon(R.drawable.app_icon)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							}).show();
		}
	}

	/**
	 * Hides the soft keyboard for the focused view; with no focused view there is no window token
	 * to pass, so nothing is done.
	 */
	public void hideSoftKeyboardAndDrawer() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);

	}
}
