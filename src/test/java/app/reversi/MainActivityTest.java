/*
 * Checks the start screen MainActivity shows first and the end button that leaves the app. Each
 * test builds a fresh activity through Robolectric's full setup.
 */
package app.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start screen and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startetAufDemHauptpanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the main panel and its single-game button show at first; the server and client
        // panels stay gone until one is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bsingle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.server).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.client).getVisibility());
    }

    @Test
    public void endeSchliesstDieApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bende).performClick();
        assertTrue(activity.isFinishing());
    }
}
