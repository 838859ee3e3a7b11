/*
 * Main menu activity that starts a single-player game or sets up a two-device network game over
 * one TCP socket on port 8888. The server button shows this device's Wi-Fi address and starts a
 * ServerThread; the client button restores the last saved address, and the connect button starts a
 * ClientThread. warten then reschedules itself on the main-thread Handler, polls that thread for
 * its socket, starts a LeseThread reader and, once connected, launches SpielActivity. The socket
 * and the started flag are static, so sende and setzeNichtGestartet work without an instance;
 * incoming lines go to SpielActivity during a game and otherwise act only as "starten" or "neu".
 */
package app.reversi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static Intent intent;
    private Button bsingle;
    private Button bserver;
    private Button bclient;
    private Button bende;
    private ImageView warteBild;
    private boolean wlanAn = false;
    private boolean nochmal = false;
    private Context context = this;
    private static boolean server;
    private static String user;
    private static boolean gestartet = false;
    private MediaPlayer mp;
    private final int SERVER_PORT = 8888;
    public String SERVER_IP = "192.168.2.108";
    public int ipInt = 0;
    private static Socket socket = null;
    private Thread thread = null;
    private ServerThread serverThread = null;
    private ClientThread clientThread = null;
    private TextView serverip;
    private EditText clientip;
    private int wlanZ = 0;
    private int wlanD = 200;
    private int wlanM = 4000;
    /**
     * BANZ is a compile-time constant, so it can size this array even though it is declared
     * further down.
     */
    private int[] bildId = new int[BANZ];
    private int idZ = 0;
    private int[] layout = new int[3];
    private Handler handler;
    /**
     * Once warteZeit has fallen to 10 ticks or fewer, the sonar sound and the waiting toast stop.
     */
    private int warteM = 10;
    /**
     * Counts wait ticks of wlanD ms: (4000 / 200) * 7 = 140 ticks, about 28 seconds before giving
     * up.
     */
    private int warteZeit = (wlanM / wlanD) * 7;
    private boolean verbunden = false;
    private boolean netz = false;
    private boolean tastatur = false;
    private String spiel = "Reversi - ";
    private static final int BANZ = 4;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the peer the game ended, but only if a connection was established; sending
        // "getrennt" then closes the socket, which also ends the reader thread.
        if (verbunden) {
            sende("getrennt");
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (serverThread != null) serverThread.beenden();
        serverThread = null;
        clientThread = null;
        socket = null;
        if (mp != null) {
            mp.stop();
        }
        verbunden = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        intent = new Intent(this, SpielActivity.class);
        handler = new Handler(Looper.getMainLooper());

        bsingle = (Button) findViewById(R.id.bsingle);
        bserver = (Button) findViewById(R.id.bserver);
        bclient = (Button) findViewById(R.id.bclient);
        bende = (Button) findViewById(R.id.bende);
        serverip = (TextView) findViewById(R.id.serverip);
        clientip = (EditText) findViewById(R.id.clientip);
        warteBild = (ImageView) findViewById(R.id.warteBild);
        bildId[0] = R.drawable.wlan0;
        bildId[1] = R.drawable.wlan1;
        bildId[2] = R.drawable.wlan2;
        bildId[3] = R.drawable.wlan3;
        layout[0] = R.id.main;
        layout[1] = R.id.server;
        layout[2] = R.id.client;
        mp = MediaPlayer.create(this, R.raw.sonar);

        wlanAn = wlan();
    }

    /**
     * Makes visible only the container whose id equals an and hides the other two; an id matching
     * none hides all three.
     */
    private void layoutZeigen(int an) {
        for (int i = 0; i < 3; i++) {
            findViewById(layout[i]).setVisibility(layout[i] == an ? View.VISIBLE : View.GONE);
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.bsingle) {
            SpielActivity.setzeUser("Einzel");
            startActivity(intent);
        }

        if (id == R.id.bserver) {
            if (wlanAn) {
                server = true;
                user = "Server";
                netzInit();
                // The first server start runs at once and sets nochmal; every later start waits 3
                // seconds before binding the port again.
                if (nochmal) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            serverStarten();
                        }
                    }, 3000);
                } else {
                    nochmal = true;
                    serverStarten();
                }
            } else Toast.makeText(context, "Kein Wlan!", Toast.LENGTH_SHORT).show();
        }

        if (id == R.id.bclient) {
            if (wlanAn) {
                String ip = ipLesen();
                // An empty saved value keeps the current SERVER_IP, so the field never starts
                // blank.
                if (ip.length() > 0) {
                    SERVER_IP = ip;
                }
                clientip.setText(SERVER_IP);
                server = false;
                user = "Client";
                netzInit();
            } else Toast.makeText(context, "Kein Wlan!", Toast.LENGTH_SHORT).show();
        }

        if (id == R.id.bende) {
            finish();
        }

        if (id == R.id.verbinde) {
            clientStarten();
        }

        if (id == R.id.clientip) {
            tastatur = true;
        }

        // Sends "neu" so the peer, not yet in a game, starts one through verarbeite, then starts
        // the local game.
        if (id == R.id.bweiter) {
            sende("neu");
            spielStarten();
        }
    }


    private String ipLesen() {
        // Mode 0 is Context.MODE_PRIVATE; the key is written by ipSpeichern after a successful
        // client connection.
        SharedPreferences pref = getSharedPreferences("NETZSPIEL", 0);
        return pref.getString("SERVER_IP", "");
    }


    private void ipSpeichern() {
        SharedPreferences pref = getSharedPreferences("NETZSPIEL", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("SERVER_IP", clientip.getText().toString());
        editor.apply();
    }


    private String getLocalIpAdress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipInt = wifiInfo.getIpAddress();
        return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();

    }

    private boolean wlan() {
        String ungueltig = "0.0.0.0";
        String address = ungueltig;

        try {
            address = getLocalIpAdress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return !address.equals(ungueltig);
    }

    /**
     * Resets the connection fields and the wait counters before every attempt, so a previous
     * attempt's countdown and socket do not carry over.
     */
    public void netzInit() {
        int id = R.id.client;
        if (server) id = R.id.server;
        layoutZeigen(id);
        setTitle(spiel + " - " + user);
        netz = true;
        verbunden = false;
        serverThread = null;
        clientThread = null;
        socket = null;
        warteZeit = (wlanM / wlanD) * 7;
        wlanZ = 0;
    }

    private void serverStarten() {
        try {
            SERVER_IP = getLocalIpAdress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        serverip.setText(SERVER_IP);
        // accept blocks, so the server runs on its own thread; warten later fetches its socket by
        // polling gibSocket.
        serverThread = new ServerThread(SERVER_PORT);
        new Thread(serverThread).start();
        warteBild.setVisibility(View.VISIBLE);
        warten();
    }

    private void clientStarten() {
        // The keyboard is toggled away 2 seconds later, and only if the address field was tapped.
        if (tastatur) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    tastaturVerbergen();
                }
            }, 2000);
        }
        // Uses the address as typed; it is saved only after the connection succeeds, in spielInit.
        clientThread = new ClientThread(clientip.getText().toString(), SERVER_PORT);
        new Thread(clientThread).start();
        warteBild.setVisibility(View.VISIBLE);
        warten();
    }

    private void tastaturVerbergen() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        tastatur = false;
    }

    // Polls every wlanD ms for a connection, animating the wait image and checking the socket every wlanM ms
    private void warten() {
        if (!verbunden && netz) {
            warteBild.setImageResource(bildId[idZ]);
            idZ++;
            if (idZ == BANZ) idZ = 0;
            // type names the peer being waited for: a server waits for a Client, a client for a
            // Server.
            String type = "Server";
            if (server) {
                type = "Client";
            }
            // wlanZ gathers elapsed milliseconds, so the socket is checked every 4000 / 200 = 20
            // ticks, about every 4 seconds.
            wlanZ += wlanD;
            if (wlanZ >= wlanM) {
                wlanZ = 0;
                if (server) {
                    socket = serverThread.gibSocket();
                    if (socket != null) {
                        // Only the server marks itself connected here; the client's verbunden is
                        // set by spielInit when this "starten" reaches it.
                        sende("starten");
                        verbunden = true;
                    }
                } else {
                    socket = clientThread.gibSocket();
                }
                // The reader is what delivers "starten" to the client, so it must run before the
                // client can leave the wait loop.
                if (socket != null) {
                    thread = new Thread(new LeseThread());
                    thread.start();
                }
                if (!verbunden && warteZeit > warteM) {
                    mp.start();
                    Toast.makeText(context, "Warte auf " + type + " ...", Toast.LENGTH_SHORT).show();
                }
            }
            // One tick is spent on every call, whether or not a check happened.
            warteZeit--;
            if (warteZeit > 0 && !verbunden) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        warten();
                    }
                }, wlanD);
            } else if (verbunden) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        spielInit();
                    }
                }, 2000);
            } else {
                Toast.makeText(context, type + " nicht gefunden!", Toast.LENGTH_SHORT).show();
                if (serverThread != null) {
                    serverThread.beenden();
                    serverThread = null;
                }
                clientThread = null;
                warteBild.setVisibility(View.GONE);
                layoutZeigen(R.id.main);
            }
        }
    }


    private void spielInit() {
        // Setting verbunden makes any pending warten call return at once.
        verbunden = true;
        if (!server) {
            ipSpeichern();
        }
        if (mp != null) {
            mp.stop();
        }
        warteBild.setVisibility(View.GONE);
        layoutZeigen(R.id.main);
        // After the first game the server and client buttons are replaced by the area for starting
        // another game with the same peer.
        findViewById(R.id.serverClient).setVisibility(View.GONE);
        findViewById(R.id.weiter).setVisibility(View.VISIBLE);
        spielStarten();
    }


    private void spielStarten() {
        // While gestartet is true, every incoming line is handed to SpielActivity instead of being
        // interpreted here; setzeNichtGestartet clears it.
        gestartet = true;
        SpielActivity.setzeUser(user);
        SpielActivity.loescheNachrichten();
        startActivity(intent);
    }


    public static void setzeNichtGestartet() {
        gestartet = false;
    }


    /**
     * Each message is sent on a new thread because Android forbids network I/O on the main thread;
     * without a socket the message is dropped.
     */
    public static void sende(String nachricht) {
        if (socket != null) {
            new Thread(new SendeThread(socket, nachricht)).start();
        }
    }


    class LeseThread implements Runnable {

        public void run() {
            try {
                // One reader for the whole connection, so lines that arrive together all count.
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!Thread.currentThread().isInterrupted()) {
                    // readLine returns null at end of stream, which ends the loop; an interrupt is
                    // only noticed between lines.
                    final String nachricht = input.readLine();
                    if (nachricht != null) {
                        // verarbeite changes views and starts activities, so it must run on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                verarbeite(nachricht);
                            }
                        });
                    } else break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Outside a game only "starten" and "neu" have an effect; every other line is ignored.
     */
    private void verarbeite(String nachricht) {
        if (gestartet) {
            SpielActivity.setzeNachricht(nachricht);
        } else {
            if (nachricht.equals("starten")) {
                spielInit();
            }
            if (nachricht.equals("neu")) {
                spielStarten();
            }
        }
    }
}
