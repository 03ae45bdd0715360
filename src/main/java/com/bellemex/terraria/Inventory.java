package com.bellemex.terraria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The products and receipts that the store reported, and the fulfillment status of each handled
 * receipt. Statuses are kept in the activity's preferences, so a restarted app does not fulfill a
 * receipt twice.
 */
public class Inventory {
	private SharedPreferences preferences;
	private HashMap<String, Product> products = new HashMap<String, Product>();
	private ArrayList<Receipt> receipts = new ArrayList<Receipt>();
	private HashMap<String, String> statuses = new HashMap<String, String>();

	public Inventory(Activity a) {
		preferences = a.getSharedPreferences("Inventory", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> status : preferences.getAll().entrySet()) {
			statuses.put(status.getKey(), String.valueOf(status.getValue()));
		}
	}

	public Product getProduct(String sku) {
		return products.get(sku);
	}

	public void AddProduct(Product product) {
		products.put(product.getSku(), product);
	}

	public void ResetProducts() {
		products.clear();
	}

	public void AddReceipt(Receipt receipt) {
		receipts.add(receipt);
	}

	public void ResetReceipts() {
		receipts.clear();
	}

	public boolean OwnsSku(String sku) {
		for (Receipt receipt : receipts) {
			if (receipt.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a receipt with a status, whether it was fulfilled or found unavailable.
	 */
	public boolean IsFulfilled(String receiptId) {
		return statuses.containsKey(receiptId);
	}

	public void MarkFulfilled(String receiptId) {
		statuses.put(receiptId, FulfillmentResult.FULFILLED.toString());
	}

	public void MarkUnavailable(String receiptId) {
		statuses.put(receiptId, FulfillmentResult.UNAVAILABLE.toString());
	}

	public void SaveFulfillmentStatuses() {
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, String> status : statuses.entrySet()) {
			editor.putString(status.getKey(), status.getValue());
		}
		editor.commit();
	}
}
