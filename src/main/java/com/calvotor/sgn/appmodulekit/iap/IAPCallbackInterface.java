/*
 * Receives InAppPurchase's billing events: the setup outcome, the encoded product list, and
 * purchase success or failure.
 */
package com.calvotor.sgn.appmodulekit.iap;

public interface IAPCallbackInterface {
	void onSetupFinished();
	void onSetupFailed(int response, String message);
	void onUpdatedProductList(String itemlist);
	void onPurchaseSuccess(String payloadContents);
	void onPurchaseFailure(String payloadContents);
}
