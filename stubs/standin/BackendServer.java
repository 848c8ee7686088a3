// Stand-in for the app's backend (SOAP/REST servers) used for runs and tests: one port on 127.0.0.1 serves the
// lctab/lctabreg/lctabaccount/lctabimageupload SOAP services and the REST paths (protocol: shared/BACKEND.md).
// It answers from its own seed data below plus what the app sends it. Seed accounts:
//   salesman: firm (C2 code) 000000, user "demo", password "demo"; 000000 is a multi-firm code for 000000 and 000001
//   chemist:  code "CH001", password "1234" (customer C001 of firm 000000)
// The licence service (lctabreg) always answers "false"; the app itself lets the demo firm 000000 and chemists past it.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class BackendServer {

    static final String FLAGS = "n_visible_status|n_sman|n_lock_days|n_wipe_days|n_scheme_visible|n_multi_reg|"
            + "n_sale_return|n_sale_return_summary|n_allow_scheme|n_new_item_days|n_delete_data_days|n_max_bill_check|"
            + "n_disc_edit|n_sch_edit|n_rate_edit|n_rate_edit_per|n_geo_prompt|n_geo_prefrd_src|n_item_disc_color_flag|"
            + "n_min_disc|n_show_margin|n_show_order_value|n_allow_crnt_download|n_allow_crnt_settle|n_allow_rec|"
            + "n_allow_disc|n_allow_rev_disc|n_rec_sms|n_allow_advance|n_print_rec|n_allow_zero_amt_rec";

    // "#NAME" starts a table; its first line holds the tags (in the order the app's loaders list them), then rows.
    static final String SEED = """
            #FIRM
            c_firm_code|c_firm_name|c_address|n_pin|c_phone|c_gst_no|c_fav_flag|n_enable_manual_receipt
            000000|DEMO PHARMA DISTRIBUTORS|12 Market Road, Kochi|682001|0484-2000001|32AAAAA0000A1Z5|F|1
            000001|DEMO SURGICALS|14 Market Road, Kochi|682001|0484-2000002|32BBBBB1111B1Z6|F|0
            #MLT
            c_multi_firm_code|c_firm_code|n_firm_no
            000000|000000|1
            000000|000001|2
            #USER
            LoginID|smanCode|smanName|psw|firmCode|FLAGS
            demo|demo|DEMO SALESMAN|demo|000000|1|1|30|60|1|0|1|1|1|30|30|0|1|1|1|10|0|0|0|0|1|1|1|1|1|1|1|0|1|1|0
            #CHEM
            code|psw|smanCode|firmCode|FLAGS
            CH001|1234|C001|000000|1|0|30|60|1|0|0|0|0|30|30|0|0|0|0|0|0|0|0|0|0|1|0|0|0|0|0|0|0|0|0
            #ITEM
            c_item_code|c_item_name|c_pack|c_mfac_code|c_mfac_name|c_mfac_short_name|c_content_code|c_content_name|c_content_short|n_mrp|n_sale_rate|c_scheme|n_qty|n_min_rack_qty|n_avg_stock|d_date|n_lock|n_incl|n_st_rate|n_controlled_product|n_qty_per_box|n_margin_retailer|n_min_sale_qty|n_max_sale_qty|n_stk_pos|n_short_supply|c_item_cat|c_pack_type|c_storage|n_stkavl|d_ldate|d_content_ldate|d_mfac_ldate|d_stock_ldate|c_image_link|n_disc_rate|n_max_disc|c_firm_code|n_DPCO
            I001|PARACETAMOL 500MG TAB|10 TAB|M01|ALPHA PHARMA LTD|ALPHA|CN01|PARACETAMOL 500MG|PCM|25.00|20.00|10+1|500|50|120|2023-06-01|0|0|12|0|10|20|1|0|1|0|TAB|STRIP|NORMAL|1|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00||0|10|000000|0
            I002|AMOXICILLIN 250MG CAP|10 CAP|M02|BETA LABS|BETA|CN02|AMOXICILLIN 250MG|AMOX|60.00|48.00||300|30|80|2023-06-01|0|0|12|0|10|20|1|0|1|0|CAP|STRIP|NORMAL|1|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00||0|10|000000|1
            I003|CETIRIZINE 10MG TAB|10 TAB|M01|ALPHA PHARMA LTD|ALPHA|CN03|CETIRIZINE 10MG|CTZ|18.00|14.40|5+1|200|20|50|TODAY|0|0|12|0|10|20|1|0|1|0|TAB|STRIP|NORMAL|1|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00||0|10|000000|0
            I004|COUGH SYRUP 100ML|100 ML|M02|BETA LABS|BETA|CN04|DEXTROMETHORPHAN|DXM|95.00|76.00||0|10|15|2023-06-01|0|0|12|1|1|20|1|5|0|1|SYP|BOTTLE|NORMAL|0|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00||0|5|000000|0
            I005|VITAMIN C 500MG TAB|15 TAB|M03|GAMMA HEALTH|GAMMA|CN05|ASCORBIC ACID|VITC|45.00|36.00||150|20|40|2023-06-01|0|0|12|0|15|20|1|0|1|0|TAB|STRIP|NORMAL|1|2024-02-01 09:00:00|2024-02-01 09:00:00|2024-02-01 09:00:00|2024-02-01 09:00:00||0|10|000000|0
            S001|COTTON ROLL 500G|1 ROLL|M11|DELTA SURGICALS|DELTA|CN11|ABSORBENT COTTON|COTTON|120.00|96.00||80|10|20|2023-06-01|0|0|5|0|1|20|1|0|1|0|SUR|ROLL|NORMAL|1|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00||0|5|000001|0
            S002|SURGICAL GLOVES 7.0|1 PAIR|M11|DELTA SURGICALS|DELTA|CN12|LATEX GLOVES|GLOVES|30.00|24.00|10+2|400|50|100|2023-06-01|0|0|12|0|50|20|1|0|1|0|SUR|PACK|NORMAL|1|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00|2024-01-10 10:00:00||0|5|000001|0
            #CUST
            c_code|c_name|c_add_1|c_add_2|c_add_3|c_city|c_sman_code|c_route_code|c_area_code|n_lock|c_visit_order|n_target|n_dis_per|n_credit_days|c_message|c_phone|n_cur_mth_sale|n_cur_mth_crnt|n_pre_mth_sale|n_pre_mth_crnt|n_cur_mth_target|n_pre_mth_target|n_ysday_target|n_day_target|n_tom_target|n_max_bill_amt|n_max_items|n_lock_on_bills|n_auto_lock|n_debit_days|c_cust_status|n_credit_limit|c_dl_no_1|c_dl_no_2|c_reg_code|c_tax_code|c_cust_category_code|d_ldate|c_firm_code|d_dl_date|c_phone_2|c_mobile|c_mob_used_by|c_email_id|c_st_no|c_bank_code|c_bank_branch|c_bank_act_number|c_micr_code|c_multi_search
            C001|CITY MEDICALS|1 Main Street|Near Bus Stand|Ernakulam|KOCHI|demo|R1|A01|0|1|50000|2|30|Morning visits|0484-2100001|12000|500|15000|300|50000|45000|2000|2000|2000|0|0|0|0|0|A|100000|KL-EKM-20B-1001|KL-EKM-21B-1001|REG1001|TAX1|CAT1|2024-01-10 10:00:00|000000|2099-12-31|0484-2100002|9800000001|OWNER|city@example.com|32CCCCC2222C1Z7|B01|KOCHI MAIN|10001001|682002001|
            C002|OLD TOWN PHARMACY|7 Fort Road|Old Town|Mattancherry|KOCHI|demo|R1|A02|0|2|20000|0|15|DL renewal due|0484-2100011|4000|0|6000|200|20000|20000|800|800|800|0|0|0|0|0|A|50000|KL-EKM-20B-1002|KL-EKM-21B-1002|REG1002|TAX1|CAT2|2024-01-10 10:00:00|000000|2020-03-31||9800000002|OWNER||32DDDDD3333D1Z8|||||
            C003|GOOD HEALTH STORES|22 Hill View|Kakkanad|Ernakulam|KOCHI|S02|R2|A01|1|3|10000|0|30||0484-2100021|0|0|1000|0|10000|10000|400|400|400|0|0|0|0|0|A|30000|KL-EKM-20B-1003|KL-EKM-21B-1003|REG1003|TAX1|CAT1|2024-01-10 10:00:00|000000|2099-12-31||9800000003|OWNER|||||||
            C101|SURGI CARE|3 Hospital Road|Palarivattom|Ernakulam|KOCHI|demo|R1|A11|0|1|15000|0|30||0484-2100101|3000|0|2000|0|10000|10000|500|500|500|0|0|0|0|0|A|40000|KL-EKM-20B-2001|KL-EKM-21B-2001|REG2001|TAX1|CAT1|2024-01-10 10:00:00|000001|2099-12-31||9800000101|OWNER|||||||
            #SHIP
            c_code|c_ship_code|c_name|c_add_1|c_add_2|c_add_3|c_city|d_ldate|c_firm_code
            C001|SH01|CITY MEDICALS BRANCH|5 Beach Road|Fort|Kochi|KOCHI|2024-01-10 10:00:00|000000
            #BILL
            c_prefix|n_srno|c_cust_code|n_amount|n_balance|d_date|d_duedate|c_chq_no|n_disc_per|c_year|c_firm_code|n_disc_amt|n_adj_type|n_adj_after|n_rec_disc_on|n_fix_discount|n_tot_sch_disc
            SB|101|C001|5000.00|5000.00|2024-01-05|2024-02-04||0|2024|000000|0|0|0|0|0|0
            SB|102|C001|2500.00|1200.00|2024-02-10|2024-03-11||2|2024|000000|50|0|0|0|0|0
            SB|103|C002|8000.00|8000.00|2023-12-01|2023-12-31||0|2023|000000|0|0|0|0|0|0
            CN|201|C001|-750.00|-750.00|2024-01-20|2024-01-20||0|2024|000000|0|0|0|0|0|0
            SB|501|C101|3000.00|3000.00|2024-01-15|2024-02-14||0|2024|000001|0|0|0|0|0|0
            #CHEQ
            c_prefix|n_srno|c_cust_code|n_amount|d_date|d_chq_date|c_chq_no|c_year|c_firm_code
            RC|301|C001|2000.00|2024-01-25|2024-02-05|445566|2024|000000
            #SALE
            c_code|n_cur_mth_sale|n_cur_mth_crnt|n_pre_mth_sale|n_pre_mth_crnt|n_cur_mth_trg|n_pre_mth_trg|n_ysday_trg|n_day_trg|n_tom_trg|date|c_firm_code
            C001|12000|500|15000|300|50000|45000|2000|2000|2000|2024-02-01|000000
            C002|4000|0|6000|200|20000|20000|800|800|800|2024-02-01|000000
            C101|3000|0|2000|0|10000|10000|500|500|500|2024-02-01|000001
            #AREA
            c_code|c_name|c_firm_code
            A01|NORTH ZONE|000000
            A02|SOUTH ZONE|000000
            A11|CITY ZONE|000001
            #LOST
            c_cust_code|n_inv_no|c_item_code|n_qty|n_inv_total|d_inv_date|n_ref_order_no|c_firm_code
            C001|101|I004|10|5000.00|2024-01-05|1001|000000
            #NH
            c_cust_code|c_nh_cust_code|c_firm_code
            C001|C003|000000
            C003|C001|000000
            #SMAN
            c_user|c_sman|c_name|c_firm_code
            demo|demo|DEMO SALESMAN|000000
            demo|S02|SECOND SALESMAN|000000
            #BANK
            c_code|c_name|c_firm_code
            B01|STATE BANK|000000
            B02|CITY COOPERATIVE BANK|000000
            B11|STATE BANK|000001
            #CSCH
            c_item_code|c_scheme|c_cust_cat_code|c_firm_code
            I002|10+2|CAT1|000000
            S002|12+3|CAT1|000001
            #SPR
            custCode|itemCode|splRate|tillDate|firmCode
            C001|I001|18.50|2099-12-31|000000
            #CATR
            custCatCode|itemCode|saleRate|firmCode
            CAT1|I005|40.00|000000
            #REF
            n_srno|c_firm_code
            9001|000000
            9002|000000
            9003|000000
            #DEL
            c_c2code|c_code|n_mst_type|c_batch|c_category_code|c_br_code|n_delete|c_user|d_ldate|c_remark|d_date
            000000|C009|1|||HO|1|admin|2024-01-12 09:00:00|Customer closed|2024-01-12
            000000|I009|23|||HO|1|admin|2024-01-12 09:00:00|Item discontinued|2024-01-12
            #FIELD
            c_fieldname|n_mandatry_flag|n_image_upld_chk_flag
            c_address1|1|0
            c_city|1|0
            c_pincode|1|0
            c_mobile|1|0
            c_cnt_person|1|0
            c_drug_license1|1|1
            c_drug_license2|0|0
            d_validtill|1|0
            c_gst_no|0|0
            c_tin_no|0|0
            """;

    static final String[] GST_KEYS = {"c_c2code", "c2codename", "accountcode", "accountname", "pro_gst_num", "gst_num", "mobile"};

    static class Tab {
        String[] tags;
        List<String[]> rows = new ArrayList<String[]>();
        int firmCol = -1;

        int col(String name) {
            return Arrays.asList(tags).indexOf(name);
        }
    }

    static class Reply {
        int code;
        String type;
        byte[] body;

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    final Map<String, Tab> tabs = new HashMap<String, Tab>();
    final Map<Long, String[]> orders = new LinkedHashMap<Long, String[]>();
    final Map<Long, String[]> receipts = new LinkedHashMap<Long, String[]>();
    final Map<String, Long> keys = new HashMap<String, Long>();
    final List<String> details = new ArrayList<String>();
    final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    final Map<String, String[]> gst = new LinkedHashMap<String, String[]>();
    final Map<String, Map<String, String>> requests = new LinkedHashMap<String, Map<String, String>>();
    int version = 1025, showNotif = 1;
    ServerSocket ss;

    public BackendServer() {
        String seed = SEED.replace("FLAGS", FLAGS).replace("TODAY", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        Tab t = null;
        for (String line : seed.split("\n")) {
            if (line.startsWith("#")) {
                t = new Tab();
                tabs.put(line.substring(1), t);
            } else if (t.tags == null) {
                t.tags = line.split("\\|", -1);
                for (String f : new String[]{"c_multi_firm_code", "c_firm_code", "firmCode", "c_c2code"})
                    if (t.firmCol < 0) t.firmCol = t.col(f);
            } else {
                String[] row = line.split("\\|", -1);
                if (row.length != t.tags.length) throw new IllegalStateException("seed row: " + line);
                t.rows.add(row);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("BackendServer on 127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket c = ss.accept();
                        Thread w = new Thread(new Runnable() {
                            public void run() {
                                serve(c);
                            }
                        });
                        w.setDaemon(true);
                        w.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "BackendServer").start();
    }

    public int port() {
        return ss.getLocalPort();
    }

    public void stop() throws IOException {
        ss.close();
    }

    public synchronized void setVersion(int versionId, int showNotif) {
        this.version = versionId;
        this.showNotif = showNotif;
    }

    public synchronized void setOrderStatus(long orderNo, String status) {
        orders.get(orderNo)[1] = status;
    }

    public synchronized void setReceiptStatus(long srNo, String status) {
        receipts.get(srNo)[1] = status;
    }

    /** order number -> {order string, status} */
    public synchronized Map<Long, String[]> orders() {
        return new LinkedHashMap<Long, String[]>(orders);
    }

    /** receipt number -> {receipt string, status} */
    public synchronized Map<Long, String[]> receipts() {
        return new LinkedHashMap<Long, String[]>(receipts);
    }

    /** customer detail strings received by index 114 */
    public synchronized List<String> details() {
        return new ArrayList<String>(details);
    }

    /** file name -> image bytes (SOAP 115 and REST upload-image1) */
    public synchronized Map<String, byte[]> images() {
        return new LinkedHashMap<String, byte[]>(images);
    }

    /** "c2code|acc_code" -> the 7 GST_KEYS values */
    public synchronized Map<String, String[]> gst() {
        return new LinkedHashMap<String, String[]>(gst);
    }

    /** request id -> fields received by save-chemist-mst-apk and chemist-register */
    public synchronized Map<String, Map<String, String>> requests() {
        return new LinkedHashMap<String, Map<String, String>>(requests);
    }

    void serve(Socket c) {
        try {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] rl = line(in).split(" ");
            Map<String, String> h = new HashMap<String, String>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(h.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // A request body is read only by its Content-Length, so a chunked body
            // (Transfer-Encoding: chunked), which an HTTP/1.1 server must accept, is read here as
            // empty; each connection also carries just one request and is then closed.
            int n = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
            String body = new String(in.readNBytes(n), StandardCharsets.UTF_8);
            Reply r;
            try {
                r = handle(rl[0], rl[1], h.get("host"), body);
            } catch (Exception e) {
                r = new Reply(500, "text/plain", String.valueOf(e));
            }
            out.write(("HTTP/1.1 " + r.code + (r.code < 400 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                    + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            // client went away
        } finally {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r') s.append((char) b);
        return s.toString();
    }

    synchronized Reply handle(String method, String target, String host, String body) throws Exception {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<String, String>();
        if (q >= 0)
            for (String kv : target.substring(q + 1).split("&")) {
                String[] a = kv.split("=", 2);
                query.put(a[0], a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
            }
        if (method.equals("POST") && path.endsWith("/Get_Masters_Byte")) return soap(path, body);
        String json = "application/json; charset=utf-8";
        if (path.endsWith("/save-chemist-mst-apk")) {
            Map<String, String> j = json(body);
            for (Map.Entry<String, Map<String, String>> e : requests.entrySet())
                if (e.getValue().get("mobile").equals(j.get("mobile")) && e.getValue().get("c2code").equals(j.get("c2code")))
                    return new Reply(200, json, jsonObject("result", "data exists", "reqId", e.getKey()));
            String id = "" + (requests.size() + 1);
            requests.put(id, j);
            return new Reply(200, json, jsonObject("result", id));
        }
        if (path.endsWith("/chemist-register")) {
            Map<String, String> j = json(body), r = requests.get(j.get("req_id"));
            if (r == null || r.containsKey("req_id")) return new Reply(r == null ? 404 : 409, json, jsonObject("result", "requestError"));
            r.putAll(j);
            return new Reply(200, json, jsonObject("result", j.get("req_id")));
        }
        if (path.endsWith("/get-mandatory-fields")) {
            StringBuilder s = new StringBuilder();
            for (String[] f : tabs.get("FIELD").rows) s.append(s.length() > 0 ? "," : "").append(jsonObject(tabs.get("FIELD").tags, f));
            return new Reply(200, json, "{\"result\":[" + s + "]}");
        }
        if (path.endsWith("/upload-image1")) {
            Map<String, String> j = json(body);
            String img = j.get("image");
            if (!image(j.get("type") + "_" + j.get("filename"), img.substring(img.indexOf(',') + 1)))
                return new Reply(400, json, jsonObject("result", "requestError"));
            return new Reply(200, json, jsonObject("result", j.get("filename")));
        }
        if (path.endsWith("/get-gst-data")) {
            String[] g = gst.get(query.get("c2code") + "|" + query.get("acc_code"));
            String[] c = cust(firms(query.get("c2code")), query.get("acc_code"));
            Tab ct = tabs.get("CUST");
            if (g == null && c != null)
                g = new String[]{query.get("c2code"), firm(query.get("c2code"))[1], c[0], c[1], "", c[ct.col("c_st_no")], c[ct.col("c_mobile")]};
            return new Reply(200, json, "{\"result\":{\"content\":[" + (g == null ? "" : jsonObject(GST_KEYS, g)) + "]}}");
        }
        if (path.endsWith("/insert-gst-data")) {
            if (cust(firms(query.get("c2code")), query.get("acc_code")) == null) return new Reply(404, json, jsonObject("result", "requestError"));
            gst.put(query.get("c2code") + "|" + query.get("acc_code"), new String[]{query.get("c2code"), query.get("c2codename"),
                    query.get("acc_code"), query.get("acc_name"), query.get("pro_gst_num"), query.get("gst_num"), query.get("mob")});
            return new Reply(200, json, "{\"status\":\"200\",\"message\":\"success\",\"result\":{\"status\":\"1\"}}");
        }
        if (path.endsWith("/trackinv")) {
            Map<String, String> d = new HashMap<String, String>();
            for (String kv : query.get("data").split("\\|")) {
                String[] a = kv.split("=", 2);
                if (a.length == 2) d.put(a[0], a[1]);
            }
            String[] b = bill(d.get("sellerCode"), d.get("invNo"));
            String url = b == null ? "" : "http://" + host + "/backend/web/erpsync/invoice/" + b[10] + "/" + b[1];
            return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\"?><r><url>" + url + "</url></r>");
        }
        if (path.contains("/erpsync/invoice/")) {
            String[] a = path.split("/");
            String[] b = bill(a[a.length - 2], a[a.length - 1]);
            if (b == null) return new Reply(404, "text/plain", "");
            return new Reply(200, "text/html; charset=utf-8", "<html><body><h3>" + esc(firm(b[10])[1]) + "</h3><p>Invoice " + b[0] + b[1]
                    + " of " + b[5] + "</p><p>" + esc(cust(firms(b[10]), b[2])[1]) + "</p><p>Amount " + b[3] + ", balance " + b[4]
                    + "</p></body></html>");
        }
        if (path.endsWith(".apk")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(bos);
            // The package served here is a plain zip holding only a text AndroidManifest.xml that
            // carries the version code, unlike a real Android package, whose manifest is binary
            // XML and which also holds compiled code and signatures.
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<manifest package=\"com.alrotia.liveorder\" versionCode=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8));
            z.close();
            return new Reply(200, "application/vnd.android.package-archive", bos.toByteArray());
        }
        if (method.equals("GET") && path.equals("/")) return new Reply(200, "text/plain", "");
        return new Reply(404, "text/plain", "");
    }

    Reply soap(String path, String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder db = f.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler());
        Node b = db.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getElementsByTagNameNS("*", "Body").item(0);
        Element op = null;
        for (Node n = b == null ? null : b.getFirstChild(); n != null && op == null; n = n.getNextSibling())
            if (n instanceof Element) op = (Element) n;
        String type = "text/xml; charset=utf-8", env = "http://schemas.xmlsoap.org/soap/envelope/";
        if (op == null)
            return new Reply(500, type, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"" + env
                    + "\"><Body><Fault><faultcode>Client</faultcode><faultstring>requestError</faultstring></Fault></Body></Envelope>");
        Map<String, String> p = new HashMap<String, String>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
        String payload;
        if (path.contains("/lctabreg/")) {
            payload = "false";
        } else if (path.contains("/lctabaccount/")) {
            String[] fm = firm(p.get("AccCode"));
            payload = fm == null ? "requestError" : p.containsKey("ver") ? fm[2] + "%" + fm[3] + "%" + fm[4] + "%" + fm[5] : fm[6] + "%%%%" + fm[1];
        } else if (path.contains("/lctabimageupload/")) {
            payload = image(p.get("filename"), p.get("image")) ? "1" : "0";
        } else if (path.contains("/lctab/")) {
            payload = lctab(p);
        } else {
            return new Reply(404, "text/plain", "");
        }
        String ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI(), name = op.getLocalName() + "Response";
        return new Reply(200, type, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"" + env + "\"><Body><" + name
                + " xmlns=\"" + esc(ns) + "\"><return>" + esc(payload) + "</return></" + name + "></Body></Envelope>");
    }

    String lctab(Map<String, String> p) throws IOException {
        String f = p.get("c2code"), ix = p.get("indexno").toUpperCase(), data = p.get("data"), date = p.get("date");
        List<String> fs = firms(f);
        Tab item = tabs.get("ITEM"), cust = tabs.get("CUST");
        List<String[]> rows = new ArrayList<String[]>();
        switch (ix) {
            case "100V2": {
                Tab u = tabs.get("USER");
                for (String[] r : u.rows)
                    if (r[0].equalsIgnoreCase(p.get("uid")) && r[u.firmCol].equals(f)) rows.add(cat(r, firm(f)[1]));
                return xml(cat(u.tags, "firmName"), rows, false);
            }
            case "200": {
                Tab c = tabs.get("CHEM");
                for (String[] r : c.rows)
                    if (r[0].equalsIgnoreCase(p.get("uid")) && r[1].equals(p.get("Pwd")))
                        rows.add(cat(r, cust(firms(r[3]), r[2])[1], firm(r[3])[1]));
                return rows.isEmpty() ? "requestError" : xml(cat(c.tags, "smanName", "stkname"), rows, false);
            }
            case "100MLT":
                return xml(tabs.get("MLT").tags, pick("MLT", Arrays.asList(f), null, null), false);
            case "100VER":
            case "100VERLC":
                rows.add(new String[]{"" + version, "" + showNotif});
                return xml(new String[]{"n_version_id", "n_show_notif"}, rows, false);
            case "102":
            case "102CHEM":
                return xml(item.tags, pick("ITEM", fs, "d_ldate", date), true);
            case "102D":
                for (String[] r : pick("DEL", fs, "d_ldate", date))
                    if (r[2].equals("23")) rows.add(new String[]{r[1], r[0]});
                return xml(new String[]{"c_code", "c_stockiest_code"}, rows, true);
            case "102STK":
                return xml(new String[]{"c_item_code", "qty", "d_ltime", "n_mrp", "n_ptr", "c_firm_code"}, proj(item,
                        pick("ITEM", fs, "d_stock_ldate", date), "c_item_code", "n_qty", "d_stock_ldate", "n_mrp", "n_sale_rate", "c_firm_code"), true);
            case "102CNT":
                return xml(new String[]{"c_code", "c_name", "c_short_nm", "d_ldate", "c_firm_code"}, proj(item, pick("ITEM", fs,
                        "d_content_ldate", date), "c_content_code", "c_content_name", "c_content_short", "d_content_ldate", "c_firm_code"), true);
            case "102MFC":
                return xml(new String[]{"c_code", "c_name", "c_short_nm", "d_ldate", "c_firm_code"}, proj(item, pick("ITEM", fs,
                        "d_mfac_ldate", date), "c_mfac_code", "c_mfac_name", "c_mfac_short_name", "d_mfac_ldate", "c_firm_code"), true);
            case "102SCH":
                for (String[] r : pick("ITEM", fs, null, null))
                    if (!r[item.col("c_scheme")].isEmpty()) rows.add(new String[]{r[0], r[item.col("c_scheme")], "", "0", r[item.firmCol]});
                return xml(new String[]{"c_item_code", "c_scheme", "c_sch_cat_code", "n_type", "c_firm_code"}, rows, true);
            case "103":
                return xml(cust.tags, pick("CUST", fs, "d_ldate", date), true);
            case "103S": {
                Tab s = tabs.get("SHIP");
                for (String[] r : pick("SHIP", fs, "d_ldate", date)) {
                    String[] o = Arrays.copyOf(cust(Arrays.asList(r[8]), r[0]), 40);
                    System.arraycopy(r, 2, o, 1, 5);
                    o[37] = r[7];
                    o[38] = r[1];
                    o[39] = r[8];
                    rows.add(o);
                }
                String[] h = Arrays.copyOf(cust.tags, 40);
                h[38] = "c_ship_code";
                h[39] = "c_firm_code";
                return xml(h, rows, true);
            }
            case "104V3":
                return xml(tabs.get("BILL").tags, pick("BILL", Arrays.asList(f), null, null), true);
            case "104B":
            case "105":
            case "105V1":
            case "106":
            case "107":
            case "108":
            case "100A":
            case "109":
            case "1120":
            case "102SPR":
            case "102CUSTCAT": {
                String t = Map.of("104B", "CHEQ", "105", "SALE", "105V1", "SALE", "106", "AREA", "107", "LOST", "108", "NH",
                        "100A", "SMAN", "109", "BANK", "1120", "CSCH", "102SPR", "SPR").getOrDefault(ix, "CATR");
                return xml(tabs.get(t).tags, pick(t, fs, null, null), true);
            }
            case "SYSPARA":
                if (firm(f) != null) rows.add(new String[]{firm(f)[7]});
                return xml(new String[]{"n_enable_manual_receipt"}, rows, true);
            case "MANREC": {
                LinkedHashSet<String> used = new LinkedHashSet<String>();
                for (String[] r : receipts.values()) used.add(r[0].split("~", -1)[3]);
                for (String[] r : pick("REF", fs, null, null))
                    if (!used.contains(r[0])) rows.add(r);
                return xml(new String[]{"n_srno"}, rows, true);
            }
            case "5000":
                return xml(tabs.get("DEL").tags, pick("DEL", fs, "d_ldate", date), true);
            case "110V7":
            case "110V6": {
                String[] part = data.split("\\|", 2), h = part[0].split("~", -1);
                boolean ok = h.length >= 12 && part.length == 2 && fs.contains(h[2]) && cust(fs, h[1]) != null;
                try {
                    for (String det : ok ? part[1].split("\\*") : new String[0]) {
                        String[] d = det.split("~", -1);
                        ok &= d.length == 9 && item(h[2], d[1]) != null && Double.parseDouble(d[2]) > 0;
                    }
                } catch (NumberFormatException e) {
                    ok = false;
                }
                rows.add(new String[]{"" + (ok ? keep(orders, "O" + h[0] + "~" + h[2] + "~" + h[3] + "~" + h[4] + "~" + h[5], data, 1000, "4") : 0)});
                return xml(new String[]{"orderNo"}, rows, false);
            }
            case "113V1": {
                String[] h = data.split("\\|", 2)[0].split("~", -1);
                boolean ok = h.length >= 28 && fs.contains(h[27]) && cust(Arrays.asList(h[27]), h[1]) != null;
                rows.add(new String[]{"" + (ok ? keep(receipts, "R" + h[0] + "~" + h[27] + "~" + h[2] + "~" + h[4], data, 5000, "1") : 0)});
                return xml(new String[]{"n_srno"}, rows, false);
            }
            case "112V2":
            case "116":
            case "117":
            case "118":
                for (String s : data.split(",")) {
                    String[] o = (ix.equals("112V2") ? orders : receipts).get(Long.valueOf(s.trim()));
                    if (o != null) rows.add(new String[]{s.trim(), o[1]});
                }
                return xml(ix.equals("117") || ix.equals("118") ? new String[]{"n_srno"} : new String[]{"n_srno", "n_status"}, rows, false);
            case "114": {
                String[] d = data.split("~", -1);
                boolean ok = d.length >= 14 && cust(fs, d[0]) != null;
                if (ok) details.add(data);
                rows.add(new String[]{ok ? "OK" : "requestError"});
                return xml(new String[]{"result"}, rows, false);
            }
            default:
                return "requestError";
        }
    }

    long keep(Map<Long, String[]> m, String key, String data, long base, String status) {
        Long n = keys.get(key);
        if (n == null) {
            n = base + m.size() + 1;
            keys.put(key, n);
            m.put(n, new String[]{data, status});
        }
        m.get(n)[0] = data;
        return n;
    }

    boolean image(String name, String b64) {
        byte[] b;
        try {
            b = Base64.getDecoder().decode(b64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (b.length == 0) return false;
        String k = name;
        for (int i = 2; images.containsKey(k); i++) k = name + "#" + i;
        images.put(k, b);
        return true;
    }

    List<String> firms(String code) {
        List<String> fs = new ArrayList<String>();
        for (String[] r : tabs.get("MLT").rows)
            if (r[0].equals(code)) fs.add(r[1]);
        if (fs.isEmpty()) fs.add(code);
        return fs;
    }

    String[] firm(String code) {
        for (String[] r : tabs.get("FIRM").rows)
            if (r[0].equals(code)) return r;
        return null;
    }

    String[] cust(List<String> fs, String code) {
        for (String[] r : tabs.get("CUST").rows)
            if (r[0].equals(code) && fs.contains(r[38])) return r;
        return null;
    }

    String[] item(String firm, String code) {
        for (String[] r : tabs.get("ITEM").rows)
            if (r[0].equals(code) && r[37].equals(firm)) return r;
        return null;
    }

    String[] bill(String seller, String no) {
        for (String[] r : tabs.get("BILL").rows)
            if (r[1].equals(no) && firms(seller).contains(r[10])) return r;
        return null;
    }

    /** rows of the firms fs changed after date ("" = all; "d1~d2" = one date per firm, in fs order) */
    List<String[]> pick(String name, List<String> fs, String dateCol, String date) {
        Tab t = tabs.get(name);
        String[] d = date == null ? new String[0] : date.split("~", -1);
        List<String[]> out = new ArrayList<String[]>();
        for (String[] r : t.rows) {
            int i = fs.indexOf(r[t.firmCol]);
            String since = d.length == 0 ? "" : d.length == 1 ? d[0] : i < d.length ? d[i] : "";
            if (i >= 0 && (since.isEmpty() || r[t.col(dateCol)].compareTo(since) > 0)) out.add(r);
        }
        return out;
    }

    static List<String[]> proj(Tab t, List<String[]> rows, String... cols) {
        Map<String, String[]> out = new LinkedHashMap<String, String[]>();
        for (String[] r : rows) {
            String[] o = new String[cols.length];
            for (int i = 0; i < cols.length; i++) o[i] = r[t.col(cols[i])];
            out.put(String.join("|", o), o);
        }
        return new ArrayList<String[]>(out.values());
    }

    static String[] cat(String[] a, String... b) {
        String[] o = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, o, a.length, b.length);
        return o;
    }

    /** plain (P) XML of Mastersrow rows, or zipped (Z): base64 of gzip of that XML */
    static String xml(String[] tags, List<String[]> rows, boolean zip) throws IOException {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NewDataSet>");
        for (String[] r : rows) {
            s.append("<Mastersrow>");
            for (int i = 0; i < tags.length; i++) s.append('<').append(tags[i]).append('>').append(esc(r[i])).append("</").append(tags[i]).append('>');
            s.append("</Mastersrow>");
        }
        s.append("</NewDataSet>");
        if (!zip) return s.toString();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream g = new GZIPOutputStream(b);
        g.write(s.toString().getBytes(StandardCharsets.UTF_8));
        g.close();
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final Pattern PAIR = Pattern.compile("\"([^\"\\\\]*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,{}\\[\\]\\s\"]+))");

    /** every "key": value pair of a JSON text, nested objects flattened */
    static Map<String, String> json(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        Matcher x = PAIR.matcher(s);
        while (x.find()) {
            if (x.group(3) != null) {
                m.put(x.group(1), x.group(3));
                continue;
            }
            StringBuilder v = new StringBuilder();
            String e = x.group(2);
            for (int i = 0; i < e.length(); i++) {
                char c = e.charAt(i);
                if (c == '\\') {
                    c = e.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(e.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) {
                        c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                }
                v.append(c);
            }
            m.put(x.group(1), v.toString());
        }
        return m;
    }

    static String jsonObject(String... kv) {
        String[] k = new String[kv.length / 2], v = new String[k.length];
        for (int i = 0; i < k.length; i++) {
            k[i] = kv[2 * i];
            v[i] = kv[2 * i + 1];
        }
        return jsonObject(k, v);
    }

    static String jsonObject(String[] k, String[] v) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < k.length; i++)
            s.append(i > 0 ? "," : "").append('"').append(k[i]).append("\":\"")
                    .append(v[i].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        return s.append('}').toString();
    }
}
