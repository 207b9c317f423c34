/*
 * Forwards billing events to a Unity scene object by sending named messages through
 * UnityPlayer.UnitySendMessage. setRecieverClass must run first. It records the target object name
 * and one method name per event, and each callback passes its payload string to the matching
 * method.
 */
package com.calvotor.sgn.appmodulekit.iap;

import com.calvotor.sgn.appmodulekit.debug.DebugLog;
import com.unity3d.player.UnityPlayer;

public class IAPCallbackUnity implements IAPCallbackInterface {
	
	private static String TAG="Unity:IAP";

	private String mUnityObserver;
	private String mCbSetupFinished;
	private String mCbSetupFailed;
	private String mCbUpdateProductList;
	private String mCbPurchaseSuccess;
	private String mCbPurchaseFailure;
	private String mCbPurchaseRestore;
	private String mCbPurchaseDeferred;

	public void 
	setRecieverClass(
			String observer_class, 
			String cbSetupFinished, 
			String cbSetupFailed, 
			String cbUpdateProductList, 
			String cbPurchaseSuccess, 
			String cbPurchaseFailure, 
			String cbPurchaseRestore, 
			String cbPurchaseDeferred) {
		mUnityObserver = observer_class;
		
		mCbSetupFinished=cbSetupFinished;
		mCbSetupFailed=cbSetupFailed;
		mCbUpdateProductList=cbUpdateProductList;
		mCbPurchaseSuccess=cbPurchaseSuccess;
		mCbPurchaseFailure=cbPurchaseFailure;
		mCbPurchaseRestore=cbPurchaseRestore;
		mCbPurchaseDeferred=cbPurchaseDeferred;
		DebugLog.d(TAG, "Observer name = " + mUnityObserver);
	}


	@Override
	public void onSetupFinished() {
		// Sends an empty string because the setup-finished event carries no data.
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbSetupFinished, "");
	}


	@Override
	public void onSetupFailed(int response, String message) {
		// Only the message text reaches Unity, because UnitySendMessage takes a single string
		// argument; the response code is not passed on.
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbSetupFailed, message);
	}


	@Override
	public void onUpdatedProductList(String itemlist) {
		// itemlist arrives from InAppPurchase as URL-encoded JSON and is passed through unchanged.
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbUpdateProductList, itemlist);
	}


	@Override
	public void onPurchaseSuccess(String payloadContents) {
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseSuccess, payloadContents);
	}


	@Override
	public void onPurchaseFailure(String payloadContents) {
		UnityPlayer.UnitySendMessage(mUnityObserver, mCbPurchaseFailure, payloadContents);
	}

}
