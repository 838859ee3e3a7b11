/*
 * Plays single-device games. oeffne opens SpielActivity from the intent that MainActivity's
 * bsingle starts, einzel picks a level on its panel, and the inherited feld and ziehe tap cells. A
 * tap 2000 ms after bok is refused with a wait message, so most tests let 3500 ms of looper time
 * pass first. The tests cover the level panel, moves, the computer's reply, hints, passing, a
 * game's end and aborting.
 */
package app.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game on one device, started from the start screen as a person does.
 */
@RunWith(RobolectricTestRunner.class)
public class SpielActivityTest extends Spielbrett {

    /** bsingle on the start screen: SpielActivity opens on its level panel. */
    private void oeffne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bsingle).performClick();
        spiel = Robolectric.buildActivity(SpielActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The level panel: rb2, rb3 or 0 for two players, then bok. */
    private void einzel(int stufe) {
        oeffne();
        // For 0 no radio button is tapped, so bok confirms the preset choice.
        if (stufe != 0) spiel.findViewById(stufe).performClick();
        spiel.findViewById(R.id.bok).performClick();
    }

    @Test
    public void einzelWaehltDieStufe() {
        oeffne();
        assertEquals(View.VISIBLE, spiel.findViewById(R.id.einzel).getVisibility());
        assertEquals(View.GONE, spiel.findViewById(R.id.spiel).getVisibility());
        spiel.findViewById(R.id.rb3).performClick();
        spiel.findViewById(R.id.bok).performClick();
        assertEquals(View.GONE, spiel.findViewById(R.id.einzel).getVisibility());
        assertEquals(View.VISIBLE, spiel.findViewById(R.id.spiel).getVisibility());
        // Level rb3 shows as "[ M ]" in tstufe, and tich and ich appear, ich with the white stone.
        assertEquals("[ M ]", text(R.id.tstufe));
        assertEquals(View.VISIBLE, spiel.findViewById(R.id.tich).getVisibility());
        assertEquals(R.drawable.gif_weiss, bild(R.id.ich));
    }

    @Test
    public void zugSetztUndDrehtInMehrerenLinien() throws Exception {
        einzel(0);
        warte(2000);
        feld(4, 2).performClick();
        // Only 2000 ms have passed since bok, so the tap is refused; 1500 ms later the start
        // position shows, with 3:3 white.
        assertEquals("Bitte warten!", ShadowToast.getTextOfLatestToast());
        warte(1500);
        assertEquals(R.drawable.gif_weiss, bild(3, 3));
        feld(0, 0).performClick();
        assertEquals("Unerlaubter Zug!", ShadowToast.getTextOfLatestToast());
        // Five moves with white first, so white plays the last, 2:2, which must flip along more
        // than one line; the count ends at 7 white to 2 black.
        ziehe(2, 4, 2, 3, 1, 2, 1, 3, 2, 2);
        assertEquals(R.drawable.gif_weiss, bild(2, 2));
        assertEquals(R.drawable.gif_weiss, bild(3, 3));
        assertEquals(R.drawable.gif_weiss, bild(2, 3));
        assertEquals("Steine:7", text(R.id.wsteine));
        assertEquals("Steine:2", text(R.id.ssteine));
        assertEquals(R.drawable.gif_schwarz, bild(R.id.idran));
        assertTrue(gespielt(R.raw.klack2));
        assertEquals(70, shadowOf((Vibrator) spiel.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void computerAntwortetNachEinerSekunde() {
        einzel(R.id.rb3);
        warte(3500);
        // After white's 4:2, black has one stone. Within 500 ms the computer answers at 3:2, so
        // black has three: the one left, the one placed and one it flips.
        ziehe(4, 2);
        assertEquals("Steine:1", text(R.id.ssteine));
        warte(500);
        assertEquals(R.drawable.gif_schwarz, bild(3, 2));
        assertEquals("Steine:3", text(R.id.ssteine));

        // Level rb2 reaches the same three black stones in the same time.
        einzel(R.id.rb2);
        warte(3500);
        ziehe(4, 2);
        warte(500);
        assertEquals("Steine:3", text(R.id.ssteine));
    }

    @Test
    public void hinweiseAlleDannDerBeste() {
        einzel(0);
        warte(3500);
        spiel.findViewById(R.id.idran).performClick();
        // The first tap on idran marks every legal opening move with zeige, four of them; the
        // second marks only one, at 2:4.
        assertEquals(4, hinweise());
        spiel.findViewById(R.id.idran).performClick();
        assertEquals(1, hinweise());
        assertEquals(R.drawable.zeige, bild(2, 4));
    }

    @Test
    public void ohneZugWirdGepasst() {
        einzel(0);
        warte(3500);
        ziehe(4, 2, 5, 2, 5, 3, 3, 2, 2, 2, 5, 4, 3, 1, 3, 0, 4, 0, 1, 2);
        // After these ten moves black has no move: a tap says black must pass, and tapping idran
        // confirms none is possible and gives white the turn.
        feld(2, 0).performClick();
        assertEquals("Schwarz muss passen!", ShadowToast.getTextOfLatestToast());
        spiel.findViewById(R.id.idran).performClick();
        assertEquals("KEIN Zug möglich!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.gif_weiss, bild(R.id.idran));
    }

    @Test
    public void spielendeZaehltDenSiegUndStartetNeu() {
        einzel(0);
        warte(3500);
        ziehe(2, 4, 2, 3, 1, 2, 1, 5, 1, 4, 2, 5, 4, 2, 1, 3, 1, 6);
        // White wins and the win is counted; idran is refused during the pause, and 6 s later a
        // new board starts with black to move.
        assertEquals("Weiss gewinnt!", ShadowToast.getTextOfLatestToast());
        spiel.findViewById(R.id.idran).performClick();
        assertEquals("Bitte warten!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 1", text(R.id.wgewonnen));
        assertEquals("Siege: 0", text(R.id.sgewonnen));
        warte(6000);
        assertEquals("Steine:2", text(R.id.wsteine));
        assertEquals(R.drawable.gif_schwarz, bild(R.id.idran));
        assertEquals("Siege: 1", text(R.id.wgewonnen));
    }

    @Test
    public void abbrechenFragtNach() throws Exception {
        einzel(0);
        warte(3500);
        spiel.findViewById(R.id.bende).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Willst du das Spiel tatsächlich abbrechen?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the game; the positive one finishes it and plays the abbrechen
        // sound.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        warte(100);
        assertFalse(spiel.isFinishing());
        spiel.findViewById(R.id.bende).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        warte(100);
        assertTrue(spiel.isFinishing());
        assertTrue(gespielt(R.raw.abbrechen));
    }
}
