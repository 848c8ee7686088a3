/*
 * Single-method callback contract; implementers react in onEnabled, which takes no arguments and
 * returns nothing.
 */
package com.alrotia.callback;

public interface LocationServicesEnabledCallBack {
	public void onEnabled();
}
