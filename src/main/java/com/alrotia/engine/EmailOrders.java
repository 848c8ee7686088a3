/*
 * Sends confirmed orders by e-mail as one zip of tab-separated text files, then marks those orders
 * as sent in the local database. The caller passes temporary order numbers to execute.
 * onPreExecute shows a progress dialog and opens the database. doInBackground turns on mobile
 * data, writes one file per order into the cache directory, zips the files, attaches the zip and
 * sends it. onPostExecute turns data off, reports the outcome and closes the database. errorFlag
 * is the state shared by these steps: any failing step sets it, and it decides both whether the
 * mail goes out and which dialog is shown.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alrotia.liveorder.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmailOrders extends AsyncTask<String, String, String[]>
{
	Context ctx;
	ProgressDialog pDlg;
	DB mDb;
	/**
	 * Set to true by a failed file write, attachment or send, or by a failed network check; once
	 * true it stays true, so a single failed order file stops the whole mail.
	 */
	boolean errorFlag = false;
	String firmCondn;
	SharedPreferences sPref;

	public EmailOrders(Context ctx, DB mDb)
	{
		this.ctx = ctx;
		this.mDb = mDb;
		// SQL filter for the current firm, built once at construction from App.firmCode;
		// generateZipFileName uses it to pick the user row.
		this.firmCondn = "c_firm_code = '" + App.firmCode + "'";
		this.sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		Log.i("EmailOrders", "onPreExecute");
		this.pDlg = new ProgressDialog(this.ctx);
		this.pDlg.setTitle("Please wait");
		this.pDlg.setMessage("Processing...");
		this.pDlg.setCancelable(false);
		this.pDlg.setIcon(R.drawable.app_icon);
		this.pDlg.show();
		// Opened on the UI thread and closed only in onPostExecute, on both outcomes, so the
		// background file and name queries rely on it staying open throughout.
		this.mDb.open();
	}

	@Override
	protected String[] doInBackground(String... data)
	{
		// Mobile data is switched on before the network check and switched off again in
		// onPostExecute.
		ToolBox.setMobileDataEnabled(this.ctx, true, true);
		this.publishProgress("Checking network connection...");
		if (ToolBox.checkNetwork(this.ctx))// if network connection is ok
		{
			this.publishProgress("Creating Order files...");

			try
			{
				Thread.sleep(1500);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			List<String> filePathList = new ArrayList<String>();
			// One file per order number. A write failure sets errorFlag but the loop goes on, and
			// the failed file is left out of filePathList.
			for (int i = 0; i < data.length; i++)// generating the text files
			{
				Log.v("EmailTask processing order no ", data[i]);
				String fileName = this.generateFileName(data[i]);// get the file
																	// name for
																	// the given
																	// index
				String fileData = this.generateFileData(data[i]);// get the file
																	// data for
																	// the given
																	// index
				try
				{
					File file = new File(this.ctx.getCacheDir().getPath(), fileName);
					FileWriter fileWriter = new FileWriter(file);
					fileWriter.append(fileData);
					fileWriter.flush();
					fileWriter.close();
					Log.v("Order File " + fileName + " generated at :", file.getPath());
					filePathList.add(file.getPath());
				} catch (IOException e)
				{
					e.printStackTrace();
					Log.e("FILE GENERATION  " + fileName, "ERRORR!!! ");
					this.errorFlag = true;
				}
			}

			String[] filePathArray = new String[filePathList.size()];// converting arraylist to array
			for (int i = 0; i < filePathList.size(); i++)
			{
				filePathArray[i] = filePathList.get(i);
			}

			String zipFileName = this.generateZipFileName();
			this.publishProgress("Compressing...");
			try
			{
				Thread.sleep(1500);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			// The zip is written in the cache directory beside the text files, under the name
			// built from the user row, so the attachment below can find it by the same path.
			new Compress(filePathArray, this.ctx.getCacheDir() + "/" + zipFileName).zip(true);// zipping the created text files

			// send email
			String mailTo = this.sPref.getString("EmailAddress", "");

			GMailSender sender = new GMailSender();

			sender.setTo(mailTo);

			try
			{
				sender.addAttachment(zipFileName, this.ctx.getCacheDir() + "/" + zipFileName);
			} catch (Exception e)
			{
				e.printStackTrace();
				this.errorFlag = true;
				Log.e("ATTACHMENT OF FILE :  " + zipFileName, "ERRORR!!! ");
			}

			this.publishProgress("Sending E-mail...");
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}

			// At this point errorFlag reflects file-write and attachment failures, so a partial
			// order set is never mailed.
			if (!this.errorFlag)
			{
				try
				{
					// A false return from send() counts as an error, just as a thrown exception
					// does.
					this.errorFlag = !sender.send();
					Log.v("EmailOrders", "!sender.send() returned " + this.errorFlag);
				} catch (Exception e)
				{
					e.printStackTrace();
					this.errorFlag = true;
					Log.e("SENDING FUNCTION", "ERRORR!!! ");
				} finally
				{
					// delete the zip file
					new File(this.ctx.getCacheDir(), zipFileName).delete();
					Log.v("DELETED FILE :", zipFileName);
				}
			}
		} else
		{
			this.errorFlag = true;
		}

		// The input order numbers are handed back unchanged so that onPostExecute can build its IN
		// list from them.
		return data;
	}

	@Override
	protected void onProgressUpdate(String... data)
	{
		super.onProgressUpdate(data);
		this.pDlg.setMessage(data[0]);
	}

	@Override
	protected void onPostExecute(String[] data)
	{
		super.onPostExecute(data);

		ToolBox.setMobileDataEnabled(this.ctx, false, true);
		this.pDlg.dismiss();

		if (this.errorFlag)
		{
			ToolBox.playSound(this.ctx, "error");
			this.mDb.close();

			new AlertDialog.Builder(this.ctx).setTitle("LiveOrder").setMessage("Error while sending email, please try again.").setCancelable(false).setIcon(R.drawable.app_icon).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}).show();
		} else
		{
			// prepare order list for querying the db
			String orderNoList = "(";
			// For data {"12", "15"} the loop builds "(12, 15)"; the numbers go into the SQL
			// unquoted.
			for (int i = 0; i < data.length; i++) // prepare list of temp order nos
			{
				if (i != 0)
				{
					orderNoList += ", ";
				}
				orderNoList += data[i];
			}
			orderNoList += ")";

			// mark the confirmed orders as sent: order no = 0, status = SNT, server status = 0

			this.mDb.updateData("tbl_orders", new String[] { "n_orderNo", "c_status", "n_server_status" }, new String[] { "0", "SNT", "0" }, "c_status = 'CNF' and n_temp_orderNo in " + orderNoList);
			this.mDb.close();

			ToolBox.playSound(this.ctx, "syncFinish");
			new AlertDialog.Builder(this.ctx).setTitle("LiveOrder").setMessage("Order(s) mailed successfully.").setCancelable(true).setIcon(R.drawable.app_icon).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			}).show();
		}
	}

	/**
	 * Takes the first tbl_user_info row for the firm; if there is no such row, get(0) throws. Date
	 * and time come from two separate Date objects.
	 */
	public String generateZipFileName()
	{
		/*
		 * the file name would be FIRMCODE_LOGINID_DDMMYY_HHMM.zip
		 */
		String date = new SimpleDateFormat("ddMMyy").format(new Date()), time = new SimpleDateFormat("HHmm").format(new Date());
		List<String[]> datalist = this.mDb.getUserData("tbl_user_info", new String[] { "c_firm_code", "c_login_id" }, this.firmCondn, null);
		String fileNm = datalist.get(0)[0] + "_" + datalist.get(0)[1] + "_" + date + "_" + time;
		fileNm += ".zip";
		Log.v("generateZipFileName: filename for ZIP file : ", fileNm);
		return fileNm;
	}

	public String generateFileName(String orderNo)
	{
		/*
		 * filename would be FIRMCODE_CHEMCODE_TAB_TEMPORDERNO.txt
		 */
		List<String[]> datalist = this.mDb.getUserData("tbl_orders", new String[] { "c_firm_code", "c_chem_code" }, "n_temp_orderNo = " + orderNo, null);
		// Firm and chem code come from the first matching header row in tbl_orders; an unknown
		// order number makes get(0) throw.
		String fileNm = datalist.get(0)[0] + "_" + datalist.get(0)[1] + "_TAB" + "_" + orderNo + ".txt";
		Log.v("generateFileName: filename for order no " + orderNo, fileNm);

		return fileNm;
	}

	public String generateFileData(String orderNo)
	{
		/*
		 * data format (tab separated) : CHEMCODE, ORD_TYPE, TEMP_ORDERNO, ITEMCODE,
		 * ITEM_QTY, ORDERDATE, SHIPCODE, SMANCODE, ORDERDATE ORDERTIME, SCHFLAG
		 */
		String sql = "select hdr.c_chem_code, 'TAB', det.n_temp_orderNo, det.c_code, det.n_qty, hdr.d_orderDate, hdr.c_ship_code , hdr.c_sman_code , hdr.d_orderTime  , det.n_schflag from tbl_order_items det left join tbl_orders hdr on det.n_temp_orderNo = hdr.n_temp_orderNo where det.n_temp_orderNo = " + orderNo;
		// The left join starts from the item table, so an order with no items gives an empty
		// string and an empty file.
		List<String[]> datalist = this.mDb.getUserData(sql);
		String data = "";

		for (int i = 0; i < datalist.size(); i++)
		{
			// Column 5, the order date, is used twice: alone in the sixth field, and joined by a
			// space with the time in the ninth field. Each item row ends with a newline.
			data += datalist.get(i)[0] + "\t" + datalist.get(i)[1] + "\t" + datalist.get(i)[2] + "\t" + datalist.get(i)[3] + "\t" + datalist.get(i)[4] + "\t" + datalist.get(i)[5] + "\t" + datalist.get(i)[6] + "\t" + datalist.get(i)[7] + "\t" + datalist.get(i)[5] + " " + datalist.get(i)[8] +"\t"+datalist.get(i)[9]+ "\n";
		}

		Log.v("generateFileData: dataString for order no " + orderNo, data);

		return data;
	}
}
