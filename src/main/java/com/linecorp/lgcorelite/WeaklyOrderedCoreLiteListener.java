/*
 * Wraps another listener and hands each callback to a new thread, so callers return at once. Two
 * semaphores act as gates: the constructor drains their single permits, onLoginResult releases
 * both after the base listener returns, and onLitmusState waits on its gate before forwarding.
 * Litmus states therefore reach the base only after a login result has been handled. onRetryLogin
 * has no gate, so it can reach the base in any order relative to the other callbacks.
 */
package com.linecorp.lgcorelite;

import com.linecorp.game.commons.android.Log;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.state.LGLoginState;

import java.util.concurrent.Semaphore;

/**
 * Forwards every callback to the wrapped listener on its own new thread.
 */
public class WeaklyOrderedCoreLiteListener implements LGCoreLiteListener {
    private static final String TAG = WeaklyOrderedCoreLiteListener.class.getSimpleName();

    /**
     * Both gates start with one permit, and the constructor takes that permit at once, so each
     * gate holds zero until onLoginResult releases it.
     */
    private Semaphore authorize_onNoticeResult = new Semaphore(1);
    private Semaphore authorize_onLitmusState = new Semaphore(1);
    private final LGCoreLiteListener base;

    public WeaklyOrderedCoreLiteListener(LGCoreLiteListener base) {
        this.base = base;
        try {
            // Draining the permits here is what makes the first onLitmusState thread block;
            // without it, a litmus state could reach the base before any login result.
            authorize_onNoticeResult.acquire();
            authorize_onLitmusState.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "should never happen!", e);
        }
    }

    @Override
    public void onLoginResult(final LGLoginState state, final LGLoginData data,
            final LGErrorResponse err) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onLoginResult:" + String.valueOf(state));
                base.onLoginResult(state, data, err);
                // The releases come after the base call returns, so waiting litmus threads proceed
                // only once the login result is fully handled.
                authorize_onNoticeResult.release();
                authorize_onLitmusState.release();
            }
        }).start();
    }

    @Override
    public void onLitmusState(final LGLitmusState state) {
        // Waits on authorize_onLitmusState, so this reaches the base listener only after
        // onLoginResult has been handled; the permit is handed back for later states.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    authorize_onLitmusState.acquire();
                } catch (InterruptedException e) {
                    Log.e(TAG, "should never happen!", e);
                }
                Log.i(TAG, "onLitmusState:" + String.valueOf(state));
                base.onLitmusState(state);
                authorize_onLitmusState.release();
            }
        }).start();
    }

    @Override
    public void onRetryLogin() {
        // No gate here, so a retry may reach the base before, after or between other callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onRetryLogin.");
                base.onRetryLogin();
            }
        }).start();
    }
}
