/*
 * Wraps the Amazon In-App Purchasing service for the game. The constructor builds the sku set, the
 * listener and the Inventory, registers the listener, and fires the user-data, product-data and
 * purchase-updates requests. Each request returns at once, and its result arrives later in
 * AmazonPurchasingListener, which fills the shared inventory and calls Fulfill for receipts not
 * yet fulfilled. GetJSONProductList turns the inventory's products for the requested skus into a
 * JSON array string. Fulfill records each receipt's outcome, tells native code through
 * OctarineBridge and reports the fulfillment result back to Amazon.
 */
package com.bellemex.terraria;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class AmazonBilling {
       public static final String TAG = "Octarine";
       public Inventory inventory;
       AmazonPurchasingListener amazonListener;
       /**
        * Passed to getPurchaseUpdates, where true asks for the full purchase history rather than
        * only changes. The listener also reads it to decide whether to clear inventory products
        * and receipts before refilling them. It starts true and nothing in this class changes it.
        */
       public boolean Reset = true;
       /**
        * A HashSet copy of the constructor list, so duplicate skus collapse. It limits both which
        * products are queried and which receipts Fulfill accepts.
        */
       Set<String> skuSet;
       
       public AmazonBilling(Activity a, ArrayList<String> skus) {               
               skuSet = new HashSet<String>(skus);
               amazonListener = new AmazonPurchasingListener(this);
               // Inventory is created before setupBillingService because the responses to its
               // requests are handled by the listener, which writes into billing.inventory.
               inventory = new Inventory(a);

               setupBillingService(a);
       }

                /**
                 * Sets up a Amazon Service request for the app. We register a new PurchasingListener
                 * and query for the app data.
                 */
       private void setupBillingService(Activity a) {                
               Log.d(TAG, "[Billing][AmazonBilling] Setting up Amazon PurchasingListener");
               // The listener is registered before any request, so each response has a receiver.
               PurchasingService.registerListener(a, amazonListener);      

               Log.d(TAG, "[BILLING]Amazon sandbox mode is: " + PurchasingService.IS_SANDBOX_MODE);
              
               // These three calls only queue requests and return RequestIds. Their results reach
               // the listener's callbacks later, in no order guaranteed by this code.
               GetUserData();
               RetrieveProducts();
               RetrievePurchases();
       }

                /**
                 * Queries the Amazon Appstore for information about the product list.
                 */
       public void RetrieveProducts()
       {
       Log.d(TAG, "[Billing][AmazonBilling] Retrieving product data"); 

       PurchasingService.getProductData(skuSet);

       }

                /**
                 * Requests the latest information from Amazon Appstore about purchases.
                 */
       public void RetrievePurchases()
       {
       Log.d(TAG, "[Billing][AmazonBilling] Getting purchasing updates");

       PurchasingService.getPurchaseUpdates(Reset);
       }

                /**
                 * Gets user data, specifically the Amazon user id and marketplace currently in use
                 */
       private void GetUserData()
       {
       Log.d(TAG, "[Billing][AmazonBilling] Getting user data");
       PurchasingService.getUserData();
       }
       
       public ArrayList<Product> GetAllProducts()
       {
                       // Callers get an empty list rather than null.
                       if(skuSet == null) {
                               Log.d(TAG, "[Billing][AmazonBilling] skuSet == null");
                               return new ArrayList<Product>();
                       } else {
                               Log.d(TAG, "[Billing][AmazonBilling] GetAllProducts()");
                               ArrayList<Product> result = new ArrayList<Product>();
                               // A sku for which the inventory returns null is left out, so the
                               // result can be shorter than skuSet. The order follows HashSet
                               // iteration, not the constructor list.
                               for (String id : skuSet)
                               {               Product p = inventory.getProduct(id);
                       if(p!=null) {
                               result.add(p);
                       }
               }
               return result;
           }
       }
       
       public String GetJSONProductList() {
               Log.d(TAG, "[Billing][AmazonBilling] GetJSONProductList()");
               ArrayList<Product > productList = GetAllProducts();
               JSONArray productJsonArray = new JSONArray();
               for(Product product: productList) {
                       // Ownership is read from the inventory at call time, so the JSON reflects
                       // whatever receipts have arrived so far.
                       boolean isOwned = OwnsSku(product.getSku());
                       BillingProduct billingProduct = GetAmazonBillingProduct(product, isOwned);
                       productJsonArray.put(billingProduct.ToJson());
               }
               Log.d(TAG, "Parsed products to JSON: " + productJsonArray.toString());
               return productJsonArray.toString();
       }

       private static BillingProduct GetAmazonBillingProduct(Product product, boolean isOwned) {
               Log.d(TAG, "[Billing][AmazonBilling] GetAmazonBillingProduct()");
               // ENTITLED maps to ENTITLEMENT and SUBSCRIPTION to SUBSCRIPTION. Any other type,
               // CONSUMABLE included, stays CONSUMABLE.
               BillingType type = BillingType.CONSUMABLE;
               if (product.getProductType() == ProductType.ENTITLED) {
                       type = BillingType.ENTITLEMENT;
               } else if (product.getProductType() == ProductType.SUBSCRIPTION) {
                       type = BillingType.SUBSCRIPTION;
               }

               BillingProduct billingProduct = new BillingProduct(
                               product.getSku(),
                               product.getDescription(),
                               type,
                               product.getPrice(),
                               product.getTitle(),
                               isOwned);

               return billingProduct;
       }
       
       
       /**
        * Only queues the purchase. The result comes to onPurchaseResponse, which then requests
        * purchase updates, and the receipt is fulfilled there.
        */
       public void PurchaseEntitlement(String sku) {
               RequestId purchase = PurchasingService.purchase(sku);
               Log.d(TAG, "[Billing][AmazonBilling] Purchasing: " + sku + " (" + purchase + ")");
       }

       /**
        * This does the same as PurchaseEntitlement; the product type plays no part in the request.
        */
       public void PurchaseConsumable(String sku) {
               RequestId requestId = PurchasingService.purchase(sku);
               Log.d(TAG, "[Billing][AmazonBilling] Purchasing: " + sku + " (" + requestId + ")");
       }
       
                /**
                 * Returns 'true' if the user owns the sku
                 */
               public boolean OwnsSku(final String sku)
               {       
                       boolean result = false;
                       // If there is no inventory, the sku is reported as not owned.
                       if(this.inventory == null)
                       {       Log.d(TAG, "[Billing][AmazonBilling] OwnsSku2 ("+ sku +") == " + Boolean.toString(result));
                               result = false;
                       } else {
                               result = this.inventory.OwnsSku(sku);
                               Log.d(TAG, "[Billing][AmazonBilling] OwnsSku1 ("+ sku +") == " + Boolean.toString(result));
                       }

                       return result;
               }

               /**
                * Called by the listener for each uncanceled receipt that the inventory does not
                * report as fulfilled.
                */
               public void Fulfill(Receipt receipt) {

                               /*
                                 * Only SKUs requested by this app are fulfilled; any other
                                 * receipt is reported as unavailable.
                                 */
                       if (skuSet.contains(receipt.getSku())) {
                               Log.d(TAG, "[Billing][AmazonBilling] Fulfill SUCCESS");
                               // The receipt is marked in the inventory before Amazon is told, so
                               // a later purchase-updates pass can see its status.
                               inventory.MarkFulfilled(receipt.getReceiptId());
                               // Native code receives the sku on success and the literal "FAILED"
                               // in the other branch.
                               OctarineBridge.nativeOnPurchase(receipt.getSku());
                               PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                       } else {
                               Log.d(TAG, "[Billing][AmazonBilling] Fulfill FAIL");
                               inventory.MarkUnavailable(receipt.getReceiptId());
                               OctarineBridge.nativeOnPurchase("FAILED");
                               PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                       }
                       // Runs after either branch, so the status just recorded is saved whichever
                       // way the receipt went.
                       inventory.SaveFulfillmentStatuses();
       }



}
