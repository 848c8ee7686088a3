/*
 * One credit-note line: an Item plus row number, quantity, rate, amount and scheme flag, built
 * fresh from an item or from a row of CreditNote's item query.
 */
package com.alrotia.classes;

import com.alrotia.engine.ToolBox;

public class CreditNoteItems {

	public Item item;
	public Integer rowNo, qty, looseQty, schemeQty;
	public boolean schFlag;
	public Double sRate, mrp;
	public Double amt;
	public Integer disc;
	public Integer reason = 0;

	public CreditNoteItems(Integer rowNo, Item item, boolean defSchState) {
		this.item = item;
		this.rowNo = rowNo;
		this.qty = 0;
		this.schemeQty = 0;
		this.looseQty = 0;
		this.disc = 0;
		this.reason = 0;
		this.sRate = item.sRate;
		this.amt = 0.0;
		this.schFlag = defSchState;
	}

	/**
	 * The rate is column 14 (n_original_rate), and the scheme flag is true when column 12
	 * (n_sch_qty) is 0.
	 */
	public CreditNoteItems(Integer rowNo, String[] trow) {
		this.item = new Item(trow, Item.FROM_ORDER_DET);
		this.rowNo = rowNo;
		this.qty = ToolBox.parseInt(trow[6]);
		this.schemeQty = 0;
		this.looseQty = 0;
		this.disc = 0;
		this.reason = 0;
		this.sRate = ToolBox.parseDouble(trow[14]);
		// calcAmt needs qty and sRate already set, so this call must stay after both.
		this.calcAmt();
		this.schFlag = ToolBox.parseInt(trow[12]) == 0;
	}

	/**
	 * Valid range is item rate minus rateEditPerc percent up to item rate; rate 100 with 10 gives
	 * 90..100, so 95 passes while 101 or 89 fails.
	 */
	public boolean rateInvalid(Double rateEditPerc) {
		Double minRate = this.item.sRate - this.item.sRate * rateEditPerc
				/ 100;
		Double maxRate = this.item.sRate;
		return (this.sRate.compareTo(maxRate) > 0 || this.sRate
				.compareTo(minRate) < 0);
	}

	public void calcAmt() {
		Double qty = ToolBox.parseDouble(this.qty + "");

		this.amt = ToolBox.parseDouble(ToolBox.adjustDecimals(
				(this.sRate * qty) + "", 2));
	}
	
	
}
