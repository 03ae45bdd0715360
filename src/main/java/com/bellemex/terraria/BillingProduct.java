/*
 * Holds the product fields sent to native code and serializes them with ToJson into an object with
 * the keys sku, description, type, price, title and owned. toString returns that JSON text.
 */
package com.bellemex.terraria;

import android.util.Log;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingProduct {
       public static final String TAG = "com.example.terraria.billing";
       private String sku;
       private String price;
       private String description;
       private String title;
       private BillingType type;
       private boolean isOwned;
       
       private Product product;
       
       public BillingProduct(String sku, String description, BillingType type, String price, String title, boolean isOwned) {
               this.sku = sku;
               this.description = description;
               this.type = type;
               this.price = price;
               this.title = title;
               this.isOwned = isOwned;
       }

       @Override
       public String toString() {
               return this.ToJson().toString();
       }       
       
       public JSONObject ToJson() {
               JSONObject jo = new JSONObject();
               
               try {
                       jo.put("sku", this.sku);
                       jo.put("description", this.description);
                       // An enum's toString gives its constant name, for example "ENTITLEMENT".
                       jo.put("type", this.type.toString());
                       jo.put("price", this.price);
                       jo.put("title", this.title);
                       jo.put("owned", this.isOwned);
               } catch(JSONException jx) {
                       // Keys put before the exception stay in the returned object, and callers
                       // still receive a non-null JSONObject.
                       Log.d(TAG, "Could not parse product to JSON: " + jx.getMessage());
               }
               
               return jo;
       }
}
