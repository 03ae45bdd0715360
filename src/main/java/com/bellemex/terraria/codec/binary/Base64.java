package com.bellemex.terraria.codec.binary;

/**
 * Where the app keeps its Base64 codec; it hands on to commons-codec.
 */
public class Base64 {
	public static byte[] decodeBase64(String base64String) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
	}
}
