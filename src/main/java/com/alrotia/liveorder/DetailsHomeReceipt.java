/*
 * An Android screen that reports on stored receipts and lets the user print or share them. It
 * loads rows from tbl_chem_rec with SQL built from the status and payment-type spinners, then
 * keeps in memory only the rows whose date falls between fromDate and toDate. While doing so it
 * adds up the amounts for each status. ReceiptReportAdapter draws the kept rows from the shared
 * filterData list, and tapping a Sent row asks for confirmation and then prints it on whichever
 * printer is available. The share menu renders the report into a JPEG and hands it to other apps
 * through an ACTION_SEND intent.
 */
package com.alrotia.liveorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.PosPrinterActivity;
import com.alrotia.engine.Print;
import com.alrotia.engine.PrintAem;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends PosPrinterActivity, from which isAlpsPosDevice and printReceipt (used in printRec) are
 * inherited.
 */
public class DetailsHomeReceipt extends PosPrinterActivity {

    /**
     * Made visible by listdata only when at least one row passes the date filter; also the last
     * band of the shared image for long lists.
     */
    TableLayout lytTbl;
    /**
     * The single adapter instance reused for every search; it reads filterData directly, so every
     * change to filterData must be followed by notifyDataSetChanged.
     */
    BaseAdapter baseAdapterDetails;
    /**
     * Kept as a field so the dialog's own button listeners can dismiss it.
     */
    AlertDialog alertDialog;

    SharedPreferences sPref;
    BluetoothAdapter mBluetoothAdapter;
    TextView tvSavedDetails, tvSentDetails, tvConfirmedDetails, tvDownloadedDetails, tvAcceptedDetails, tvRejectedDetails, tvFromReceiptDate, tvToReceiptDate, tvNoData;
    Button btnSearchDetails;
    ListView lvContentDetailsHome;
    MenuItem actionShare;

    Spinner spCheckorCash, spStatus;

    LinearLayout llReportHeader, llContentHeader,llReport;

