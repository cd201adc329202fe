/*
 * Checks playback: tapping a station plays it through the ExoPlayer returned by player() and
 * starts NotificationService, whose foreground notification is inflated and read. The play-pause
 * button, volume bar, calls and the notification's stop action then act on that player. The sleep
 * timer and CountDownService run on an advanced clock. Bandwidth samples fed to the
 * connection-class manager trigger the poor-network toast. Robolectric only records started
 * services, so each intent is taken with nextStartedService and run by hand.
 */
package com.calvelin.radiofrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends RadioTestBase {

    /**
     * Checks the intent targets NotificationService, then creates the service and delivers one
     * start with flags 0 and start id 1.
     */
    private ServiceController<NotificationService> runNotificationService(Intent intent) {
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, intent).create();
        service.startCommand(0, 1);
        return service;
    }

    private Intent stopIntent() {
        return new Intent(app(), NotificationService.class).setAction("com.calvelin.radiofrance.action.stopforeground");
    }

    @Test
    public void tappingAStationPlaysItAndShowsItInTheNotification() throws Exception {
        launch();
        // Row 0 is Info Continue: its name, stream URL and logo URL are saved in prefs. The player
        // reaches 3, ExoPlayer's STATE_READY, and the button shows pause.
        play(0);

        assertEquals("Info Continue", title());
        assertEquals("Info Continue", RadioUtils.getStringPref(app(), "station_name"));
        assertEquals(server.url("/streams/live.wav?station=info"), RadioUtils.getStringPref(app(), "station_url"));
        assertEquals(server.url("/logos/info.png"), RadioUtils.getStringPref(app(), "station_logo"));
        assertEquals(3, player().getPlaybackState());
        assertEquals(R.drawable.ic_pause, background(activity.findViewById(R.id.btn_play_pause)));

        NotificationService service = runNotificationService(nextStartedService()).get();
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        // The notification's RemoteViews are applied to a fresh FrameLayout to read the name. The
        // logo arrives later, so waitFor reapplies the views until the image is set.
        final View shown = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Info Continue", text(shown, R.id.txt_name_noti));
        waitFor(() -> ((ImageView) notification.contentView.apply(app(), new FrameLayout(app()))
                .findViewById(R.id.img_logo_noti)).getDrawable() != null);
    }

    @Test
    public void aStationThatIsNotServedGivesTheOfflineToast() throws Exception {
        launch();
        // Row 9's stream is not served, so the player stays at 1, ExoPlayer's STATE_IDLE, and no
        // notification service starts. A second try toasts again, two toasts in all.
        play(9);

        assertEquals("Humm...This station is offline now. Will be back soon.", toast());
        assertEquals(1, player().getPlaybackState());
        assertEquals(R.drawable.ic_play, background(activity.findViewById(R.id.btn_play_pause)));
        assertNull(nextStartedService());

        play(9);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutNetworkATapSavesNothing() throws Exception {
        launch();
        // With no active network the tap saves no station and leaves the player idle.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(0).performClick();

        assertEquals(app().getString(R.string.no_network_connection_message), toast());
        assertNull(RadioUtils.getStringPref(app(), "station_name"));
        assertEquals(1, player().getPlaybackState());
    }

    @Test
    public void playPauseButtonFlipsPlaybackAndImage() throws Exception {
        launch();
        play(0);
        View button = activity.findViewById(R.id.btn_play_pause);

        button.performClick();
        assertFalse(player().getPlayWhenReady());
        assertEquals(R.drawable.ic_play, background(button));
        button.performClick();
        assertTrue(player().getPlayWhenReady());
        assertEquals(R.drawable.ic_pause, background(button));
    }

    @Test
    public void volumeBarSetsTheMusicVolume() throws Exception {
        launch();
        ((SeekBar) activity.findViewById(R.id.sb_volume)).setProgress(4);

        // Progress maps one to one onto STREAM_MUSIC volume: 4 gives 4.
        assertEquals(4, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationCloseActionPausesInTheForegroundAndReleasesOtherwise() throws Exception {
        launch();
        play(0);
        SimpleExoPlayer playing = player();

        // While the activity lives, the stop action stops the service and idles the same player.
        // Once the activity is destroyed the player keeps playing until stop, which then idles it
        // and leaves a new instance behind player().
        NotificationService service = runNotificationService(stopIntent()).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, playing.getPlaybackState());
        assertSame(playing, player());

        play(0);
        controller.pause().stop().destroy();
        assertEquals(3, playing.getPlaybackState());
        runNotificationService(stopIntent());
        assertEquals(1, playing.getPlaybackState());
        assertNotSame(playing, player());
    }

    @Test
    public void tappingTheNotificationOpensTheMainScreen() throws Exception {
        launch();
        play(0);
        NotificationService service = runNotificationService(nextStartedService()).get();

        // Sending the content intent starts MainActivity.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private void openTimer() {
        // Both timer helpers read whichever dialog is latest, so openTimer must come first.
        activity.findViewById(R.id.img_clock).performClick();
    }

    private String timerText() {
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.txt_time);
    }

    private View timerView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void timerPresetsAndToggleSetTheTime() throws Exception {
        launch();
        openTimer();
        int[] presets = {R.id.rab10, R.id.rab20, R.id.rab30, R.id.rab60};
        // Each preset displays one minute under its value: 10 shows "00:09'" and 60 shows
        // "00:59'".
        String[] times = {"00:09'", "00:19'", "00:29'", "00:59'"};
        for (int i = 0; i < presets.length; i++) {
            timerView(presets[i]).performClick();
            assertEquals(times[i], timerText());
            assertTrue(MainActivity.sleepTimerOn);
            assertTrue(((CustomToggleButton) timerView(R.id.tog_timer)).isChecked());
        }
        // Choosing later presets unchecked rab10, so the presets behave as one group.
        assertFalse(((android.widget.RadioButton) timerView(R.id.rab10)).isChecked());

        // Toggling off clears the flag and the text. Toggling on again restores the last preset,
        // 60 minutes.
        timerView(R.id.tog_timer).performClick();
        assertFalse(MainActivity.sleepTimerOn);
        assertEquals("", timerText());
        timerView(R.id.tog_timer).performClick();
        assertEquals("00:59'", timerText());
        assertTrue(((android.widget.RadioButton) timerView(R.id.rab60)).isChecked());
    }

    @Test
    public void typedMinutesStartTheCountdownWithinTenToThreeHundred() throws Exception {
        launch();
        // 5 is below the floor of 10 and "abc" is no number. Both keep the dialog open with the
        // same toast and start no service.
        for (String refused : new String[]{"5", "abc"}) {
            openTimer();
            ((EditText) timerView(R.id.edt_edit)).setText(refused);
            timerView(R.id.btn_ok).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Oh, enter minutes from 10 to 300", toast());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertNull(nextStartedService());

        // 300, the upper bound, is accepted: the dialog closes, the countdown service gets 300
        // minutes and the clock turns yellow.
        openTimer();
        ((EditText) timerView(R.id.edt_edit)).setText("300");
        timerView(R.id.btn_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(300, nextStartedService().getIntExtra("countdown_minutes", 0));
        assertEquals(R.drawable.ic_clock_yellow, background(activity.findViewById(R.id.img_clock)));

        openTimer();
        // 300 minutes read back as hours and minutes, 05:00.
        assertEquals("05:00'", timerText());
        timerView(R.id.tog_timer).performClick();
        // Confirming with the toggle off stops CountDownService and resets the icon.
        timerView(R.id.btn_ok).performClick();
        assertEquals("Sleep timer is OFF", toast());
        assertEquals(CountDownService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_clock, background(activity.findViewById(R.id.img_clock)));
    }

    @Test
    public void countdownUpdatesTheDialogAndStopsPlaybackAtTheEnd() throws Exception {
        launch();
        play(0);
        // Drops the notification intent from play(0) so the next started intent is the
        // countdown's.
        nextStartedService();
        openTimer();
        ((EditText) timerView(R.id.edt_edit)).setText("10");
        timerView(R.id.btn_ok).performClick();
        Robolectric.buildService(CountDownService.class, nextStartedService()).create().startCommand(0, 1);
        openTimer();

        // After 5 minutes and 1 second of the 10, the dialog reads "00:05'". Another 5 minutes
        // reaches the end.
        advance(5 * 60 + 1);
        assertEquals("00:05'", timerText());
        advance(5 * 60);

        // The end sends an intent to the notification service. Once run, it idles the player and
        // resets both icons.
        runNotificationService(nextStartedService());
        assertEquals(1, player().getPlaybackState());
        assertEquals(R.drawable.ic_clock, background(activity.findViewById(R.id.img_clock)));
        assertEquals(R.drawable.ic_play, background(activity.findViewById(R.id.btn_play_pause)));
    }

    @Test
    public void aRingingCallPausesAndItsEndResumesOnlyWhatItPaused() throws Exception {
        launch();
        play(0);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call pauses and its end resumes. When the user paused first, the call paused
        // nothing, so its end leaves playback paused.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().getPlayWhenReady());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().getPlayWhenReady());

        activity.findViewById(R.id.btn_play_pause).performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void aPoorConnectionWhileLoadingGivesAToast() throws Exception {
        launch();
        // Loading starts the bandwidth sampler. 10000 bytes over 1000 ms is read as poor, so a
        // toast appears by 8 seconds and sampling has stopped by 16.
        assertTrue(DeviceBandwidthSampler.getInstance().isSampling());
        ConnectionClassManager.getInstance().addBandwidth(10000, 1000);

        advance(8);
        assertEquals("Poor network connection", toast());
        advance(8);
        assertFalse(DeviceBandwidthSampler.getInstance().isSampling());
    }
}
