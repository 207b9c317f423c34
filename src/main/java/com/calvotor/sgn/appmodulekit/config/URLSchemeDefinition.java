/*
 * Mirrors AtomDefinition with its own static fields: a custom scheme string, a preferences key
 * name defaulting to "URLScheme" and a ";" delimiter. A static setter changes what every
 * instance's getter returns, and the two classes never share values.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeDefinitionInterface;

public class URLSchemeDefinition implements URLSchemeDefinitionInterface {

	private static String s_custom_scheme 		= "";
	private static String s_prefs_key_custom_scheme	= "URLScheme";
	private static String s_custom_scheme_delimiter	= ";";
	
	@Override
	public String getCustomScheme() {
		return s_custom_scheme;
	}

	@Override
	public String getPrefsKeyCustomScheme() {
		return s_prefs_key_custom_scheme;
	}

	@Override
	public String getCustomSchemeDelimiter() {
		return s_custom_scheme_delimiter;
	}

	public static void
	setCustomScheme( String custom_scheme ) {
		s_custom_scheme = custom_scheme;
	}
		
	public static void
	setPrefsKeyCustomScheme( String key ) {
		s_prefs_key_custom_scheme = key;
	}
		
	public static void
	setCustomSchemeDelimiter(String delimiter) {
		s_custom_scheme_delimiter = delimiter;				
	}
	
}
