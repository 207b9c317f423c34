/*
 * Supplies this package's implementation behind each definition interface, plus the Unity-facing
 * purchase callback. Every getter builds a new object, but the definition classes keep their
 * values in static fields, so separate instances still report the same settings.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.atom.AtomDefinitionInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLogDefinitionInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackUnity;
import com.calvotor.sgn.appmodulekit.iap.IAPDefinitionInterface;
import com.calvotor.sgn.appmodulekit.pnote.PnoteDefinitionInterface;
import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeDefinitionInterface;

public class DefinitionFactory 
	implements DefinitionFactoryInterface {

	@Override
	public DebugLogDefinitionInterface 
	getDebugLogDefinition() {
		return new DebugLogDefinition();
	}

	@Override
	public IAPDefinitionInterface 
	getIAPDefinition() {
		return new IAPDefinition();
	}
	/**
	 * Returns a fresh IAPCallbackUnity on each call, and its receiver names are instance fields,
	 * so names set through setRecieverClass on one instance are not seen by another; InAppPurchase
	 * asks once in its constructor and keeps that object.
	 */
	@Override
	public IAPCallbackInterface 
	getIAPCallback() {
		return new IAPCallbackUnity();
	}

	@Override
	public PnoteDefinitionInterface getPnoteDefinition() {
		return new PnoteDefinition();
	}

	@Override
	public AtomDefinitionInterface getAtomDefinition() {
		return new AtomDefinition();
	}

	@Override
	public URLSchemeDefinitionInterface 
	getURLSchemeDefinition() {
		return new URLSchemeDefinition();
	}
}
