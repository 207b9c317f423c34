/*
 * Callback contract for login outcomes, litmus state changes and login retry requests; implemented
 * by the native bridge and wrapped by the threaded forwarder.
 */
package com.linecorp.lgcorelite.listener;

import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;

public interface LGCoreLiteListener {

    void onLoginResult(LGLoginState state, LGLoginData loginData, LGErrorResponse err);

    void onLitmusState(LGLitmusState state);

    void onRetryLogin();
}
