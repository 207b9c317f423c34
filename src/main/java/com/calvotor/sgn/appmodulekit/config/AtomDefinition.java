/*
 * Holds a custom scheme string, the name of a preferences key and the delimiter between scheme
 * entries, all in static fields. Each getter reads the shared static field, so a static setter
 * changes the value seen by every instance at once.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.atom.AtomDefinitionInterface;

public class AtomDefinition implements AtomDefinitionInterface {

	private static String s_custom_scheme 		= "";
	private static String s_prefs_key_custom_scheme	= "AtomScheme";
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
