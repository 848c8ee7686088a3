/*
 * Prints a payment receipt on a paired Bluetooth printer, with the data read from the local
 * database. printReceipt runs init, findBT, openBT and sendData in that order, and each stage
 * relies on fields set by the one before it: the adapter, preferences and firm condition, then the
 * matched device, then the socket and its streams. sendData runs two queries, then writes a run of
 * three-byte mode commands, each followed by text, and closes the connection itself. The helper
 * methods reformat stored dates and times and spell the total in words using lakh and crore
 * grouping. The card-scanner callbacks have empty bodies.
 */
package com.alrotia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.aem.api.CardReader;
import com.aem.api.IAemCardScanner;
import com.aem.api.IAemScrybe;
import com.alrotia.liveorder.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/*
 * Prints a receipt on the paired bluetooth printer.
 */

public class Print implements IAemCardScanner, IAemScrybe{

    /**
     * Set by init on every printReceipt call; findBT and openBT's error paths read it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;

    /**
     * Both streams come from the socket in openBT; sendData writes the receipt through the output
     * stream, and the worker thread reads the input stream.
     */
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    private Thread workerThread;

    /**
     * Filled byte by byte by the worker thread until a newline arrives, then readBufferPosition
     * goes back to zero.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    /**
     * Volatile because closeBT sets it on the calling thread while the worker loop reads it on its
     * own thread.
     */
    private volatile boolean stopWorker;

    /**
     * A condition fragment from ToolBox, appended after "rec." and "firm." in the queries so that
     * rows are limited to the current firm.
     */
    private String firmCondn;
    private SharedPreferences sPref;
    private Context actCtx;

    /************************* Serial Printing ************************/
    private List<String[]> printdata = new ArrayList<>();
    /**
     * One row per invoice settled by the receipt, replaced on each sendData call.
     */
    private List<String[]> printdataDetails = new ArrayList<>();

    /**
     * Stored dates come in as year-month-day and print as day-month-year.
     */
    SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * The stored entry timestamp carries milliseconds after a colon, and only a 12-hour hour and
     * minute are printed.
     */
    SimpleDateFormat currentTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    SimpleDateFormat newTimeFormat = new SimpleDateFormat("hh:mm");
    /**
     * Shared by getTime and getDate as the latest parse result.
     */
    Date date = null;

    /**
     * Added after the amount in words and switched to the cheque text when the receipt row has a
     * cheque number.
     */
    private String modOfPayment = "  By CASH."; // DEFAULT IS CASH CALCULATION

    /**
     * The context should be an Activity, because findBT casts it to start the enable request and
     * the error dialog is built on it.
     */
    public Print(Context context) { actCtx = context; }

    // Initializes, finds and opens the bluetooth printer, then prints the receipt

    public void printReceipt(String tempRecNo){
        try{
            // Only exceptions that escape a stage reach the catch below. findBT, openBT and
            // sendData catch their own, so the dialog mostly reflects failures in init or ones
            // thrown before those catches.
            init(actCtx);
            findBT(actCtx);
            openBT();
            sendData(tempRecNo);

        }catch (Exception ex){
            ToolBox.playSound(actCtx,"error");
            AlertDialog dialog = new AlertDialog.Builder(actCtx,AlertDialog.THEME_HOLO_DARK).setTitle("LiveOrder")
                    .setMessage("Failed to print")
                    .setIcon(R.drawable.app_icon)
                    .setCancelable(false)
                    .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            // The dialog is placed vertically centred against the right edge, with no title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            dialog.getWindow().setAttributes(wmlp);
            dialog.show();
        }
    }

    // Initializes the variables required for printing

    private void init(Context actCtx) {
        // Reads the default shared preferences, which hold the printer's name under the key
        // "Device".
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        sPref = PreferenceManager.getDefaultSharedPreferences(actCtx);
        firmCondn = ToolBox.getFirmCondn(App.db, false);
    }

    // Finds the paired device whose name is saved in preferences

