/*
 * Stand-in for Amazon's in-app purchasing model (see com.amazon.device.iap.PurchasingService): one product of the store's catalog.
 */
package com.amazon.device.iap.model;

/**
 * Holds one catalog entry's fields, fixed at construction; the price is kept as text.
 */
public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String description;
    private final String price;
    private final String title;

    public Product(String sku, ProductType productType, String description, String price, String title) {
        this.sku = sku;
        this.productType = productType;
        this.description = description;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
