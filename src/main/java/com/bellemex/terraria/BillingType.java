/*
 * Product kinds that are written as the "type" field of the product JSON.
 */
package com.bellemex.terraria;

public enum BillingType {
	CONSUMABLE,
	ENTITLEMENT,
	SUBSCRIPTION
}
