/*
 * Stand-in for Amazon's in-app purchasing service, which only talks to the Amazon Appstore app and
 * can't run here. A billing service is not rebuilt: this one answers each request later, on the main
 * looper, through the registered listener. Its products come from catalog.json beside this file. A
 * purchase answers unpaid (FAILED) unless a test's own call to setPaid(true) says otherwise.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /** This stand-in is a sandbox: nothing is ever charged. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static boolean paid = false;
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static Map<String, Product> catalog;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** A test's own call: purchases are paid from now on, or unpaid again. */
    public static void setPaid(boolean paidPurchases) {
        paid = paidPurchases;
    }

    /** A test's own call: the store forgets the receipts it holds and the fulfillments it heard. */
    public static void reset() {
        receipts.clear();
        fulfillments.clear();
        paid = false;
    }

    /** What the app reported, by receipt id. */
    public static Map<String, FulfillmentResult> fulfillments() {
        return new HashMap<>(fulfillments);
    }

    public static RequestId getUserData() {
        return answer(() -> listener.onUserDataResponse(new UserDataResponse(
                UserDataResponse.RequestStatus.SUCCESSFUL, new UserData("stand-in-user", "US"))));
    }

    public static RequestId getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        Map<String, Product> catalog = catalog();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                products.put(sku, catalog.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        return answer(() -> listener.onProductDataResponse(new ProductDataResponse(
                ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final List<Receipt> held = new ArrayList<>(receipts);
        return answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, held, false)));
    }

    public static RequestId purchase(final String sku) {
        Product product = catalog().get(sku);
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        Receipt receipt = null;
        if (!paid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (product.getProductType() == ProductType.ENTITLED && holds(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), false);
            receipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(status, receipt);
        return answer(() -> listener.onPurchaseResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }

    private static boolean holds(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private static RequestId answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
        return new RequestId();
    }

    /** Read from catalog.json once, at the first request that needs it. */
    private static Map<String, Product> catalog() {
        if (catalog != null) {
            return catalog;
        }
        Map<String, Product> products = new HashMap<>();
        try (InputStream in = PurchasingService.class.getResourceAsStream("catalog.json")) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("products");
            for (Iterator<String> skus = json.keys(); skus.hasNext(); ) {
                String sku = skus.next();
                JSONObject item = json.getJSONObject(sku);
                products.put(sku, new Product(sku, ProductType.valueOf(item.getString("type")),
                        item.getString("description"), item.getString("price"), item.getString("title")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in store's catalog can't be read", e);
        }
        catalog = products;
        return catalog;
    }
}
