package app.reversi;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The other device of a network game: a plain socket on 127.0.0.1, port 8888, that speaks the
 * app's lines. It hosts for an app that joins, or joins an app that hosts.
 */
class Gegner implements AutoCloseable {

    private ServerSocket server;
    private Socket socket;
    private BufferedReader ein;

    static Gegner hostet() throws IOException {
        Gegner g = new Gegner();
        g.server = new ServerSocket();
        g.server.setReuseAddress(true);
        g.server.bind(new InetSocketAddress("127.0.0.1", 8888));
        g.server.setSoTimeout(10000);
        return g;
    }

    void annehmen() throws IOException {
        verbunden(server.accept());
    }

    /** Joins the hosting app as soon as it listens. */
    void verbinde() throws Exception {
        for (int k = 0; socket == null; k++) {
            try {
                verbunden(new Socket("127.0.0.1", 8888));
            } catch (ConnectException e) {
                if (k == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    private void verbunden(Socket s) throws IOException {
        socket = s;
        socket.setSoTimeout(10000);
        ein = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
    }

    /** Writes the lines at once, so that they arrive together. */
    void sende(String... zeilen) throws IOException {
        socket.getOutputStream().write((String.join("\n", zeilen) + "\n").getBytes(UTF_8));
    }

    String lies() throws IOException {
        return ein.readLine();
    }

    /** Drops the connection with a reset, as a peer that fails does. */
    void abbrechen() throws IOException {
        socket.setSoLinger(true, 0);
        socket.close();
    }

    public void close() throws IOException {
        if (socket != null) socket.close();
        if (server != null) server.close();
    }
}
