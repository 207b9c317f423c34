/*
 * Wraps a litmus detection engine so a game can run a check and learn the result through
 * LGLitmusListener.onResultFromLitmus. initialize loads the engine, and if that load does not
 * return 2 it falls back to a forced pattern update that blocks until it finishes. checkLitmus
 * calls initialize again before every check and reports EXIT_CHEAT straight away if it fails.
 * Otherwise it starts the check on the UI thread, and two main-looper Handlers receive either a
 * clear result, which reports CLEAR and schedules a background pattern update, or a detection,
 * which shows an alert that leads to EXIT_CHEAT. The engine instance and the two flags are shared
 * across all these calls.
 */
package com.linecorp.lgcorelite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.linecorp.game.commons.android.Log;
import com.linecorp.lgcorelite.enums.LGLitmusCmd;
import com.linecorp.lgcorelite.listener.LGLitmusListener;
import com.linecorp.lgcorelite.state.LGLitmusState;
import com.linecorp.lgcorelite.util.LGNetworkUtil;
import com.linecorp.lgcorelite.util.LGResourceUtil;
import com.linecorp.mobilesec.litmus.LitmusLine;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

public class LGLitmus {
	private static final String TAG = "LGLitmus";
	private LGLitmusListener lgLitmusListener; // Listener set by user
	/**
	 * Once true, initialize returns at once, so later checkLitmus calls skip both the engine load
	 * and the forced update.
	 */
	private boolean isInitialized = false; // Check if initialize is done normally.
	/**
	 * Set by the first clear-result message and never reset by this class.
	 */
	private boolean isFirstInitAndCheckDone = false; // Check if litmus check is done when initialize
	private LitmusLine litmus; // Core data for litmus
	/**
	 * Kept in a field so the confirm button's click listener can dismiss the same dialog that was
	 * created.
	 */
	@Nullable
	private AlertDialog alertDialog;

	/**
	 * Constructor
	 * 
	 * @param inputListener : LGLitmus Listener
	 */
	public LGLitmus(LGLitmusListener inputListener) {
		// The engine is only constructed here, not loaded; initialize must succeed before any
		// check can run.
		litmus = new LitmusLine();
		lgLitmusListener = inputListener;
		isInitialized = false;
	}

	/**
	 * Initialize for Litmus
	 * 
	 * @return : Initialize success or fail.
	 */
	public boolean initialize() {
		Log.d(TAG, "is called. isInitialized:" + isInitialized);
		if (!isInitialized) {
			// Stays 0 if LitmusInit throws, which sends control into the fallback branch below.
			int initLitmusResult = 0;
			try {
				Log.d(TAG, "LGResourceUtil.getContext():" + LGResourceUtil.getContext() + ", LGResourceUtil.getActivity():" + LGResourceUtil.getActivity());
				initLitmusResult = litmus.LitmusInit(LGResourceUtil.getContext());
			} catch (Exception e) {
				Log.e(TAG, "Litmus init fail." + e.toString());
			}
			Log.i(TAG, "Litmus ver:" + litmus.getVersion() + ", pver:" + litmus.getPver() + " initLitmusResult:" + initLitmusResult);

			// Only a return of 2 counts as a direct success; any other value, including the 0 left
			// by an exception, goes through a forced pattern update.
			if (initLitmusResult == 2) { // 정상 수신
				litmus.setGameVersion(LGResourceUtil.getAppVersion());
				Log.i(TAG, "Litmus init success.");
				isInitialized = true;
			} else { // 예외 처리
				Log.d(TAG, "Litmus initLitmusResult:" + initLitmusResult);
				// 패턴 받아오는 로직
				Log.d(TAG, "Litmus force pattern update. - Start!!!");
				// Passing true makes asyncUpdateLitmus wait for the AsyncTask's result, so this
				// holds the real update code, or -1 when offline, interrupted or failed in
				// execution.
				int updatePatternResult = asyncUpdateLitmus(true);
				Log.d(TAG, "Litmus force pattern update. - End!!! updatePatternResult:" + updatePatternResult);
				// A result of 1 or 2 is accepted in place of a successful init; anything else,
				// such as -1, leaves the instance uninitialized so the next call tries again.
				if (updatePatternResult == 2 || updatePatternResult == 1) {
					// Pattern update success
					litmus.setGameVersion(LGResourceUtil.getAppVersion());
					Log.i(TAG, "Litmus pattern update(instead of init.) success.");
					isInitialized = true;
				} else {
					Log.d(TAG, "pattern update fail in initialization phase. updatePatternResult:" + updatePatternResult);
					isInitialized = false;
				}
			}
		} else {
			Log.d(TAG, "Already initialized.");
		}
		return isInitialized;
	}

