/*
 * Prints a payment receipt on a paired printer through the AEM Scrybe API. printReceipt reads the
 * chosen printer name from the default preferences and connects only when no printer handle is
 * held. It then builds an HTML receipt from the database rows for one temporary serial number.
 * printImage renders that HTML in a WebView inside a dialog, captures it as a bitmap after two
 * seconds and sends it to the printer, which is disconnected ten seconds later. m_AemPrinter
 * serves as the connected flag. The shared date fields are used by getTime and getDate, and the
 * content strings are rebuilt on each receipt.
 */
package com.alrotia.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aem.api.AEMPrinter;
import com.aem.api.AEMScrybeDevice;
import com.aem.api.CardReader;
import com.aem.api.IAemCardScanner;
import com.aem.api.IAemScrybe;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the listener for both AEM interfaces, but only the printer side does any
 * work; the scanner and discovery callbacks below are empty.
 */
public class PrintAem implements IAemCardScanner, IAemScrybe {
    /**
     * Created in the constructor with this object as its callback target; connect and disconnect
     * both go through it.
     */
    AEMScrybeDevice m_AemScrybeDevice;
    /**
     * A non-null value means a connection is open. printReceipt then prints without reconnecting,
     * and disconnectDevice sets it back to null.
     */
    AEMPrinter m_AemPrinter = null;
    CardReader m_cardReader = null;
    /**
     * Rows of the receipt query, with indexes following the select list: 1 receipt date, 2 cheque
     * date, 3 cheque number, 4 total, 6 and 7 payer name and first address line, 11 user name, 12
     * firm name, 13 temporary serial, 14 entry timestamp, 15 and 16 firm address and pin, 17 GST
     * number.
     */
    private List<String[]> printdata = new ArrayList<>();
    /**
     * Rows of the invoice query: 0 invoice number, 1 amount, 2 invoice prefix, 3 invoice date.
     */
    private List<String[]> printdataDetails = new ArrayList<>();
    /**
     * The stored time is read with "HH", the 24-hour clock field, and printed with "hh", the
     * 12-hour one. The instances are shared, and
     * SimpleDateFormat holds parse state, so use them from one thread only.
     */
    SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Turns the stored year-first date into the day-first text that is printed.
     */
    SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat currentTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    SimpleDateFormat newTimeFormat = new SimpleDateFormat("hh:mm");
    /**
     * Scratch value written by getTime and getDate. Both set it to null before parsing, so a
     * failed parse leaves null rather than the previous result.
     */
    Date date = null;
    /**
     * The five HTML parts are joined in the order header, cheque, middle, bill, footer, so the
     * cheque block lands between the payer name and the amount in words.
     */
    private String headerContent = "";
    private String chequeContent = "";
    private String middleContent = "";
    private String billContent = "";
    private String footerContent = "";
    /**
     * Placed right after the amount in words. getHtmlString resets it to the cash text on every
     * build and switches it to the cheque text only when a cheque number is present.
     */
    private String modOfPayment = "  By CASH.";
    String num = "";
    private SharedPreferences sPref;
    private Context actCtx;
    /**
     * SQL condition fragment read once here and appended after "rec." and "firm." in the queries,
     * so it must start with a column name that both tables share.
     */
    private String firmCondn;

    /**
     * App.db must be usable before this runs, because the firm condition is queried here.
     */
    public PrintAem(Context act) {
        actCtx = act;
        sPref = PreferenceManager.getDefaultSharedPreferences(act);
        firmCondn = ToolBox.getFirmCondn(App.db, false);
        m_AemScrybeDevice = new AEMScrybeDevice(this);
        m_AemScrybeDevice.getPairedPrinters();
    }

