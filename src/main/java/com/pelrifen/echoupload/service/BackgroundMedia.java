/*
 * Started service that keeps the app running in the foreground while lesson audio plays. Each
 * start with extras reads the lesson name and ids, creates a low-importance notification channel,
 * and promotes the service to the foreground with a notification naming the lesson. A start
 * without an intent or extras is only logged. The service offers no binding.
 */
package com.pelrifen.echoupload.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;

public class BackgroundMedia extends Service {

    /**
     * Set from the start intent's extras; a missing lessonName shows as the text null in the
     * notification.
     */
    private String _lessonName;
    private String _lessonId;
    private String _sectionId;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getExtras() != null) {
            // We need to lock the onboard notification to the service to keep us running:
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Each cast throws ClassCastException if the extra is present but is not a String.
                _lessonName = (String) extras.get("lessonName");
                _lessonId = (String) extras.get("lessonId");
                _sectionId = (String) extras.get("sectionId");
            }

            NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every start just reuses the channel.
            NotificationChannel mChannel = new NotificationChannel("echo_bg_audio", "Echo360 Background Audio", NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Echo360 Background Audio");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "echo_bg_audio");
            notificationBuilder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.echo_play_icon)
                    .setContentTitle("Echo360")
                    .setContentText("Playing '" + _lessonName + "'")
                    .setContentInfo("Info");

            Notification mNotification = notificationBuilder.build();

            // if we're using api 29(android 10) or newer, we have to declare the media playback foreground service type
            if(Build.VERSION.SDK_INT >= 29) {
                // Notification id 1337 is reused on every start, so later starts replace the same
                // notification instead of adding another.
                startForeground(1337, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
            else{
                startForeground(1337, mNotification);
            }

            // Returns Service's default start result rather than the START_STICKY at the end of
            // the method.
            return super.onStartCommand(intent,flags,startId);
        }
        else{
            String eString = "";
            // START_STICKY lets the system recreate the service after killing it and call this
            // method again with a null intent. That call lands in this branch, and no foreground
            // notification is posted then.
            if (intent == null) {
                eString = "intent";
            } else {
                eString = "getExtras";
            }
            ApplicationContext.ApiLogger.logString(  eString + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }

}
