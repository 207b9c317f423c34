package com.linecorp.lgcorelite.listener;

import com.linecorp.lgcorelite.enums.LGLitmusCmd;
import com.linecorp.lgcorelite.state.LGLitmusState;

/**
 * Reports the outcome of a litmus command along with the resulting state.
 */
public interface LGLitmusListener
{
    /**
     * @param cmd litmus command
     * @param state litmus state
     */
    public void onResultFromLitmus(LGLitmusCmd cmd, LGLitmusState state);
}
