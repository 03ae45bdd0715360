package com.bellemex.terraria;

/**
 * The Java half of the engine bridge. The engine's native library implements these, so that the
 * Java side can tell it of purchases and of Google sign-in.
 */
public class OctarineBridge {
	public static native void nativeOnPurchase(String sku);

	public static native void nativeGoogleLoggedInEvent();
}
