/*
 * Lets a definition answer, through isDispDebug, whether debug logging is on.
 */
package com.calvotor.sgn.appmodulekit.debug;

public interface DebugLogDefinitionInterface {
	boolean isDispDebug();
}
