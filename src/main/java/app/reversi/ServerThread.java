package app.reversi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts exactly one client connection, then closes the listening socket so the port is free
 * for the next start.
 */
class ServerThread implements Runnable {

    private int port;
    private ServerSocket serverSocket = null;
    private Socket socket = null;

    public ServerThread(int port) {
        this.port = port;
    }

    public void run() {
        try {
            serverSocket = new ServerSocket();
            // Reuse is set before bind so a restart can rebind the port while the previous socket
            // lingers.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops waiting for a client and frees the port.
     */
    public void beenden() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until a client has connected; the caller polls this method.
     */
    public Socket gibSocket() {
        return socket;
    }
}
