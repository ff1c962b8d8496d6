package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends HTTP requests and receives the answers over one connected (plain or TLS) socket, kept alive between them.
 */
public class HttpClientChannel {

    private static final Logger LOGGER = Logger.getLogger(HttpClientChannel.class.getName());
    /** read timeout of a socket that has none, so an unanswered request does not wait forever */
    private static final int DEFAULT_TIMEOUT_MILLIS = 20000;

    private Socket socket;
    private InputStream in;

    public void setSocket(Socket socket) throws SocketException {
        this.socket = socket;
        in = null;
        // Zero means no timeout at all; a timeout the caller already set is kept.
        if (socket.getSoTimeout() == 0) {
            socket.setSoTimeout(DEFAULT_TIMEOUT_MILLIS);
        }
    }

    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    public void write(byte[] msg) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(msg);
        out.flush();
    }

    /** @return the socket's input stream; answers are read from it one after the other */
    public InputStream getInputStream() throws IOException {
        // Only one buffer per socket: a new one on each call would lose the bytes the old buffer
        // had read ahead into the next answer.
        if (in == null) {
            in = new BufferedInputStream(socket.getInputStream());
        }
        return in;
    }

    /** @return the next answer, or null if none came (connection closed or failed, timeout, no HTTP) */
    public HttpMessage receive() {
        try {
            HttpMessage msg = new HttpMessage(getInputStream());
            // A message without content counts as no answer, the same as a failed read.
            return msg.getContent() == null ? null : msg;
        } catch (IOException ex) {
            // FINE only: a missing answer is reported to the caller as null, not as an error.
            LOGGER.log(Level.FINE, "No answer received: {0}", ex.toString());
            return null;
        }
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public void setSoTimeout(int timeoutMillis) throws SocketException {
        socket.setSoTimeout(timeoutMillis);
    }

    public void closeSocket() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }
}
