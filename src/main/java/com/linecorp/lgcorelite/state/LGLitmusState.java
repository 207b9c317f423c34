/*
 * Litmus check results with numeric codes, where CLEAR is 0, the other states are 1 to 4 and
 * UNKNOWN is -1; these codes are what the native bridge receives.
 */
package com.linecorp.lgcorelite.state;

public enum LGLitmusState
{
    /**
     * litmus states
     */
    CLEAR(0),
    ROOTING(1),
    EXIT_CHEAT(2),
    EXIT_APP_MODIFICATION(3),
    EXIT_BLUESTACK(4),
    UNKNOWN(-1);

    private final int code;

    LGLitmusState(int code)
    {
        this.code = code;
    }

    public int getCode() { return code; }
}
