/*
 * Plain customer record, filled either by fixed positions from a 17-column query row or with empty
 * defaults.
 */
package com.alrotia.classes;

public class Customer {
	public String code;	
	public String name;
	public String addr1, addr2, addr3;
	public String city, discPerc, chemRemark, shipCode;
	public String smanCode, routeCode, areaCode, custCatCode;
	public String crDays;
	public String phone, multisearch;
	public Integer lock;	
	public boolean orderExists;

	public Customer(String[] trow) {
		this.code = trow[0];
		this.name = trow[1];
		this.addr1 = trow[2];
		this.addr2 = trow[3];
		this.addr3 = trow[4];
		this.city = trow[5];
		this.smanCode = trow[6];
		this.routeCode = trow[7];
		this.areaCode = trow[8];
		this.discPerc = trow[9];
		this.crDays = trow[10];
		this.phone = trow[11];
		// shipCode is not in the row; it starts empty and Order's database loader overwrites it.
		this.shipCode = "";
		// Integer.parseInt throws NumberFormatException if column 12 is empty or not a whole
		// number.
		this.lock = Integer.parseInt(trow[12]);
		// Any value other than exactly "0", empty text included, marks an existing order.
		this.orderExists = !(trow[13].equals("0"));
		this.chemRemark = trow[14];
		this.multisearch = trow[15];
		this.custCatCode = trow[16];
		
	}
	/**
	 * custCatCode is not set here and stays null, unlike the other text fields.
	 */
	public Customer() {
		this.code = "";
		this.name = "";
		this.addr1 = "";
		this.addr2 = "";
		this.addr3 = "";
		this.city = "";
		this.smanCode = "";
		this.routeCode = "";
		this.areaCode = "";
		this.discPerc = "";
		this.crDays = "";
		this.phone = "";
		this.shipCode = "";
		this.chemRemark = "";
		this.lock = 0;
		this.orderExists = false;
		this.multisearch = "";
	}

}
