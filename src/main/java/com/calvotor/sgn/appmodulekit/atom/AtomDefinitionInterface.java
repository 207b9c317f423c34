/*
 * Supplies the custom scheme, its delimiter and the preferences key.
 */
package com.calvotor.sgn.appmodulekit.atom;

public interface AtomDefinitionInterface {
    public String getCustomScheme();
    public String getCustomSchemeDelimiter();
    public String getPrefsKeyCustomScheme();
}
