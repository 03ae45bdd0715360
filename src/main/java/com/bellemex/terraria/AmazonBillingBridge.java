/*
 * Static entry points that forward product listing and purchase calls to one shared AmazonBilling
 * instance. The billing field must be assigned before any call is made.
 */
package com.bellemex.terraria;

public class AmazonBillingBridge {
       public static AmazonBilling billing;
       
       
       public static String GetAllProducts()
       {
               return billing.GetJSONProductList();
       }
       
       public static void PurchaseEntitlement(String sku)
       {
               billing.PurchaseEntitlement(sku);
       }
       
       public static void PurchaseConsumable(String sku)
       {
               billing.PurchaseConsumable(sku);
       }
}
