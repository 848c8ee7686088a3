/*
 * Turns base64-encoded, gzip-compressed XML feeds into rows of the local database, with one public
 * method per feed. Each method calls getXMLFile to decode the payload and unpack it into a named
 * .xml file under dirInUse. It then opens a transaction through startTrans and streams the file
 * through a SAX handler that collects the text of known tags into a row array. When a Mastersrow
 * element closes, the handler inserts, updates or deletes using that row and then blanks the array
 * for the next one. endTrans runs in every finally block, and each method returns 1 after a
 * complete parse and 0 when it caught an exception.
 */
package com.alrotia.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLProcessor {
    /**
     * Database wrapper that every handler writes through; its beginTransact and endTransact calls
     * bracket each feed.
     */
    DB mDb;
    /**
     * Context used in the constructor to find preferences and the storage directory.
     */
    Context ctx;
    /**
     * Default shared preferences for ctx, fetched once at construction.
     */
    SharedPreferences sPref;
    /**
     * Firm filter clause from ToolBox.getFirmCondn with false, computed once in the constructor.
     * The clear-and-reload feeds delete with it, and processRefMst and processAdditionalFirmMst
     * update with it, so it reflects the firm state when this object was built, not when a method
     * is called.
     */
    String firmCondn;
    /**
     * Directory where getXMLFile writes its .gz and .xml files; the constructor always replaces
     * this empty default.
     */
    String dirInUse = "";

    public XMLProcessor(DB mDb, Context ctx) {
        this.ctx = ctx;
        this.mDb = mDb;
        // Looked up once here; no other shown member reads it.
        sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Must run after mDb is assigned, because the firm clause is computed from the database
        // wrapper.
        firmCondn = ToolBox.getFirmCondn(mDb, false);
        // The internal files directory is the default, so a usable path exists even when external
        // storage is absent.
        dirInUse = this.ctx.getFilesDir().getPath();
        // External app storage is chosen only when the media is mounted and the context actually
        // returns a directory. getExternalFilesDir can return null, which is why it is checked
        // before getPath is called on it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && this.ctx.getExternalFilesDir(null) != null)
            dirInUse = this.ctx.getExternalFilesDir(null).getPath();
        // Logged at error level although it reports the chosen directory, so it shows up under
        // error filters.
        Log.e("XMLProcessor dirInUse :", dirInUse);
    }

    /**
     * Loads tbl_item_mst. With plainInsertMode every Mastersrow becomes a new row. Without it,
     * the row is updated by c_code plus c_firm_code and inserted only when nothing matched. The
     * mode is final so the anonymous handler can read it.
     */
    public int processItemMst(String base64, final boolean plainInsertMode) {

        // Tag names read from the feed. Position i here fills column i of tblColumns, so both
        // arrays must keep the same length (39) and order. For example, tag n_st_rate at index 18
        // lands in column n_tax, and n_margin_retailer at index 21 lands in n_ret_margin.
        final String[] xmlTags = new String[]{"c_item_code", "c_item_name", "c_pack", "c_mfac_code",
                "c_mfac_name", "c_mfac_short_name", "c_content_code", "c_content_name", "c_content_short", "n_mrp",
                "n_sale_rate", "c_scheme", "n_qty", "n_min_rack_qty", "n_avg_stock", "d_date", "n_lock",
                "n_incl", "n_st_rate", "n_controlled_product", "n_qty_per_box", "n_margin_retailer", "n_min_sale_qty",
                "n_max_sale_qty", "n_stk_pos", "n_short_supply", "c_item_cat", "c_pack_type", "c_storage", "n_stkavl",
                "d_ldate", "d_content_ldate", "d_mfac_ldate", "d_stock_ldate", "c_image_link", "n_disc_rate",
                "n_max_disc", "c_firm_code", "n_DPCO"};
        // Target columns of tbl_item_mst. Index 0 (c_code) and index 37 (c_firm_code) form the key
        // in the update branch.
        final String[] tblColumns = new String[]{"c_code", "c_name", "c_pack", "c_mfac_code",
                "c_mfac_name", "c_mfac_name_short", "c_item_content_code", "c_item_content", "c_item_content_short",
                "n_mrp", "n_sale_rate", "c_scheme", "n_qty", "n_min_stock", "n_avg_stock", "d_date", "n_lock",
                "n_incl", "n_tax", "n_controlled_product", "n_qty_per_box", "n_ret_margin", "n_min_sale_qty",
                "n_max_sale_qty", "n_stk_pos", "n_short_supply", "c_item_cat", "c_pack_type", "c_storage", "n_stkavl",
                "d_ldate", "d_content_ldate", "d_mfac_ldate", "d_stock_ldate", "c_image_link", "n_disc_rate",
                "n_max_disc", "c_firm_code", "n_DPCO"};

        // Called before the try block, so an exception from Base64.decode on a malformed payload
        // leaves this method instead of returning 0. A failure inside getXMLFile's own try returns
        // null, which makes the FileInputStream below throw, and the method returns 0.
        File xmlFile = getXMLFile(base64, "itemMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        // Declared outside the try and set to null so the finally block can see whether the stream
        // was ever opened.
        FileInputStream fil = null;

        try {
            // The log line records which mode the caller chose, because the two modes write the
            // table differently.
            Log.v("processItemMst", "START" + " plainInsertMode:" + plainInsertMode);
            // Opened before parsing so that every row the handler writes falls inside one
            // transaction.
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();
            // The anonymous handler keeps its own per-row state and reads the final locals
            // xmlTags, tblColumns and plainInsertMode. A fresh handler is built for each call, so
            // nothing carries over between feeds.
            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                // Reused for every Mastersrow. Entries start as null and are reset to empty
                // strings after each row. A tag missing from the first row therefore arrives as
                // null, while a tag missing from a later row arrives as an empty string.
                final String[] dataRow = new String[tblColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Every start tag sets colNum, including Mastersrow itself and tags the table
                    // does not know. Unknown names give -1, so their text is dropped.
                    colNum = getColumnIndex(xmlTags, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    // SAX may deliver one text node in several characters calls, so text is
                    // appended to what the current field already holds rather than replacing it.
                    // For example, chunks '12' and '5.50' for n_mrp yield '125.50'.
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        // The null test covers the first row, whose fields have never been set.
                        // Concatenating onto null would otherwise prefix the value with the text
                        // 'null'.
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Row boundary, matched case-insensitively on the local name. Every other end
                    // tag only clears colNum below.
                    if (localName.equalsIgnoreCase("Mastersrow")) {

                        // Plain mode inserts without first querying for a row with the same key.
                        if (plainInsertMode) {

                            // The arguments are the 39 buffered values in tag order, matching
                            // tblColumns position by position.
                            mDb.insertRow(tblColumns,
                                    new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3],
                                            dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                            dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14],
                                            dataRow[15], dataRow[16], dataRow[17], dataRow[18], dataRow[19],
                                            dataRow[20], dataRow[21], dataRow[22], dataRow[23], dataRow[24],
                                            dataRow[25], dataRow[26], dataRow[27], dataRow[28], dataRow[29],
                                            dataRow[30], dataRow[31], dataRow[32], dataRow[33], dataRow[34],
                                            dataRow[35], dataRow[36], dataRow[37], dataRow[38]}, "tbl_item_mst");

                        } else {
                            //updating data manually
                            if (mDb.updateData("tbl_item_mst", tblColumns,
                                    new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3],
                                            dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                            dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14],
                                            dataRow[15], dataRow[16], dataRow[17], dataRow[18], dataRow[19],
                                            dataRow[20], dataRow[21], dataRow[22], dataRow[23], dataRow[24],
                                            dataRow[25], dataRow[26], dataRow[27], dataRow[28], dataRow[29],
                                            dataRow[30], dataRow[31], dataRow[32], dataRow[33], dataRow[34],
                                            dataRow[35], dataRow[36], dataRow[37], dataRow[38]},
                                    "c_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[37])) == 0) {
                                // Reached only when the update matched no row. For example, an
                                // existing item 'A1' of firm 'F1' is rewritten in place, while a
                                // new 'A2' of the same firm is inserted.
                                mDb.insertRow(tblColumns,
                                        new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3],
                                                dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                                dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14],
                                                dataRow[15], dataRow[16], dataRow[17], dataRow[18], dataRow[19],
                                                dataRow[20], dataRow[21], dataRow[22], dataRow[23], dataRow[24],
                                                dataRow[25], dataRow[26], dataRow[27], dataRow[28], dataRow[29],
                                                dataRow[30], dataRow[31], dataRow[32], dataRow[33], dataRow[34],
                                                dataRow[35], dataRow[36], dataRow[37], dataRow[38]}, "tbl_item_mst");
                            }


                        }
                        // Blanking the buffer keeps values of one Mastersrow from leaking into the
                        // next when a later row omits a tag.
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    // Reset on every closing tag, so whitespace or text after a field's end tag
                    // and before the next start tag is not appended to that field.
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            // The reader decodes the bytes as UTF-8; setEncoding below records the same name on
            // the InputSource.
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            Log.e("isrcisrc", isrc.toString());
            // The handler callbacks run synchronously inside this call, so every database write
            // for the feed has happened by the time it returns.
            parser.parse(isrc, handler);
            // Closed here on success, and in the finally block when parsing fails.
            fil.close();
            Log.e("processItemMst", "END");
            // 1 means the whole document was parsed. Rows written before a failure stay written
            // and are not reflected in the return value.
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, pairing with startTrans at the top.
            endTrans();
            try { if (fil != null) fil.close(); } catch (Exception e) { e.printStackTrace(); }
        }


        // Reached only after one of the catch blocks.
        return 0;
    }

    /**
     * Refreshes the c_scheme field of tbl_item_mst. It first blanks c_scheme on the rows matched
     * by ToolBox.getFirmCondn with true, then sets it for each feed row by item code and firm.
     * Items absent from the feed end with an empty scheme. Only tags 0, 1 and 4 are written;
     * c_sch_cat_code and n_type are buffered but unused.
     */
    public int processSchemeMst(String base64) {
        final String[] dataColumns = new String[]{"c_item_code", "c_scheme", "c_sch_cat_code", "n_type", "c_firm_code"};

        // Uses the fixed root name schemeMst, so schemeMst.xml is overwritten on each call.
        File xmlFile = getXMLFile(base64, "schemeMst");

        final DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processSchemeMst", "START");
            // The blanking update that follows runs inside the same transaction as the per-row
            // updates.
            startTrans();
            //cleaning old data table
            mDb.updateData("tbl_item_mst", new String[]{"c_scheme"}, new String[]{""}, ToolBox.getFirmCondn(mDb, true));

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            // Same buffering handler as the other feeds; only the Mastersrow action differs.
            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Ends a row on the qualified name, whereas processItemMst checks the local
                    // name.
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Update only. An item code that has no row in tbl_item_mst for that firm
                        // is skipped, because no insert follows. For example, a row with
                        // c_item_code 'X' and c_firm_code 'F' sets c_scheme where c_code = 'X' and
                        // c_firm_code = 'F'.
                        mDb.updateData("tbl_item_mst", new String[]{"c_scheme"}, new String[]{dataRow[1]}, "c_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[4]));

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            // All per-row updates happen during this call.
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processSchemeMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }


        return 0;
    }

    /**
     * Pushes stock figures into existing tbl_item_mst rows matched by item code and firm. It never
     * inserts and never clears, so unknown items are ignored and items missing from the feed keep
     * their old values.
     */
    public int processStockList(String base64) {
        // The update reads by position: qty is 1, d_ltime 2, n_mrp 3, n_ptr 4 and c_firm_code 5.
        final String[] dataColumns = new String[]{"c_item_code", "qty", "d_ltime", "n_mrp", "n_ptr", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "stockList");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processStockList", "START");
            // Transaction starts before parsing so that the per-item updates are grouped.
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Columns are filled from reordered indices: n_mrp from tag 3, n_sale_rate
                        // from n_ptr (4), n_qty from qty (1) and d_stock_ldate from d_ltime (2).
                        // For example, qty '12' and n_ptr '40.5' set n_qty to '12' and n_sale_rate
                        // to '40.5'.
                        mDb.updateData("tbl_item_mst", new String[]{"n_mrp", "n_sale_rate", "n_qty", "d_stock_ldate"},
                                new String[]{dataRow[3], dataRow[4], dataRow[1], dataRow[2]},
                                "c_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[5]));

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processStockList", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        } finally {
            endTrans();
        }


        return 0;
    }


    /**
     * Copies content names onto every tbl_item_mst row that carries that content code for the
     * firm, so one feed row can update many items. Nothing is inserted and nothing is cleared
     * first.
     */
    public int processContentMst(String base64) {
        final String[] dataColumns = new String[]{"c_code", "c_name", "c_short_nm", "d_ldate", "c_firm_code"};

        // Feed root contentMst decides the temporary file names.
        File xmlFile = getXMLFile(base64, "contentMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processContentMst", "START");
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // c_name, c_short_nm and d_ldate go to the content name, short name and
                        // content date columns. The key is c_item_content_code, not the item's own
                        // code, so all items sharing the content change together.
                        mDb.updateData("tbl_item_mst", new String[]{"c_item_content", "c_item_content_short", "d_content_ldate"},
                                new String[]{dataRow[1], dataRow[2], dataRow[3]},
                                "c_item_content_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[4]));


                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processContentMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }


        return 0;
    }

    /**
     * Copies manufacturer names onto every tbl_item_mst row with that manufacturer code and firm.
     * It reads the same five tag names as processContentMst but targets the c_mfac columns.
     */
    public int processMfacMst(String base64) {
        final String[] dataColumns = new String[]{"c_code", "c_name", "c_short_nm", "d_ldate", "c_firm_code"};

        // Root name mfacMst keeps this feed's files apart from the content feed, which has the
        // same tag layout.
        File xmlFile = getXMLFile(base64, "mfacMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processMfacMst", "START");
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Keyed on c_mfac_code plus firm. A manufacturer with no items for that
                        // firm updates nothing.
                        mDb.updateData("tbl_item_mst", new String[]{"c_mfac_name", "c_mfac_name_short", "d_mfac_ldate"},
                                new String[]{dataRow[1], dataRow[2], dataRow[3]},
                                "c_mfac_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[4]));
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processMfacMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }


        return 0;
    }

    /**
     * Deletes the tbl_item_mst rows listed in the feed. Nothing is inserted, and an entry with no
     * matching row deletes nothing.
     */
    public int processItemDelList(String base64) {

        // c_stockiest_code is the second value and is compared against c_firm_code in the delete
        // clause.
        final String[] dataColumns = new String[]{"c_code", "c_stockiest_code"};

        File xmlFile = getXMLFile(base64, "itemDelList");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processItemDelList", "START");
            // All deletes fall in one transaction opened here.
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Each closing Mastersrow issues exactly one delete, keyed on c_code and the
                    // c_stockiest_code value.
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        //deleting rows
                        mDb.deleteRows("tbl_item_mst", "c_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[1]));
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processItemDelList", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }


        return 0;
    }

    /**
     * Loads tbl_chem_mst in the same two modes as processItemMst: plain insert, or update by
     * c_code plus firm with an insert when no row matched. Fifty tags map by position onto fifty
     * columns. The exception is the last column, which gets a search string built from the row
     * instead of the c_multi_search tag.
     */
    public int processChemMst(String base64, final boolean plainInsertMode) {
        // Index 38 is c_firm_code and is part of the update key. Index 49, c_multi_search, is
        // buffered but replaced on write.
        final String[] dataColumns = new String[]{
                "c_code", "c_name", "c_add_1", "c_add_2", "c_add_3",
                "c_city", "c_sman_code", "c_route_code", "c_area_code", "n_lock",
                "c_visit_order", "n_target", "n_dis_per", "n_credit_days", "c_message",
                "c_phone", "n_cur_mth_sale", "n_cur_mth_crnt", "n_pre_mth_sale", "n_pre_mth_crnt",
                "n_cur_mth_target", "n_pre_mth_target", "n_ysday_target", "n_day_target", "n_tom_target",
                "n_max_bill_amt", "n_max_items", "n_lock_on_bills", "n_auto_lock", "n_debit_days",
                "c_cust_status", "n_credit_limit", "c_dl_no_1", "c_dl_no_2", "c_reg_code",
                "c_tax_code", "c_cust_category_code", "d_ldate", "c_firm_code", "d_dl_date",
                "c_phone_2", "c_mobile", "c_mob_used_by", "c_email_id", "c_st_no",
                "c_bank_code", "c_bank_branch", "c_bank_act_number", "c_micr_code", "c_multi_search"
        };
        // Same order as dataColumns but with table spellings. For example, c_add_1 becomes
        // c_addr_1, n_dis_per becomes n_disc_perc, and n_cur_mth_sale becomes n_cur_mon_sal.
        final String[] tblColumns = new String[]{
                "c_code", "c_name", "c_addr_1", "c_addr_2", "c_addr_3",
                "c_city", "c_sman_code", "c_route_code", "c_area_code", "n_lock",
                "c_visit_order", "n_target", "n_disc_perc", "n_credit_days", "c_message",
                "c_phone", "n_cur_mon_sal", "n_cur_mon_ret", "n_prev_mon_sal", "n_prev_mon_ret",
                "n_cur_mon_trg", "n_prev_mon_trg", "n_yday_trg", "n_today_trg", "n_tmrw_trg",
                "n_max_bill_amt", "n_max_items", "n_lock_on_bills", "n_auto_lock", "n_debit_days",
                "c_cust_status", "n_credit_limit", "c_dl_no_1", "c_dl_no_2", "c_reg_code",
                "c_tax_code", "c_cust_cat_code", "d_ldate", "c_firm_code", "d_dl_date",
                "c_phone_2", "c_mobile", "c_mob_used_by", "c_email_id", "c_st_no",
                "c_bank_code", "c_bank_branch", "c_bank_act_number", "c_micr_code", "c_multi_search"
        };

        File xmlFile = getXMLFile(base64, "chemMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processChemMst", "START");
            // One transaction covers the whole customer feed, in both modes.
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Joins c_name, c_add_2 and c_city with single spaces. For example, 'Alpha
                        // Stores', 'Main Road' and 'Springfield' give 'Alpha Stores Main Road
                        // Springfield'. A tag missing from the first row is still null and is
                        // joined as the text 'null'; in later rows it is empty, which leaves a
                        // double space.
                        String chemSearchString = dataRow[1] + " " + dataRow[3] + " " + dataRow[5];
                        // Both branches write the same fifty values; they differ only in whether
                        // an existing row is looked for.
                        if (plainInsertMode) {
                            mDb.insertRow(tblColumns,
                                    new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                            dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                            dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14],
                                            dataRow[15], dataRow[16], dataRow[17], dataRow[18], dataRow[19],
                                            dataRow[20], dataRow[21], dataRow[22], dataRow[23], dataRow[24],
                                            dataRow[25], dataRow[26], dataRow[27], dataRow[28], dataRow[29],
                                            dataRow[30], dataRow[31], dataRow[32], dataRow[33], dataRow[34],
                                            dataRow[35], dataRow[36], dataRow[37], dataRow[38], dataRow[39],
                                            dataRow[40], dataRow[41], dataRow[42], dataRow[43], dataRow[44],
                                            dataRow[45], dataRow[46], dataRow[47], dataRow[48], chemSearchString
                                    }, "tbl_chem_mst");
                        } else {
                            // Update first. A returned count of 0 is the only signal that this
                            // customer is new for the firm.
                            if (mDb.updateData("tbl_chem_mst", tblColumns,
                                    new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                            dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                            dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14],
                                            dataRow[15], dataRow[16], dataRow[17], dataRow[18], dataRow[19],
                                            dataRow[20], dataRow[21], dataRow[22], dataRow[23], dataRow[24],
                                            dataRow[25], dataRow[26], dataRow[27], dataRow[28], dataRow[29],
                                            dataRow[30], dataRow[31], dataRow[32], dataRow[33], dataRow[34],
                                            dataRow[35], dataRow[36], dataRow[37], dataRow[38], dataRow[39],
                                            dataRow[40], dataRow[41], dataRow[42], dataRow[43], dataRow[44],
                                            dataRow[45], dataRow[46], dataRow[47], dataRow[48], chemSearchString
                                    },
                                    "c_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[38])) == 0) {
                                mDb.insertRow(tblColumns,
                                        new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                                dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                                dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14],
                                                dataRow[15], dataRow[16], dataRow[17], dataRow[18], dataRow[19],
                                                dataRow[20], dataRow[21], dataRow[22], dataRow[23], dataRow[24],
                                                dataRow[25], dataRow[26], dataRow[27], dataRow[28], dataRow[29],
                                                dataRow[30], dataRow[31], dataRow[32], dataRow[33], dataRow[34],
                                                dataRow[35], dataRow[36], dataRow[37], dataRow[38], dataRow[39],
                                                dataRow[40], dataRow[41], dataRow[42], dataRow[43], dataRow[44],
                                                dataRow[45], dataRow[46], dataRow[47], dataRow[48], chemSearchString
                                        }, "tbl_chem_mst");
                                // Logged only for customers added through the fallback insert.
                                Log.w("code CHEMMMMMM ::: ", "START - " + dataRow[0]);
                            }
                        }
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processChemMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Loads tbl_ship_det in the same two modes, keyed by customer code, firm and ship code, so one
     * customer can hold several ship rows. The feed lists c_ship_code near the end (index 38)
     * while the table wants it second. Values are therefore reordered rather than copied index for
     * index, and the trailing tag c_firm_code (39) goes last.
     */
    public int processShipDet(String base64, final boolean plainInsertMode) {
        // Forty tags: the customer fields at 0 to 37, then c_ship_code at 38 and c_firm_code at
        // 39.
        final String[] dataColumns = new String[]{
                "c_code", "c_name", "c_add_1", "c_add_2", "c_add_3",
                "c_city", "c_sman_code", "c_route_code", "c_area_code", "n_lock",
                "c_visit_order", "n_target", "n_dis_per", "n_credit_days", "c_message",
                "c_phone", "n_cur_mth_sale", "n_cur_mth_crnt", "n_pre_mth_sale", "n_pre_mth_crnt",
                "n_cur_mth_target", "n_pre_mth_target", "n_ysday_target", "n_day_target", "n_tom_target",
                "n_max_bill_amt", "n_max_items", "n_lock_on_bills", "n_auto_lock", "n_debit_days",
                "c_cust_status", "n_credit_limit", "c_dl_no_1", "c_dl_no_2", "c_reg_code",
                "c_tax_code", "c_cust_category_code", "d_ldate", "c_ship_code", "c_firm_code"
        };
        // Forty columns in table order. Any change to either array needs the three value lists
        // below adjusted to match.
        final String[] tblColumns = new String[]{
                "c_code", "c_ship_code", "c_name", "c_addr_1", "c_addr_2", "c_addr_3",
                "c_city", "c_sman_code", "c_route_code", "c_area_code", "n_lock", "c_visit_order",
                "n_target", "n_disc_perc", "n_credit_days", "c_message", "c_phone", "n_cur_mon_sal",
                "n_cur_mon_ret", "n_prev_mon_sal", "n_prev_mon_ret", "n_cur_mon_trg",
                "n_prev_mon_trg", "n_yday_trg", "n_today_trg", "n_tmrw_trg", "n_max_bill_amt",
                "n_max_items", "n_lock_on_bills", "n_auto_lock", "n_debit_days", "c_cust_status",
                "n_credit_limit", "c_dl_no_1", "c_dl_no_2", "c_reg_code", "c_tax_code",
                "c_cust_cat_code", "d_ldate", "c_firm_code"
        };

        File xmlFile = getXMLFile(base64, "shipDet");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processShipDet", "START");
            startTrans();
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // ship code (tag index 38) goes right after the customer code
                        if (plainInsertMode) {
                            mDb.insertRow(tblColumns,
                                    new String[]{dataRow[0], dataRow[38], dataRow[1], dataRow[2], dataRow[3],
                                            dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8],
                                            dataRow[9], dataRow[10], dataRow[11], dataRow[12], dataRow[13],
                                            dataRow[14], dataRow[15], dataRow[16], dataRow[17], dataRow[18],
                                            dataRow[19], dataRow[20], dataRow[21], dataRow[22], dataRow[23],
                                            dataRow[24], dataRow[25], dataRow[26], dataRow[27], dataRow[28],
                                            dataRow[29], dataRow[30], dataRow[31], dataRow[32], dataRow[33],
                                            dataRow[34], dataRow[35], dataRow[36], dataRow[37], dataRow[39]}, "tbl_ship_det");
                        } else {
                            // The key adds c_ship_code (tag 38) to c_code and firm (tag 39).
                            // Customer 'C1' with ship codes 'S1' and 'S2' is therefore two
                            // separate rows, each updated on its own.
                            if (mDb.updateData("tbl_ship_det", tblColumns,
                                    new String[]{dataRow[0], dataRow[38], dataRow[1], dataRow[2], dataRow[3],
                                            dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8],
                                            dataRow[9], dataRow[10], dataRow[11], dataRow[12], dataRow[13],
                                            dataRow[14], dataRow[15], dataRow[16], dataRow[17], dataRow[18],
                                            dataRow[19], dataRow[20], dataRow[21], dataRow[22], dataRow[23],
                                            dataRow[24], dataRow[25], dataRow[26], dataRow[27], dataRow[28],
                                            dataRow[29], dataRow[30], dataRow[31], dataRow[32], dataRow[33],
                                            dataRow[34], dataRow[35], dataRow[36], dataRow[37], dataRow[39]},
                                    "c_code = " + sqlLiteral(dataRow[0]) + " and c_firm_code = " + sqlLiteral(dataRow[39]) + " and c_ship_code = " + sqlLiteral(dataRow[38])) == 0) {
                                mDb.insertRow(tblColumns,
                                        new String[]{dataRow[0], dataRow[38], dataRow[1], dataRow[2], dataRow[3],
                                                dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8],
                                                dataRow[9], dataRow[10], dataRow[11], dataRow[12], dataRow[13],
                                                dataRow[14], dataRow[15], dataRow[16], dataRow[17], dataRow[18],
                                                dataRow[19], dataRow[20], dataRow[21], dataRow[22], dataRow[23],
                                                dataRow[24], dataRow[25], dataRow[26], dataRow[27], dataRow[28],
                                                dataRow[29], dataRow[30], dataRow[31], dataRow[32], dataRow[33],
                                                dataRow[34], dataRow[35], dataRow[36], dataRow[37], dataRow[39]
                                        }, "tbl_ship_det");
                            }
                        }
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processShipDet", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Loads pending bills into tbl_pending_bills by plain insert. In single-firm mode the firm's
     * old rows are deleted first. When App.isMultiFirm is set, nothing is deleted, so rows from
     * earlier loads remain beside the new ones.
     */
    public int processOutBills(String base64) {

        // Seventeen tags stored in the same order. Renames are n_srno to n_bill_no, n_amount to
        // n_total_amt, n_balance to n_bal, d_duedate to d_due_date and n_disc_per to n_disc_perc.
        final String[] dataColumns = new String[]{"c_prefix", "n_srno", "c_cust_code", "n_amount", "n_balance",
                "d_date", "d_duedate", "c_chq_no", "n_disc_per", "c_year", "c_firm_code", "n_disc_amt",
                "n_adj_type", "n_adj_after", "n_rec_disc_on", "n_fix_discount", "n_tot_sch_disc"};

        File xmlFile = getXMLFile(base64, "outBills");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processOutBills", "START");
            startTrans();
            // The clear runs inside the transaction, so it is bracketed together with the inserts
            // that follow.
            if (!App.isMultiFirm) {
                //clearing old data for single firm
                mDb.deleteRows("tbl_pending_bills", firmCondn);
            }

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // One insert per bill, with the column list spelled out here rather than
                        // held in a separate array.
                        mDb.insertRow(new String[]{"c_prefix", "n_bill_no", "c_cust_code",
                                        "n_total_amt", "n_bal", "d_date", "d_due_date", "c_chq_no",
                                        "n_disc_perc", "c_year", "c_firm_code", "n_disc_amt", "n_adj_type",
                                        "n_adj_after", "n_rec_disc_on", "n_fix_discount", "n_tot_sch_disc"},
                                new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                        dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9],
                                        dataRow[10], dataRow[11], dataRow[12], dataRow[13], dataRow[14], dataRow[15], dataRow[16]}, "tbl_pending_bills");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };


            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processOutBills", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces the firm's rows in tbl_pending_cheq. It deletes by firmCondn whatever the
     * multi-firm setting is, then inserts one row per feed row.
     */
    public int processOutChecks(String base64) {

        final String[] dataColumns = new String[]{"c_prefix", "n_srno", "c_cust_code",
                "n_amount", "d_date", "d_chq_date", "c_chq_no", "c_year", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "outChecks");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processOutChecks", "START");
            // The delete and the inserts that follow are bracketed by this one transaction.
            startTrans();
            //clearing old data
            mDb.deleteRows("tbl_pending_cheq", firmCondn);

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // d_chq_date is stored as d_cheq_date and n_srno as n_bill_no; the other
                        // seven values keep their names and positions.
                        mDb.insertRow(new String[]{"c_prefix", "n_bill_no", "c_cust_code", "n_total_amt",
                                        "d_date", "d_cheq_date", "c_chq_no", "c_year", "c_firm_code"},
                                new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                        dataRow[5], dataRow[6], dataRow[7], dataRow[8]}, "tbl_pending_cheq");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processOutChecks", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces tbl_sales rows for the firm with per-customer sale and return totals. Only tags 0
     * to 4 and 10 to 11 are stored; the five target tags (5 to 9) are buffered but have no column
     * in the insert.
     */
    public int processSalesRet(String base64) {

        final String[] dataColumns = new String[]{"c_code", "n_cur_mth_sale", "n_cur_mth_crnt",
                "n_pre_mth_sale", "n_pre_mth_crnt", "n_cur_mth_trg", "n_pre_mth_trg",
                "n_ysday_trg", "n_day_trg", "n_tom_trg", "date", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "salesRet");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processSalesRet", "START");
            // The firm's tbl_sales rows are deleted right after this, before any new row is read.
            startTrans();
            //clearing old data
            mDb.deleteRows("tbl_sales", firmCondn);

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // 'date' (index 10) becomes d_def_date, and c_firm_code (11) is stored
                        // last.
                        mDb.insertRow(new String[]{"c_code", "n_cur_mon_sal", "n_cur_mon_ret",
                                        "n_prev_mon_sal", "n_prev_mon_ret", "d_def_date", "c_firm_code"},
                                new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                        dataRow[10], dataRow[11]}, "tbl_sales");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processSalesRet", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Clears the firm's tbl_area_mst rows, then inserts each feed row's code, name and firm. Tag
     * and column names are identical.
     */
    public int processAreaMst(String base64) {

        final String[] dataColumns = new String[]{"c_code", "c_name", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "areaMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processAreaMst", "START");
            // Clearing and reloading share this transaction.
            startTrans();
            //clearing old data
            mDb.deleteRows("tbl_area_mst", firmCondn);

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Positions 0 to 2 go straight into c_code, c_name and c_firm_code.
                        mDb.insertRow(new String[]{"c_code", "c_name", "c_firm_code"}, new String[]{dataRow[0],
                                dataRow[1], dataRow[2]}, "tbl_area_mst");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processAreaMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Clears the firm's tbl_bank_mst rows and reloads them from the bankMst feed. It has the same
     * three-field layout as the area feed but uses its own table and file name.
     */
    public int processBankMst(String base64) {

        final String[] dataColumns = new String[]{"c_code", "c_name", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "bankMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processBankMst", "START");
            // Bank rows are cleared and reloaded inside this one transaction.
            startTrans();
            //clearing old data
            mDb.deleteRows("tbl_bank_mst", firmCondn);

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // One bank row per Mastersrow; a duplicate code in the feed is inserted as
                        // given.
                        mDb.insertRow(new String[]{"c_code", "c_name", "c_firm_code"}, new String[]{dataRow[0],
                                dataRow[1], dataRow[2]}, "tbl_bank_mst");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processBankMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Reads n_enable_manual_receipt and writes it to n_ref_flag of the tbl_user_info rows matched
     * by firmCondn. Each Mastersrow overwrites the same rows, so with several rows the last one
     * decides. A feed with no rows leaves the flag unchanged.
     */
    public int processRefMst(String base64) {

        // A single tag, so the buffer has one slot and colNum can only be 0 or -1.
        final String[] dataColumns = new String[]{"n_enable_manual_receipt"};

        File xmlFile = getXMLFile(base64, "refMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processRefMst", "START");
            startTrans();

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // No key from the feed is used; the firm clause fixed at construction
                        // chooses the rows.
                        mDb.updateData("tbl_user_info", new String[]{"n_ref_flag"}, new String[]{dataRow[0]}, firmCondn);
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processRefMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Rebuilds tbl_ref_det from the feed's n_srno values, stored as c_ref_no.
     */
    public int processRefDet(String base64) {
        final String[] dataColumns = new String[]{"n_srno"};

        File xmlFile = getXMLFile(base64, "refDet");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processRefDet", "START");
            startTrans();
            // Unlike the firm-scoped clears elsewhere, this passes no condition to deleteRows.
            mDb.deleteRows("tbl_ref_det", null);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // One column per row; an empty n_srno is inserted as an empty string.
                        mDb.insertRow(new String[]{"c_ref_no"}, new String[]{dataRow[0]}, "tbl_ref_det");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processRefDet", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Loads tbl_delete_mst from the delDet feed after a deleteRows call with no condition. Eleven
     * tags map by position onto eleven columns. Only the first is renamed: c_c2code is stored as
     * c_firm_code.
     */
    public int processDeleteMaster(String base64) {
        final String[] dataColumns = new String[]{"c_c2code", "c_code", "n_mst_type", "c_batch", "c_category_code",
                "c_br_code", "n_delete", "c_user", "d_ldate", "c_remark", "d_date"};

        // File root delDet differs from the method name; the temporary files are delDet.gz and
        // delDet.xml.
        File xmlFile = getXMLFile(base64, "delDet");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processDeletion", "START");
            // The unconditional delete that follows shares this transaction with the inserts.
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_delete_mst", null);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Values are passed in tag order 0 to 10, matching the column list.
                        mDb.insertRow(new String[]{"c_firm_code", "c_code", "n_mst_type", "c_batch", "c_category_code",
                                "c_br_code", "n_delete", "c_user", "d_ldate", "c_remark", "d_date"}, new String[]{dataRow[0], dataRow[1], dataRow[2],
                                dataRow[3], dataRow[4], dataRow[5], dataRow[6], dataRow[7], dataRow[8], dataRow[9], dataRow[10]}, "tbl_delete_mst");
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }

                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processDeletion", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Parses the accDet feed inside one transaction and writes each row's address, PIN, phone and
     * GST number to tbl_firm_mst.
     */
    public int processAdditionalFirmMst(String base64) {
        // Tag names double as tbl_firm_mst column names, which is why the handler can pass this
        // array and the row buffer straight to updateData.
        final String[] dataColumns = new String[]{"c_firm_address", "n_firm_pin", "c_firm_phone", "c_firm_gst_no"};

        File xmlFile = getXMLFile(base64, "accDet");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processAccDet", "START");
            // The updates for every row share this one transaction.
            startTrans();

            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                                       String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Every row updates all firm rows matched by firmCondn, so with several
                        // rows the last one stays. The buffer is passed by reference and blanked
                        // right after, so updateData must use the values before it returns.
                        mDb.updateData("tbl_firm_mst", dataColumns, dataRow, firmCondn);
                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processAccDet", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces the firm's tbl_scheme_mst rows with customer-category schemes from the feed.
     * c_item_code becomes c_code, c_cust_cat_code becomes c_sch_cat_code, and n_type is written as
     * the constant '1'.
     */
    public int processCustSchemeMst(String base64) {
        final String[] dataColumns = new String[]{"c_item_code", "c_scheme", "c_cust_cat_code", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "custSchemeMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processCustSchemeMst", "START");
            // The firm's scheme rows are cleared inside this transaction before the feed is read.
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_scheme_mst", firmCondn);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // The feed carries no n_type tag, so '1' is supplied here for every row.
                        // processSchemeMst reads an n_type tag but does not store it.
                        mDb.insertRow(new String[]{"c_code", "c_scheme", "c_sch_cat_code", "n_type", "c_firm_code"}, new String[]{dataRow[0],
                                dataRow[1], dataRow[2], "1", dataRow[3]}, "tbl_scheme_mst");

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processCustSchemeMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces the firm's tbl_special_rate_mst rows. The feed uses camel-case tag names, which
     * getColumnIndex matches without regard to case, and tillDate lands in d_date.
     */
    public int processCustSpecialRateMst(String base64) {
        // Order matters: custCode 0, itemCode 1, splRate 2, tillDate 3, firmCode 4.
        final String[] dataColumns = new String[]{"custCode", "itemCode", "splRate", "tillDate", "firmCode"};

        File xmlFile = getXMLFile(base64, "custSpecialRateMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processCustSchemeMst", "START");
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_special_rate_mst", firmCondn);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // splRate is stored as n_special_rate, and firmCode becomes c_firm_code.
                        mDb.insertRow(new String[]{"c_cust_code", "c_item_code", "n_special_rate", "d_date", "c_firm_code"}, new String[]{dataRow[0],
                                dataRow[1], dataRow[2], dataRow[3], dataRow[4]}, "tbl_special_rate_mst");

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processCustSchemeMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }


    /**
     * Replaces the firm's tbl_cust_cat_rate_mst rows. saleRate is stored as n_special_rate, and
     * d_date is written as an empty string because this feed has no date tag.
     */
    public int processCustCatSpecialRateMst(String base64) {
        final String[] dataColumns = new String[]{"custCatCode", "itemCode", "saleRate", "firmCode"};

        File xmlFile = getXMLFile(base64, "custCatSpecialRateMst");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processCustSchemeMst", "START");
            // The clear and the inserts below are bracketed by this transaction.
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_cust_cat_rate_mst", firmCondn);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // The fourth value is the literal empty string for d_date; firmCode moves
                        // to the fifth position.
                        mDb.insertRow(new String[]{"c_cust_cat_code", "c_item_code", "n_special_rate", "d_date", "c_firm_code"}, new String[]{dataRow[0],
                                dataRow[1], dataRow[2], "", dataRow[3]}, "tbl_cust_cat_rate_mst");

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processCustSchemeMst", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces the firm's tbl_lost_order rows. The renames are c_cust_code to c_chem_code,
     * c_item_code to c_code and n_ref_order_no to n_temp_orderNo; the other five keep their names.
     */
    public int processLostOrderDet(String base64) {
        final String[] dataColumns = new String[]{"c_cust_code", "n_inv_no", "c_item_code", "n_qty", "n_inv_total",
                "d_inv_date", "n_ref_order_no", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "lostOrderDet");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processLostOrderDet", "START");
            // Deletion of the firm's old lost orders and the new inserts share this transaction.
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_lost_order", firmCondn);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Eight values in tag order; only the column names differ from the feed.
                        mDb.insertRow(new String[]{"c_chem_code", "n_inv_no", "c_code", "n_qty",
                                        "n_inv_total", "d_inv_date", "n_temp_orderNo", "c_firm_code"}
                                , new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3], dataRow[4],
                                        dataRow[5], dataRow[6], dataRow[7]}, "tbl_lost_order");

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processLostOrderDet", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces the firm's tbl_nh_map rows, pairing each customer code with its c_nh_cust_code,
     * which is stored as c_nh_code.
     */
    public int processNHMap(String base64) {
        final String[] dataColumns = new String[]{"c_cust_code", "c_nh_cust_code", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "NHMap");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processNHMap", "START");
            // Old mappings are deleted inside the transaction before parsing.
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_nh_map", firmCondn);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Three values in feed order; a customer listed twice gets two rows.
                        mDb.insertRow(new String[]{"c_cust_code", "c_nh_code", "c_firm_code"},
                                new String[]{dataRow[0], dataRow[1], dataRow[2]}, "tbl_nh_map");

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processNHMap", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Replaces the firm's tbl_sman_map rows. c_user is stored as c_user_code and c_sman as
     * c_sman_code; name and firm keep their names.
     */
    public int processSmanMap(String base64) {
        final String[] dataColumns = new String[]{"c_user", "c_sman", "c_name", "c_firm_code"};

        File xmlFile = getXMLFile(base64, "smanMap");

        DefaultHandler handler;
        SAXParserFactory factory;
        SAXParser parser;
        InputStreamReader isr;
        BufferedInputStream bis;
        InputSource isrc;
        FileInputStream fil;

        try {
            Log.v("processSmanMap", "START");
            // The clear and reload for the firm run as one transaction.
            startTrans();
            //cleaning old data table
            mDb.deleteRows("tbl_sman_map", firmCondn);
            factory = SAXParserFactory.newInstance();
            parser = factory.newSAXParser();

            handler = new DefaultHandler() {
                int colNum = -1;//created for skipping xml tags not present in any tables
                final String[] dataRow = new String[dataColumns.length];

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    colNum = getColumnIndex(dataColumns, localName);//returns index of a column inside dataColumns
                }

                @Override
                public void characters(char[] ch, int start,
                                       int length) {
                    if (colNum != -1) {
                        String tmp = new String(ch, start, length);
                        if (dataRow[colNum] == null) {
                            dataRow[colNum] = tmp;
                        } else {
                            dataRow[colNum] += tmp;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equalsIgnoreCase("Mastersrow")) {
                        // Positions 0 to 3 map straight onto the four columns.
                        mDb.insertRow(new String[]{"c_user_code", "c_sman_code", "c_name", "c_firm_code"},
                                new String[]{dataRow[0], dataRow[1], dataRow[2], dataRow[3]}, "tbl_sman_map");

                        for (int i = 0; i < dataRow.length; i++) {
                            dataRow[i] = "";
                        }
                    }
                    colNum = -1;
                }
            };

            fil = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fil);
            isr = new InputStreamReader(bis, "UTF-8");
            isrc = new InputSource(isr);
            isrc.setEncoding("UTF-8");
            parser.parse(isrc, handler);
            fil.close();
            Log.v("processSmanMap", "END");
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTrans();
        }
        return 0;
    }

    /**
     * Quotes a value for direct use in a WHERE clause. DatabaseUtils.sqlEscapeString wraps it in
     * single quotes and doubles any inner quote, so It's becomes 'It''s'. String.valueOf turns a
     * null row field into the text null, giving the literal 'null' rather than SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Linear, case-insensitive search that returns the first matching position, or -1 when nothing
     * matches. For example, 'C_ITEM_CODE' against processItemMst's tag list gives 0, and
     * 'Mastersrow' gives -1. Entries must be non-null, and a null columnName never matches.
     */
    public int getColumnIndex(String columnList[], String columnName) {
        for (int i = 0; i < columnList.length; i++) {
            if (columnList[i].equalsIgnoreCase(columnName)) return i;
        }
        return -1;
    }

    /**
     * Decodes the base64 payload, writes it to <root>.gz in dirInUse, gunzips it into <root>.xml
     * beside it and deletes the .gz. The fixed names mean each call for a feed overwrites the
     * previous file. Any IO or gzip error is printed, and the current xmlFile is returned: null if
     * the failure came before the .xml was created, otherwise a possibly partial file.
     */
    public File getXMLFile(String base64, String rootFileName) {
        // Outside the try, so an invalid payload throws IllegalArgumentException to the caller.
        // The whole decoded payload is held in memory at once.
        byte[] response = Base64.decode(base64, Base64.DEFAULT);
        File gzFile = new File(dirInUse, rootFileName + ".gz");
        File xmlFile = null;
        try {
            // The compressed bytes go to disk first and are then read back through
            // GZIPInputStream.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(gzFile));
            bufferedOutputStream.write(response);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            // GZIPInputStream reads the gzip header on construction. Data that is not gzip fails
            // here, before the .xml file exists, and null is returned.
            GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(gzFile));
            xmlFile = new File(gzFile.getParent(), rootFileName + ".xml");
            FileOutputStream outputStream = new FileOutputStream(xmlFile);
            // The output is copied in 100000-byte chunks; read returns -1 at the end of the
            // stream, which ends the loop.
            byte[] buf = new byte[100000];
            int len;
            while ((len = gzipInputStream.read(buf)) > 0)
                outputStream.write(buf, 0, len);
            gzipInputStream.close();
            outputStream.close();
            // Only the compressed copy is removed; the .xml stays in dirInUse for the caller to
            // parse.
            if (gzFile != null && gzFile.exists())
                gzFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The caller receives the File object, not an open stream, and opens it itself.
        return xmlFile;
    }

    /**
     * Transactions are used only when ToolBox.deviceAPI() reports a value above 15; otherwise each
     * write stands alone.
     */
    private void startTrans() {
        if (ToolBox.deviceAPI() > 15) mDb.beginTransact();
    }

    /**
     * Uses the same API test as startTrans, so an end call is issued only when a begin call was.
     */
    private void endTrans() {
        if (ToolBox.deviceAPI() > 15) mDb.endTransact();
    }
}
