package com.alrotia.classes;

import android.util.Log;

import com.alrotia.engine.ToolBox;

/**
 * One order line. amt holds qty times sRate after calcAmt.
 */
public class OrderItem {

	public Item item;
	public Integer rowNo, qty;
	public boolean schFlag;
	public Double sRate;
	public Double amt;

	public OrderItem(Integer rowNo, Item item, boolean defSchState) {
		this.item = item;
		this.rowNo = rowNo;
		this.qty = 0;
		this.sRate = item.sRate;
		this.amt = 0.0;
		this.schFlag = defSchState;
	}

	/**
	 * Same column layout as CreditNoteItems: 6 is the quantity, 15 is the row's rate, 3 is the
	 * scheme flag ("0" when the scheme applies, as DB.insertOrder stores it).
	 */
	public OrderItem(Integer rowNo, String[] trow) {
		this.item = new Item(trow, Item.FROM_ORDER_DET);

		this.rowNo = rowNo;
		this.qty = ToolBox.parseInt(trow[6]);

		this.sRate = ToolBox.parseDouble(trow[15]);
		this.calcAmt();
		this.schFlag = ToolBox.parseInt(trow[3]) == 0;
	}

	/**
	 * For example, item rate 100 with 10% allows 90 to 100.
	 */
	public boolean rateInvalid(Double rateEditPerc) {
		Double minRate = this.item.sRate - this.item.sRate * rateEditPerc / 100;
		Double maxRate = this.item.sRate;
		return (this.sRate.compareTo(maxRate) > 0 || this.sRate
				.compareTo(minRate) < 0);
	}

	public void calcAmt() {
		Double qty = ToolBox.parseDouble(this.qty + "");

		this.amt = ToolBox.parseDouble(ToolBox.adjustDecimals(
				(this.sRate * qty) + "", 2));
	}
	
	/**
	 * Qty must be numeric text or Double.parseDouble throws. For example, with min 5, 10 passes
	 * while 12 and 3 fail.
	 */
	public boolean minAndMaxQtyCheck(String Qty) {
			
		Double qty = Double.parseDouble(Qty);
		Double minQty = ToolBox.parseDouble(this.item.minSaleQty);
		Double maxQty = ToolBox.parseDouble(this.item.maxSaleQty);
		
		Log.e("minAndMaxQtyCheck", "min :" + minQty + " max :" + maxQty + "  Qty" + Qty);
		
		// quantity must be a multiple of the minimum sale quantity
		if (minQty > 0) {			
			if (qty < minQty || qty % minQty > 0)
				return false;
		}
		// A max of zero or less means there is no upper limit.
		if (maxQty > 0 && qty > maxQty)
			return false;
		
		return true;
	}
}
