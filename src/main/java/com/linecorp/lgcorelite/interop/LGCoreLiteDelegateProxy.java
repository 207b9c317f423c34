/*
 * Bridges listener callbacks to native code. Each callback posts a task to the UI thread of the
 * activity that LGResourceUtil.getActivity() returns, and that task calls a matching static native
 * method with the values flattened to ints and strings. The listener methods return at once, and
 * the native side sees calls in the order the UI thread runs the posted tasks.
 */
package com.linecorp.lgcorelite.interop;

import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.linecorp.lgcorelite.util.LGResourceUtil;

public class LGCoreLiteDelegateProxy implements LGCoreLiteListener {

    @Override
    public void onLoginResult(final LGLoginState state, final LGLoginData data,
                              final LGErrorResponse err) {
        LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null state is sent as FAIL's code, and a null error becomes code 0 with a null
                // message, so native code gets plain values instead of null state or error
                // objects.
                nativeOnLoginResult(state != null ? state.getCode() : LGLoginState.FAIL.getCode(), data, err != null ? err.code() : 0, err != null ? err.msg() : null);
            }
        });
    }

    @Override
    public void onLitmusState(final LGLitmusState state) {
        LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requires a non-null state; a null one throws when getCode is called on the UI
                // thread.
                nativeOnLitmusState(state.getCode());
            }
        });
    }

    @Override
    public void onRetryLogin() {
        LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRetryLogin();
            }
        });
    }

    private native static void nativeOnLoginResult(int state, LGLoginData loginData,
                                                   int errorCode, String errorMsg);

    private native static void nativeOnLitmusState(int litmusState);

    private native static void nativeOnRetryLogin();

    private native static void nativeOnNoticeResult(boolean success, int noticeType,
                                                    String urlScheme, int error, String errorMsg);
}
