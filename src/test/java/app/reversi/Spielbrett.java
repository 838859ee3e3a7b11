package app.reversi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;

/**
 * The tests' view of SpielActivity as a person sees it: its board cells, images, texts and sounds.
 * The board is built only once it has been drawn, so views are drawn for real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class Spielbrett {

    SpielActivity spiel;
    ActivityController<SpielActivity> controller;
    MainActivity main;

    @Before
    public void zeichnen() {
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void beenden() {
        if (controller != null) controller.pause().stop().destroy();
    }

    static void warte(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Gives the socket threads real time while the looper runs as long. */
    static void echt(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            warte(50);
        }
    }

    /** The phone's WLAN has the address 127.0.0.1, and the sonar sound can be played. */
    static void wlan() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.reversi/" + R.raw.sonar),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Opens the SpielActivity that main starts, once the socket threads got there. */
    void starte() throws InterruptedException {
        Intent intent = null;
        for (int k = 0; intent == null && k < 100; k++) {
            echt(50);
            intent = shadowOf(main).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(SpielActivity.class, intent).setup();
        spiel = controller.get();
        warte(3500);
    }

    /** The cell on top at column i, row j; cells are placed by their margins. */
    ImageView feld(int i, int j) {
        FrameLayout h = spiel.findViewById(R.id.hintergrund);
        FrameLayout.LayoutParams p0 = null;
        for (int k = 0; p0 == null; k++)
            if (h.getChildAt(k).getClass() == ImageView.class) p0 = (FrameLayout.LayoutParams) h.getChildAt(k).getLayoutParams();
        for (int k = h.getChildCount() - 1; ; k--) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) h.getChildAt(k).getLayoutParams();
            if (p.leftMargin == p0.leftMargin + i * p0.width && p.topMargin == p0.topMargin + j * p0.height)
                return (ImageView) h.getChildAt(k);
        }
    }

    int bild(int i, int j) {
        return shadowOf(feld(i, j).getDrawable()).getCreatedFromResId();
    }

    int bild(int id) {
        return shadowOf(((ImageView) spiel.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String text(int id) {
        return ((TextView) spiel.findViewById(id)).getText().toString();
    }

    /** Taps the cells (i, j), (i, j), ... one after the other. */
    void ziehe(int... zuege) {
        for (int k = 0; k < zuege.length; k += 2) {
            feld(zuege[k], zuege[k + 1]).performClick();
            warte(700);
        }
    }

    boolean gespielt(int sound) throws Exception {
        Field f = SpielActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(null)).wasResourcePlayed(sound);
    }

    int hinweise() {
        int n = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (bild(i, j) == R.drawable.zeige) n++;
        return n;
    }
}
