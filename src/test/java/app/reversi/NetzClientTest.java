package app.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Joining a network game and playing it: the app is the client and plays black,
 * the peer hosts on 127.0.0.1 and plays white.
 */
@RunWith(RobolectricTestRunner.class)
public class NetzClientTest extends Spielbrett {

    private Gegner gegner;
    private ActivityController<MainActivity> start;

    @Before
    public void hosten() throws Exception {
        wlan();
        gegner = Gegner.hostet();
    }

    @After
    public void trennen() throws Exception {
        gegner.close();
    }

    private void bclient() {
        start = Robolectric.buildActivity(MainActivity.class).setup();
        main = start.get();
        main.findViewById(R.id.bclient).performClick();
    }

    /** Joins with the address typed into clientip; the peer answers starten. */
    private void verbinde() throws Exception {
        bclient();
        main.findViewById(R.id.clientip).performClick();
        ((EditText) main.findViewById(R.id.clientip)).setText("127.0.0.1");
        main.findViewById(R.id.verbinde).performClick();
        gegner.annehmen();
        // 4100 ms of real and looper time together let the connect thread hold its socket before
        // starten is sent.
        echt(4100);
        gegner.sende("starten");
        starte();
    }

    /** The peer plays white's moves, the app taps black's, as idran shows whose turn it is. */
    private void spiele(int... zuege) throws Exception {
        for (int k = 0; k < zuege.length; k += 2) {
            if (bild(R.id.idran) == R.drawable.gif_weiss) {
                gegner.sende(zuege[k] + ":" + zuege[k + 1]);
                echt(700);
            } else {
                feld(zuege[k], zuege[k + 1]).performClick();
                // The app must send the tapped cell as one "i:j" line; lies blocks for at most the
                // peer's 10 s read timeout.
                assertEquals(zuege[k] + ":" + zuege[k + 1], gegner.lies());
                echt(300);
            }
        }
    }

    @Test
    public void clientVerbindetUndMerktDieAdresse() throws Exception {
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        verbinde();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("Reversi - Client (schwarz)", spiel.getTitle().toString());
        bclient();
        assertEquals(View.VISIBLE, main.findViewById(R.id.client).getVisibility());
        assertEquals("127.0.0.1", ((EditText) main.findViewById(R.id.clientip)).getText().toString());
    }

    @Test
    public void ohneServerNichtGefunden() throws Exception {
        gegner.close();
        bclient();
        ((EditText) main.findViewById(R.id.clientip)).setText("127.0.0.1");
        main.findViewById(R.id.verbinde).performClick();
        // Nothing listens on 8888, so the connect fails; 30 s of looper time is allowed for the
        // toast and the return to the main panel.
        warte(30000);
        assertEquals("Server nicht gefunden!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.client).getVisibility());
    }

    @Test
    public void zuegeGehenHinUndHer() throws Exception {
        verbinde();
        feld(4, 2).performClick();
        assertEquals("Du bist nicht dran!", ShadowToast.getTextOfLatestToast());
        // "x:y" holds no numbers and 9:9 lies off the 8 by 8 board; only 4:2 must take effect,
        // turning 4:3 white.
        gegner.sende("x:y", "9:9", "4:2");
        echt(1500);
        assertEquals(R.drawable.gif_weiss, bild(4, 3));
        spiele(5, 2, 5, 3, 3, 2, 2, 2, 5, 4, 3, 1, 3, 0, 4, 0, 1, 2, 2, 0);
        assertEquals(R.drawable.gif_weiss, bild(R.id.idran));
        spiel.onBackPressed();
        controller.pause().stop().destroy();
        // Destroying the game sends beendet; controller is cleared so that the inherited After
        // does not destroy it a second time.
        controller = null;
        assertEquals("beendet", gegner.lies());
    }

    @Test
    public void gegnerPasstUndBeendet() throws Exception {
        verbinde();
        gegner.sende("passen");
        echt(700);
        // White moves first, so the peer's passen hands the turn to black, the app's side.
        assertEquals(R.drawable.gif_schwarz, bild(R.id.idran));
        gegner.sende("beendet");
        echt(700);
        assertEquals("Spiel wurde vom Server beendet!", ShadowToast.getTextOfLatestToast());
        assertTrue(spiel.isFinishing());
        // The reader thread sits in main's private field thread; after beendet and a reset from
        // the peer, it must end within one second.
        Field f = MainActivity.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread leser = (Thread) f.get(main);
        gegner.abbrechen();
        leser.join(1000);
        assertFalse(leser.isAlive());
    }

    @Test
    public void verliererHoertVerloren() throws Exception {
        verbinde();
        spiele(2, 4, 2, 3, 1, 2, 1, 5, 1, 4, 2, 5, 4, 2, 1, 3, 1, 6);
        assertEquals("Weiss gewinnt!", ShadowToast.getTextOfLatestToast());
        // The app plays black and loses, so the losing sound plays and tatatarara does not.
        assertTrue(gespielt(R.raw.verloren));
        assertFalse(gespielt(R.raw.tatatarara));
    }

    @Test
    public void naechsteRundeUndEnde() throws Exception {
        verbinde();
        controller.pause().stop().destroy();
        assertEquals("beendet", gegner.lies());
        assertEquals(View.VISIBLE, main.findViewById(R.id.weiter).getVisibility());
        main.findViewById(R.id.bweiter).performClick();
        assertEquals("neu", gegner.lies());
        starte();
        gegner.sende("4:2");
        echt(1000);
        assertEquals(R.drawable.gif_weiss, bild(4, 2));
        controller.pause().stop().destroy();
        // This time the peer sends neu after the game closes, and a fresh board starts with two
        // white stones.
        gegner.sende("neu");
        starte();
        assertEquals("Steine:2", text(R.id.wsteine));
        // Leaving from the start screen sends beendet, then getrennt, after which the socket is
        // closed and readLine returns null.
        main.findViewById(R.id.bende).performClick();
        start.pause().stop().destroy();
        assertEquals("beendet", gegner.lies());
        assertEquals("getrennt", gegner.lies());
        assertNull(gegner.lies());
    }
}
