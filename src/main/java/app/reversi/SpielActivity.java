/*
 * Runs a game of Reversi on an 8 by 8 board of ImageViews laid over a Plan view. It plays either
 * on one device, as two people or as a human on white against a computer at level 1 or 2, or as
 * Server (white) against Client (black) over a connection reached through MainActivity. Each cell
 * keeps its coordinates, piece drawable and move weight in a Werte tag, and these tags, not the
 * images, hold the game state. A tap runs zugMachen, zug, geht per direction and then weiter,
 * which places the stone, queues flips for steineDrehen and calls naechster to switch dran, detect
 * passes and the end, and schedule a computer move or the next game. In networked modes each local
 * move is sent as i:j, and a background thread posts verarbeite to the UI thread, which replays
 * queued peer moves through the same zug and weiter path.
 */
package app.reversi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Random;

public class SpielActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Indices into sm, each naming one sound loaded in onCreate; abspielen takes one of them.
     */
    private static final int START = 0, ABBRECHEN = 1, VERLOREN = 2, GEWONNEN = 3, KLACK4 = 4,
            KLACK = 5, KLACK2 = 6;

    /**
     * Static queue of peer messages: setzeNachricht appends, and verarbeite removes the head, so
     * messages are handled in arrival order, one per poll.
     */
    private static ArrayList<String> nachrichten = new ArrayList<>();
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Drawable ids double as piece types: Werte.art holds one of leer, weiss or schwarz, and the
     * move logic compares art against these ids, so a cell counts as empty only when its art
     * equals leer.
     */
    private static int leer = R.drawable.gif_leer;
    private static int weiss = R.drawable.gif_weiss;
    private static int schwarz = R.drawable.gif_schwarz;
    /**
     * Colour of the local player, set by setzeUser: schwarz for Client, weiss otherwise. It is
     * compared with dran to decide whether local taps may play.
     */
    private static int meineFarbe = R.drawable.gif_weiss;

    /**
     * Sound ids returned by SoundPool.load, indexed by the constants above.
     */
    private static int[] sm;
    private static String user;
    private static SoundPool soundPool;

    /**
     * 0 means no computer opponent; einGeraet sets 1 for random moves or 2 for moves chosen by
     * besterZug. The computer plays black.
     */
    private int computer = 0;
    /**
     * Becomes true once a beendet message has been sent or received, so onDestroy does not send
     * another.
     */
    private boolean getrennt = false;
    private Thread thread = null;
    private Context context = this;

    private ImageView ich, idran;

    /**
     * Board size. geht checks bounds against 7 and spielende tests for 64 stones, values tied to
     * the 8 by 8 size.
     */
    private int maxh = 8;
    private int maxb = 8;

    private Vibrator vib;
    private FrameLayout hintergrund;

    private TextView twsteine, tssteine, tanzeige, tsgewonnen, twgewonnen, tich;

    private ImageView[][] spielplan = new ImageView[maxb][maxh];
    private ImageView[][] spielfeld = new ImageView[maxb][maxh];

    /**
     * Flipped stones waiting for their animation; setzeDrehsteine appends them after their art has
     * already changed, and steineDrehen removes them from the front.
     */
    private ArrayList<ImageView> blinkSteine = new ArrayList<>();

    /**
     * Cell edge in pixels and the board's top-left offset, all computed by Plan.onDraw; cellSize
     * stays 0 until the first draw, which init waits for.
     */
    private int cellSize;
    private int x0;
    private int y0;
    private int bz = 0;

    private boolean gestartet = false;
    private boolean schluss = false;
    /**
     * starten flips this before each new game and copies it into dran, so the starting colour
     * alternates: the first game opens with white, the second with black, the third with white.
     */
    private boolean start = true;
    /**
     * True while white is to move, false while black is.
     */
    private boolean dran = true;

    private int wsteine = 2;
    private int ssteine = 2;
    private int wgewonnen = 0;
    private int sgewonnen = 0;

    /**
     * Set when that side had no move; both true ends the game in spielende. Any real move that
     * flips stones clears both in geht, and starten resets them.
     */
    private boolean weisspassen = false;
    private boolean schwarzpassen = false;

    /**
     * While true, taps on cells and on idran only show Bitte warten. It starts true and is first
     * cleared 3 s after spielfeldErstellen, when the starting stones are in place.
     */
    private boolean lock = true;
    /**
     * True while move hints are shown; it makes the next tap on idran mark only the best move
     * instead of all moves.
     */
    private boolean anzeige = false;
    /**
     * Result of the last spielende call, read by naechster and steineDrehen.
     */
    private boolean ende = false;

    /**
     * Set by beenden before the abort dialog shows and cleared by either dialog button, while
     * anfrage polls it; abbrechen records whether ok was chosen.
     */
    private boolean warten = true;
    private boolean abbrechen = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Tells the peer the game is over unless a beendet was already exchanged; sende does
        // nothing in Einzel mode.
        if(!getrennt)
            sende("beendet");

        MainActivity.setzeNichtGestartet();

        // Stops the polling loop in SpielThread; an interrupt that arrives during its sleep also
        // ends it through the catch.
        if(thread!=null)
            thread.interrupt();
        thread = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiel);

        // A fresh handler on the main looper; every delayed step of the game runs on the UI thread
        // through it.
        handler = new Handler(Looper.getMainLooper());

        String farbe = "";

        tich = (TextView) findViewById(R.id.tich);
        tich.setVisibility(TextView.INVISIBLE);

        ich = (ImageView) findViewById(R.id.ich);

        // user must have been set through setzeUser before the activity starts, since equals is
        // called on it here. computer is still 0 at this point, so an Einzel game shows no own
        // colour until einGeraet picks a computer level.
        if(user.equals("Client")) {
            farbe = " (schwarz)";
            ich.setImageResource(schwarz);
        }

        if(user.equals("Server") || computer > 0) {
            farbe = " (weiß)";
            ich.setImageResource(weiss);
        }

        if(farbe.length() > 0)
            tich.setVisibility(TextView.VISIBLE);

        setTitle("Reversi - " + user + farbe);

        twsteine = (TextView) findViewById(R.id.wsteine);
        twsteine.setText("Steine:2");

        tssteine = (TextView) findViewById(R.id.ssteine);
        tssteine.setText("Steine:2");

        twgewonnen = (TextView) findViewById(R.id.wgewonnen);
        twgewonnen.setText("Siege:0");

        tsgewonnen = (TextView) findViewById(R.id.sgewonnen);
        tsgewonnen.setText("Siege:0");

        idran = (ImageView) findViewById(R.id.idran);
        idran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zuegeZeigen();
            }
        });
        tanzeige = (TextView) findViewById(R.id.anzeige);
        tanzeige.setText("ist dran!");

        int maxStreams = 5;
        // The last game's pool is released here, so its closing sound is not cut off at onDestroy.
        if (soundPool != null) soundPool.release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }

        // Index 7 is never loaded.
        sm = new int[8]; // Soundliste mit Größe
        sm[START] = soundPool.load(this, R.raw.wapalawap, 1);
        sm[ABBRECHEN] = soundPool.load(this, R.raw.abbrechen, 1);
        sm[VERLOREN] = soundPool.load(this, R.raw.verloren, 1);
        sm[GEWONNEN] = soundPool.load(this, R.raw.tatatarara, 1);
        sm[KLACK4] = soundPool.load(this, R.raw.klack4, 1);
        sm[KLACK] = soundPool.load(this, R.raw.klack, 1);
        sm[KLACK2] = soundPool.load(this, R.raw.klack2, 1);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Networked games start the message poller right away. Einzel first shows the einzel panel
        // with the level radio buttons and hides the game area until bok calls einGeraet.
        if(!user.equals("Einzel")) {
            thread = new Thread(new SpielThread());
            thread.start();
        } else {
            findViewById(R.id.einzel).setVisibility(View.VISIBLE);
            findViewById(R.id.spiel).setVisibility(View.GONE);
        }

        // The board is built in every mode, even while the game area is hidden.
        init();
    }

    private void zeige(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {

        // Dispatches the two buttons handled here: bende asks whether to abort, and bok confirms
        // the Einzel setup.
        int id = view.getId();

        if(id == R.id.bende) {
            beenden();
        }

        if(id == R.id.bok) {
            einGeraet();
        }

    }

    private void dialog() {

        // ok: stops anfrage's polling and requests the abort.
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int i) {
                warten = false;
                abbrechen = true;
                dlg.dismiss();
            }
        };

        // nein: stops the polling and keeps the game running.
        DialogInterface.OnClickListener nl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int i) {
                warten = false;
                abbrechen = false;
                dlg.dismiss();
            }
        };

        String frage = "Willst du das Spiel tatsächlich abbrechen?";

        new AlertDialog.Builder(context).setMessage(frage).setPositiveButton("ok", pl).setNegativeButton("nein", nl).show();
    }

    // Wartet auf die Antwort des Abbruch-Dialogs
    public void anfrage() {

        // The dialog does not block, so this re-posts itself every 50 ms until a button clears
        // warten; only then is abbrechen read.
        if(warten)
            handler.postDelayed(new Runnable() {
                public void run() {
                    anfrage();
                }
            }, 50);
        else {
            if(abbrechen) {
                abspielen(ABBRECHEN, 3);
                sende("beendet");
                // Marks the connection as closed before finish, so onDestroy does not send beendet
                // a second time.
                getrennt = true;
                finish();
            }
        }
    }

    public void beenden() {
        // warten must be true before anfrage runs, or anfrage would at once read the abbrechen
        // left by an earlier dialog.
        warten = true;
        dialog();
        anfrage();
    }

    public void einGeraet() {
        findViewById(R.id.einzel).setVisibility(View.GONE);
        findViewById(R.id.spiel).setVisibility(View.VISIBLE);

        // rb3 is checked last, so if both buttons report checked, level 2 wins; with neither,
        // computer stays 0 and two people share the device.
        computer = 0;

        RadioButton rb2 = (RadioButton) findViewById(R.id.rb2);

        if(rb2.isChecked())
            computer = 1;

        RadioButton rb3 = (RadioButton) findViewById(R.id.rb3);

        if(rb3.isChecked())
            computer = 2;

        // Against the computer the human is white, so the own-colour label shows white and the
        // level tag shows L or M.
        if(computer > 0) {

            TextView tb = (TextView) findViewById(R.id.tstufe);
            String stufe = "[ L ]";
            if(computer > 1)
                stufe = "[ M ]";
            tb.setText(stufe);
            tich.setVisibility(TextView.VISIBLE);
            ich.setImageResource(R.drawable.gif_weiss);
            ich.setVisibility(TextView.VISIBLE);
        }
    }

    public void abspielen(int nr, int v) {
        // v is in tenths: v = 7 gives volume 0.7 on both channels, with priority 1, no loop and
        // normal rate.
        float vol = (float) v / 10f;
        soundPool.play(sm[nr], vol, vol, 1, 0, 1f);
    }

    private void zuegeZeigen() {
        // Tap on idran: the first tap shows all moves and the second shows only the best one. Both
        // need the board unlocked and, outside Einzel, the local colour on turn.
        if(!lock) {
            // && binds tighter than ||: white's turn with local white, or black's turn with local
            // black, or any turn in Einzel.
            if(dran && meineFarbe == weiss || !dran && meineFarbe == schwarz || user.equals("Einzel")) {
                if(anzeige) {
                    anzeigeLoeschen();
                    besterZug().setImageResource(R.drawable.zeige);
                    lock = false;
                } else {
                    // With no hints shown yet, every legal move is marked, or the side passes if
                    // there is none. A pass is sent to the peer, flags the side on turn and hands
                    // the turn over through naechster.
                    ArrayList<ImageView> zuege = zuegeFinden();
                    if(zuege.size() > 0)
                        zuegeAnzeigen(zuege);
                    else {
                        sende("passen");
                        zeige("KEIN Zug möglich!");
                        if(dran)
                            weisspassen = true;
                        else
                            schwarzpassen = true;

                        naechster();
                    }
                }
            }
        } else
            zeige("Bitte warten!");
    }

    /**
     * Builds a new cell view with feld and makes it the cell's entry in spielfeld.
     */
    private void setze(int i, int j, int art) {
        spielfeld[i][j] = feld(i, j, art);
    }


    /**
     * Rebuilds the board in three timed steps: empty cells and weights at once, white's two
     * starting stones after 2 s, and black's two after 3 s, when lock is cleared.
     */
    private void spielfeldErstellen() {
        abspielen(START, 7);

        // Every cell first gets R.drawable.leer. The loop below then replaces all but the four
        // centre cells with leer, the value the move logic treats as empty, and the centre cells
        // keep R.drawable.leer until the delayed steps place the starting stones.
        for(int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++)
                setze(i, j, R.drawable.leer);

        for(int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++)
                if(i != 3 || j != 3)
                    if(i != 4 || j != 4)
                        if(i != 3 || j != 4)
                            if(i != 4 || j != 3)
                                setze(i, j, leer);

        // Fixed weights for besterZug: the corners get 100 and the cells next to each corner get
        // -1. geht only rewrites weights between 0 and 99, so these values survive every move
        // search, while the other cells start at 0 and take flip counts.
        setzeG(100, spielfeld[0][0]);
        setzeG(100, spielfeld[0][7]);
        setzeG(100, spielfeld[7][0]);
        setzeG(100, spielfeld[7][7]);
        setzeG(-1, spielfeld[1][0]);
        setzeG(-1, spielfeld[6][0]);
        setzeG(-1, spielfeld[0][1]);
        setzeG(-1, spielfeld[1][1]);
        setzeG(-1, spielfeld[6][1]);
        setzeG(-1, spielfeld[7][1]);
        setzeG(-1, spielfeld[0][6]);
        setzeG(-1, spielfeld[1][6]);
        setzeG(-1, spielfeld[6][6]);
        setzeG(-1, spielfeld[7][6]);
        setzeG(-1, spielfeld[1][7]);
        setzeG(-1, spielfeld[6][7]);

        // Starting position: white on the diagonal (3,3) and (4,4), black on (3,4) and (4,3),
        // matching the stone counts of 2 each.
        handler.postDelayed(new Runnable() {
            public void run() {
                abspielen(KLACK2, 5);
                setze(3, 3, weiss);
                setze(4, 4, weiss);
            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            public void run() {
                abspielen(KLACK2, 6);
                setze(3, 4, schwarz);
                setze(4, 3, schwarz);
                lock = false;
            }
        }, 3000);
    }

    private void init() {
        // The Plan view fills hintergrund and measures the board on its first draw; feld places
        // cells using the resulting cellSize, x0 and y0.
        Plan plan = new Plan(this);

        FrameLayout.LayoutParams pb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        hintergrund = (FrameLayout) findViewById(R.id.hintergrund);
        hintergrund.addView(plan, pb);

        // Until that draw has happened cellSize is 0, so init retries every 300 ms and builds the
        // board only once cells have a size.
        if(cellSize == 0)
            handler.postDelayed(new Runnable() {
                public void run() {
                    init();
                }
            }, 300);
        else
            spielfeldErstellen();
    }

    /**
     * Turns the view from 45 degrees back to 0 about its centre over d ms.
     */
    private void animR(final ImageView im, final int d) { // nicht benutzt!
        RotateAnimation rotate = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(d);
        im.startAnimation(rotate);
    }

    /**
     * Turns the view from 0 to 45 degrees about its centre over d ms.
     */
    private void animL(final ImageView im, final int d) { // nicht benutzt!
        RotateAnimation rotate = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(d);
        im.startAnimation(rotate);
    }

    private void animT(final ImageView im) { // nicht benutzt!
        // Slides the view diagonally, from one own size up and left to one own size down and
        // right, over 2 s.
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 1f);
        trans.setInterpolator(new LinearInterpolator());
        trans.setDuration(2000);
        im.startAnimation(trans);
    }

    private void animK(final ImageView im, final int d) {
        // Squeezes the stone's width from full to 10% over d ms, pivoting on its horizontal centre
        // and bottom edge, so it ends up looking edge-on.
        ScaleAnimation scale = new ScaleAnimation(1, 0.1f, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        scale.setInterpolator(new LinearInterpolator());
        scale.setDuration(d);
        im.startAnimation(scale);
    }

    private void animG(final ImageView im, final int d) {
        // Reverse of animK: grows the width from 10% back to full with the same pivot.
        ScaleAnimation scale = new ScaleAnimation(0.1f, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        scale.setInterpolator(new LinearInterpolator());
        scale.setDuration(d);
        im.startAnimation(scale);

    }

    /**
     * Two-phase flip: shrink for d ms, then swap to the image of the stone's current art and grow
     * back. setzeDrehsteine has already changed the art, so the picture changes colour only at the
     * narrowest point.
     */
    private void anim(final ImageView im, final int d) {
        abspielen(KLACK2, 3);
        animK(im, d);
        handler.postDelayed(new Runnable() {
            public void run() {
                im.setImageResource(gibArt(im));
                animG(im, d);
            }
        }, d);
    }

    /**
     * Flips one queued stone per call and schedules the next 100 ms later. With 3 stones, flips
     * start at 0, 100 and 200 ms, and lock is released at 200 ms while the last flip animation is
     * still running, unless the game has ended.
     */
    public void steineDrehen() {
        // d1 is each half of one flip, and d2 is the gap between the starts of successive flips.
        final int d1 = 150;  // bis zum drehen
        final int d2 = 100;  // nächste animation

        blinkSteine.trimToSize();

        if(blinkSteine.size() > 0) {
            // Takes stones from the front, so they flip in the order geht found them: zug's
            // direction order, nearest first within each direction.
            ImageView im = blinkSteine.get(0);
            blinkSteine.remove(0);
            anim(im, d1);
        }

        if(blinkSteine.size() > 0)
            handler.postDelayed(new Runnable() {
                public void run() {
                    steineDrehen();
                }
            }, d2);
        else
            lock = ende;
    }

    /**
     * Applies a real move's flips for one direction: each stone gets the mover's art at once and
     * is queued in blinkSteine for animation, and the counters move one stone per flip. With 10
     * white and 8 black, a white move flipping 2 gives 12 and 6.
     */
    private void setzeDrehsteine(ArrayList<ImageView> drehSteine) {
        int art, neu = schwarz;

        if(dran)
            neu = weiss;

        drehSteine.trimToSize();
        int n = drehSteine.size();

        ImageView im;

        for(int i = 0; i < n; i++) {
            im = drehSteine.get(i);

            art = gibArt(im);

            if(art != neu) {
                blinkSteine.add(im);
                setzeArt(neu, im);
                if(dran) {
                    wsteine++;
                    ssteine--;
                } else {
                    wsteine--;
                    ssteine++;
                }
            }
        }
    }

    /**
     * Counts the stones in the list that are not of the mover's colour; geht stores the result as
     * the empty cell's weight. For three black stones with white to move it returns 3.
     */
    private int anzahlDrehsteine(ArrayList<ImageView> drehSteine) {
        int art, g, neu = schwarz;

        if(dran)
            neu = weiss;

        g = 0;
        drehSteine.trimToSize();
        int n = drehSteine.size();

        ImageView im;

        for(int i = 0; i < n; i++) {
            im = drehSteine.get(i);

            art = gibArt(im);

            if(art != neu)
                g++;
        }
        return g;
    }

    /**
     * Walks from im in steps of (dx, dy), collecting stones unlike the mover's until one of the
     * mover's own colour is reached. Reaching the edge or an empty cell first, or meeting an own
     * stone right away with nothing collected, means no flips in that direction.
     */
    private boolean geht(ImageView im, int dx, int dy, boolean machen) {
        ArrayList<ImageView> drehSteine = new ArrayList<>();

        Werte werte = gibWerte(im);
        int x = werte.gibI();
        int y = werte.gibJ();

        int art1 = schwarz;
        int art2;

        if(dran)
            art1 = weiss;

        // Example: white tries (2,3) with dx = 1. (3,3) black and (4,3) black are collected, and
        // (5,3) white ends the loop, so two stones flip. j grows downward on screen, so dy = -1 is
        // up.
        do {
            x += dx;
            y += dy;

            // Bounds are checked before gibArt, so the walk never indexes outside the array.
            if(x < 0 || y < 0 || x > 7 || y > 7)
                return false;

            art2 = gibArt(x, y);

            if(art2 == leer)
                return false;

            if(art1 != art2)
                drehSteine.add(spielfeld[x][y]);

        }  while(art1 != art2);

        if(drehSteine.size() > 0) {
            if(machen) {
                setzeDrehsteine(drehSteine);
                // A move that flips anything means play went on, so earlier passes no longer count
                // toward the two-pass end.
                weisspassen = schwarzpassen = false;
            } else {
                // Virtual test: only weights from 0 to 99 are overwritten, which keeps the corner
                // 100 and the -1 cells fixed. Each successful direction overwrites the weight, so
                // it ends as the count of the last such direction in zug's order: flipping 2
                // upward and 1 to the left leaves 1.
                if(gibG(im) > -1 && gibG(im) < 100)
                    setzeG(anzahlDrehsteine(drehSteine), im);
            }
            return true;
        }

        return false;
    }

    /**
     * Tests all eight directions without stopping at the first hit, so a real move flips every
     * line it closes and a virtual test updates the weight for each. The result is true if any
     * direction works, and only cells whose art is leer can be played.
     */
    private boolean zug(ImageView im, boolean machen) { // R(echt) oder V(irtuell)
        boolean b = false;

        if(gibArt(im) == leer) {
            if(geht(im, 0, -1, machen))
                b = true; // hoch
            if(geht(im, 1, -1, machen))
                b = true; // diagonal rechts nach oben
            if(geht(im, 1, 0, machen))
                b = true; // rechts
            if(geht(im, 1, 1, machen))
                b = true; // diagonal rechts nach unten
            if(geht(im, 0, 1, machen))
                b = true; // runter
            if(geht(im, -1, 1, machen))
                b = true; // diagonal links nach unten
            if(geht(im, -1, 0, machen))
                b = true; // links
            if(geht(im, -1, -1, machen))
                b = true; // diagonal links nach oben
        }
        return b;
    }

    /**
     * Collects the empty cells where the side on turn could play, scanning column by column. The
     * virtual test refreshes each candidate's weight as a side effect, which besterZug relies on.
     */
    private ArrayList<ImageView> zuegeFinden() {
        ArrayList<ImageView> zuege = new ArrayList<>();
        ImageView im;

        for(int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++) {
                im = spielfeld[i][j];
                if(zug(im, false)) // V(irtuell)
                    zuege.add(im);
            }
        return zuege;
    }

    /**
     * Shows the hint image without touching art, so marked cells stay playable.
     */
    private void zuegeAnzeigen(ArrayList<ImageView> zuege) {
        abspielen(KLACK, 4);

        zuege.trimToSize();
        int n = zuege.size();

        if(n > 0) {
            for(int i = 0; i < n; i++) {
                ImageView im = zuege.get(i);
                im.setImageResource(R.drawable.zeige);
            }
            anzeige = true;
        }
    }

    /**
     * Resets the images of the given cells to R.drawable.leer, leaving their art as it is.
     */
    private void zuegeLoeschen(ArrayList<ImageView> zuege) {
        zuege.trimToSize();
        int n = zuege.size();

        if(n > 0) {
            for(int i = 0; i < n; i++) {
                ImageView im = zuege.get(i);
                im.setImageResource(R.drawable.leer);
            }
            anzeige = true;
        }
    }

    /**
     * Same as the overload above, applied to the moves found now for the side on turn.
     */
    private void zuegeLoeschen() {
        ArrayList<ImageView> zuege = zuegeFinden();
        zuege.trimToSize();
        int n = zuege.size();

        if(n > 0) {
            for(int i = 0; i < n; i++) {
                ImageView im = zuege.get(i);
                im.setImageResource(R.drawable.leer);
            }
            anzeige = true;
        }
    }

    /**
     * Removes hints by resetting the image of every cell whose art is leer, then clears anzeige.
     */
    private void anzeigeLoeschen() {
        for(int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++) {
                ImageView im = spielfeld[i][j];
                if(gibArt(im) == leer)
                    im.setImageResource(leer);
            }
        anzeige = false;
    }

    /**
     * Finishes a move whose flips zug has already applied: it places the mover's stone, updates
     * the labels, clears the hints and starts the flip animation, then passes the turn on. A null
     * im, when the computer had no move, only passes the turn.
     */
    private void weiter(ImageView im) {
        if(im!=null) {
            int art = schwarz;
            if(dran)
                art = weiss;
            setzeArt(art, im);
            im.setImageResource(art);

            if(dran)
                wsteine++;
            else
                ssteine++;

            // The counts already include the flips from setzeDrehsteine: from 2 and 2, a white
            // move flipping one stone shows 4 white and 1 black.
            twsteine.setText("Steine:" + Integer.toString(wsteine));
            tssteine.setText("Steine:" + Integer.toString(ssteine));

            anzeigeLoeschen();
            steineDrehen();
        }
        naechster();
    }

    /**
     * Handles every cell tap. It checks lock and whose turn it is, then plays the move, sends it
     * to the peer and finishes it through weiter.
     */
    private void zugMachen(View view) {

        if(!lock) {

            ImageView im = (ImageView) view;

            zuegeFinden();

            if(dran && meineFarbe == weiss || !dran && meineFarbe == schwarz || user.equals("Einzel")) {

                // zug with true must come before weiter: it flips stones while the cell is still
                // empty, and weiter then gives the cell the mover's art.
                if(zug(im, true)) { // R(echt)

                    // Musik & Vibrator
                    lock = true;
                    // lock was set just before, so further taps are refused while this move runs;
                    // the vibration lasts 70 ms.
                    abspielen(KLACK2, 3);
                    vib.vibrate(70);

                    // Sende & Verarbeite
                    int i = gibI(im);
                    int j = gibJ(im);
                    // The peer receives the cell as i:j, for example 2:3, and verarbeite replays
                    // it there.
                    String str = Integer.toString(i) + ":" + Integer.toString(j);
                    sende(str);

                    // Steine auf Spielfeld
                    weiter(im);
                } else
                    zeige("Unerlaubter Zug!");
            } else {
                zeige("Du bist nicht dran!");
            }
        } else
            zeige("Bitte warten!");
    }

    /**
     * Returns the candidate with the highest weight, keeping the first on ties because the test is
     * strict. max starts at -2, so a -1 cell is still picked when it is the only choice, and an
     * empty list gives null. Weights -1, 3, 100, 3 select the third entry.
     */
    private ImageView besterZug(ArrayList<ImageView> zuege) {
        ImageView im = null;

        int n = zuege.size();
        zuege.trimToSize();

        if(n > 0) {
            int max = -2;
            int z = 0;

            for(int i = 0; i < n; i++) {
                im = zuege.get(i);
                int g = gibG(im);

                if(g > max) {
                    max = g;
                    z = i;
                }
            }
            im = zuege.get(z);
        }
        return im;
    }

    /**
     * Same selection over a fresh zuegeFinden, which also updates the weights it compares.
     */
    private ImageView besterZug() {
        ArrayList<ImageView> zuege = zuegeFinden();
        ImageView im = null;

        int n = zuege.size();
        zuege.trimToSize();

        if(n > 0) {
            int max = -2;
            int z = 0;

            for(int i = 0; i < n; i++) {
                im = zuege.get(i);
                int g = gibG(im);
                if(g > max) {
                    max = g;
                    z = i;
                }
            }
            im = zuege.get(z);
        }
        return im;
    }


    /**
     * Plays black for the computer, holding lock while the move runs; weiter then hands the turn
     * back. With no move im stays null, and weiter only calls naechster.
     */
    private void computerZieht() {
        ArrayList<ImageView> zuege = zuegeFinden();
        ImageView im = null;

        int n = zuege.size();
        zuege.trimToSize();

        if(n > 0) {
            int z;
            // Level 1: n is lowered by one before the random pick, so with 4 moves the index is 0,
            // 1 or 2, and with a single move it is 0.
            if(computer == 1) {
                z = 0;
                n--;
                if(n > 0) {
                    Random random = new Random();
                    z = random.nextInt(n);
                }
                im = zuege.get(z);
            }
            // Level 2 takes the highest-weighted move.
            if(computer == 2) {
                im = besterZug(zuege);
            }
            lock = true;
            zug(im, true); // R(echt)
        }
        weiter(im);
    }

    /**
     * Advances the game after a move or pass: it checks for the end, switches dran and the
     * indicator, and looks at the new mover's options. With no move it records a pass and, unless
     * that ends the game, hands the turn back after 500 ms; otherwise a computer playing black
     * moves 1 s later.
     */
    private void naechster() {

        // Runs before the turn switch, so a finished game starts neuesSpiel instead of passing the
        // turn.
        spielende();

        if(!ende) {
            dran = !dran;
            int f = schwarz;
            if(dran)
                f = weiss;
            idran.setImageResource(f);

            ArrayList<ImageView> zuege = zuegeFinden();
            if (zuege.size() == 0) {
                String text = "Weiss";
                if (dran) {
                    weisspassen = true;
                } else {
                    schwarzpassen = true;
                    text = "Schwarz";
                    if (computer > 0)
                        text = "Computer";
                }
                text += " muss passen!";
                zeige(text);

                // Checked again because this pass may be the second in a row, which ends the game.
                spielende();

                if (!ende) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            naechster();
                        }
                    }, 500);
                } else
                    neuesSpiel();

            } else {
                if (computer > 0 && !dran)
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            computerZieht();
                        }
                    }, 1000);
            }
        } else
            neuesSpiel();
    }

    /**
     * Ends the game when one colour has no stones, both sides have passed or all 64 cells are
     * filled, then counts the win and picks a sound from the local player's view.
     */
    private void spielende() {
        boolean b = false;

        if(ssteine == 0 || wsteine==0)
            b = true;

        if(weisspassen && schwarzpassen)
            b = true;

        if(ssteine+wsteine == 64)
            b = true;

        if(b) {

            int m = KLACK4;
            String wer = "Keiner";

            // Client plays black, while Server and the human in a computer game play white, so the
            // same result maps to GEWONNEN or VERLOREN by role. In a two-person Einzel game, or in
            // a draw, m stays KLACK4 and no tune plays.
            if(wsteine > ssteine) {
                wgewonnen++;

                wer = "Weiss";

                if(user.equals("Client"))
                    m = VERLOREN;

                if(user.equals("Server") || computer > 0)
                    m = GEWONNEN;
            }

            if(ssteine > wsteine) {
                sgewonnen++;
                wer = "Schwarz";

                if(user.equals("Client"))
                    m = GEWONNEN;

                if(user.equals("Server") || computer > 0)
                    m = VERLOREN;
            }

            zeige(wer + " gewinnt!");

            if(m != KLACK4) {
                // A copy is needed because the anonymous Runnable can only capture an effectively
                // final local, and m is assigned more than once.
                int musik = m;

                handler.post(new Runnable() {
                    public void run() {
                        abspielen(musik, 7);
                    }
                });
            }

            tsgewonnen.setText("Siege: " + Integer.toString(sgewonnen));
            twgewonnen.setText("Siege: " + Integer.toString(wgewonnen));
        }
        // Both fields follow the result, so a call that finds no end also clears lock.
        lock = ende = b;
    }

    /**
     * Resets the counts and passes for the next game and alternates who starts; if black opens
     * against the computer, computerstart waits for the board and then plays.
     */
    private void starten() {
        abspielen(KLACK4, 10);
        spielfeldErstellen();

        wsteine = 2;
        ssteine = 2;

        tssteine.setText("Steine:2");
        twsteine.setText("Steine:2");
        weisspassen = schwarzpassen = false;

        start = !start;
        dran = start;

        if(dran)
            idran.setImageResource(weiss);
        else {
            idran.setImageResource(schwarz);
            if(computer>0)
                computerstart();
        }
    }

    /**
     * Polls every 300 ms until black has a move, which waits out the delayed placement of the
     * starting stones, then lets the computer move.
     */
    public void computerstart() {
        ArrayList<ImageView> zuege = zuegeFinden();
        int n = zuege.size();
        if(n==0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    computerstart();
                }
            }, 300);
        } else
            computerZieht();
    }

    /**
     * Waits 6 s so the winner toast and tune finish before the board is rebuilt.
     */
    public void neuesSpiel() {
        handler.postDelayed(new Runnable() {
            public void run() {
                starten();
            }
        }, 6000);
    }

    /**
     * Each cell's Werte object lives in its view tag; these accessors read and write it by board
     * position or by view.
     */
    private Werte gibWerte(int i, int j) {
        return (Werte) spielfeld[i][j].getTag();
    }

    private Werte gibWerte(ImageView im) {
        return (Werte) im.getTag();
    }

    private int gibArt(int i, int j) {
        return gibWerte(i, j).gibArt();
    }

    private int gibArt(ImageView im) {
        return gibWerte(im).gibArt();
    }

    private int gibI(ImageView im) {
        return gibWerte(im).gibI();
    }

    private int gibJ(ImageView im) {
        return gibWerte(im).gibJ();
    }

    private int gibG(ImageView im) {
        return gibWerte(im).gibG();
    }

    private void setzeWerte(Werte werte, int i, int j) {
        spielfeld[i][j].setTag(werte);
    }

    private void setzeWerte(Werte werte, ImageView im) {
        im.setTag(werte);
    }

    /**
     * Changes the tag object in place; setting it back stores the same object.
     */
    private void setzeArt(int art, int i, int j) {
        Werte werte = gibWerte(i, j);
        werte.setzeArt(art);
        setzeWerte(werte, i, j);
    }

    private void setzeArt(int art, ImageView im) {
        Werte werte = gibWerte(im);
        werte.setzeArt(art);
        setzeWerte(werte, im);
    }

    private void setzeG(int g, ImageView im) {
        Werte werte = gibWerte(im);
        werte.setzeG(g);
        setzeWerte(werte, im);
    }

    /**
     * Creates one cell view of size cellSize, placed by margins from the board origin: with
     * cellSize 134 and x0 4, the cell with i = 3 sits 406 px from the left. Its tag starts with
     * weight 0, and a tap on it plays a move.
     */
    private ImageView feld(final int i, final int j, int r) {
        Werte werte = new Werte(i,j, r);

        ImageView im = new ImageView(context);
        im.setImageResource(r);

        im.setTag(werte);
        FrameLayout.LayoutParams pb = new FrameLayout.LayoutParams(cellSize, cellSize);
        pb.gravity = Gravity.LEFT | Gravity.TOP;
        pb.leftMargin = x0 + cellSize * i;
        pb.topMargin = y0 + cellSize * j;
        im.setLayoutParams(pb);
        im.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                zugMachen(view);
            }
        });
        hintergrund.addView(im);
        return im;
    }

    /**
     * Per-cell state: i and j are the board column and row, art is the piece drawable id used as
     * its type, and g is the move weight used by besterZug.
     */
    private class Werte {
        int i;
        int j;
        int art;
        int g = 0;

        private Werte(int i, int j, int art) {
            this.i = i;
            this.j = j;
            this.art = art;
        }

        private int gibI() {
            return i;
        }

        private int gibJ() {
            return j;
        }

        private int gibArt() {
            return art;
        }

        private int gibG() {
            return g;
        }

        private void setzeI(int i) {
            this.i = i;
        }

        private void setzeJ(int j) {
            this.j = j;
        }

        private void setzeArt(int art) {
            this.art = art;
        }

        private void setzeG(int g) {
            this.g = g;
        }
    }

    /**
     * Measuring view whose onDraw derives the cell size and offsets that feld uses.
     */
    private class Plan extends ImageView {
        public Plan(Context context) {
            super(context);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int b = canvas.getWidth();
            int h = canvas.getHeight();

            // Integer division already truncates, so round changes nothing, and one pixel is taken
            // off each cell. On a 1080 by 1500 canvas, cells are min(134, 186) = 134 px.
            int cellW = Math.round(b / maxb) - 1;
            int cellH = Math.round(h / maxh) - 1;

            cellSize = cellW;
            if(cellH < cellW)
                cellSize = cellH;

            // The leftover space is split to centre the board: 1080 - 1072 = 8 gives x0 = 4, and
            // 1500 - 1072 = 428 gives y0 = 214.
            int restb = b - maxb * cellSize;
            int resth = h - maxh * cellSize;

            x0 = Math.round(restb / 2);
            y0 = Math.round(resth / 2);
        }
    }

    /**
     * Must be called before the activity is created; it sets the local role and colour, white for
     * every role except Client.
     */
    public static void setzeUser(String u) {
        user = u;
        meineFarbe = weiss;
        if(u.equals("Client"))
            meineFarbe = schwarz;
    }

    /**
     * Queues a message for verarbeite, in the order of the calls.
     */
    public static void setzeNachricht(String text) {
        nachrichten.add(text);
    }

    /**
     * Drops all pending messages by swapping in a new list.
     */
    public static void loescheNachrichten() {
        nachrichten = new ArrayList<>();
    }

    /**
     * Polls every 300 ms by posting verarbeite to the UI thread, so queue handling and board
     * changes run on one thread. interrupted() clears the flag, and an interrupt during the sleep
     * ends the loop through the catch.
     */
    class SpielThread implements Runnable {
        @Override
        public void run() {
            while(!Thread.interrupted()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        verarbeite();
                    }
                });
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * In Einzel nothing leaves the device; otherwise MainActivity.sende forwards the text.
     */
    private void sende(String nachricht) {
        if(!user.equals("Einzel"))
            MainActivity.sende(nachricht);
    }

    /**
     * Handles at most one queued message per poll. A single token is beendet or passen, while two
     * tokens split by a colon are the peer's move i:j, replayed through zug and weiter with the
     * current dran, so both devices must agree on whose turn it is.
     */
    private void verarbeite() {

        if(nachrichten.size() > 0) {

            nachrichten.trimToSize();
            String nachricht = nachrichten.get(0);
            nachrichten.remove(0);

            String[] stringListe = nachricht.split(":");

            if(stringListe.length == 1){
                if(nachricht.equals("beendet")) {
                    abspielen(ABBRECHEN, 7);
                    String anderen = "Server";
                    if(user.equals("Server"))
                        anderen = "Client";

                    zeige("Spiel wurde vom " + anderen +" beendet!");
                    getrennt = true;
                    // getrennt keeps onDestroy from sending beendet back to the peer.
                    finish();
                }

                if(nachricht.equals("passen")) {
                    // The peer had no move, so the turn passes here just as it did there.
                    naechster();
                }
            }

            if(stringListe.length == 2) {
                int i, j;
                try {
                    // Text that is not a number, such as x:3, or a cell off the board, such as
                    // 8:0, drops the message.
                    i = Integer.parseInt(stringListe[0].trim());
                    j = Integer.parseInt(stringListe[1].trim());
                } catch (NumberFormatException e) {
                    return;
                }

                if(i < 0 || j < 0 || i >= maxb || j >= maxh || spielfeld[i][j] == null)
                    return;

                ImageView im = spielfeld[i][j];

                zug(im, true); // R(echt)
                weiter(im);
            }
        }
    }
}
