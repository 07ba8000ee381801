/*
 * Holds verified purchases keyed by sku; a repeated sku replaces the earlier purchase, and an
 * unknown sku gives null.
 */
package com.dordedor.voodooknife.utills;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase>	purchases	= new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
