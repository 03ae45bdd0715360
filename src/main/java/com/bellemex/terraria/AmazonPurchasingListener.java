/*
 * Receives the asynchronous responses to the requests AmazonBilling makes and writes the results
 * into the parent's inventory. A user-data response stores the user ID and marketplace. A
 * product-data response optionally clears products and then adds each returned product. A purchase
 * response logs its status and always asks for purchase updates. A purchase-updates response
 * optionally clears receipts, stores each uncanceled receipt, fulfills those not yet fulfilled,
 * and asks for the next page while more remain. A new purchase is therefore fulfilled only after
 * this round trip through purchase updates, not in onPurchaseResponse itself.
 */
package com.bellemex.terraria;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Map;

public class AmazonPurchasingListener implements PurchasingListener {
       /**
        * Set once in the constructor. Its public inventory and Reset fields are read and written
        * directly.
        */
       private AmazonBilling billing;
       
                /*
                 * ID of the user signed into the Amazon Appstore, set on a successful
                 * user data response.
                 */
               private String currentUserId = null;
                /*
                 * Marketplace of the current user, set on a successful user data response.
                 */
               private String currentMarketplace = null;

               public AmazonPurchasingListener(AmazonBilling parent) {
                       Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Setting up Amazon purchase listener");
                       billing = parent;
               }

                @Override
                public void onUserDataResponse(final UserDataResponse response) {
                        Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Received user data response");

                        final UserDataResponse.RequestStatus status = response.getRequestStatus();
                        // Only the SUCCESSFUL case changes the stored fields. The other statuses
                        // leave them at their previous values, which are null until a success
                        // arrives.
                        switch(status) {
                        case SUCCESSFUL:
                                this.currentUserId = response.getUserData().getUserId();
                                this.currentMarketplace = response.getUserData().getMarketplace();
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Retrieved user data!");  
                                break;

                        case FAILED:
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Could not retrieve user data");
                                break;
                        case NOT_SUPPORTED:
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Getting user data failed!");
                                break;
                        }
                }

                @Override
                /**
                 * This iterates over response returned after retrieving product data and
                 * prints the name, product type, SKU, price, and description of each product
                 * to logcat.
                 */
                public void onProductDataResponse(final ProductDataResponse response){
                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Received product data response");

                        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

                // There is no NOT_SUPPORTED case, so that status adds nothing to the inventory.
                switch (status) {
                        case SUCCESSFUL:
                                // With Reset true, each successful response replaces the product
                                // list instead of adding to it. With false, products from every
                                // response build up in the inventory.
                                if(billing.Reset) {
                                        billing.inventory.ResetProducts();
                                }
                                    
                                /*
                                 * Log the SKUs that are unavailable.
                                 */
                                for (final String s : response.getUnavailableSkus()) {
                                        Log.v(AmazonBilling.TAG, "Unavailable SKU:" + s);
                                 }

                                final Map<String, Product> products = response.getProductData();
                                 // An empty map is only logged; after a reset the inventory is
                                 // then left with no products.
                                 if (products.isEmpty()) {
                                        Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] No products available in the Amazon Appstore");
                                 }
                                 for (final String key : products.keySet()) {
                                        final Product product = products.get(key);
                                        billing.inventory.AddProduct(product);

                                        Log.v(AmazonBilling.TAG, String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", 
                                                        product.getTitle(),  product.getProductType(),
                                                        product.getSku(), product.getPrice(), product.getDescription()));
                                 }
                                 break;

                        case FAILED:
                                 Log.v(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] ProductDataRequestStatus: FAILED");
                                 break;
                        }
                }

                @Override
                /**
                 * Called with the result of a call to {@link PurchasingService#purchase(String)}.
                 */
                public void onPurchaseResponse(final PurchaseResponse response) {
                        Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Received purchase response");

                        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

                        // Statuses not listed are ignored, and the purchase-updates request after
                        // the switch runs for every status, failures included.
                        switch(status) {
                        case SUCCESSFUL:
                                // This only logs; no inventory change or fulfillment happens on
                                // this path.
                                HandleSuccessfulPurchase(response);
                                break;
                        case ALREADY_PURCHASED:
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] You already own this item");
                                break;
                        case INVALID_SKU:
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] This sku is not valid");
                                break;
                        case FAILED:
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] onPurchaseResponse: Failed: Maybe you're not logged into the Amazon Store?");
                                break;
                        }
                        // Fulfillment happens when the purchase updates come in
                        billing.RetrievePurchases();
                }

                @Override
                /**
                 * Called with the result of a call to
                 * {@link PurchasingService#getPurchaseUpdates(boolean)}.
                 * Stores the receipts and fulfills those that are not fulfilled yet.
                 */
                public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
                    Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Received purchase updates response");

                        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

                        switch(status) {
                        case SUCCESSFUL:
                                // Receipts are cleared only when the response succeeded, so a
                                // failed request keeps the previous receipts.
                                if(billing.Reset) {
                                        billing.inventory.ResetReceipts();
                                }
                                
                                // Canceled receipts are neither stored nor fulfilled in this pass.
                                for (final Receipt receipt : response.getReceipts()) {
                                        if (!receipt.isCanceled()) {
                                                /* Store the receipt in the inventory. */
                                                billing.inventory.AddReceipt(receipt);
                                                    
                                                    
                                                /* Fulfill receipts that have not been fulfilled yet. */
                                                    
                                                if(!billing.inventory.IsFulfilled(receipt.getReceiptId())) {
                                                        Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Found unfulfilled receipt");
                                                        // Fulfill chooses between fulfilled and unavailable
                                                        // by whether the sku is in the requested set.
                                                        billing.Fulfill(receipt);
                                                }
                                        }
                                 }
                                 // Each further page arrives as a new call to this method, so
                                 // pages are handled one callback at a time.
                                 if (response.hasMore()) {
                                        /* Request the next batch of purchase updates. */
                                        PurchasingService.getPurchaseUpdates(billing.Reset);
                                 }
                                 break;
                        // There is no NOT_SUPPORTED case, so that status leaves the receipts
                        // untouched.
                        case FAILED:
                                Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Failed: Could not get purchase history.");
                                break;
                        }
                }

                private void HandleSuccessfulPurchase(PurchaseResponse response)
                {
                    Receipt receipt = response.getReceipt();
                    // All three product types log the same line; any other value does nothing.
                    switch (receipt.getProductType()){
                        case ENTITLED:
                        case CONSUMABLE:
                        case SUBSCRIPTION:
                            Log.d(AmazonBilling.TAG, "[Billing][AmazonPurchaseListener] Made a successful purchase: " + receipt.getSku());
                            break;

                    }            
                }
}
