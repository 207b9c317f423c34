/*
 * States with numeric codes: CLEAR is 0 through LAN_FAIL at 3, and UNKNOWN is -1.
 */
package com.linecorp.lgcorelite.state;

public enum LGLanState {
    CLEAR(0),
    FORCEUPDATE(1),
    MAINTENANCE(2),
    LAN_FAIL(3),

    UNKNOWN(-1);

    private final int code;

    LGLanState(int code)
    {
        this.code = code;
    }

    public int getCode() { return code; }
}
