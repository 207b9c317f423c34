/*
 * Supplies the custom URL scheme, its list delimiter and the preferences key.
 */
package com.calvotor.sgn.appmodulekit.urlscheme;

public interface URLSchemeDefinitionInterface {
	public abstract String getCustomScheme();
	public abstract String getCustomSchemeDelimiter();
	public abstract String getPrefsKeyCustomScheme();
}