    private void findBT(Context actCtx) {
        try {
            Log.e("receiptPrint", "findBT(),Strat");
            if (mBluetoothAdapter == null) {
                Toast.makeText(actCtx, "No bluetooth adapter available",Toast.LENGTH_SHORT).show();
                return;
            }

            // The enable request is only started, not waited for, so the bonded-device lookup
            // below runs whether or not Bluetooth has been turned on yet.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) actCtx).startActivityForResult(enableBluetooth, 0);
            }

            // The match is by exact device name against the saved preference, and the first match
            // ends the loop. If nothing matches, mmDevice keeps its earlier value, which is null
            // on a first call.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.e("TEST", "" + device.getBluetoothClass().getDeviceClass());

                    if (device.getName().equals(sPref.getString("Device", null))) {
                        mmDevice = device;
                        break;
                    }
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("receiptPrint", "findBT(),End");
    }

    // Opens the bluetooth connection to the printer

    private void openBT() throws IOException {
        try {
            Log.e("receiptPrint", "openBT(),Strat");
            logAdapterUuids();
            // Uses the first service UUID the device reports. A null device or a null UUID array
            // raises a NullPointerException, which the catch below handles.
            UUID uuid = mmDevice.getUuids()[0].getUuid() ;
            Log.e("receiptPrintaaaa", "openBT(),Strat"+uuid);
            // connect() blocks until the RFCOMM link is up or throws. The streams are only taken
            // after that.
            mmSocket = mmDevice .createRfcommSocketToServiceRecord(uuid);
            if (!mmSocket.isConnected()) {
                mmSocket.connect();
            }

            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // Starts the reader only once mmInputStream is set, because the worker thread reads it
            // straight away.
            beginListenForData();

        } catch (NullPointerException npe) {
            closeBT();
            // The "not connected" toast is shown only when there are no bonded devices at all.
            // Other failures just close the link and log.
            if (mBluetoothAdapter.getBondedDevices().size() == 0){
                Toast.makeText(actCtx,"Bletooth printer is not connected!. Try again",Toast.LENGTH_LONG).show();
            }
            npe.printStackTrace();
        } catch (Exception e) {
            closeBT();
            if (mBluetoothAdapter.getBondedDevices().size() == 0){
                Toast.makeText(actCtx,"Bletooth printer is not connected!. Try again",Toast.LENGTH_LONG).show();
            }
            e.printStackTrace();
        }
        Log.e("receiptPrint", "openBT(),End");
    }
    // Listens for data from the printer on a worker thread

