/*
 * Drives purchases from the static AmazonBillingBridge through AmazonBilling, which
 * OctarineActivity builds from the skus resource, to the engine, whose received skus are read from
 * ShadowOctarineBridge.purchases. Store answers arrive on the main looper, so a test idles after
 * each request before it asserts. Fulfillment results are read back from
 * PurchasingService.fulfillments, and owned flags from the JSON that GetAllProducts returns.
 */
package com.bellemex.terraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ShadowOctarineBridge;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private OctarineActivity activity;

	@Before
	public void startTheGame() {
		// Reset before the activity is built, so that whatever its billing asks of the store
		// during setup and the idle that follows starts from clean store state and an empty
		// purchase list.
		PurchasingService.reset();
		ShadowOctarineBridge.purchases.clear();
		activity = Robolectric.buildActivity(OctarineActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scans the GetAllProducts array for the object with a matching sku and returns null when none
	 * matches, so an unknown sku fails with a NullPointerException on the getter that follows
	 * rather than with an assertion.
	 */
	private static JSONObject product(String sku) throws Exception {
		JSONArray products = new JSONArray(AmazonBillingBridge.GetAllProducts());
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString("sku").equals(sku)) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The tests compare this to ordered lists such as FULFILLED, FULFILLED, so they depend on the
	 * iteration order of the fulfillments map.
	 */
	private static List<FulfillmentResult> fulfillments() {
		return new ArrayList<FulfillmentResult>(PurchasingService.fulfillments().values());
	}

	@Test
	public void productListHasTheStoresProductsWithTheirTypes() throws Exception {
		assertEquals(3, new JSONArray(AmazonBillingBridge.GetAllProducts()).length());
		JSONObject entitlement = product("item.entitlement");
		assertEquals("ENTITLEMENT", entitlement.getString("type"));
		assertEquals("$4.99", entitlement.getString("price"));
		assertEquals("Full game", entitlement.getString("title"));
		assertEquals("Unlocks the full game", entitlement.getString("description"));
		assertFalse(entitlement.getBoolean("owned"));
		assertEquals("SUBSCRIPTION", product("item.subscription").getString("type"));
		assertEquals("CONSUMABLE", product("item.consumable").getString("type"));
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception {
		// Without setPaid(true) the purchase does not complete, so no sku reaches the engine and
		// the product stays unowned.
		AmazonBillingBridge.PurchaseEntitlement("item.entitlement");
		idle();
		assertEquals(Collections.emptyList(), ShadowOctarineBridge.purchases);
		assertFalse(product("item.entitlement").getBoolean("owned"));
	}

	@Test
	public void paidPurchaseIsFulfilledOnceEvenAfterARestart() throws Exception {
		PurchasingService.setPaid(true);
		AmazonBillingBridge.PurchaseEntitlement("item.entitlement");
		AmazonBillingBridge.PurchaseConsumable("item.consumable");
		idle();
		assertEquals(Arrays.asList("item.entitlement", "item.consumable"), ShadowOctarineBridge.purchases);
		assertEquals(Arrays.asList(FulfillmentResult.FULFILLED, FulfillmentResult.FULFILLED), fulfillments());
		assertTrue(product("item.entitlement").getBoolean("owned"));

		// The purchases are asked for again and a new AmazonBilling is built on the same activity,
		// so the store reports both receipts once more. The count staying at two shows that
		// neither was passed to the engine a second time, because their fulfillment statuses were
		// saved to preferences.
		AmazonBillingBridge.billing.RetrievePurchases();
		AmazonBillingBridge.billing = new AmazonBilling(activity, new ArrayList<String>(Arrays.asList("item.entitlement", "item.consumable")));
		idle();
		assertEquals(2, ShadowOctarineBridge.purchases.size());
		assertTrue(product("item.entitlement").getBoolean("owned"));
	}

	@Test
	public void receiptOutsideTheSkuListIsUnavailable() {
		PurchasingService.setPaid(true);
		// This billing knows only the consumable sku, so a paid purchase of the entitlement
		// reaches the engine as "FAILED" and the store is told UNAVAILABLE.
		AmazonBillingBridge.billing = new AmazonBilling(activity, new ArrayList<String>(Arrays.asList("item.consumable")));
		idle();
		AmazonBillingBridge.PurchaseEntitlement("item.entitlement");
		idle();
		assertEquals(Arrays.asList("FAILED"), ShadowOctarineBridge.purchases);
		assertEquals(Arrays.asList(FulfillmentResult.UNAVAILABLE), fulfillments());
	}

	@Test
	public void purchaseUpdatesSkipCanceledReceiptsAndReplaceTheStoredOnes() throws Exception {
		// The listener is called directly on the test thread, so its handling runs at once and
		// needs no idle; the canceled receipt r1 grants nothing while r2 is stored and passed to
		// the engine.
		AmazonPurchasingListener listener = AmazonBillingBridge.billing.amazonListener;
		Receipt canceled = new Receipt("r1", "item.entitlement", ProductType.ENTITLED, true);
		Receipt consumable = new Receipt("r2", "item.consumable", ProductType.CONSUMABLE, false);
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Arrays.asList(canceled, consumable), false));
		assertFalse(product("item.entitlement").getBoolean("owned"));
		assertTrue(product("item.consumable").getBoolean("owned"));
		assertEquals(Arrays.asList("item.consumable"), ShadowOctarineBridge.purchases);

		// A successful response with no receipts replaces the stored ones, so ownership follows
		// only the latest response and the consumable is no longer owned.
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Collections.<Receipt>emptyList(), false));
		assertFalse(product("item.consumable").getBoolean("owned"));
	}
}
