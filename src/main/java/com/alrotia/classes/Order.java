/*
 * Models a sales order: a header with customer, salesman, firm, date, totals, location and status
 * codes, plus an ordered list of OrderItem lines. An order is built empty with defaults,
 * shallow-copied, loaded from the local database by temporary order number (header, customer,
 * pending balance, then items), or filled from a summary list row that sets only display fields.
 * Zero-based accessors edit the items, and removal renumbers rows 1..n.
 */
package com.alrotia.classes;

import android.location.Location;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Order {

	/**
	 * Server status codes NEW -3 up to VRF 1, the same values CreditNote uses.
	 */
	public static final int NEW = -3, SAV = -2, CNF = -1, SNT = 0, VRF = 1;

	public Customer cust;
	public String smanCode;
	public String firmCode;
	public String chemBalAmt;
	public Calendar date;
	public Integer orderQty;
	public Double orderValue;
	public String status;
	public String remark;
	public String orderNo;
	public String tempOrderNo;
	public String lat;
	public Double geoSrc;
	public String lng;
	public Location loc;
	public Integer serverStatus;
	public boolean fastOrder;
	public String minSaleQty;
	public String maxSaleQty;
    public String dpco;

	List<OrderItem> itemList = new ArrayList<OrderItem>();

	public Order() {
		this.cust = new Customer();
		this.smanCode = "";
		this.firmCode = App.firmCode;
		this.chemBalAmt = "0";
		this.status = "NEW";
		this.remark = "";
		this.tempOrderNo = "";
		this.orderNo = "";
		this.date = Calendar.getInstance();
		this.serverStatus = NEW;
		this.orderQty = 0;
		this.orderValue = 0.0;
		this.lat = "";
		this.geoSrc = 0.0;
		this.lng = "";
		this.fastOrder = false;
		this.dpco ="";
	}

	// copy constructor
	public Order(Order ORD) {
		// Shallow copy: cust, date, loc and the item objects are shared; lat, lng, geoSrc,
		// minSaleQty and maxSaleQty are not copied and stay null.
		this.smanCode = ORD.smanCode;
		this.firmCode = ORD.firmCode;
		this.chemBalAmt = ORD.chemBalAmt;
		this.status = ORD.status;
		this.remark = ORD.remark;
		this.tempOrderNo = ORD.tempOrderNo;
		this.orderNo = ORD.orderNo;
		this.cust = ORD.cust;
		this.date = ORD.date;
		this.serverStatus = ORD.serverStatus;
		this.orderQty = ORD.orderQty;
		this.orderValue = ORD.orderValue;
		this.loc = ORD.loc;
		this.fastOrder = ORD.fastOrder;
		this.dpco = ORD.dpco;
		// copy orderItems
		for (int i = 0; i < ORD.getSize(); i++)
			this.itemList.add(ORD.getItemAt(i));
	}

	public Order(String tempOrderNo, boolean savedOrder) {
		// load from db
		this.tempOrderNo = tempOrderNo;

		DB db = App.db;
		String tableName = "tbl_orders";
		if (savedOrder)
			tableName += "_temp";
		// Positions read below: 0 order no, 1 customer code, 2 ship code, 3 firm, 4 salesman, 5
		// date, 6 time, 7 status, 8 server status, 9 value, 10 qty, 12 remark, 13 lat, 14 lng, 15
		// geo source, 16 temp order no.
		String[] colList = { "n_orderNo", "c_chem_code", "c_ship_code",
				"c_firm_code", "c_sman_code", "d_orderDate", "d_orderTime",
				"c_status", "n_server_status", "n_orderValue", "n_orderQty",
				"n_approve", "c_remark", "c_lat", "c_lng", "n_geo_src",
				"n_temp_orderNo" };
		List<String[]> recSet1 = db.getUserData(tableName, colList,
				"n_temp_orderNo = " + tempOrderNo, null);

		// No header row: return with every field but tempOrderNo null and no items.
		if (recSet1.size() == 0) {
			return;
		}

		// get(0) below throws IndexOutOfBoundsException if no customer with this code is found.
		List<Customer> custList = App.db.getCustList("c_code = '"
				+ recSet1.get(0)[1] + "'", 0, 0);

		this.cust = custList.get(0);
		// The ship code belongs to the order, so it overwrites the customer's empty default.
		this.cust.shipCode = recSet1.get(0)[2];
		// The customer category stays as getCustList loaded it (column 16 here is the order number).

		this.smanCode = recSet1.get(0)[4];
		this.firmCode = recSet1.get(0)[3];

		// balance
		String sql = "select ifnull(sum(n_bal),0) from tbl_pending_bills where c_cust_code = '"
				+ recSet1.get(0)[1]
				+ "' and "
				+ ToolBox.getFirmCondn(App.db, false);

		// ifnull around the sum always yields one row, "0" when the customer has no pending bills.
		this.chemBalAmt = App.db.getUserData(sql).get(0)[0];

		this.status = recSet1.get(0)[7];
		this.remark = recSet1.get(0)[12];

		this.orderNo = recSet1.get(0)[0];
		this.date = Calendar.getInstance();

		try {
			// Date and time columns are joined with a space to fit the pattern; on a parse failure
			// the current time set above stays.
			this.date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(recSet1.get(0)[5] + " " + recSet1.get(0)[6]));
		} catch (ParseException pe) {
			// do nothing use default
		}

		this.serverStatus = ToolBox.parseInt(recSet1.get(0)[8]);
		this.orderQty = ToolBox.parseInt(recSet1.get(0)[10]);
		this.orderValue = ToolBox.parseDouble(recSet1.get(0)[9]);

		// Double.parseDouble throws NumberFormatException on an empty or non-numeric column 15,
		// which aborts the whole load.
		this.geoSrc = Double.parseDouble(recSet1.get(0)[15]);
		this.lat = recSet1.get(0)[13];
		this.lng = recSet1.get(0)[14];
		// Reassigned from the stored row, replacing the argument value.
		this.tempOrderNo = recSet1.get(0)[16];

		this.fastOrder = false;

		// order list
		String sql2 = "SELECT distinct oi.c_code, im.c_name, im.c_pack,"
				+ "oi.n_schflag, im.c_scheme, im.n_mrp, oi.n_qty, im.n_sale_rate, im.n_tax, im.n_qty, im.n_min_stock, oi.c_firm_code, oi.n_sch_qty,"
				+ " oi.n_disc_per, oi.n_original_rate, oi.n_rate, oi.n_disc_flag, oi.n_rate_flag,im.n_min_sale_qty,im.n_max_sale_qty "
				+ " , im.n_disc_rate, im.n_max_disc , im.n_DPCO "
				+ " FROM ";
		// Same item layout as CreditNote's query plus n_DPCO at column 22, which the order-detail
		// Item layout does not read.
		if (savedOrder)
			sql2 += "tbl_order_items_temp oi";
		else
			sql2 += "tbl_order_items oi";
		sql2 += " inner join tbl_item_mst im ON oi.c_code = im.c_code WHERE n_temp_orderNo = "
				+ tempOrderNo
				+ " and oi.c_firm_code = im.c_firm_code ORDER BY n_item_row ";

		List<String[]> recSet2 = db.getUserData(sql2);

		// Lines are numbered 1..n in n_item_row order.
		for (int i = 0; i < recSet2.size(); i++)
			this.itemList.add(new OrderItem(i + 1, recSet2.get(i)));
	}
	
	/**
	 * Summary-row load: fills custCode, custName, orderDate, addrs and phone for lists; cust and
	 * location stay null and the item list stays empty.
	 */
	public Order(String[] trow) {
		// load from a list row
		this.tempOrderNo = trow[0];
		this.orderNo = trow[1];
		this.date = Calendar.getInstance();
		try {
			this.date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(trow[4] + " " + trow[13]));
		} catch (ParseException pe) {
			// do nothing use default
		}

		this.custCode = trow[2];
		this.custName = trow[3];
		this.orderDate = trow[4];
		// Integer.parseInt and Double.parseDouble throw NumberFormatException on an empty or
		// non-numeric quantity, value or server status.
		this.orderQty = Integer.parseInt(trow[5]);
		this.orderValue = Double.parseDouble(trow[6]);
		this.status = trow[7];
		this.firmCode = trow[8];
		this.serverStatus = Integer.parseInt(trow[9]);
		this.addrs = trow[10];
		this.phone = trow[11];
		this.remark = trow[12];
	}

	/**
	 * Set only by the summary-row constructor; the other constructors leave them null.
	 */
	public String custCode, custName, orderDate, addrs, phone;

	// methods

	public OrderItem getItemAt(int nItemAt) {
		// Zero-based; rowNo is position + 1.
		return this.itemList.get(nItemAt);
	}

	public void clearItems() {
		this.itemList.clear();
	}

	/**
	 * Renumbers after removal, e.g. removing index 0 of rows 1, 2, 3 leaves rows 1, 2.
	 */
	public void removeItemAt(int nItemAt) {
		this.itemList.remove(nItemAt);
		this.reNumberItems();
	}

	private void reNumberItems() {
		for (int i = 0; i < this.getSize(); i++)
			this.itemList.get(i).rowNo = i + 1;
	}

	/**
	 * Appends without renumbering; the caller supplies the next rowNo.
	 */
	public void addItem(OrderItem toAdd) {
		this.itemList.add(toAdd);
	}

	/**
	 * Replaces without renumbering; toSet keeps its own rowNo.
	 */
	public void setItemAt(int nItemAt, OrderItem toSet) {
		this.itemList.set(nItemAt, toSet);
	}

	public Integer getSize() {
		return this.itemList.size();
	}
}
