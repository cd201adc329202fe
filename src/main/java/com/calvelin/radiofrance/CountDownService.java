/*
 * Runs a sleep timer as a started service. Each start command reads a minute count from the
 * intent, replaces any running CountDownTimer and counts down in one-minute steps. Each tick
 * broadcasts the remaining milliseconds on a shared intent and stores the whole minutes left in a
 * preference. On finish it clears the sleep-timer flag, zeroes the preference, sends the
 * stop-foreground action to NotificationService and broadcasts a finished event. Destroying the
 * service cancels the timer so no later tick or finish fires.
 */
package com.calvelin.radiofrance;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class CountDownService extends Service {

    int countdownMinutes;
    /**
     * One intent object is reused for every broadcast, so each send sets both extras to overwrite
     * the values left by the previous send.
     */
    Intent broadcastIntent = new Intent("com.calvelin.radiofrance.countdown_br");
    CountDownTimer timer = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BroadcastService", "Starting timer...");
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.i("BroadcastService", "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null)
                countdownMinutes = 0;
            countdownMinutes = intent.getIntExtra("countdown_minutes", 0);
            // Cancelling first means a new start command replaces the running countdown instead of
            // leaving two timers that both broadcast.
            if (timer != null)
                timer.cancel();
            // Example: 30 minutes gives 1,800,000 ms with a 60,000 ms interval, so ticks come
            // roughly once a minute. 0 minutes gives a zero duration and goes straight to
            // onFinish.
            timer = new CountDownTimer(countdownMinutes * 60 * 1000, 60 * 1000) {
                public void onTick(long millisUntilFinished) {
                    try {
                        Log.i("BroadcastService", "Countdown seconds remaining: " + millisUntilFinished / 1000);
                        broadcastIntent.putExtra("countdown_remaining", millisUntilFinished);
                        broadcastIntent.putExtra("countdown_finished", false);
                        // Integer division stores whole minutes, e.g. 1,799,000 ms becomes 1799 s
                        // and then 29.
                        RadioUtils.putIntPref(MyApplication.getContext(), "countdown_remaining", (int) (millisUntilFinished / 1000 / 60));
                        sendBroadcast(broadcastIntent);
                    } catch (Exception e) {
                    }
                }

                public void onFinish() {
                    try {
                        Log.i("BroadcastService", "Timer finished");
                        MainActivity.setSleepTimerOn(false);
                        RadioUtils.putIntPref(MyApplication.getContext(), "countdown_remaining", 0);
                        Intent stopIntent = new Intent(CountDownService.this, NotificationService.class);
                        stopIntent.setAction("com.calvelin.radiofrance.action.stopforeground");
                        startService(stopIntent);
                        broadcastIntent.putExtra("countdown_finished", true);
                        broadcastIntent.putExtra("countdown_remaining", 0);
                        sendBroadcast(broadcastIntent);
                    } catch (Exception e) {
                    }
                }
            };
            timer.start();
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
