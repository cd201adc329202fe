/*
 * Checks the first launch: the list shows the served stations in ALL order with Podcast Player at
 * row 11, and the category popup lists ten entries.
 */
package com.calvelin.radiofrance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends RadioTestBase {

    @Test
    public void showsTheServedStationsAndBuildsTheCategoryMenu() throws Exception {
        launch();
        assertEquals(ALL, shown());
        assertEquals("Podcast Player", text(row(11), R.id.txt_name));

        activity.findViewById(R.id.img_category).performClick();
        assertEquals(Arrays.asList("All (12 stations)", "Sort A-Z", "Has logo", "Others", "News", "Music",
                "Classical", "Regional and Local Radio..", "Sport", "Our Apps"), popupEntries());
    }
}
