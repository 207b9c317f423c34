/*
 * Keeps the base64 public key in a static field shared by all instances; while it stays empty,
 * InAppPurchase.IabSetup skips billing setup.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.iap.IAPDefinitionInterface;

public class IAPDefinition 
	implements IAPDefinitionInterface {

	public static String s_base64encodedpublickey = "";
	
	@Override
	public String getBase64EncodedPublicKey() {
		return s_base64encodedpublickey;
	}
	
	public static void
	setBase64encodedpublickey( String key_str ) {
		s_base64encodedpublickey = key_str;
	}

}
