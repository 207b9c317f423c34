/*
 * Supplies configuration strings; PnoteHandler reads the sender ID from them.
 */
package com.calvotor.sgn.appmodulekit.pnote;

public interface PnoteDefinitionInterface{
	String	getAppID();
	String	getSecretKey();
	String	getSenderID();
	String	getBaseURL();
	String	getAPIVersion();
}
