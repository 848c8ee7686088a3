/*
 * Collects a user code, firm code, name and password, together with a device-derived registration
 * key and a fixed service ID, and passes them to UserRegistration. onCreate first checks whether
 * any firm exists in tbl_firm_mst to decide whether this is a first registration. It then looks up
 * the views, attaches listeners, checks runtime permissions and may ask whether the user is a
 * salesman or a chemist. onResume and onConfigurationChanged refresh the key, and
 * onConfigurationChanged also rebuilds the layout while keeping typed values. initializeViews must
 * run before setListeners, because the listeners attach to the views it looks up.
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
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.UserRegistration;

import java.util.List;

public class RegistrationAct extends Activity {
	
	DB mDb = App.db;
	
	LinearLayout lytFrame;
	EditText txtUserCode,txtC2Code,txtUserName,txtPwd;
	TextView txtRegKey,txtServiceID;
	/**
	 * Set in onCreate so that the onResume that follows right away skips a second permission
	 * check. That onResume clears the flag, so only later resumes check again.
	 */
	boolean isRegisterOncreate;
	Button btnRegister,btnCancel;
	/**
	 * Kept as the text "true" or "false" because it is passed as one of the string arguments to
	 * UserRegistration.
	 */
	String freshReg;
    SharedPreferences sPref;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("activity","RegAct");
		setContentView(R.layout.act_registration);
		
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		mDb.open();

		List<String[]> firmData = mDb.getUserData("select c_firm_code from tbl_firm_mst");
		// No firm rows means this is a first registration, so the environment check below is
		// skipped.
		if ( firmData.size()>0 )freshReg = "false"; else freshReg = "true";
		mDb.close();
		
		if (freshReg.equals("false")) if (!ToolBox.environmentCheck(this)) return;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initializeViews();
		setListeners();
		animateIt(lytFrame);

        // Runtime permissions exist only from API 23. If all four are granted, the key is shown;
        // if any is missing, the user is sent toward the app settings.
        if(Build.VERSION.SDK_INT>=23){
			isRegisterOncreate=true;
			if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
					(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
					(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				//Register key
				txtRegKey.setText(ToolBox.getUniqueID(this));
			} else {
				showPermissionDialog();
			}
		}

		final String[] userTypes = { "Sales Man",
				"Chemist"};

		// The question is asked whenever the saved flag is false. Choosing Salesman stores false,
		// so it is asked again the next time this screen is created, while choosing Chemist stores
		// true and skips it from then on.
		if(sPref.getBoolean("IsChemist",false)==false)
		{
			new AlertDialog.Builder(this)
					.setTitle("Are you selesman or chemist ?")
					.setIcon(R.drawable.app_icon)
					.setCancelable(false)
					.setItems(userTypes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									if(userTypes[which]=="Chemist")
									{
										// Chemist: the choice is saved with commit, mirrored in
										// App.isChemist, and this screen is replaced by LoginAct.
										SharedPreferences.Editor editor = sPref.edit();
										editor.putBoolean("IsChemist",true);
										editor.commit();
										App.isChemist=true;
										Toast.makeText(getApplicationContext(), "Chemist Login", Toast.LENGTH_SHORT).show();
										RegistrationAct.this.finish();
										finish();
										Intent intform = new Intent(RegistrationAct.this,
												LoginAct.class);
										startActivity(intform);
									}
									else
									{
										SharedPreferences.Editor editor = sPref.edit();
										editor.putBoolean("IsChemist",false);
										editor.commit();
										App.isChemist=false;
										Toast.makeText(getApplicationContext(), "Salesman Login", Toast.LENGTH_SHORT).show();
									}



								}
							}).show();

		}

    }

	@Override
	protected void onResume()
	{
		super.onResume();
		try {
			txtRegKey.setText(ToolBox.getUniqueID(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Covers returning from the settings screen opened by the permission dialog: the
		// permissions are checked again and the dialog reappears if any is still denied.
		if(isRegisterOncreate==false)
		{
			if(Build.VERSION.SDK_INT>=23){

				if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
						(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
						(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
					//Register key
					txtRegKey.setText(ToolBox.getUniqueID(this));
				} else {
					showPermissionDialog();
				}
			}
		}
		else {
			isRegisterOncreate=false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//To store current device state
		String user_code = txtUserCode.getText().toString();
		String c2Code = txtC2Code.getText().toString();
		String user_name = txtUserName.getText().toString();
		String pwd = txtPwd.getText().toString();
		int focus = getCurrentFocus() instanceof EditText ? getCurrentFocus().getId() : View.NO_ID;
		
		// initializeViews and setListeners must run again so the fields and listeners point at the
		// new views.
		setContentView(R.layout.act_registration);
		initializeViews();
		setListeners();

		
		//To restore the device state
		txtUserCode.setText(user_code);
		txtUserName.setText(user_name);
		txtC2Code.setText(c2Code);
		txtPwd.setText(pwd);
		// The focused edit field, if one had focus, gets it back.
		EditText editText = (EditText) findViewById(focus);
		if (editText != null) {
			editText.requestFocus();
			editText.setSelection(editText.getText().length());
		}
		
		//Register key 
		try {
			txtRegKey.setText(ToolBox.getUniqueID(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		animateIt(lytFrame);
	}	
	
	private void showPermissionDialog(){
		AlertDialog.Builder headAlert ;
		// From API 21 the dialog uses the Material alert theme; older devices get the default
		// style.
		if (Build.VERSION.SDK_INT >= 21)
		     headAlert = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
		else headAlert = new AlertDialog.Builder(this);
		
		// The dialog cannot be dismissed. Its only button opens this app's details page in system
		// settings, and NO_HISTORY keeps that page out of the back stack.
		headAlert
       .setTitle("Enable Permissions")
       .setMessage("Please enable permissions for your LiveOrder application.")
       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        	   Intent intent = new Intent();
        	   intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        	   intent.addCategory(Intent.CATEGORY_DEFAULT);
        	   intent.setData(Uri.parse("package:" + RegistrationAct.this.getPackageName()));
        	   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	   intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	   intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        	   RegistrationAct.this.startActivity(intent);
           }
        }).setCancelable(false)
       .setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	private void initializeViews(){
		lytFrame = (LinearLayout) findViewById(R.id.frame);
		txtUserCode = (EditText) findViewById(R.id.txt_user_code);
		txtC2Code =  (EditText) findViewById(R.id.txt_c2code);
		txtRegKey =  (TextView) findViewById(R.id.txt_reg_key);
		txtUserName = (EditText) findViewById(R.id.txt_user_name);
		txtServiceID = (TextView) findViewById(R.id.txt_service_id);
		txtPwd = (EditText) findViewById(R.id.txt_psw);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		// Fixed service ID that is shown on screen and passed unchanged to registration.
		txtServiceID.setText("TB001");
	}
	
	private void setListeners(){

		lytFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSoftKeyboardAndDrawer();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The checks run in order: any empty field shows one error, a firm code already in
		// tbl_firm_mst shows another, and only otherwise does registration start. The database
		// stays open across the duplicate lookup and is closed once the branch ends.
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String c2Code, regKey, userName;

				mDb.open();				
				if(txtUserCode.getText().toString().equalsIgnoreCase("") || txtC2Code.getText().toString().equalsIgnoreCase("") || txtUserName.getText().toString().equalsIgnoreCase("") || txtPwd.getText().toString().equalsIgnoreCase(""))
				{
						AlertDialog alert = new AlertDialog.Builder(RegistrationAct.this)
						.setTitle("Error!")
						.setMessage("Please fill all details")
						.setCancelable(true)
						.setIcon(R.drawable.app_icon)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
						}).create();
				alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
				// This error dialog is placed toward the right edge, while the duplicate-firm
				// error below is centred.
				wmlp.gravity = Gravity.RIGHT | Gravity.CENTER;

				alert.getWindow().setAttributes(wmlp);
				alert.show();
				}else if(mDb.getUserData("select c_firm_code from tbl_firm_mst where c_firm_code = "+DatabaseUtils.sqlEscapeString(txtC2Code.getText().toString())).size()>0){


					AlertDialog alert = new AlertDialog.Builder(RegistrationAct.this)
							.setTitle("Error!")
							.setMessage("This firm is already registered.")
							.setCancelable(true)
							.setIcon(R.drawable.app_icon)
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							}).create();
					alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
					WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
					wmlp.gravity = Gravity.CENTER;

					alert.getWindow().setAttributes(wmlp);
					alert.show();


				}				
				else {	
					c2Code = txtC2Code.getText().toString();
					regKey = txtRegKey.getText().toString();
					userName = txtUserName.getText().toString();
                
					// Argument order: firm code, user code, key, user name, service ID, password,
					// then the first-registration flag.
					new UserRegistration(RegistrationAct.this, mDb,false).execute(
							c2Code,txtUserCode.getText().toString(),
							regKey,userName,
							txtServiceID.getText().toString(),txtPwd.getText().toString(),
							freshReg);
				}
				mDb.close();
			}
		});	
		
	}
	
	//Performs animation on views
	private void animateIt (View v){
		
		// reset and clearAnimation make the effect start from the beginning even if a previous run
		// is still in progress.
		final Animation  aniEffect = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dash);
		aniEffect.reset();
		v.clearAnimation();       
		v.startAnimation(aniEffect);
	}
	
	//Hides soft keyboard
	public void hideSoftKeyboardAndDrawer(){
	    InputMethodManager imm = (InputMethodManager) this
	                .getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    //Hide soft keyboard
	    if (this.getCurrentFocus()!= null) 
	    	imm.hideSoftInputFromWindow(this.getCurrentFocus()
	                    .getWindowToken(), 0);
	}
	
}
