/*
 * Supplies each module's configuration object plus the in-app purchase callback. The hub stores
 * one implementation and passes it to every onCreate listener. AtomHandler reads its scheme
 * settings here, calling getAtomDefinition once in its constructor.
 */
package com.calvotor.sgn.appmodulekit;

import com.calvotor.sgn.appmodulekit.atom.AtomDefinitionInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLogDefinitionInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackInterface;
import com.calvotor.sgn.appmodulekit.iap.IAPDefinitionInterface;
import com.calvotor.sgn.appmodulekit.pnote.PnoteDefinitionInterface;
import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeDefinitionInterface;

public interface DefinitionFactoryInterface {
    public AtomDefinitionInterface getAtomDefinition();

    public IAPDefinitionInterface getIAPDefinition();

    public PnoteDefinitionInterface getPnoteDefinition();

    public DebugLogDefinitionInterface getDebugLogDefinition();

    public URLSchemeDefinitionInterface getURLSchemeDefinition();

    public IAPCallbackInterface getIAPCallback();
}
