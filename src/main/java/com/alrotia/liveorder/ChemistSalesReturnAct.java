/*
 * Shows one chemist's sales and returns for the current and the previous month, together with each
 * month's returns as a percentage of its sales. onCreate reads "chemCode" and "shipCode" from the
 * intent, binds the views and calls fillValues. fillValues reads the chemist name and the first
 * sales row under the firm condition. Any exception thrown while loading is caught in onCreate,
 * which prints it and shows a long toast while the screen stays open.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.text.DecimalFormat;
import java.util.List;

public class ChemistSalesReturnAct extends Activity {
	Bundle intentExtras;
	String firmCondn;
	
	DB mDb = App.db;
	String chemCode = "", shipCode = "";
	List<String[]> detailList;
	
	//context views
	ImageButton ibBack;
    TextView tvCurSales, tvCurRet, tvCurRetPerc, tvPreSales, tvPreRet, tvPreRetPerc, tvTitle;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("activity","chemSalesAct");
        if (ToolBox.environmentCheck(this) == false)
		   return;
        
        setContentView(R.layout.act_chem_sales_return);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  	    
		
		firmCondn = ToolBox.getFirmCondn(mDb, false);
        
		intentExtras = getIntent().getExtras();
		chemCode = intentExtras.getString("chemCode");
		Log.e("CHEMMMMMMMMMMMM",chemCode+"~~");
    	shipCode = intentExtras.getString("shipCode");
    	
    	//context view
    	tvTitle = (TextView) findViewById(R.id.tv_title);
    	tvCurSales = (TextView) findViewById(R.id.tv_cm_sales);
    	tvCurRet = (TextView) findViewById(R.id.tv_cm_ret);
    	tvCurRetPerc = (TextView) findViewById(R.id.tv_cm_ret_perc);
    	tvPreSales = (TextView) findViewById(R.id.tv_pm_sales);
    	tvPreRet = (TextView) findViewById(R.id.tv_pm_ret);
    	tvPreRetPerc = (TextView) findViewById(R.id.tv_pm_ret_perc);
    	ibBack = (ImageButton) findViewById(R.id.ib_back);
    	
    	//listeners
 	    ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
    	
 	    // fillValues throws if no chemist row matches, because get(0) is called on an empty list,
 	    // or if a sales value cannot be parsed as a number; this catch handles both.
 	    try {
 	    	fillValues();
 	    }
 	    catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error loading values! Contact support.", Toast.LENGTH_LONG).show();
			return;
		}	
    }
    
    public void fillValues() {
    	mDb.open();
    	// The name lookup takes the first row without checking, so a chemist code that is not in
    	// the master table stops fillValues here.
    	String chemName = mDb.getUserData("tbl_chem_mst", new String []{"c_name"}, "c_code = "+DatabaseUtils.sqlEscapeString(String.valueOf(chemCode))+" and "+firmCondn, null).get(0)[0];
    	detailList = mDb.getUserData("tbl_sales", new String []{"n_cur_mon_sal","n_cur_mon_ret","n_prev_mon_sal","n_prev_mon_ret"}, "c_code = "+DatabaseUtils.sqlEscapeString(String.valueOf(chemCode))+" and "+firmCondn, null);
    	// The title gets "code - name" added only when a sales row exists; otherwise the title and
    	// all figures stay as the layout sets them.
    	if(detailList.size()>0)
    		tvTitle.setText(tvTitle.getText() + chemCode + " - " + chemName);
    	mDb.close();
    	
    	if (detailList.size()>0) {
    		// detailList columns follow the requested order: indexes 0 and 1 hold current-month
    		// sales and returns, and 2 and 3 hold the previous month's; each pair is parsed to
    		// double for getReturnPerc.
    		tvCurSales.setText(detailList.get(0)[0]);
    		tvCurRet.setText(detailList.get(0)[1]);
    		tvCurRetPerc.setText(""+getReturnPerc(Double.parseDouble(detailList.get(0)[0]),Double.parseDouble(detailList.get(0)[1])));
    		
    		tvPreSales.setText(detailList.get(0)[2]);
    		tvPreRet.setText(detailList.get(0)[3]);
    		tvPreRetPerc.setText(""+getReturnPerc(Double.parseDouble(detailList.get(0)[2]),Double.parseDouble(detailList.get(0)[3])));
    	}
    	
    }
    
    /**
     * This reduces to ret / sale * 100. For example, sale 2000 and ret 150 give netSale 1850, then
     * 150 / 2000 * 100 = 7.5, shown as "7.50". With "#.00" a value below 1 has no leading zero, so
     * 0.5 is shown as ".50".
     */
    private String getReturnPerc(Double sale,Double ret){
    	Double netSale = sale - ret;
    	// Because the arithmetic is floating-point, a sale of 0 gives NaN or infinity here instead
    	// of throwing an exception.
    	Double retPerc = (sale-netSale)/ sale * 100;
    	return new DecimalFormat("#.00").format(retPerc);
    }
}
