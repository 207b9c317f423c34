/*
 * Holds settings for the pnote service (secret key, app ID, sender ID, API version and base URL)
 * in static fields that every instance reads through the interface getters. The static setters
 * overwrite these globally, so they must run before a consumer reads them; until then the key and
 * IDs are empty strings, while the version and base URL keep their defaults.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.pnote.PnoteDefinitionInterface;

public class PnoteDefinition implements PnoteDefinitionInterface {
	
	private static String s_secret_key = "";
	private static String s_def_guid = "";
	private static String s_app_id = "";
	private static String s_api_version = "1.8.0";
	private static String s_sender_id = "";
	private static String s_base_url = "https://api-pnote.noahapps.jp/";

	
	@Override
	public String getAPIVersion() {
		return s_api_version;
	}

	@Override
	public String getBaseURL() {
		return s_base_url;
	}

	@Override
	public String getAppID() {
		return s_app_id;
	}

	@Override
	public String getSenderID() {
		return s_sender_id;
	}

	@Override
	public String getSecretKey() {
		return s_secret_key;
	}

	public static void
	setDefguid( String guid ) {
		s_def_guid = guid;
	}
	
	public static void
	setAappid( String app_id ) {
		s_app_id = app_id;
	}

	public static void
	setApiversion( String api_version ) {
		s_api_version = api_version;
	}

	public static void
	setSenderid( String sender_id ) {
		s_sender_id = sender_id;
	}
	
	public static void
	setBaseurl( String base_url ) {
		s_base_url = base_url;
	}
	
	public static void
	setSecretkey( String secret_key ) {
		s_secret_key = secret_key;
	}
}
