package com.calvotor.sgn.appmodulekit.iap;

public interface IAPDefinitionInterface {
	public String getBase64EncodedPublicKey();
}
