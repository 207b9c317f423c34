/*
 * Litmus command kinds, each with a numeric code; UNKNOWN uses -1.
 */
package com.linecorp.lgcorelite.enums;

public enum LGLitmusCmdType
{
    LOGIN(0),
    INSTANTCHECK(1),
    INTERNALCHECK(2),

    UNKNOWN(-1);

    private final int code;

    LGLitmusCmdType(int code)
    {
        this.code = code;
    }

    public int getCode() { return code; }
}
