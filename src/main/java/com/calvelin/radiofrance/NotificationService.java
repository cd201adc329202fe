/*
 * Foreground service that shows a persistent playback notification and handles its close action. A
 * start command with the start action builds a custom RemoteViews notification from the stored
 * station name and logo and promotes the service to the foreground. A command with the stop action
 * pauses or releases the player in MainActivity, removes the notification and stops the service.
 * Both the close button and CountDownService send that stop action here.
 */
package com.calvelin.radiofrance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;

public class NotificationService extends Service {

    Notification notification;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showNotification() {
        //Using RemoteViews to bind custom layouts into Notification
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.view_notification);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.calvelin.radiofrance.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and the same immutable flag each time, so a second call finds and reuses
        // the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // The close button targets this same service, so tapping it arrives back in onStartCommand
        // with the stop action.
        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.calvelin.radiofrance.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent,
                PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_close_noti, pcloseIntent);

        views.setTextViewText(R.id.txt_name_noti, RadioUtils.getStringPref(MyApplication.getContext(), "station_name"));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later need a channel before posting. Creating it again with the same id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel_187", "Example Studio", importance);
            notificationChannel.setDescription("World Radio FM AM, Music and News");
            // A null sound makes the channel's notifications silent.
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, "notification_channel_187")
                    .setSmallIcon(R.drawable.ic_radio)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_radio)
                    .build();
        }
        // contentView is set directly, so the custom layout replaces the builder's default
        // content.
        notification.contentView = views;

        // FLAG_NO_CLEAR keeps the notification from being removed when all notifications are
        // cleared. This assignment replaces any flags the builder set.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.contentIntent = contentIntent;

        String url = RadioUtils.getStringPref(MyApplication.getContext(), "station_logo");
        // A null logo value, an empty one or the literal text "null" falls back to the launcher
        // icon.
        if (url == null || url.equals("") || url.equals("null")) {
            views.setImageViewResource(R.id.img_logo_noti, R.mipmap.ic_launcher);
        } else {
            // Picasso loads asynchronously and, once the 96x96 image is ready, updates
            // notification 101. That is the same id passed to startForeground, so the logo appears
            // in the notification already shown.
            Picasso.with(this)
                    .load(url)
                    .resize(96, 96)
                    .into(views, R.id.img_logo_noti, 101, notification);
        }

        startForeground(101, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction().equals("com.calvelin.radiofrance.action.startforeground")) {
            showNotification();
        } else if (intent != null && intent.getAction().equals("com.calvelin.radiofrance.action.stopforeground")) {
            //Stop audio here
            if (MainActivity.isForeground())
                MainActivity.pausePlayer();
            else
                MainActivity.releasePlayer();

            // After the player is paused (activity in foreground) or released,
            // stopForeground(true) also removes the notification and stopSelf ends the service.
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY lets the system restart the service with a null intent. The null checks
        // above make such a restart do nothing.
        return START_STICKY;
    }

}
