package com.calvelin.radiofrance;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.stations.StationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StationServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startStationServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsTheServedStationsAndBuildsTheCategoryMenu() throws Exception {
        MainActivity activity = AppStart.launch().get();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("Info Continue", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Podcast Player", ((TextView) list.getChildAt(11).findViewById(R.id.txt_name)).getText().toString());

        activity.findViewById(R.id.img_category).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("All (12 stations)", "Sort A-Z", "Has logo", "Others", "News", "Music",
                "Classical", "Regional and Local Radio..", "Sport", "Our Apps"), entries);
    }
}
