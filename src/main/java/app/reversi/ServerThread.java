package app.reversi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts exactly one client connection. The socket is left unclosed after accept.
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
