/*
 * Logs the user in through the SDK's auth manager, then fetches the profile synchronously to spot
 * an expired token, and reports each outcome through LGCoreLiteListener.onLoginResult as a state,
 * login data and an LGErrorResponse. On success it also passes the mid to litmus through
 * LGCoreLite and starts Growthy on the UI thread. The cancel and failure paths, including an
 * expired token, report empty login data. A token-change listener registered in the constructor
 * asks whichever listener is current to retry login.
 */
package com.linecorp.lgcorelite;

import android.app.Activity;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.GrowthyManager;
import com.linecorp.game.commons.android.Log;
import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.enums.LGCoreLiteErrorMsg;
import com.linecorp.lgcorelite.enums.LGProfileNameType;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.linecorp.lgcorelite.util.LGResourceUtil;

import java.util.concurrent.Future;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.exception.LineSdkApiServerError;
import jp.line.android.sdk.exception.LineSdkLoginError;
import jp.line.android.sdk.exception.LineSdkLoginException;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;
import jp.line.android.sdk.login.OnAccessTokenChangedListener;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.Profile;

public class LGLogin {
	private static final String TAG = "LGLogin";
	private final LineAuthManager lineAuthManager;
	private final LineSdkContext lineSdkContext;
	private LGCoreLiteListener lgCoreLiteListener;
	/**
	 * Number of milliseconds getProfile polls for the profile response before it reads the status
	 * anyway.
	 */
	private static final Long TIMEOUT = 5000L;

	/**
	 * Constructor
	 * 
	 * @param inputLineSdkContext : LineSdkContext
	 * @param inputLgCoreLiteListener : LGCoreLiteListener
	 */
	public LGLogin(LineSdkContext inputLineSdkContext, LGCoreLiteListener inputLgCoreLiteListener) {
		Log.d(TAG, "is called. lineSdkContext:" + inputLineSdkContext + ", lgCoreLiteListener:" + inputLgCoreLiteListener);
		lineSdkContext = inputLineSdkContext;
		lineAuthManager = lineSdkContext.getAuthManager();
		lgCoreLiteListener = inputLgCoreLiteListener;

		// Registered for every instance and not removed in this class; each token change calls
		// onRetryLogin on the current listener.
		lineAuthManager.addOnAccessTokenChangedListener(onAccessTokenChangedListener); // listener for access token changes
	}

	/**
	 * Set listener for login
	 * 
	 * @param inputListenter : LGCoreLiteListener
	 */
	public void setLGCoreLiteListener(LGCoreLiteListener inputListenter) {
		Log.d(TAG, "is called. lgCoreLiteListener:" + inputListenter);
		// This also redirects token-change callbacks, because they read this field when they fire.
		lgCoreLiteListener = inputListenter;
	}

