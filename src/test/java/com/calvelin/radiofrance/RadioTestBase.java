/*
 * Base class for Robolectric tests of MainActivity. Before each test it resets the app's static
 * state and starts a fresh station server. The subclass then calls launch and drives the activity
 * through helpers. These tap rows, read the list, toasts and popup menus, and move the main
 * looper's clock. stopServer runs after each test. Helpers that read views or the player need
 * launch first, because they go through activity.
 */
package com.calvelin.radiofrance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import example.stations.StationServer;

/**
 * Launches MainActivity against the station server of stubs/ and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestBase {
    /** The stations of stubs/data, in the order served. */
    protected static final List<String> ALL = Arrays.asList("Info Continue", "Alpha Musique", "Radio Lumiere",
            "Jazz Cote", "Bleu Provence", "Onde Libre", "nuit blanche", "Sport Direct", "Voix du Nord", "Radio Horizon",
            "Classique 24", "Podcast Player");

    /**
     * Started fresh in each resetAppState and stopped in stopServer, so no test sees another
     * test's server.
     */
    protected StationServer server;
    protected ActivityController<MainActivity> controller;
    /**
     * Null until launch runs; list, row, title, player and shown all dereference it.
     */
    protected MainActivity activity;

    @Before
    public void resetAppState() throws Exception {
        // The app keeps these in statics, which outlive one test's application.
        MainActivity.releasePlayer();
        MainActivity.setSleepTimerOn(false);
        // Setting the static instance field to null drops whatever database a previous test left
        // behind; setAccessible lets the write through even if the field is not public.
        Field database = RadioDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        ConnectionClassManager.getInstance().reset();
        // stopSampling undoes one startSampling at a time, so it is repeated until isSampling
        // reports false.
        while (DeviceBandwidthSampler.getInstance().isSampling()) {
            DeviceBandwidthSampler.getInstance().stopSampling();
        }
        server = AppStart.startStationServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void launch() throws Exception {
        controller = AppStart.launch();
        // The controller is kept as well, for lifecycle steps such as pause or destroy.
        activity = controller.get();
    }

    protected static Application app() {
        // Robolectric builds a new application for each test, so this is never the previous test's
        // one.
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the app, 10 ms of its clock at a time, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 300 rounds of 20 ms real sleep plus 10 ms of looper time, which is about 6
        // s of wall time and 3 s of app time. The real sleep gives worker threads, such as the
        // player's HTTP open, time to post their results.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked once more, so a condition reached on the last round still passes and one never
        // reached fails with a message.
        assertTrue("condition not reached", condition.call());
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    protected View row(int position) throws Exception {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so the
        // list scrolls first and idling lets the layout bind the row.
        list().scrollToPosition(position);
        AppStart.idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown items: station names, and "Ad" for a native ad. */
    protected List<String> shown() {
        List<String> names = new ArrayList<>();
        // Every item must be a UnifiedNativeAd or a RadioStation; any other type makes the cast
        // throw ClassCastException.
        for (Object item : ((RadioListAdapter) list().getAdapter()).getItems()) {
            names.add(item instanceof UnifiedNativeAd ? "Ad" : ((RadioStation) item).name);
        }
        return names;
    }

    protected SimpleExoPlayer player() {
        return (SimpleExoPlayer) activity.getPlayer();
    }

    /** Taps a row and waits until the player has answered. */
    protected void play(int position) throws Exception {
        row(position).performClick();
        // State 2 is STATE_BUFFERING, so the wait ends once prepare's answer has moved the player
        // to READY or back to IDLE.
        waitFor(() -> player().getPlaybackState() != 2);
    }

    protected static String toast() {
        // Works only for toasts built with a view holding txt_message; with no toast shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_message)).getText().toString();
    }

    protected static int background(View view) {
        // Gives the drawable resource id the background was created from, so tests compare against
        // R.drawable ids rather than pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected String title() {
        // Searches from the decor view, so a txt_title anywhere in the window is found, not only
        // one in the content view.
        return text(activity.getWindow().getDecorView(), R.id.txt_title);
    }

    protected static void advance(long seconds) {
        // Moves only the main looper's clock; unlike waitFor it does not sleep, so work on other
        // threads gets no real time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static List<String> popupEntries() {
        List<String> entries = new ArrayList<>();
        // Each pass reads the latest popup menu again; with no popup shown, getLatestPopupMenu
        // gives null and this throws.
        for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
            entries.add(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i).getTitle().toString());
        }
        return entries;
    }

    protected static void choose(String entry) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Titles must match exactly; every matching item is clicked, and no match clicks
            // nothing.
            if (item.getTitle().toString().equals(entry)) {
                // The listener is called directly, because the Robolectric popup is never really
                // shown on screen to be tapped.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        // Lets the main looper run whatever the click handler posted before the caller checks the
        // result.
        AppStart.idle();
    }

    /** Installs an app that handles the intent. */
    protected static void installAppFor(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        // Any non-null names will do; the package manager only needs this ResolveInfo to report
        // that the intent resolves.
        handler.activityInfo.packageName = "handler";
        handler.activityInfo.name = "Handler";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** The next service start the app asked for, past its billing binds. */
    protected static Intent nextStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Intents with no component are skipped; an empty queue gives null, which ends the loop
        // and is returned.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app()).getNextStartedService();
        }
        return intent;
    }
}
