/*
 * Exposes one static debug flag through isDispDebug; setDebug changes it for every instance, and
 * it starts false.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.debug.DebugLogDefinitionInterface;

public class DebugLogDefinition implements DebugLogDefinitionInterface {

	public static boolean s_isdebug = false;

	@Override
	public boolean
	isDispDebug() {
		return s_isdebug;
	}
	
	public static void
	setDebug(boolean _isDebug) {
		s_isdebug = _isDebug;
	}
}