    /**
     * The printer name comes from the "Device" preference. When it is unset, only a toast is shown
     * and nothing is built. When connecting fails, connectPrinter has already shown the reason and
     * nothing is printed.
     */
    public void printReceipt(String tempSrno){
        String printer = sPref.getString("Device", null);
        if (printer != null) {
            if (m_AemPrinter != null) {
                printImage(getHtmlString(tempSrno));
            } else {
                if (connectPrinter(printer)) {
                    printImage(getHtmlString(tempSrno));
                }
            }
        } else {
            Toast.makeText(actCtx, "Please select printer first !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true once the card reader and printer handles are taken from the device. An
     * IOException from any of the three calls returns false, and m_AemPrinter keeps its old value.
     */
    private boolean connectPrinter(String printer) {
        try {
            m_AemScrybeDevice.connectToPrinter(printer);
            m_cardReader = m_AemScrybeDevice.getCardReader(this);
            m_AemPrinter = m_AemScrybeDevice.getAemPrinter();
            Toast.makeText(actCtx, "Connected with " + printer, Toast.LENGTH_SHORT).show();
            return true;

        } catch (IOException e) {

            // The toast is chosen by substrings of the exception message; any other text gets the
            // generic message.
            if (e.getMessage().contains("Service discovery failed")) {
                Toast.makeText(actCtx, "Not Connected\n" + printer + " is unreachable or off otherwise it is connected with other device", Toast.LENGTH_SHORT).show();
            } else if (e.getMessage().contains("Device or resource busy")) {
                Toast.makeText(actCtx, "the device is already connected", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(actCtx, "Unable to connect", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Disconnect failures are only logged. The printer handle is dropped, so the next print
     * connects again.
     */
    private void disconnectDevice() {
        if (m_AemScrybeDevice != null) {
            try {
                {
                    m_AemScrybeDevice.disConnectPrinter();
                    m_AemPrinter = null;
                    Toast.makeText(actCtx, "disconnected", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the database for both queries and closes it before the HTML is built. recNo is spliced
     * into the SQL as it stands, so it must be numeric text. Only the first receipt row is read.
     * billContent is appended to in the loop below, so clearing it here keeps a second receipt
     * from carrying the first one's bills.
     */
    private String getHtmlString(String recNo) {
        billContent = "";
        chequeContent = "";
        modOfPayment = "  By CASH.";
        App.db.open();
        // tbl_user_info and tbl_firm_mst are joined without ON clauses, so the user and firm names
        // printed come from whichever pairing is returned first.
        printdata = App.db.getUserData("select rec.n_srno,rec.d_rec_date,rec.d_chq_dt,rec.c_chq_no,rec.n_total,rec.n_chq_amount,chem.c_name,chem.c_addr_1," +
                "chem.c_addr_2,chem.c_addr_3,chem.c_city,user.c_name,firm.c_firm_name,rec.n_temp_srno,rec.d_entryDate, firm.c_firm_address,firm.n_firm_pin, firm.c_firm_gst_no from tbl_chem_rec rec " +
                "left join " +
                " tbl_chem_mst chem " +
                "   on (rec.c_chem_code=chem .c_code) " +
                " join tbl_user_info user " +
                "join tbl_firm_mst firm  " +
                "where rec.n_temp_srno = " + recNo + " and rec." + firmCondn + " and firm." + firmCondn + " ");

        // One row for each invoice settled by this receipt, limited by the same firm condition on
        // the receipt table.
        printdataDetails = App.db.getUserData("select recDet.n_invoice_no,recDet.n_amount,recDet.c_inv_prefix, recDet.d_inv_date from tbl_chem_rec_det recDet left join tbl_chem_rec rec on(recDet.n_temp_srno = rec.n_temp_srno) where recDet.n_temp_srno = " + recNo + " and rec." + firmCondn);
        App.db.close();

        // The time comes from the entry timestamp (index 14), while the date comes from the
        // receipt date (index 1).
        String time = getTime(printdata.get(0)[14]);
        String date = getDate(printdata.get(0)[1]);
        String address = printdata.get(0)[15] + " " + printdata.get(0)[16];
        // The GST line appears only when the number has at least two characters; otherwise the
        // centred paragraph is left blank.
        String gstNo = printdata.get(0)[17] != null && !printdata.get(0)[17].isEmpty()
                && printdata.get(0)[17].length() > 1 ? "GSTIN : " + printdata.get(0)[17] : "";
        // A non-empty cheque number marks a cheque payment. The cheque date (index 2) is printed
        // as stored, without passing through getDate.
        if (!printdata.get(0)[3].equalsIgnoreCase("")) {
            modOfPayment = "  By CHEQUE.";
            chequeContent = "<!---Invoice Header--->\n" +
                "<div>\n" +
                "    <div style=\"background-color: #ddd\">\n" +
                "        <table class=\"invoiceHeaderTable \" cellspacing=\"0\">\n" +
                "            <tbody>\n" +
                "            <tr style=\"background-color:#a0a0a0\">\n" +
                "                <td colspan=\"2\" class=\"border-bottom\">\n" +
                "                    <span><b>BY CHEQUE</b></span>\n" +
                "                </td>\n" +
                "            </tr>\n" +
                "            <tr>\n" +
                "              <td colspan=\"2\" class=\"paddingLeft\">\n" +
                "                <table class=\"detailsHeaderTable\">\n" +
                "                 <tbody style=\"font-size: 5px\">\n" +
                "                    <tr >" +
                "<td> <b >Cheq/DD No : </b> </td>" +
                "<td>:</td>" +
                "<td><b>"+printdata.get(0)[3]+"</b></td></tr>\n" +
                "                    <tr><td> <b>Cheq/DD Date : </b></td>" +
                "<td>:</td>" +
                "<td><b>"+printdata.get(0)[2]+"</b></td></tr>\n" +
                "                 </tbody>\n" +
                "                </table>\n" +
                "              </td>\n" +
                "            </tr>" +
                "            </tbody>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>\n";
        }
        // Each invoice becomes one table row, such as "[dd-MM-yyyy]  prefix+number : Rs.1250.50"
        // for an amount of "1250.5". A comma is added only to rows strictly between the first and
        // the last: with four rows, indexes 1 and 2 get one, and with one or two rows none do.
        for (int i = 0; i < printdataDetails.size(); i++) {
            String invAmt = "Rs." + String.format("%.2f", Double.parseDouble(printdataDetails.get(i)[1]));
            invAmt = invAmt + ((i > 0 && i < printdataDetails.size() - 1) ? "," : "");
            String invDate = getDate(printdataDetails.get(i)[3]);
            billContent = billContent +"<tr>" +
                    "<td> <b>["+invDate+"]  "+printdataDetails.get(i)[2]+printdataDetails.get(i)[0]+"</b></td>" +
                    "<td>:</td>" +
                    "<td><b>"+invAmt+" </b></td></tr>\n";
        }
        // The 200px body width matches the 200px WebView in printImage. The header holds the firm
        // name, address, GST line, receipt number (index 13), the date and time, and the payer's
        // name with the first address line.
        headerContent = "\n" +
                "<!DOCTYPE html>\n" +
                "\n" +
                "<html><head>\n" +
                "    <title>Bill Template</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            width: 200px;\n" +
                "            padding: 19px 9px 19px 9px;\n" +
                "            box-sizing: border-box;\n" +
                "            font-size: 14px;\n" +
                "        }\n" +
                "\n" +
                "        div {\n" +
                "            margin-top: 4px;\n" +
                "            margin-bottom: 4px;\n" +
                "        }\n" +
                "\n" +
                "        h2 {\n" +
                "            font-size: 0.900em;\n" +
                "        }\n" +
                "\n" +
                "        hr {\n" +
                "            background-color: black;\n" +
                "            border: 0px;\n" +
                "        }\n" +
                "\n" +
                "        .merchantDetails {\n" +
                "            font-size: 0.400em;\n" +
                "        }\n" +
                "\n" +
                "        .invoiceTitle {\n" +
                "            font-family: JioType;\n" +
                "            font-size: 0.713em;\n" +
                "        }\n" +
                "\n" +
                "        .subTitle {\n" +
                "            font-family: Helvetica Neue;\n" +
                "            font-size: 0.549em;\n" +
                "        }\n" +
                "\n" +
                "        .border-bottom {\n" +
                "            border-bottom: 1px solid black;\n" +
                "        }\n" +
                "\n" +
                "        .border-right {\n" +
                "            border-right: 1px solid black;\n" +
                "        }\n" +
                "\n" +
                "        .border-table {\n" +
                "            border: 1px solid black;\n" +
                "        }\n" +
                "\n" +
                "        .grandTotal,\n" +
                "        .totalSaving,\n" +
                "        .totalTaxes,\n" +
                "        .paymentMode {\n" +
                "            padding: 2px 0 2px 0;\n" +
                "            font-size: 1.3em;\n" +
                "            font-weight: bold;\n" +
                "            border: 0;\n" +
                "        }\n" +
                "\n" +
                "        .totalTaxes {\n" +
                "            padding-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .totalSaving {\n" +
                "            padding-top: 0;\n" +
                "            border-top: 0;\n" +
                "        }\n" +
                "\n" +
                "        .grandTotal {\n" +
                "            border-top: 1px solid black;\n" +
                "            font-size: 1.89em;\n" +
                "        }\n" +
                "\n" +
                "        .paymentMode {\n" +
                "            font-weight: normal;\n" +
                "            font-size: 1.0em;\n" +
                "        }\n" +
                "\n" +
                "        .invoiceHeaderTable,\n" +
                "        .productBillTable,\n" +
                "        .taxTable,\n" +
                "        .totalsSectionTable,\n" +
                "        .detailsHeaderTable {\n" +
                "            width: 100%;\n" +
                "            font-size: 0.549em;\n" +
                "            box-sizing: border-box;\n" +
                "            padding: 0;\n" +
                "        }\n" +
                "\n" +
                "        .paddingLeft{\n" +
                "        \tpadding-left: 1px !important;\n" +
                "        }\n" +
                "\n" +
                "        .invoiceHeaderTable tbody tr td {\n" +
                "            padding: 3px 0 3px 3px;\n" +
                "        }\n" +
                "\n" +
                "        .detailsHeaderTable tbody tr td{\n" +
                "        \tpadding: 0 !important;\n" +
                "        \tfont-size: 1.75em !important;\n" +
                "        }\n" +
                "\n" +
                "        .productBillTable thead tr th,\n" +
                "        .totalsSectionTable thead tr th {\n" +
                "            padding-bottom: 3px;\n" +
                "        }\n" +
                "\n" +
                "        .paddingCell {\n" +
                "            padding: 1px;\n" +
                "        }\n" +
                "\n" +
                "        .col1 {\n" +
                "            text-align: left;\n" +
                "        }\n" +
                "\n" +
                "        .col2 {\n" +
                "            text-align: center;\n" +
                "        }\n" +
                "\n" +
                "        .col3,\n" +
                "        .rightText {\n" +
                "            text-align: right;\n" +
                "        }\n" +
                "\n" +
                "        .footer-svg {\n" +
                "            height: 20px;\n" +
                "            text-align: center;\n" +
                "        }\n" +
                "\n" +
                "        .footer-svg span {\n" +
                "            display: inline-block;\n" +
                "            text-align: left;\n" +
                "        }\n" +
                "\n" +
                "        .lineItemSeparator {\n" +
                "            padding: 3px;\n" +
                "            border-bottom: 1px dotted black;\n" +
                "        }\n" +
                "\n" +
                "        .spaceLine {\n" +
                "            border-bottom: 2px dotted black;\n" +
                "        }\n" +
                "\n" +
                "        .billingSection {\n" +
                "            padding: 3px 0;\n" +
                "        }\n" +
                "\n" +
                "        .row-padding {\n" +
                "            padding-top: 1px;\n" +
                "        }\n" +
                "\n" +
                "        .bold {\n" +
                "            font-weight: bold;\n" +
                "        }\n" +
                "\n" +
                "        .footerDiv {\n" +
                "            text-align: center;\n" +
                "            margin-top: 0;\n" +
                "            margin-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .totalsSectionDiv {\n" +
                "            margin-top: 0;\n" +
                "            margin-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .details {\n" +
                "            margin-top: 0;\n" +
                "        }\n" +
                "\t\t#merchantaddress{\n" +
                "\t\t\tfont-size: 0.700em;\n" +
                "\t\t\tword-break: break-all;\n" +
                "\t\t}\n" +
                "    </style>\n" +
                "</head><body>\n" +
                "\n" +
                "<!---Merchant Header--->\n" +
                "<div>\n" +
                "    <h2><center>"+printdata.get(0)[12]+"</center></h2>\n" +
                "    <div style=\"font-size: 8px\">\n" +
                "       <p><center>"+address+"</center></p>\n" +
                "       <p><center>"+gstNo+"</center></p>\n" +
                "    </div>\n" +
                "</div><br>\n" +
                "<div class=\"billingSection\">\n" +
                "    <table class=\"productBillTable\" cellspacing=\"0\">\n" +
                "        <thead>\n" +
                "        <tr>\n" +
                "            <th class=\"col1\">No : "+printdata.get(0)[13]+"</th>\n" +
                "            <th class=\"col3\"><pre>"+date+"  "+time+"</pre></th>\n" +
                "        </tr>\n" +
                "        </thead>\n" +
                "    </table>\n" +
                "</div>\n" +
                "</div>\n" +
                "<div style=\"font-size: 8px\">\n" +
                "  <p>Received with Thanks from</p>\n" +
                "    <span><p><b>"+printdata.get(0)[6]+", "+printdata.get(0)[7]+"</b><p></span>\n" +
                "</div>\n";
        // The words spell the whole rupees of the total, so "1250.50" gives "One Thousand Two
        // Hundred Fifty". This part ends with the bills table still open.
        middleContent="<div style=\"font-size: 8px\">\n" +
                "        <p><b>Rupees "+convert((int) Double.parseDouble(printdata.get(0)[4]))+modOfPayment+"<b></p>\n" +
                "   </div>\n" +
                "<!---Invoice Detail--->\n" +
                "<div class=\"billingSection\">\n" +
                "    <table class=\"productBillTable\" cellspacing=\"0\">\n" +
                "       <thead>\n" +
                "        <tr >\n" +
                "           <div style=\"float:left; border-style:solid; padding:3px\">\n" +
                "               <p>Rs. "+printdata.get(0)[4]+" /-</p>\n" +
                "           </div>\n" +
                "           <div style=\"width:100px;float:right; margin-right:10px; font-size:8px;\">\n" +
                "               <center>" +
                "                   <p> Received by </p>\n" +
                "                   <p><b>"+printdata.get(0)[11]+"</b><p><br>\n" +
                "                   <p>sign</p>\n" +
                "               </center>" +
                "               </div>\n" +
                "        </tr>\n" +
                "        </thead>\n" +
                "    </table>\n" +
                "</div>\n" +
                "  <div style=\"background-color: #ddd\">\n" +
                "        <table class=\"invoiceHeaderTable \" cellspacing=\"0\">\n" +
                "            <tbody>\n" +
                "             <tr style=\"background-color:#a0a0a0\">\n" +
                "                <td colspan=\"2\" class=\"border-bottom\">\n" +
                "                            <span>\n" +
                "                                    <b>BILLS</b>\n" +
                "                                </span>\n" +
                "                </td>\n" +
                "            </tr>" +
                "<tr>\n" +
                "                <td colspan=\"2\" class=\"paddingLeft\">\n" +
                "                    <table class=\"detailsHeaderTable\">\n" +
                "                        <tbody style=\"font-size: 5px\">\n";

        // Closes the inner tbody and tables that middleContent leaves open, so the bill rows in
        // billContent fall inside the BILLS table.
        footerContent="" +
                "             </tbody>\n" +
                "                    </table>\n" +
                "                </td>\n" +
                "            </tr>" +
                "         </tbody>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "<!---Invoice Totals--->\n" +
                "<div class=\"totalsSectionDiv\">\n" +
                "    <table class=\"totalsSectionTable\" cellspacing=\"0\">\n" +
                "        <tbody>\n" +
                "        <tr >\n" +
                "            <td class=\"totalTaxes\" >\n" +
                "                <span>Powered by Example Soft</span>\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "        <tr >\n" +
                "            <td class=\"paymentMode\" >\n" +
                "                <span>For Software Demo , cal 000 0000 0000</span>\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "\t\t<tr>\n" +
                "            <td style=\" padding:1px\" colspan=\"4\" class=\"spaceLine\" />\n" +
                "        </tr>\n" +
                "        </tbody>\n" +
                "    </table>\n" +
                "</div>\n" +
                "</div></body></html>";
        // The order matters: billContent must come between middleContent and footerContent for the
        // table markup to close correctly.
        return headerContent + chequeContent + middleContent + billContent + footerContent;
    }

    /**
     * Expects the "yyyy-MM-dd HH:mm:ss:SSS" text and returns a 12-hour "hh:mm" with a suffix.
     */
    private String getTime(String oldTime){
        try {
            // Parsing fails with a ParseException when the text lacks the milliseconds part,
            // because the pattern requires ":SSS".
            date = null;
            date = currentTimeFormat.parse(oldTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String time = newTimeFormat.format(date);
        // The suffix comes from the hour of the day, so 12:30 is "12:30 PM" and 00:30 "12:30 AM".
        return date.getHours() < 12 ? time + " AM" : time + " PM";
    }

    /**
     * Turns "yyyy-MM-dd" text into "dd-MM-yyyy". DateFormat.parse reads from the start of the
     * string and ignores any text after the date, so a value with a trailing time also parses.
     */
    private String getDate(String oldDate){
        try {
            date = null;
            date = currentDateFormat.parse(oldDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateFormat.format(date);
    }

    /**
     * Must be called on a thread with a Looper, because the no-argument Handler binds to the
     * current one, and actCtx must be able to show a dialog. The hidden ImageView later takes the
     * place of the WebView in the dialog, showing exactly the bitmap that was sent to the printer.
     */
    public void printImage(String html) {
         final Dialog dialog = new Dialog(actCtx);
        dialog.setTitle("Print");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });

        final ImageView imageView = new ImageView(actCtx);
        dialog.addContentView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imageView.setVisibility(View.GONE);

        final WebView webView = new WebView(actCtx);
        // 200 pixels wide to match the receipt's CSS body width, so the page is laid out at the
        // printed width.
        dialog.addContentView(webView, new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Loaded with a base URL, so a '#' in the page (as in its style colours) is no URL fragment.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        // Give the WebView time to render before capturing it as a bitmap
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The capture happens before the WebView is hidden, so hiding it does not affect
                // the bitmap.
                Bitmap bitmap = getBitmapOfWebView(webView);
                webView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // Printing starts only after the two-second wait, even when the page finished
                    // loading sooner.
                    printBitmap(bitmap);
                }
            }
        }, 2000);

        // The delayed capture is not tied to the dialog, so dismissing the dialog within two
        // seconds does not stop the print.
        dialog.show();
    }

    /**
     * Measuring with UNSPECIFIED lets the WebView report its full content size, and the layout
     * call then sizes it to that, so the whole receipt is drawn rather than only the visible part.
     * The bitmap is taken from the drawing cache before the cache is disabled.
     */
    private Bitmap getBitmapOfWebView(final WebView webView) {
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(webView.getDrawingCache());
        webView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Sends two carriage returns, the image at three-inch width, two line feeds and two more
     * carriage returns. The disconnect runs ten seconds later so the printer can finish. A print
     * started within that window reuses the open connection, yet the pending disconnect still
     * runs.
     */
    private void printBitmap(Bitmap image) {
        try {
            m_AemPrinter.setCarriageReturn();
            m_AemPrinter.setCarriageReturn();
            m_AemPrinter.printImageThreeInch(image);
            m_AemPrinter.setLineFeed(2);
            m_AemPrinter.setCarriageReturn();
            m_AemPrinter.setCarriageReturn();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    disconnectDevice();
                }
            }, 10 * 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These callbacks from IAemScrybe and IAemCardScanner are empty, so discovery results and card
     * scans are ignored.
     */
    @Override
    public void onDiscoveryComplete(ArrayList<String> arrayList) {

    }

    @Override
    public void onScanRFD(String s) {

    }

    @Override
    public void onScanMSR(String s, CardReader.CARD_TRACK card_track) {

    }

    @Override
    public void onScanRCCard(String s) {

    }

    @Override
    public void onScanDLCard(String s) {

    }

    @Override
    public void onScanPacket(String s) {

    }

    // Spells out n in words using the Indian numbering system (Thousand, Lakh, Crore)
    public static String convert(final int n) {
        // A negative value is spelled as "Minus" followed by its absolute value.
        if (n < 0) {
            return "Minus " + convert(-n);
        }

        // Zero gives the empty units[0], so a zero total prints "Rupees" followed directly by the
        // payment mode. Inside larger numbers the remainder tests skip the joining space, so no
        // stray blanks appear.
        if (n < 20) {
            return units[n];
        }

        // For 40, the last digit is 0, so no space is added and units[0] adds nothing, which gives
        // "Forty".
        if (n < 100) {
            return tens[n / 10] + ((n % 10 != 0) ? " " : "") + units[n % 10];
        }

        if (n < 1000) {
            return units[n / 100] + " Hundred" + ((n % 100 != 0) ? " " : "") + convert(n % 100);
        }

        if (n < 100000) {
            return convert(n / 1000) + " Thousand" + ((n % 1000 != 0) ? " " : "") + convert(n % 1000);
        }

        // For 1234567: 12 gives "Twelve Lakh", 34567 gives "Thirty Four Thousand", and 567 gives
        // "Five Hundred Sixty Seven", joined by single spaces.
        if (n < 10000000) {
            return convert(n / 100000) + " Lakh" + ((n % 100000 != 0) ? " " : "") + convert(n % 100000);
        }

        // Crores are not capped, because the quotient recurses. For 2147483647 this gives "Two
        // Hundred Fourteen Crore Seventy Four Lakh Eighty Three Thousand Six Hundred Forty Seven".
        return convert(n / 10000000) + " Crore" + ((n % 10000000 != 0) ? " " : "") + convert(n % 10000000);
    }

    /**
     * Indexed by values 0 to 19. Index 0 is empty so that zero parts add nothing.
     */
    public static final String[] units = {
            "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven",
            "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"
    };

    /**
     * Indexed by the tens digit. Slots 0 and 1 are empty because values under 20 are spelled from
     * units.
     */
    public static final String[] tens = {
            "",        // 0
            "",        // 1
            "Twenty",  // 2
            "Thirty",  // 3
            "Forty",   // 4
            "Fifty",   // 5
            "Sixty",   // 6
            "Seventy", // 7
            "Eighty",  // 8
            "Ninety"   // 9
    };
}
