/*
 * Receives push broadcasts, hands each intent to GCMIntentService under a wake lock, and then
 * reads the same extras itself to show a notification and sometimes play a sound. analyzeIntent
 * tells silent pushes (those with a content-available key) from visible ones, parses the badge and
 * sound, and calls generateNotification. That method takes the callback activity class and small
 * icon from manifest meta-data and posts the notification under id 0, so each push replaces the
 * one before. Errors in generateNotification are logged and swallowed.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

  private static final String  TAG    = "GCMBroadRcv";

  @Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GCMIntentService will handle the intent.
		ComponentName comp   = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
	  // The explicit component routes the push to GCMIntentService in this package, and
	  // startWakefulService keeps the device awake while that service handles it.
	  startWakefulService(context, intent.setComponent(comp));
	  setResultCode(Activity.RESULT_OK);
		
	  // The intent now carries the component set above, but its extras are unchanged, so they can
	  // still be read here.
	  analyzeIntent(context, intent);
	}

	protected void analyzeIntent(Context context, Intent intent) {
	  Bundle bundle = intent.getExtras();
    
    String launch = bundle.getString("launch");
    String mid    = bundle.getString("mid");
  
    // Only the presence of content-available matters, not its value; a silent push still shows a
    // timestamped notification, with badge 0.
    if(bundle.getString("content-available") != null) {
      /*
       * Silent notification
       */
      CharSequence timeMsg = DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", Calendar.getInstance());
      String message = "Receive Silent Noti at " + timeMsg;
      generateNotification(context, message, 0, launch, mid);
    }
    else {
      
      String message = bundle.getString("alert");
      String badge_str = bundle.getString("badge");
      int badge_value = -1;
      // A missing, empty or non-numeric badge value leaves it at -1.
      if(badge_str != null && badge_str.length() > 0) {
        try {
          badge_value = Integer.parseInt(badge_str);
        } catch(NumberFormatException e) {
          // not a number: posted without a badge
        }
      }
      String sound = bundle.getString("sound");
      
      generateNotification(context, message, badge_value, launch, mid);
      
      if(sound != null) {
        // Raw resource names have no extension, so "ding.mp3" becomes "ding" before the lookup.
        int extensionIndex = sound.lastIndexOf(".");
        if(extensionIndex != -1) {
          sound = sound.substring(0, extensionIndex);
        }
        int audio_id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name, so an unknown sound is
        // skipped without an error.
        if(audio_id != 0) {
          MediaPlayer mediaPlayer = MediaPlayer.create(context, audio_id );
          // The player releases itself once playback ends, because nothing else keeps a reference
          // to it.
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
  
  
  private static void generateNotification(Context context, String message, int badge, String launchOption, String mid) {
    
    PackageManager pm = context.getPackageManager();
    
    try {
      ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if(appInfo != null) {
        Log.d(TAG, "appInfo:" + appInfo.toString());
        
        Bundle bundle = appInfo.metaData;
        if(bundle != null) {
          String className = bundle.getString("GCMCallBackActivity");
          if(className != null && className.length() > 0) {
            Log.d(TAG, "GCMCallbackActivity:" + className);
            // An unknown class name throws here and ends up in the catch below, so no notification
            // is posted.
            Class<?> callbackclass = Class.forName(className);
            
            // getInt returns 0 when the key is missing, which the check below treats as an absent
            // icon.
            int small_icon = bundle.getInt("com.calvotor.sgn.dev.plugin.pnote.small_icon");
            if(small_icon == 0) {
              Log.e(TAG, "small icon must be provided!");
            }
            else {
              String app_name = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
              
              Intent notificationIntent = new Intent(context, callbackclass);
              if(launchOption != null) notificationIntent.putExtra("launch", launchOption);
              if(mid != null)          notificationIntent.putExtra("mid",    mid);
              
              notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              // With request code 0 and FLAG_UPDATE_CURRENT, the pending intent is reused and
              // takes this push's launch and mid extras; SINGLE_TOP lets a running callback
              // activity on top receive them without a new instance.
              PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

              NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
              builder.setContentTitle(app_name)
                     .setContentText(message)
                     .setContentIntent(contentIntent)
                     .setWhen(System.currentTimeMillis())
                     .setSmallIcon(small_icon)
                     .setAutoCancel(true);

              // The default of -1 from analyzeIntent leaves the number unset, while the 0 from a
              // silent push is set.
              if(badge >= 0) {
                builder.setNumber(badge);
              }
              
              Notification notification = builder.build();
              
              NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
              // The fixed id 0 makes each new push replace the notification from the previous one.
              notificationManager.notify(0, notification);
            } // small_icon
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
    catch(Exception e) {
      // Every failure on this path, such as a missing class or resource, is only logged; the push
      // still reaches GCMIntentService.
      Log.e(TAG, "Exception:"+e.toString());
    }
  }
}
