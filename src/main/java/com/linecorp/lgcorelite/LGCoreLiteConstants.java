package com.linecorp.lgcorelite;

import com.linecorp.lgcorelite.util.LanguageUtil;

public class LGCoreLiteConstants {

	public static final int MAJOR_VERSION = 2; // LGCoreLite major version
	public static final int MINOR_VERSION = 3; // LGCoreLite minor version
	public static final int PATCH_VERSION = 0; // LGCoreLite patch version
	public static final int BUILD_VERSION = 22; // LGCoreLite build version
	
	public static final int NELO_SERVER_PORT = 10006; // NELO server port
	public static final String NELO_SERVER_URL = "nelo-collector.example"; // NELO server url

	/**
	 * Both codes are read once, when this class is first loaded, so a later change to the phone's
	 * locale is not picked up.
	 */
	public static String countryCode = LanguageUtil.getCountryCode(); // Country code set by phone
	public static String languageCode = LanguageUtil.getLanguageCode(); // Language code set by phone
	public static String eventType = "137299299800026303"; // Event type code
	public static String toChannelId = "YOUR_CHANNEL_ID"; // Channel ID
	public static String defaultLanguageCode = "en"; // Use when the country code and language code is not translated.
	public static String defaultMarketCode = "googleplay"; // Use when the market code is not translated.

	// For Board
	public static final boolean BOARD_INCLUDE_BODY = false; // If this is on that notice doesn't card type, it includes body of the notice
	public static final boolean BOARD_PC_VIEW = false; // If this is on that notice doesn't card type, it load board of for PC instead of Mobile.
	public static final int BOARD_NEW_MARK_TERM = 3; // How many days to put new mark on the notice
	/**
	 * Typed as long, unlike BOARD_NEW_MARK_TERM, so callers that need an int must cast it.
	 */
	public static final long BOARD_LIST_SIZE = 20; // Size of notice list loaded from server.
	public static final long BOARD_CACHE_INTERVAL = 30; // Time to manage cache data for board.

	public static final String getVersion() {
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION + "." + BUILD_VERSION;
	}
}
