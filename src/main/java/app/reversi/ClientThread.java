package app.reversi;

import java.io.IOException;
import java.net.Socket;

/**
 * Connects once to the server at ip:port. The socket is left open for the caller.
 */
class ClientThread implements Runnable {

    private String ip;
    private int port;
    private Socket socket = null;

    public ClientThread(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void run() {
        try {
            socket = new Socket(ip, port);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until connected; the caller polls this method.
     */
    public Socket gibSocket() {
        return socket;
    }
}
