package com.calvelin.radiofrance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import example.stations.StationServer;

/**
 * The start: runs the app under Robolectric against the station server of stubs/, with the
 * billing stand-in registered as the Play Store, and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Starts the station server with the data of stubs/ and points the app's station list at it.
     */
    public static StationServer startStationServer() throws Exception {
        StationServer server = StationServer.start(new File("stubs/data"));
        System.setProperty("stations.url", server.url("/apps/franceradio.txt"));
        return server;
    }

    /**
     * Registers a billing service as the Play Store service that the billing library binds to.
     */
    public static void registerPlayStore(PlayStoreBillingService service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), service);
    }

    /**
     * Launches MainActivity and runs the main looper until the station list has loaded.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View progress = controller.get().findViewById(R.id.prg_loading);
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < 1000 && (list.getAdapter() == null || progress.getVisibility() == View.VISIBLE); i++) {
            idle();
        }
        idle();
        return controller;
    }

    /**
     * Runs what is due on the main looper, after a short wait for work on other threads.
     */
    public static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        StationServer server = startStationServer();
        try {
            registerPlayStore(new PlayStoreBillingService());
            ActivityController<MainActivity> controller = launch();
            MainActivity activity = controller.get();

            System.out.println("Title: " + ((TextView) activity.findViewById(R.id.txt_title)).getText());
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.txt_name);
                System.out.println("Row " + (i + 1) + ": " + name.getText());
            }
            activity.findViewById(R.id.img_category).performClick();
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Category menu: " + menu.getItem(i).getTitle());
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
