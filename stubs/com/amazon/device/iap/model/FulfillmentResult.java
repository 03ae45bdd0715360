/*
 * Stand-in for Amazon's in-app purchasing model (see com.amazon.device.iap.PurchasingService): what the app reports for a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
