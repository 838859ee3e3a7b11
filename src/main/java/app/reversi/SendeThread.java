package app.reversi;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Writes one message as one line to the socket, which LeseThread on the other side reads with
 * readLine.
 */
class SendeThread implements Runnable {

    private Socket socket;
    private String nachricht;

    public SendeThread(Socket socket, String nachricht) {
        this.socket = socket;
        this.nachricht = nachricht;
    }

    public void run() {
        try {
            PrintWriter output = new PrintWriter(socket.getOutputStream(), true);
            output.println(nachricht);
            // "getrennt" is the last line of a connection: once it is out, the socket closes.
            if (nachricht.equals("getrennt")) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
