/*
 * Models a credit note as a header (customer, salesman, firm, date, totals, status codes) plus an
 * ordered list of CreditNoteItems. A note is built empty with defaults, shallow-copied from
 * another note, or loaded from the local database by temporary order number, which fills only the
 * item list. Callers then edit the list through zero-based accessors; removal renumbers the
 * remaining rows 1..n.
 */
package com.alrotia.classes;

import com.alrotia.engine.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreditNote {

	/**
	 * Server status codes in increasing order, NEW -3 up to VRF 1; serverStatus starts at NEW.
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
	public String shipId;
	public Integer serverStatus;

	List<CreditNoteItems> itemList = new ArrayList<CreditNoteItems>();

	public CreditNote() {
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
	}

	// copy constructor
	public CreditNote(CreditNote source) {
		// Shallow copy, as Order's: cust, date and the item objects are shared with the source.
		this.cust = source.cust;
		this.smanCode = source.smanCode;
		this.firmCode = source.firmCode;
		this.chemBalAmt = source.chemBalAmt;
		this.date = source.date;
		this.orderQty = source.orderQty;
		this.orderValue = source.orderValue;
		this.status = source.status;
		this.remark = source.remark;
		this.orderNo = source.orderNo;
		this.tempOrderNo = source.tempOrderNo;
		this.shipId = source.shipId;
		this.serverStatus = source.serverStatus;
		// copy orderItems
		for (int i = 0; i < source.getSize(); i++)
			this.itemList.add(source.getItemAt(i));
	}

	/**
	 * Loading sets only tempOrderNo and the items; cust, date, status and the other header fields
	 * stay null, so callers must fill them before use.
	 */
	public CreditNote(String tempOrderNo, boolean savedOrder) {
		// load from db
		this.tempOrderNo = tempOrderNo;

		// Column order matters: CreditNoteItems and Item read these by index (0 code, 6 row qty,
		// 12 scheme qty, 14 original rate, 18 to 21 sale limits and discount fields).
		String sql = "SELECT distinct oi.c_code, im.c_name, im.c_pack,"
				+ "oi.n_schflag, im.c_scheme, im.n_mrp, oi.n_qty, im.n_sale_rate, im.n_tax, im.n_qty, im.n_min_stock, oi.c_firm_code, oi.n_sch_qty,"
				+ " oi.n_disc_per, oi.n_original_rate, oi.n_rate, oi.n_disc_flag, oi.n_rate_flag,im.n_min_sale_qty,im.n_max_sale_qty "
				+ " , im.n_disc_rate, im.n_max_disc "
				+ " FROM ";
		if (savedOrder)
			sql += "tbl_order_items_temp oi";
		else
			sql += "tbl_order_items oi";
		// tempOrderNo is spliced in unquoted, so it must be numeric text; the firm-code match
		// keeps a same-coded item of another firm out of the join.
		sql += " inner join tbl_item_mst im ON oi.c_code = im.c_code WHERE n_temp_orderNo = "
				+ tempOrderNo + " and oi.c_firm_code = im.c_firm_code ORDER BY n_item_row ";

		List<String[]> rows = App.db.getUserData(sql);

		// Rows come sorted by n_item_row and are renumbered 1..n here.
		for (int i = 0; i < rows.size(); i++)
			this.itemList.add(new CreditNoteItems(i + 1, rows.get(i)));
	}

	// methods

	public CreditNoteItems getItemAt(int nItemAt) {
		return this.itemList.get(nItemAt);
	}

	public void clearItems() {
		this.itemList.clear();
	}

	/**
	 * Removing shifts later items down; renumbering then makes rowNo equal position + 1, e.g.
	 * removing index 1 of rows 1, 2, 3 leaves rows 1, 2.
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
	 * Appends without touching rowNo; the caller must give the item the next row number.
	 */
	public void addItem(CreditNoteItems toAdd) {
		this.itemList.add(toAdd);
	}

	/**
	 * Replaces in place without renumbering, so toSet keeps whatever rowNo it carries.
	 */
	public void setItemAt(int nItemAt, CreditNoteItems toSet) {
		this.itemList.set(nItemAt, toSet);
	}

	public Integer getSize() {
		return this.itemList.size();
	}
}
