package com.calvotor.sgn.appmodulekit.pnote;

/**
 * Thrown by PnoteHandler when the device cannot run Google Play services and the error cannot be
 * resolved by the user.
 */
public class PnoteUnavailableException extends Exception {
    /**
     * A fixed value keeps the serialized form compatible between builds.
     */
    private static final long serialVersionUID = 1L;
}
