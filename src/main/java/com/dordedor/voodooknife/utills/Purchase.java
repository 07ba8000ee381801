/*
 * Keeps only the productId from a purchase's JSON; the constructor throws JSONException if it is
 * missing or the text isn't JSON.
 */
package com.dordedor.voodooknife.utills;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String	sku;

	Purchase(String purchaseData) throws JSONException {
		sku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