	/**
	 * Check Litmus for the game client
	 */
	public void checkLitmus(final LGLitmusCmd inputCommand) {
		Log.d(TAG, "is called. isInitialized:" + isInitialized);
		// Initialization is retried on every check, so an earlier failure gets another chance; if
		// it fails again, EXIT_CHEAT is reported and no check runs.
		if (!initialize()) {
			Log.d(TAG, "re-init fail again. - Do exit -");
			lgLitmusListener.onResultFromLitmus(inputCommand, LGLitmusState.EXIT_CHEAT);
		} else {
			Log.i(TAG, "Litmus ver:" + litmus.getVersion() + ", pver:" + litmus.getPver() + ", command:" + inputCommand.mCmdType.getCode());
			// Both result handlers are bound to the main looper, so listener callbacks from the
			// check arrive on the main thread.
			LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					litmus.Lmc(LGResourceUtil.getActivity(), new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							Bundle bundle = msg.getData();
							String key = new String(bundle.getByteArray(LitmusLine.LITMUS_KEY));
							// judge fisrt initialize and get response from litmus
							if (isFirstInitAndCheckDone == false) {
								Log.i(TAG, "Your device is clean to login[First][after rooting check]");
								isFirstInitAndCheckDone = true;
								Log.d(TAG, "isFirstInitAndCheckDone :" + isFirstInitAndCheckDone);
							}
							if (isFirstInitAndCheckDone == true) {
								Log.i(TAG, "Your device is clear![after rooting check]");
								Log.d(TAG, "Do pattern auto-update start!!!");
								LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										asyncUpdateLitmus(false);
									}
								});
								Log.d(TAG, "Do pattern auto-update end!!!");
							}
							Log.d(TAG, "send message! command: " + inputCommand.mCmdType.getCode() + ", isInitialized:" + isInitialized + ", isFirstInitAndCheckDone:" + isFirstInitAndCheckDone + ", key:" + key);
							// CLEAR is sent without waiting for the pattern update, which has only
							// been scheduled at this point.
							lgLitmusListener.onResultFromLitmus(inputCommand, LGLitmusState.CLEAR);
							super.handleMessage(msg);
						}
					}, new Handler(Looper.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							// On detection the localized alert is shown; EXIT_CHEAT is delivered
							// only when the user presses the confirm button.
							alertAndExit(inputCommand, get("litmus.detected.cheating"));
							super.handleMessage(msg);
						}
					}, 16, 1000);
				}
			});
			Log.d(TAG, "is ended.");
		}
	}

	/**
	 * Looks up a string resource by name in the app's own package and returns its id, loading and
	 * logging the text on the way. If the name does not exist, getIdentifier returns 0 and
	 * getString then throws Resources.NotFoundException.
	 */
	public int get(String varName) {
		Log.i(TAG, "=====================[" + LGResourceUtil.getContext().getPackageName() + "]=====================");
		int getResID = LGResourceUtil.getContext().getResources().getIdentifier(varName, "string", LGResourceUtil.getContext().getPackageName());
		String msg = LGResourceUtil.getContext().getString(getResID);
		Log.i(TAG, "=====================[" + getResID + "]=====================");
		Log.i(TAG, "=====================[" + msg + "]=====================");
		return getResID;
	}

	/**
	 * Litmus pattern update method.
	 * When forced, waits for the update result (used in initialization phase).
	 */
	private int asyncUpdateLitmus(boolean isForce) {
		Log.d(TAG, "asyncUpdateLitmus is called.");
		// -1 means no result was obtained; it is what a caller sees when there is no network.
		int ret = -1;

		if (LGNetworkUtil.isNetworkConnected()) { // network connected
			if (isForce) {
				try {
					// execute().get() makes the calling thread wait for doInBackground's return
					// value.
					ret = new LitmusUpdateClass().execute().get();
				} catch (InterruptedException e) {
					Log.d(TAG, "pattern InterruptedException:" + e.toString());
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "initializing. Check pattern update ret:" + ret);
			} else {
				// The non-forced path returns 0 at once; its real update code appears only in the
				// onPostExecute log.
				ret = 0;
				new LitmusUpdateClass().execute();
				Log.i(TAG, "already initialized. Just do pattern update. ");
			}
		} else {
			Log.e(TAG, "asyncUpdateLitmus - NETWORK is not avaliable.");
		}
		Log.d(TAG, "asyncUpdateLitmus is ended.");
		return ret;
	}

	private class LitmusUpdateClass extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Returns 0 if LitmusUpdate throws, and initialize treats 0 as a failed update.
			int result = 0;
			try {
				result = litmus.LitmusUpdate(LGResourceUtil.getContext());
				Log.i(TAG, "[asyncUpdateLitmus] LitmusUpdate return: " + result);
			} catch (Exception e) {
				Log.e(TAG, "[asyncUpdateLitmus]" + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i(TAG, "[asyncUpdateLitmus] LitmusUpdate return: " + result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Cheating is detected, show alert dialog and do exit
	 */
	private void alertAndExit(final LGLitmusCmd inputCommand, final int cheatingMsg) {
		Log.d(TAG, "alertAndExit start");
		LGResourceUtil.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is not cancelable, so it closes only through the confirm button,
				// which is the only path from a detection to EXIT_CHEAT.
				alertDialog = new AlertDialog.Builder(LGResourceUtil.getActivity()).setTitle("Notification").setMessage(LGResourceUtil.getActivity().getString(cheatingMsg)).setCancelable(false).setPositiveButton(get("litmus.confirm"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						alertDialog.dismiss();
						Log.d(TAG, "AlertAndExit executed. ");
						Log.d(TAG, "Cheating app is detected. inputCommand:" + String.valueOf(inputCommand));
						lgLitmusListener.onResultFromLitmus(inputCommand, LGLitmusState.EXIT_CHEAT);
					}
				}).create();
				// Without FLAG_NOT_TOUCH_MODAL, touches outside the dialog's bounds do not reach the
				// game behind it.
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				alertDialog.show();
				Log.d(TAG, "alertAndExit end");
			}
		});
	}

	/**
	 * Set user id to litmus
	 * 
	 * @param inputUserId
	 *            : user id
	 */
	public void setUserId(String inputUserId) {
		// A null or empty id is ignored and never reaches the engine.
		if (TextUtils.isEmpty(inputUserId)) {
			Log.d(TAG, "input value is empty.");
		} else {
			Log.d(TAG, "setUserId:" + inputUserId);
			if (litmus != null) {
				litmus.setGameUserID(LGResourceUtil.getContext(), inputUserId);
			}
		}
	}

	/**
	 * The game is shutdown, so the lgLitmus is to be disposed.
	 */
	public void dispose() {
		Log.d(TAG, "call dispose.");
		if (litmus != null) {
			// Frees the engine, but isInitialized is not reset here.
			litmus.LitmusFree();
		}
	}
}
