package app.reversi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Hosting a network game.
 */
@RunWith(RobolectricTestRunner.class)
public class NetzServerTest extends Spielbrett {

    @Test
    public void ohneWlanKeinServer() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bserver).performClick();
        // With no WLAN address, hosting is refused and the main panel stays.
        assertEquals("Kein Wlan!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
    }

    @Test
    public void serverWartetUndStartet() throws Exception {
        wlan();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bserver).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.server).getVisibility());
        assertEquals("127.0.0.1", ((TextView) main.findViewById(R.id.serverip)).getText().toString());
        warte(200);
        assertEquals(R.drawable.wlan1, shadowOf(((ImageView) main.findViewById(R.id.warteBild)).getDrawable()).getCreatedFromResId());
        warte(3900);
        assertEquals("Warte auf Client ...", ShadowToast.getTextOfLatestToast());
        // Another 26 s of looper time with no client makes the app report that none was found.
        warte(26000);
        assertEquals("Client nicht gefunden!", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.bserver).performClick();
        warte(3100);
        // The second tap listens again; 3.1 s later the peer joins, and starten must be the first
        // line the app sends.
        try (Gegner gegner = new Gegner()) {
            gegner.verbinde();
            echt(4100);
            assertEquals("starten", gegner.lies());
            starte();
            assertEquals("Reversi - Server (weiß)", spiel.getTitle().toString());
        }
    }
}
