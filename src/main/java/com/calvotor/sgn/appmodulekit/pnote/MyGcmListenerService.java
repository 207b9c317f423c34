/*
 * Receives GCM push messages and turns each into a system notification that opens an activity
 * named in the app's manifest metadata. onMessageReceived logs every key and then takes one of two
 * paths. A message with a content-available key posts a timestamped text with badge 0. Any other
 * message posts its alert text with the parsed badge and may play a raw sound resource named by
 * the sound key. generateNotification reads the activity, icons and app name from metadata and
 * resources, and passes launch and mid to that activity as extras. It always posts with ID 0, so a
 * newer notification replaces the one shown.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;
import java.util.Iterator;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "Pnote";
    
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The try sits inside the loop so that one failing key does not stop the rest from being
        // logged; getString yields null for values that are not strings.
        for (Iterator<String> it = data.keySet().iterator(); it.hasNext();) {
        	try {
        		String key = it.next();
        		Log.d(TAG, key);
        		Log.d(TAG, key + " = " + data.getString(key));
        	}
        	catch (Exception e) {
        		Log.e(TAG, e.getMessage(), e);
        	}
        }
        String launch = data.getString("launch");
       	String mid = data.getString("mid");
        
        // Only the presence of this key selects the silent path; its value is never read.
        if (data.getString("content-available") != null) {
        	CharSequence timeMsg = DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", Calendar.getInstance());
        	String message = "Receive Silent Noti at " + timeMsg;
        	// Badge 0 is not the -1 marker, so the silent notification is still given number 0.
        	generateNotification(this, message, 0, launch, mid, data);
        }
        else {
        	String message = data.getString("alert");
        	String badge_str = data.getString("badge");
        	int badge = -1;
        	// The badge stays -1 when missing, empty or not a number.
        	if (badge_str != null && badge_str.length() > 0) {
        		try {
        			badge = Integer.parseInt(badge_str);
        		} catch (NumberFormatException e) {
        			// not a number: posted without a badge
        		}
        	}
        	String sound = data.getString("sound");
            // The notification is posted before the sound is looked up. The sound still plays if
            // posting failed, because generateNotification catches its own errors.
            generateNotification(this, message, badge, launch, mid, data);
        	if (sound != null) {
            	// getIdentifier takes a resource name without its extension, so "chime.mp3"
            	// becomes "chime"; only the text after the last dot is cut.
            	int lastIndex = sound.lastIndexOf(".");
            	if (lastIndex != -1) {
            		sound = sound.substring(0, lastIndex);
            	}
        		int resId = getResources().getIdentifier(sound, "raw", getPackageName());
        		// A result of 0 means no raw resource has that name, so nothing is played.
        		if (resId != 0) {
        			MediaPlayer mediaPlayer = MediaPlayer.create(this, resId);
        			// No reference to the player is kept, so it releases itself when playback
        			// ends.
        			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        				public void onCompletion(MediaPlayer mp) {
        					mp.release();
        				}
        			});
        			mediaPlayer.start();
        		}
        	}
        }
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages:" );
    }

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent:" + msgId );
    }

    @Override
    public void onSendError(String msgId, String error) {
        Log.d(TAG, "onSendError:" + msgId + "," + error);
    }
    
    /**
     * Put the message into a notification and post it.
     *
     * @param message GCM message received.
     */
    private static void generateNotification(Context context, String message, int badge, String launchOption, String mid, Bundle data) {
    	PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo;
    	try {
            String pkgName = context.getPackageName();
    		// GET_META_DATA is needed for metaData to be filled in; without the flag, metaData is
    		// null and the "metadata not found." branch is taken.
    		appinfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
    		if (appinfo != null) {
    			Log.d(TAG, "appInfo:" + appinfo.toString());
    			Bundle metadata = appinfo.metaData;
    			if (metadata != null) {
    				String activity_name = metadata.getString("GCMCallBackActivity");
    				if (activity_name != null && activity_name.length() > 0) {
    					Log.d(TAG, "GCMCallbackActivity:" + activity_name);
                        // Class.forName throws when the name does not resolve; the final catch
                        // logs this and no notification is posted.
                        Class<?> cls = Class.forName(activity_name);
                        // getIdentifier returns 0 when there is no app_icon drawable, and
                        // decodeResource then yields null, which leads to the error branch below.
                        int largeIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
                        Bitmap largeIconBm = BitmapFactory.decodeResource(context.getResources(), largeIcon);
                        if (largeIconBm != null){
                            // A missing metadata entry reads as 0, so the large icon's resource ID
                            // is reused as the small icon.
                            int smallIcon = metadata.getInt("com.calvotor.sgn.dev.plugin.pnote.small_icon");
                            if (smallIcon == 0) {
                                /// use large icon.
                                smallIcon = largeIcon;
                            }
                            String title = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
                        
                            Intent notificationIntent = new Intent(context, cls);
                            if (launchOption != null) {
                                notificationIntent.putExtra("launch", launchOption);
                            }
                            if (mid != null) {
                                notificationIntent.putExtra("mid", mid);
                            }
                            // SINGLE_TOP delivers the intent to an existing instance at the top of
                            // the stack instead of starting a new one.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // With request code 0 and FLAG_UPDATE_CURRENT, every notification
                            // shares one PendingIntent, and its extras are replaced with the
                            // latest launch and mid values.
                            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                            builder
                            	.setContentTitle(title)
                            	.setContentText(message)
                            	.setContentIntent(intent)
                            	.setWhen(System.currentTimeMillis())
                            	.setLargeIcon(largeIconBm)
                            	.setSmallIcon(smallIcon)
                            	.setAutoCancel(true)
                            	;
                            // -1 means no badge was given.
                            if (badge >= 0) {
                            	builder.setNumber(badge);
                            }
                            
                            String subText = data.getString("subtext");
                            if (subText != null && !subText.isEmpty()) {
                            	builder.setSubText(subText);
                            }
                            String infoText = data.getString("info");
                            if (infoText != null && !infoText.isEmpty()) {
                            	builder.setContentInfo(infoText);
                            }
                            
                            // The big-text style is attached only when a big-content-title or
                            // summary-text is given; a big-text value alone does not enable it.
                            boolean isBigStyle = false;
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                            String bigTitleText = data.getString("big-content-title");
                            if (bigTitleText != null && !bigTitleText.isEmpty()) {
                                bigTextStyle.setBigContentTitle(bigTitleText);
                                isBigStyle = true;
                            }

                            String bigText = data.getString("big-text");
                            // Falls back to the alert message when big-text is missing or empty.
                            if (bigText == null || bigText.isEmpty()) {
                                bigText = message;
                            }
                            bigTextStyle.bigText(bigText);

                            String summaryText = data.getString("summary-text");
                            if (summaryText != null && !summaryText.isEmpty()) {
                                bigTextStyle.setSummaryText(summaryText);
                                isBigStyle = true;
                            }

                            if (isBigStyle) {
                            	builder.setStyle(bigTextStyle);
                            }
                            
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                            notificationManager.notify(0, builder.build());
                        }
                        else {
                            Log.e(TAG, "Bitmap for @drawable/app_icon not found.");
                        }
    				}
    				else {
    					Log.e(TAG, "GCMCallBackActivity not found.");
    				}
    			}
    			else {
    				Log.e(TAG, "metadata not found.");
    			}
    		}
    		else {
    			Log.e(TAG, "appinfo not found.");
    		}
    	}
    	catch (Exception e) {
   			// Any failure, from a missing package to a bad class name, is only logged and nothing
   			// is posted.
   			Log.e(TAG, "Exception:" + e.toString());
    	}
    }
}