    private void beginListenForData() {
        try {
            Log.e("receiptPrint", "beginListenForData(),Strat");
            // A no-argument Handler binds to the calling thread's Looper, so this needs a thread
            // that has one, such as the UI thread. Otherwise the constructor throws and the catch
            // below handles it.
            final Handler handler = new Handler();
            // This is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls available() without blocking and stops when the thread is interrupted,
                    // when closeBT sets stopWorker, or on the first IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline byte (10) ends a line: the bytes gathered so far
                                    // are copied out and the position resets. Every other byte is
                                    // appended at readBufferPosition.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        new String(encodedBytes,"US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        }catch (NullPointerException npe){
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("receiptPrint", "beginListenForData(),End");
    }


    // Prints the receipt with the given temporary receipt number


    private void sendData(String tempRecNo) throws IOException {
        try {
            Log.e("receiptPrint", "sendData(),Strat");
            /**********************************Main print **********************************************/
            App.db.open();
            // Reads one header row. Values are used by their position in the select list: 1
            // receipt date, 2 cheque date, 3 cheque number, 4 total, 6 and 7 customer name and
            // first address line, 11 user name, 12 firm name, 13 temporary receipt number, 14
            // entry timestamp, 15 to 17 firm address, pin and GST number.
            printdata = App.db.getUserData("select rec.n_srno,rec.d_rec_date,rec.d_chq_dt,rec.c_chq_no,rec.n_total,rec.n_chq_amount,chem.c_name,chem.c_addr_1,chem.c_addr_2,chem.c_addr_3," +
                    "chem.c_city,user.c_name,firm.c_firm_name,rec.n_temp_srno, rec.d_entryDate, firm.c_firm_address, firm.n_firm_pin, firm.c_firm_gst_no " +
                    "from tbl_chem_rec rec left join  tbl_chem_mst chem " +
                    "   on (rec.c_chem_code=chem .c_code)  join tbl_user_info user join tbl_firm_mst firm  where rec.n_temp_srno = "+tempRecNo+" and rec."+firmCondn+" and firm."+firmCondn+" ");

            // Invoice rows, by position: 0 invoice number, 1 amount, 2 invoice prefix, 3 invoice
            // date.
            printdataDetails = App.db.getUserData("select recDet.n_invoice_no,recDet.n_amount,recDet.c_inv_prefix, recDet.d_inv_date from tbl_chem_rec_det recDet left join tbl_chem_rec rec " +
                    "on(recDet.n_temp_srno = rec.n_temp_srno) where recDet.n_temp_srno = "+tempRecNo+" and rec."+firmCondn+"");
            // The database is closed before any printing, so the writes below only touch the two
            // lists.
            App.db.close();

            // Index 0 assumes the header query returned a row. An empty result throws here, and
            // the catch closes the link.
            String curTime = getTime(printdata.get(0)[14]);
            String printDate = getDate(printdata.get(0)[1]);

            // Each write sends all three bytes, so the text that follows prints in whatever mode
            // format[2] holds at that write. Each style value is the zero base with a single bit
            // set; styles used together are or-ed into one value.
            byte[] format = {27, 33, 0};
            // format[2] is still 0 here, so the styles are 0x08, 0x10, 0x20 and 0x80, and the
            // reset value is 0x01. For example, bold, wide and tall or-ed together give 0x38 for
            // the firm name line.
            byte esc_bold = (byte) (format[2]|0x08);
            byte esc_h = (byte) (format[2]|0x10);
            byte esc_w = (byte) (format[2]|0x20);
            byte esc_u = (byte) (format[2]|0x80);
            byte esc_reset = (byte) (format[2]|0x01);

            // The same array is sent again after each change to format[2], so the three bytes
            // always precede the text they apply to.
            format[2] = (byte) (esc_bold | esc_w | esc_h);
            mmOutputStream.write(format);


            String text = printdata.get(0)[12] + "\n";
            mmOutputStream.write(text.getBytes());
            format[2] = esc_reset;
            mmOutputStream.write(format);


             text = printdata.get(0)[15] + "  " + printdata.get(0)[16] +"\n" ;
            mmOutputStream.write(text.getBytes());

              /*******************gst code *******************************/
            if ((printdata.get(0)[17]!= null) && (!printdata.get(0)[17].isEmpty()) && printdata.get(0)[17].length()>1)
            {
                text = "GSTIN : " + printdata.get(0)[17] +"\n";
                mmOutputStream.write(text.getBytes());
            }

            format[2] = esc_reset;
            mmOutputStream.write(format);

            text = "\n";
            mmOutputStream.write(text.getBytes());
            format[2] = (byte) (esc_u | esc_bold);
            mmOutputStream.write(format);

            // REcipt No And Date
            text = "No: " + printdata.get(0)[13]+"           " + printDate + "  "+ curTime;
            mmOutputStream.write(text.getBytes());

            format[2] = esc_reset;
            mmOutputStream.write(format);
            text = "  \n";
            mmOutputStream.write(text.getBytes());

            // A zero mode byte is written before plain lines, so they print with no style bits
            // set.
            format[2] = 0x00;
            mmOutputStream.write(format);
            text = "Received with thanks from\n";
            mmOutputStream.write(text.getBytes());

            format[2] = 0x00;
            format[2] = esc_bold;
            mmOutputStream.write(format);

             text = printdata.get(0)[6] + ", "+ printdata.get(0)[7] +"\n" ;
            mmOutputStream.write(text.getBytes());

            format[2] = 0x00;
            mmOutputStream.write(format);
            text = "\n";
            mmOutputStream.write(text.getBytes());

            // A non-empty cheque number selects the cheque section and the cheque wording. An
            // empty value leaves the field's current text for the amount in words.
            if (!(printdata.get(0)[3].toString().equalsIgnoreCase(""))) {
                modOfPayment = "  By CHEQUE.";

                format[2] = 0x00;
                format[2] =esc_u;
                mmOutputStream.write(format);    // for cheque write in underline
                text = "By CHEQUE\n";
                mmOutputStream.write(text.getBytes());

                format[2] = 0x00;
                mmOutputStream.write(format);
                text = "Cheq/DD No: " + printdata.get(0)[3] +"\n";
                mmOutputStream.write(text.getBytes());
                format[2] = 0x00;
                mmOutputStream.write(format);
                text = "Cheq/DD Date: " + printdata.get(0)[2] + "\n";
                mmOutputStream.write(text.getBytes());
            }

            // Re-sends format as it stands; both paths leave format[2] at 0 here, so "Received by"
            // prints plain.
            mmOutputStream.write(format);
            text = "Received by: " + printdata.get(0)[11] + "\n";
            mmOutputStream.write(text.getBytes());

            format[2] = (byte) (esc_bold | esc_h | esc_w);
            mmOutputStream.write(format);
            // The total is printed as the stored text, with bold, tall and wide set.
            text = "\nRs." + printdata.get(0)[4] + "\n";
            mmOutputStream.write(text.getBytes());

            format[2] = esc_reset;
            mmOutputStream.write(format);
            // The words spell the whole rupees of the total; a decimal part is left out.
            text = "Rupees " + convert((int) Double.parseDouble(printdata.get(0)[4])) + modOfPayment +"\n";
            mmOutputStream.write(text.getBytes());

            format[2] = 0x00;
            mmOutputStream.write(format);
            text = "\n\nSign\n";
            mmOutputStream.write(text.getBytes());

            /*********************************Details********************************************************/

            Log.e("Print invvvvvvvvvv", printdataDetails.size()+"~~~");
            // Each invoice prints as its date in brackets, then prefix and number, then its amount
            // to two decimals in the default locale. A comma is added only for entries after the
            // first and before the last: with four invoices, only the second and third get one.
            for (int i = 0; i < printdataDetails.size(); i++) {
                String invAmt = "Rs." + String.format("%.2f", Double.parseDouble(printdataDetails.get(i)[1]));
                String invDate = getDate(printdataDetails.get(i)[3]);

                format[2] = 0x00;
                mmOutputStream.write(format);
                text = "\n[" + invDate +"]  "+printdataDetails.get(i)[2]+""+printdataDetails.get(i)[0] + " / " + invAmt + ((i>0 && i<printdataDetails.size()-1) ? ","  : "");
                mmOutputStream.write(text.getBytes());
            }

            format[2] = 0x00;
            mmOutputStream.write(format);
            text = "\n\n";
            mmOutputStream.write(text.getBytes());


            /********************Footer*********************************************/

            format[2] = esc_reset;
            mmOutputStream.write(format);
            text = "This receipt is valid subject to approval from Head Office and realization of Cheque\n\n";
            mmOutputStream.write(text.getBytes());

            format[2] = esc_reset;
            format[2] = esc_bold;
            mmOutputStream.write(format);
            text = "Powered by ExampleSoft\n";
            mmOutputStream.write(text.getBytes());


            format[2] = esc_reset;
            mmOutputStream.write(format);
            text = "For Software Demo, call ";
            mmOutputStream.write(text.getBytes());
            format[2] = esc_bold;
            mmOutputStream.write(format);
            text = "000 0000 0000\n\n\n\n\n";
            mmOutputStream.write(text.getBytes());

            // Closing here on success, and again in the catch, means the socket is released on
            // both paths.
            closeBT();
        }catch (Exception e){
            closeBT();
            e.printStackTrace();
        }
        Log.e("receiptPrint", "sendData(),End");
    }

    // Formats the entry timestamp as a time of day with AM/PM

    private String getTime(String t) {
        try {
            // The timestamp must match yyyy-MM-dd HH:mm:ss:SSS (24-hour clock), with a colon
            // before the milliseconds.
            date = currentTimeFormat.parse(t);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String time = newTimeFormat.format(date);

        // A 24-hour hour below 12 gives AM. For example, 14:05 formats as "02:05" through the hh
        // pattern and gets " PM".
        if (date.getHours() < 12) {
            return time + " AM";
        } else {
            return time + " PM";
        }
    }

    // Converts a yyyy-MM-dd date to dd-MM-yyyy

    private String getDate(String dt) {

        try {
            // The shared field is cleared before parsing, so the format call below never reuses a
            // time parsed by getTime.
            date = null;
            date = currentDateFormat.parse(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDateFormat.format(date);
    }

    // This Function is to Close Bluetooth

    void closeBT() {
        try {
            Log.e("receiptPrint", "closeBT(),Strat");
            // Setting the flag first lets the worker loop end on its next check even if one of the
            // closes below throws.
            stopWorker = true;
            // All three closes share one try, so the first one that throws skips the rest. A
            // NullPointerException from a link that was never opened is caught and logged.
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        }catch (NullPointerException npe){
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("receiptPrint", "closeBT(),End");
    }

    // Logs the UUIDs of the local bluetooth adapter

    private static void logAdapterUuids() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ParcelUuid[] parcelUuids = null;
        Method m = null;
        try {
            // Reaches getUuids on BluetoothAdapter by reflection, since it is not called directly
            // here. If the method is missing, nothing is logged and the method returns.
            m = BluetoothAdapter.class.getDeclaredMethod("getUuids", null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }

        try {
            parcelUuids = (ParcelUuid[]) m.invoke(adapter, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Here there are all of the uuids in the parcelUuids array
        for (int i = 0, j = parcelUuids.length; i < j; i++) {
            Log.e("UUUUUUIIIIIDDDDDDDDD", "UUID: " + parcelUuids[i].getUuid().toString());
        }
    }

    // This Function To Convert Amount INTO RUPEES
    public static final String[] units = { "", "One", "Two", "Three", "Four",
            "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve",
            "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
            "Eighteen", "Nineteen" };

    public static final String[] tens = { "", // 0
            "", // 1
            "Twenty", // 2
            "Thirty", // 3
            "Forty", // 4
            "Fifty", // 5
            "Sixty", // 6
            "Seventy", // 7
            "Eighty", // 8
            "Ninety" // 9
    };

    /**
     * Works by recursive splitting into Indian groups: below 20 a direct lookup, then tens,
     * hundreds, thousands (below 100000), lakhs (below 10000000), then crores. Each group joins
     * its remainder with a space only when the remainder is non-zero. For example, 125000 gives
     * convert(1)+" Lakh " + convert(25000), which is "One Lakh Twenty Five Thousand". convert(0)
     * returns the empty string from units[0].
     */
    public static String convert(final int n) {
        if (n < 0) {
            return "Minus " + convert(-n);
        }

        if (n < 20) {
            return units[n];
        }

        if (n < 100) {
            // tens[1] is never reached, because values below 20 return above. For example, 47
            // gives tens[4] "Forty", then a space, then units[7], making "Forty Seven".
            return tens[n / 10] + ((n % 10 != 0) ? " " : "") + units[n % 10];
        }

        if (n < 1000) {
            return units[n / 100] + " Hundred" + ((n % 100 != 0) ? " " : "")
                    + convert(n % 100);
        }

        if (n < 100000) {
            return convert(n / 1000) + " Thousand"  + ((n % 1000 != 0) ? " " : "")
                    + convert(n % 1000);
        }
        // below code for lakh
        if (n < 10000000) {
            return convert(n / 100000) + " Lakh" + ((n % 100000 != 0) ? " " : "")
                    + convert(n % 100000);
        }
        // below code for crore
        return convert(n / 10000000) + " Crore" + ((n % 10000000 != 0) ? " " : "")
                + convert(n % 10000000);
    }

    /**
     * All the card-scanner and discovery callbacks have empty bodies, so those events have no
     * effect on printing.
     */
    @Override
    public void onDiscoveryComplete(ArrayList<String> arg0) {

    }

    @Override
    public void onScanDLCard(String arg0) {

    }

    @Override
    public void onScanMSR(String arg0, CardReader.CARD_TRACK arg1) {

    }

    @Override
    public void onScanPacket(String arg0) {

    }

    @Override
    public void onScanRCCard(String arg0) {

    }

    @Override
    public void onScanRFD(String arg0) {

    }
}
