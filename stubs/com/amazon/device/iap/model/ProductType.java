/*
 * Stand-in for Amazon's in-app purchasing model (see com.amazon.device.iap.PurchasingService): the kinds of product the store sells.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
