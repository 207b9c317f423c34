package com.linecorp.lgcorelite.enums;

/**
 * Defaults to LOGIN when the type is never set; the parameters start at null and 0.
 */
public class LGLitmusCmd
{
    /**
     * type of the command
     */
    public LGLitmusCmdType mCmdType = LGLitmusCmdType.LOGIN;
    /**
     * string parameter
     */
    public String mStringParam;
    /**
     * integer parameter
     */
    public int mIntParam;

    public LGLitmusCmd(LGLitmusCmdType cmd)
    {
        mCmdType = cmd;
    }
}