    /**
     * Raw query rows; each array follows the SELECT order: 0 date text, 1 temp serial number, 2
     * status code, 3 amount, 4 debit account code.
     */
    List<String[]> detailsList = new ArrayList<>();
    /**
     * Rows of detailsList inside the date range, in query order; cleared at the start of every
     * listdata run and backing the list view.
     */
    List<String[]> filterData = new ArrayList<>();
    DB db = App.db;
    /**
     * Amount totals per status code, reset and recomputed on each listdata run from the rows that
     * pass the date filter.
     */
    int saved = 0, sent = 0, confirm = 0, download = 0, accept = 0, reject = 0;
    /**
     * fromDate and toDate always hold midnight of a chosen day because they are parsed from
     * dd-MM-yyyy text, which is what makes the inclusive comparison in listdata work.
     */
    Date todayDate = null, fromDate = null, toDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before setDate, because setDate ends in listdata, which reads the spinners
        // and date views that init binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_home_receipt_report);
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        init();
        // Hidden at start; listdata shows it again whenever no row matches.
        tvNoData.setVisibility(View.GONE);
        getActionBar().setTitle("Receipt Report");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setDate();
        setClick();
    }

    /**
     * Sets both range ends to today, so the first report covers today only. Day, month and year
     * are joined into text and parsed back, which drops the time of day; e.g. day 5 and zero-based
     * month 2 give "5-3-" plus the year, stored as 05-03 of that year at midnight.
     */
    private void setDate() {
        SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to form the text date.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date dateObj = dateFormat.parse(day + "-" + month + "-" + year);
            String newDateStr = curFormater.format(dateObj);
            tvFromReceiptDate.setText(newDateStr);
            fromDate = dateObj;
            tvToReceiptDate.setText(newDateStr);
            toDate = dateObj;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Loads the report immediately, so the screen opens already filled.
        listdata();
    }

    /**
     * Binds the views and fills both spinners. listdata compares the spinner labels with exact
     * strings, so renaming a label means changing the matching branch there too.
     */
    void init() {
        lytTbl = findViewById(R.id.lytTbl);
        baseAdapterDetails = new ReceiptReportAdapter();
        lvContentDetailsHome = findViewById(R.id.lvContentDetailsHome);

        tvSavedDetails = findViewById(R.id.tvSavedDetails);
        tvSentDetails = findViewById(R.id.tvSentDetails);
        tvConfirmedDetails = findViewById(R.id.tvConfirmedDetails);
        tvDownloadedDetails = findViewById(R.id.tvDownloadedDetails);
        tvAcceptedDetails = findViewById(R.id.tvAcceptedDetails);
        tvRejectedDetails = findViewById(R.id.tvRejectedDetails);
        tvFromReceiptDate = findViewById(R.id.tvFromReceiptDate);
        tvToReceiptDate = findViewById(R.id.tvToReceiptDate);
        btnSearchDetails = findViewById(R.id.btnSearchDetails);
        tvNoData = findViewById(R.id.tvNoData);

        spCheckorCash = findViewById(R.id.spCheckorCash);
        spStatus = findViewById(R.id.spStatus);
        llReportHeader = findViewById(R.id.ll_report_header);
        llContentHeader = findViewById(R.id.ll_content_header);
        llReport = findViewById(R.id.ll_layout);

        // Spinner Drop down elements
        List<String> status = new ArrayList<String>();
        // "All" comes first and is therefore selected by default, which adds no status condition
        // to the query.
        status.add("All");
        status.add("Saved");
        status.add("Sent");
        status.add("Confirmed");
        status.add("Download");
        status.add("Accepted");
        status.add("Rejected");
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
                R.layout.row_spinner, status);
        statusAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);

        List<String> payTypes = new ArrayList<String>();
        payTypes.add("All");
        payTypes.add("Cash");
        payTypes.add("Cheque");
        ArrayAdapter<String> payTypeAdapter = new ArrayAdapter<String>(
                this, R.layout.row_spinner, payTypes);
        payTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCheckorCash.setAdapter(payTypeAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listfontsize, menu);
        // Kept in a field; only the share item is switched on here.
        actionShare = menu.findItem(R.id.action_share);
        actionShare.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigates back and returns at once; share runs shareScreenShot and then falls
        // through to the superclass.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_share:
                shareScreenShot();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With fewer than 20 rows it captures llReport as it is drawn. With 20 or more rows it stacks
     * four bitmaps instead: the report header, the column header, every list row rendered
     * off-screen, and lytTbl, so rows outside the visible part appear too. The result is saved as
     * JPEG and shared through a content URI whose authority is the package name plus ".provider";
     * that authority must match a FileProvider declared by the app.
     */
    private void shareScreenShot() {
        Bitmap bitmap = null;
        if (lvContentDetailsHome.getAdapter().getCount() < 20 ) {
            bitmap = takeScreenShot(llReport);
        } else {
            Bitmap b1 = takeScreenShot(llReportHeader);
            Bitmap b2 = takeScreenShot(llContentHeader);
            Bitmap b3 = getWholeListViewItemsToBitmap(lvContentDetailsHome);
            Bitmap b4 = takeScreenShot(lytTbl);
            bitmap = mergeBitmap(new Bitmap[]{b1, b2, b3, b4});
        }
        File fileFromBitmap = getFileFromBitmap(bitmap);
        Uri uriForFile = FileProvider.getUriForFile(this, getPackageName() + ".provider", fileFromBitmap);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        startActivity(intent);
    }

    /**
     * Asks the adapter for a fresh view for every position (null convertView, so no reuse). Each
     * view is measured at the list's exact width with unconstrained height and laid out, its
     * drawing cache is captured, and the heights are summed. The pieces are then drawn top to
     * bottom and recycled. For example, rows 40, 40 and 52 pixels tall make a 132-pixel bitmap
     * with rows at y 0, 40 and 80. shareScreenShot calls this only with at least 20 rows, so the
     * height is never zero there.
     */
    private static Bitmap getWholeListViewItemsToBitmap(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int itemCount = adapter.getCount();
        int allItemsHeight = 0;
        List<Bitmap> bmps = new ArrayList<Bitmap>();

        for (int i = 0; i < itemCount; i++) {
            View childView = adapter.getView(i, null, listView);
            childView.measure(
                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bmps.add(childView.getDrawingCache());
            allItemsHeight += childView.getMeasuredHeight();
        }

        Bitmap bigBitmap = Bitmap.createBitmap(listView.getMeasuredWidth(), allItemsHeight, Bitmap.Config.ARGB_8888);
        Canvas bigCanvas = new Canvas(bigBitmap);

        int y = 0;
        Paint paint = new Paint();
        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            bigCanvas.drawBitmap(bmp, 0, y, paint);
            y += bmp.getHeight();
            bmp.recycle();
        }

        return bigBitmap;
    }

    /**
     * Height is the sum of all heights and width is taken from the first bitmap. Each bitmap is
     * drawn into a rectangle spanning that full width, so one of a different width is stretched
     * horizontally. For example, heights 60, 30, 800 and 90 give a 980-pixel image with tops at 0,
     * 60, 90 and 890.
     */
    private Bitmap mergeBitmap(Bitmap[] bmp) {
        Bitmap merged = null;
        int w = bmp[0].getWidth();
        int h = 0;

        for (int i = 0; i < bmp.length; i++) {
            h += bmp[i].getHeight();
        }
        merged = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        int top = 0;
        for (int i = 0; i < bmp.length; i++) {
            int bottom = top + bmp[i].getHeight();
            Rect rect = new Rect(0, top, w, bottom);
            canvas.drawBitmap(bmp[i], null, rect, null);
            top = bottom;
        }
        return merged;
    }

    /**
     * Uses the view's current size, so the view must already be laid out. The background, or white
     * when there is none, is painted first so the image has an opaque backdrop behind the view's
     * content.
     */
    private Bitmap takeScreenShot(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        return bitmap;
    }

    /**
     * Always writes the same file name in the app's private files directory at full JPEG quality,
     * so each share overwrites the previous image. Write errors are only printed, and the file is
     * returned either way.
     */
    private File getFileFromBitmap(Bitmap bitmap) {
        File file = new File(getFilesDir(), "img.jpeg");
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return file;
    }

    void setClick() {
        tvFromReceiptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker only stores the chosen date; the list is not refreshed until Search
                // is pressed.
                pickDate("from");
            }
        });
        tvToReceiptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate("to");
            }
        });
        btnSearchDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the report from the current dates and spinner choices.
                listdata();
            }
        });
    }

    /**
     * Status and payment type are filtered in SQL, while the date range is applied afterwards in
     * Java on the fetched rows. If a date view or a spinner label is empty, the method does
     * nothing and the old list stays on screen.
     */
    protected void listdata() {
        if (!tvFromReceiptDate.getText().toString().equalsIgnoreCase("") &&
                !tvToReceiptDate.getText().toString().equalsIgnoreCase("") &&
                !spCheckorCash.getSelectedItem().toString().equalsIgnoreCase("") &&
                !spStatus.getSelectedItem().toString().equalsIgnoreCase("")) {

            String where = "";
            // " where " is added only when at least one spinner is not "All".
            if (spCheckorCash.getSelectedItem().toString().equalsIgnoreCase("All") &&
                    spStatus.getSelectedItem().toString().equalsIgnoreCase("All")) {
                where = "";
            } else {
                where = " where ";
            }

            // Status labels map to the stored codes Saved -1, Sent 1, Confirmed 0, Download 2,
            // Accepted 3 and Rejected 4; the totals loop and the adapter use the same codes.
            String statusClause = "";
            if (!spStatus.getSelectedItem().toString().equalsIgnoreCase("All")) {
                if (spStatus.getSelectedItem().toString().equals("Saved")) {
                    statusClause = " n_status='-1'";
                } else if (spStatus.getSelectedItem().toString().equals("Sent")) {
                    statusClause = " n_status='1'";
                } else if (spStatus.getSelectedItem().toString().equals("Confirmed")) {
                    statusClause = " n_status='0'";
                } else if (spStatus.getSelectedItem().toString().equals("Download")) {
                    statusClause = " n_status='2'";
                } else if (spStatus.getSelectedItem().toString().equals("Accepted")) {
                    statusClause = " n_status='3'";
                } else if (spStatus.getSelectedItem().toString().equals("Rejected")) {
                    statusClause = " n_status='4'";
                }
            }
            // The payment condition is prefixed with "and" only when a status condition precedes
            // it. For example, Sent with Cash gives " where  n_status='1' and
            // c_debit_act_code='CASH'", and All with Cash gives " where  c_debit_act_code='CASH'".
            String typeClause = "";
            if (!spCheckorCash.getSelectedItem().toString().equalsIgnoreCase("All")) {
                if (spCheckorCash.getSelectedItem().toString().equals("Cash")) {
                    if (spStatus.getSelectedItem().toString().equals("All")) {
                        typeClause = " c_debit_act_code='CASH'";
                    } else {
                        typeClause = " and c_debit_act_code='CASH'";
                    }
                } else if (spCheckorCash.getSelectedItem().toString().equals("Cheque")) {
                    if (spStatus.getSelectedItem().toString().equals("All")) {
                        typeClause = " c_debit_act_code='CHEQUE'";
                    } else {
                        typeClause = " and c_debit_act_code='CHEQUE'";
                    }
                } else {
                    typeClause = "";
                }
            }
            // The column order here fixes the array indexes that listdata and the adapter read.
            String query = "SELECT d_rec_date, n_temp_srno, n_status," +
                    " n_chq_amount, c_debit_act_code FROM tbl_chem_rec" +
                    where + statusClause + typeClause +
                    " order by d_rec_date DESC," +
                    "n_temp_srno ";

            detailsList = db.getUserData(query);

            // State is reset and the adapter is refreshed before filtering, so an empty result
            // clears the rows of the previous search; tvNoData stays visible until some row
            // matches.
            filterData.clear();
            saved = 0;
            sent = 0;
            confirm = 0;
            download = 0;
            accept = 0;
            reject = 0;
            lvContentDetailsHome.setAdapter(baseAdapterDetails);
            lytTbl.setVisibility(View.GONE);
            tvNoData.setVisibility(View.VISIBLE);
            baseAdapterDetails.notifyDataSetChanged();
            Date currentDate = null;
            if (detailsList.size() > 0) {
                if (fromDate.compareTo(toDate) <= 0 || fromDate.compareTo(toDate) >= 0) {
                    for (int i = 0; i < detailsList.size(); i++) {
                        // Stored dates are read as yyyy-MM-dd at midnight, and DateFormat.parse
                        // ignores any trailing time text. currentDate is not reset for each row,
                        // so an unparsable date leaves the previous row's value in place.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            currentDate = sdf.parse(detailsList.get(i)[0]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        Log.e("DB date:", currentDate + "");
                        Log.e("From date:", fromDate + "");
                        Log.e("To date:", toDate + "");
                        // Both bounds are inclusive: a row dated on the same day as toDate
                        // compares equal and is kept.
                        if (currentDate.compareTo(toDate) <= 0 && currentDate.compareTo(fromDate) >= 0) {
                            tvNoData.setVisibility(View.GONE);
                            filterData.add(detailsList.get(i));
                            // The amount is parsed with Integer.parseInt, so it must be
                            // whole-number text; a value such as "12.50" throws
                            // NumberFormatException.
                            if (detailsList.get(i)[2].equalsIgnoreCase("-1")) {
                                saved += Integer.parseInt(detailsList.get(i)[3]);
                            } else if (detailsList.get(i)[2].equalsIgnoreCase("1")) {
                                int chqAmt = Integer.parseInt(detailsList.get(i)[3]);
                                Log.e("amt", chqAmt + "");
                                sent += chqAmt;
                            } else if (detailsList.get(i)[2].equalsIgnoreCase("0")) {
                                confirm += Integer.parseInt(detailsList.get(i)[3]);
                            } else if (detailsList.get(i)[2].equalsIgnoreCase("2")) {
                                download += Integer.parseInt(detailsList.get(i)[3]);
                            } else if (detailsList.get(i)[2].equalsIgnoreCase("3")) {
                                accept += Integer.parseInt(detailsList.get(i)[3]);
                            } else if (detailsList.get(i)[2].equalsIgnoreCase("4")) {
                                reject += Integer.parseInt(detailsList.get(i)[3]);
                            }
                        } else if (detailsList.size() == 0) {
                            tvNoData.setVisibility(View.VISIBLE);
                            lytTbl.setVisibility(View.GONE);
                            return;
                        }
                    }

                    // The table and totals are shown only when at least one row survived the date
                    // filter; otherwise the no-data message remains.
                    if (filterData.size() > 0) {
                        lytTbl.setVisibility(View.VISIBLE);
                        lvContentDetailsHome.setAdapter(baseAdapterDetails);
                        baseAdapterDetails.notifyDataSetChanged();
                        tvSavedDetails.setText("" + saved);
                        tvSentDetails.setText("" + sent);
                        tvConfirmedDetails.setText("" + confirm);
                        tvDownloadedDetails.setText("" + download);
                        tvAcceptedDetails.setText("" + accept);
                        tvRejectedDetails.setText("" + reject);
                    } else {
                        lytTbl.setVisibility(View.GONE);
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                }
            }
            return;
        }
    }

    /**
     * Inner adapter that reads the activity's filterData directly, so its row count changes
     * whenever listdata refills that list.
     */
    public class ReceiptReportAdapter extends BaseAdapter {

        LayoutInflater inflater = getLayoutInflater();

        public ReceiptReportAdapter() {
        }

        @Override
        public int getCount() {
            // One list row per filtered receipt.
            return filterData.size();
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void filter(String text) {

        }

        public Filter getFilter() {
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled view is reused, so every value set below must be set on every call.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.custom_details_home_receipt_report_listview,
                        parent, false);
            }
            TextView tvDateDetails = convertView
                    .findViewById(R.id.tvDateDetails);
            TextView tvNoDetails = convertView
                    .findViewById(R.id.tvNoDetails);
            TextView tvStatusDetails = convertView
                    .findViewById(R.id.tvStatusDetails);
            TextView tvAmountDetails = convertView
                    .findViewById(R.id.tvAmountDetails);
            TextView tvCashorCheque = convertView.findViewById(R.id.tvCashCheque);

            // Index 4 is c_debit_act_code, shown as stored.
            String cashOrCheque = filterData.get(position)[4];
            tvCashorCheque.setText("" + cashOrCheque);

            String status = "";
            // A recycled row may still hold the print listener of a sent receipt.
            convertView.setOnClickListener(null);
            if (filterData.get(position)[2].equalsIgnoreCase("-1")) {
                status = "Saved";
            } else if (filterData.get(position)[2].equalsIgnoreCase("1")) {
                // Only Sent rows (status code 1) react to a tap: the tap asks for confirmation and
                // prints using the temp serial number at index 1.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert("Print", "Are you want to Print?", filterData.get(position)[1]);
                    }
                });
                status = "Sent";
            } else if (filterData.get(position)[2].equalsIgnoreCase("0")) {
                status = "Confirmed";
            } else if (filterData.get(position)[2].equalsIgnoreCase("2")) {
                status = "Download";
            } else if (filterData.get(position)[2].equalsIgnoreCase("3")) {
                status = "Accepted";
            } else if (filterData.get(position)[2].equalsIgnoreCase("4")) {
                status = "Rejected";
            }

            Log.e("filterData:", " Date:" + filterData.get(position)[0] + " srno:" + filterData.get(position)[1] + " status:" + filterData.get(position)[2] + " Amount:" + filterData.get(position)[3] + " Status:" + status);

            //convert String to Date;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
            String dateToString = "";
            try {
                Date fdate = format.parse(filterData.get(position)[0]);
                dateToString = format2.format(fdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tvDateDetails.setText(dateToString);
            tvNoDetails.setText(filterData.get(position)[1]);
            tvStatusDetails.setText(status);
            // The amount is shown as stored text, not as the integer added to the totals.
            tvAmountDetails.setText(filterData.get(position)[3]);

            // Even positions use bg2 and odd positions use bg1; both branches set a colour, so a
            // recycled row never keeps its old one.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(getResources().getColor(R.color.bg2));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.bg1));
            }

            return convertView;
        }
    }

    /**
     * Not cancelable, so the user must choose Yes or Cancel. Yes prints the receipt with the given
     * serial number and then dismisses the dialog.
     */
    private void alert(String title, String message, final String srNo) {
        alertDialog = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_DARK).setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        printRec(srNo);
                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }).create();
        alertDialog.show();
    }

    public void printRec(String srno) {
        // The built-in POS printer is preferred. Otherwise a saved "Device" preference means a
        // printer was chosen: a PrinterType equal to Settings.AEM_PRINTER uses PrintAem and any
        // other value uses Print, with a missing PrinterType read as 0. With neither, the user is
        // told to pick a printer.
        if (isAlpsPosDevice()) {
            printReceipt(srno);
        } else if (sPref.getString("Device", null) != null) {
            if (sPref.getInt("PrinterType", 0) == Settings.AEM_PRINTER) {
                PrintAem print = new PrintAem(this);
                print.printReceipt(srno);
            } else {
                Print print = new Print(this);
                print.printReceipt(srno);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Select a Printer from Settings menu first!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fromOrTo must be "from" or "to". Any other value still opens the picker, but the chosen date is
     * stored nowhere. The picker always opens on today, not on the date already chosen.
     */
    void pickDate(final String fromOrTo) {
        // Process to get Current Date
        final SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
        // The picker opens on today. DatePickerDialog takes a zero-based month, so Calendar.MONTH
        // is passed unchanged.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(DetailsHomeReceipt.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Display Selected date in textbox
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            // monthOfYear is zero-based, hence the +1. Parsing and reformatting
                            // pads day and month to two digits and keeps the stored date at
                            // midnight, matching setDate.
                            Date dateObj = dateFormat.parse(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            String newDateStr = curFormater.format(dateObj);
                            // Only the chosen end of the range is updated; listdata is not rerun
                            // until Search is pressed.
                            if (fromOrTo.equalsIgnoreCase("from")) {
                                tvFromReceiptDate.setText(newDateStr);
                                fromDate = dateObj;
                            } else if (fromOrTo.equalsIgnoreCase("to")) {
                                tvToReceiptDate.setText(newDateStr);
                                toDate = dateObj;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }, mYear, mMonth, mDay);
        dpd.show();

    }
}
