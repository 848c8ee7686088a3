/*
 * Builds a catalogue item from a database row in one of two column layouts, chosen by
 * FROM_ITEM_MST or FROM_ORDER_DET. Both paths fill prices, stock and sale limits, then derive a
 * stock label and colour: the raw count when App.showStock is on, otherwise NA, Low or Avl. The
 * display name is finally rebuilt by ToolBox.getItemName from the filled fields.
 */
package com.alrotia.classes;

import com.alrotia.engine.App;
import com.alrotia.engine.ToolBox;

public class Item {
	/**
	 * Layout selectors for the constructor; any other value leaves every field null.
	 */
	public static final int FROM_ITEM_MST = 1, FROM_ORDER_DET = 2;

	public String name;
	public String code;
	public String pack;
	public String mfacName;
	public String mfacCode;
	public Double mrp;
	public Double sRate;
	public String tax;
	public String retMargin;
	public String minSaleQty;
	public String maxSaleQty;
	public String scheme;
	public Integer stk;
	public Integer minStock;
	public String qtyPerBox;
	public String itemContent;
	public String stkStatus;
	public String stkColor;
	public String firmCode;
	public String imgLink;
	public String discRate, maxDisc,dpco;

	// favourite
	public String favCount;
	public String favQty;

	public Item(String[] trow, int itemFrom) {
		if (itemFrom == FROM_ITEM_MST) {
			this.name = trow[0];
			this.code = trow[1];
			this.pack = trow[2];
			this.mfacName = trow[3];
			this.mfacCode = trow[4];
			this.sRate = ToolBox.parseDouble(trow[5]);
			this.mrp = ToolBox.parseDouble(trow[6]);
			this.retMargin = trow[7];
			this.scheme = trow[8];
			this.stk = ToolBox.parseInt(trow[9]);
			this.minStock = ToolBox.parseInt(trow[10]);
			this.tax = trow[11];
			this.itemContent = trow[12];
			this.firmCode = trow[13];
			this.qtyPerBox = trow[14];
			this.imgLink = trow[15];
			this.discRate = trow[16];
			this.maxDisc = trow[17];
			this.minSaleQty = trow[18];
			this.maxSaleQty = trow[19];
			// dpco comes from column 22, after the favourite columns 20 and 21, so master rows
			// need at least 23 columns.
			this.dpco = trow[22];
			// stock status
			this.stkStatus = this.stk + "";
			this.stkColor = "#000000";
			if (!App.showStock) {
				// Low means at or below half of minStock by integer division: minStock 10 gives 5,
				// so stock 0 is NA, 4 is Low and 6 is Avl; minStock 7 gives 3.
				if (this.stk <= 0) {
					this.stkStatus = "NA";
					this.stkColor = "#FF0000";
				} else if (this.stk <= (this.minStock / 2)) {
					this.stkStatus = "Low";
					this.stkColor = "#FC7106";
				} else {
					this.stkStatus = "Avl";
					this.stkColor = "#179019";
				}
			}

			// Must run after the fields above are set, since getItemName receives the whole item.
			this.name = ToolBox.getItemName(this);

			if (trow.length == 18)
				return;

			this.favCount = trow[20];
			this.favQty = trow[21];

		} else if (itemFrom == FROM_ORDER_DET) {
			// Order-detail layout: code and name swap places relative to the master layout, and
			// mrp, rate and stock come from the joined master columns 5, 7 and 9.
			this.name = trow[1];
			this.code = trow[0];
			this.pack = trow[2];
			this.mfacName = "";
			this.mfacCode = "";
			this.qtyPerBox = "";
			this.imgLink = "";
			this.mrp = ToolBox.parseDouble(trow[5]);
			this.sRate = ToolBox.parseDouble(trow[7]);
			this.retMargin = "";
			this.scheme = trow[4];
			this.stk = ToolBox.parseInt(trow[9]);
			this.minStock = ToolBox.parseInt(trow[10]);
			this.tax = trow[8];
			this.itemContent = "";
			this.firmCode = trow[11];
			this.minSaleQty = trow[18];
			this.maxSaleQty = trow[19];
			// discRate and maxDisc are columns 20 and 21; dpco is not read in this layout and
			// stays null.
			this.discRate = trow[20];
			this.maxDisc = trow[21];
			// stock status
			this.stkStatus = this.stk + "";
			this.stkColor = "#000000";
			if (!App.showStock) {
				if (this.stk <= 0) {
					this.stkStatus = "NA";
					this.stkColor = "#FF0000";
				} else if (this.stk <= (this.minStock / 2)) {
					this.stkStatus = "Low";
					this.stkColor = "#FC7106";
				} else {
					this.stkStatus = "Avl";
					this.stkColor = "#179019";
				}
			}

			this.name = ToolBox.getItemName(this);

			// Order rows carry no favourite data, so both are empty rather than null.
			this.favCount = "";
			this.favQty = "";

		}

	}
}