	/**
	 * Request line login
	 * 
	 * @param inputActivity : Current activity
	 */
	@SuppressWarnings("deprecation")
	public void login(Activity inputActivity) {
		Log.d(TAG, "is called. activity:" + inputActivity);

		final LineLoginFuture future = lineAuthManager.login(inputActivity);

		future.addFutureListener(new LineLoginFutureListener() {
			@Override
			public void loginComplete(LineLoginFuture inputLoginFuture) {
				// Starts as NONE; the success path keeps it unless the profile lookup fails.
				LGErrorResponse errorResponse = LGErrorResponse.create(LGCoreLiteError.NONE.getCode(), LGCoreLiteErrorMsg.NONE.getMsg());
				// Runs before the switch, so login is marked done for cancel and failure as well
				// as success.
				LGCoreLite.getInstance().setLoginDone(); // login ended!

				switch (inputLoginFuture.getProgress()) {
				case SUCCESS: {
					// getProfile blocks this callback for up to TIMEOUT milliseconds.
					final Profile myProfile = getProfile(); // get profile
					// An empty mid means getProfile returned its placeholder profile, whose
					// displayName carries the reason.
					if (TextUtils.isEmpty(myProfile.mid)) {
						Log.e(TAG, "get Profile fail!!");

						// When the token has expired, the code logs out and reports FAIL, then
						// breaks out of the switch before litmus and Growthy are started.
						if (LGProfileNameType.EXPIRED.getName().equals(myProfile.displayName)) { // in case, token is expired
							Log.e(TAG, "accessToken is expired! Do logout!");
							lineAuthManager.logout();
							errorResponse = LGErrorResponse.create(LGCoreLiteError.EXPIRED_ACCESS_TOKEN.getCode(), LGCoreLiteErrorMsg.EXPIRED_ACCESSTOKEN.getMsg());
							lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "", new Profile("", "", "", "")), errorResponse);
							break;

						} else if (LGProfileNameType.UNKNOWN.getName().equals(myProfile.displayName)) { // other reason
							Log.e(TAG, "api call return error.");
							errorResponse = LGErrorResponse.create(LGCoreLiteError.LOGIN_PROFILE_ERROR.getCode(), LGCoreLiteErrorMsg.LOGIN_PROFILE_ERROR.getMsg());
						}
					}

					// Reached both with a good profile and with an UNKNOWN profile failure; in the
					// second case SUCCESS is reported with the LOGIN_PROFILE_ERROR response and
					// the placeholder profile. The mid and token come from the login future, not
					// from the profile.
					final LGLoginData lgLoginData = LGLoginData.create(inputLoginFuture.getAccessToken().mid, inputLoginFuture.getAccessToken().accessToken, myProfile);
					LGCoreLite.getInstance().setUserIdToLitmus(lgLoginData.mid());  //set user id to litmus
					Log.d(TAG, "LGGrowthy create");

					// Growthy is created and started on the UI thread with the app id and phase
					// from LGCoreLite and the logged-in mid.
					LGResourceUtil.getActivity().runOnUiThread(new Runnable() { // growthy start
						@Override
						public void run() {
							Log.d(TAG, "runOnUiThread. Growthy start");
							LGGrowthy.create(LGCoreLite.getInstance().getAppId(), lgLoginData.mid(), GrowthyManager.LoginType.LINE_LOGIN.getValue(), LGCoreLite.getInstance().getPhase());
							LGGrowthy.start();
						}
					});

					// Sent without waiting for the Growthy runnable to run.
					lgCoreLiteListener.onLoginResult(LGLoginState.SUCCESS, lgLoginData, errorResponse);
					break;
				}
				case CANCELED: {
					errorResponse = LGErrorResponse.create(LGCoreLiteError.LOGIN_CANCEL.getCode(), LGCoreLiteErrorMsg.LOGIN_CANCEL.getMsg());
					lgCoreLiteListener.onLoginResult(LGLoginState.CANCEL, LGLoginData.create("", "", new Profile("", "", "", "")), errorResponse);
					break;
				}
				default: {
					// Handles every login progress other than SUCCESS and CANCELED.
					Throwable cause = inputLoginFuture.getCause();
					if (cause instanceof LineSdkLoginException) {
						LineSdkLoginException exception = (LineSdkLoginException) cause;
						LineSdkLoginError error = exception.error;

						Log.e(TAG, "errorCode:" + exception.errorCode);
						Log.e(TAG, "errorMessage:" + exception.getLocalizedMessage());
						// The SDK's own code and message are reported by default; only
						// FAILED_WEB_LOGIN replaces them with this library's code.
						errorResponse = LGErrorResponse.create(exception.errorCode, exception.getLocalizedMessage());

						switch (error) {
						case FAILED_START_LOGIN_ACTIVITY:
							Log.e(TAG, "Failed launching LINE application or WebLoginActivity (Activity may be null)");
							break;
						case FAILED_A2A_LOGIN:
							Log.e(TAG, "Failed LINE login");
							break;
						case FAILED_WEB_LOGIN: {
							errorResponse = LGErrorResponse.create(LGCoreLiteError.LOGIN_WEB_AUTH_FAIL.getCode(), LGCoreLiteErrorMsg.LOGIN_WEB_AUTH_FAIL.getMsg());
							Log.e(TAG, "Failed Web login");
							break;
						}
						case UNKNOWN:
							Log.e(TAG, "Un expected error occurred");
							break;
						default:
							break;
						}
					} else {
						Log.e(TAG, "login fail.", cause);
						// A cause that is not an SDK login exception, or is null, is reported as
						// UNKNOWN.
						errorResponse = LGErrorResponse.create(LGCoreLiteError.UNKNOWN.getCode(), LGCoreLiteErrorMsg.UNKNOWN_ERROR.getMsg());
					}
					lgCoreLiteListener.onLoginResult(LGLoginState.FAIL, LGLoginData.create("", "", new Profile("", "", "", "")), errorResponse);
					break;
				}
				}
			}
		});
	}

	/**
	 * Request line logout
	 */
	public void logout() {
		Log.d(TAG, "is called.");
		// Blocks until the logout future finishes; any exception is swallowed, so the caller
		// cannot tell whether logout succeeded.
		Future<?> future = lineAuthManager.logout();
		try {
			future.get();
		} catch (Exception e) {
		}
	}

	/**
	 * Fetch the user's profile and check whether the access token is expired.
	 */
	protected Profile getProfile() {
		Log.d(TAG, "ProfileData(fetch)");

		// The request is polled below instead of being given a listener, and null is passed as the
		// argument.
		ApiRequestFuture<Profile> resProfile = lineSdkContext.getApiClient().getMyProfile(null);

		long startTime = System.currentTimeMillis();
		// Sleeps in 1 ms steps until the request is done or 5000 ms have passed; a response that
		// arrives after about 120 ms ends the loop after about 120 passes. An interrupt is logged
		// and the loop keeps going.
		while (!resProfile.isDone() && (System.currentTimeMillis() - startTime) < TIMEOUT) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Only SUCCESS returns the server's profile; every other path returns a placeholder with
		// an empty mid and a displayName of EXPIRED or UNKNOWN.
		switch (resProfile.getStatus()) {
		case SUCCESS: { // profile is get successfully
			Log.d(TAG, "login after get profile." + resProfile.toString());
			return resProfile.getResponseObject();
		}
		case FAILED:
		case CANCELED: {
			Throwable cause = resProfile.getCause(); // error details
			if (cause instanceof LineSdkApiException) {
				LineSdkApiException exception = (LineSdkApiException) cause;
				if (exception.isAccessTokenExpired()) { // Expired token case
					Log.e(TAG, "The access token was already expired.\nShould logout and remove the access token.");
					// The EXPIRED name tells login() to log out and report an expired access
					// token.
					return new Profile("", LGProfileNameType.EXPIRED.getName(), "", "");
				}

				LineSdkApiError error = exception.apiError;
				int statusCode = exception.httpStatusCode;
				Log.d(TAG, "profile httpStatusCode:" + statusCode);
				// The other API errors are only logged, and they end in the UNKNOWN placeholder
				// below.
				switch (error) {
				case NOT_FOUND_ACCESS_TOKEN:
					Log.e(TAG, "Access token not found.");
					break;
				case ILLEGAL_RESPONSE:
					Log.e(TAG, "A format of the response was unusual.");
					break;
				case SERVER_ERROR:
					final LineSdkApiServerError serverError = exception.serverError;
					if (serverError != null) {
						int serverStatusCode = serverError.statusCode;
						String statusMessage = serverError.statusMessage;

						Log.e(TAG, "The error was returned from a server. statusCode:" + serverStatusCode + ", statusMessage:" + statusMessage);
					} else {
						Log.e(TAG, "serverError is empty");
					}
					break;
				case UNKNOWN:
					Log.e(TAG, "Unexpected error occurred.");
					break;
				}
			}
			break;
		}
		}
		Log.d(TAG, "login after get profile fail.");
		return new Profile("", LGProfileNameType.UNKNOWN.getName(), "", "");
	}

	/**
	 * LineAuthManager listener
	 * Asks for login again when the access token changes
	 */
	private OnAccessTokenChangedListener onAccessTokenChangedListener = new OnAccessTokenChangedListener() {

		@Override
		public void onAccessTokenChanged(AccessToken newAccessToken) {
			Log.i(TAG, "onAccessTokenChanged. newAccessToken:" + newAccessToken.toString());
			// The new token is not passed on; the listener decides whether to log in again.
			lgCoreLiteListener.onRetryLogin();
		}
	};
}
