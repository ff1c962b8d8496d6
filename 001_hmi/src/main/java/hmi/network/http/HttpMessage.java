package hmi.network.http;

import hmi.network.mib.table.MibMessage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An HTTP/1.1 message: a request built to be sent, or a response read from a stream.
 */
public class HttpMessage implements MibMessage {

    public enum Method { POST }

    public enum StatusCode {
        ST_SUCCESS_OK(200), CT_BAD_REQUEST(400), CT_UNAUTHORIZED(401), CT_FORBIDDEN(403), CT_NOT_FOUND(404),
        CT_METHOD_NOT_ALLOWED(405), SV_INTERNAL_ERROR(500), OTHER(0);

        private final int code;

        StatusCode(int code) {
            this.code = code;
        }

        static StatusCode of(int code) {
            for (StatusCode status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return OTHER;
        }
    }

    private final String startLine;
    private final Map<String, String> headers = new LinkedHashMap<>(); // names in lower case
    private StatusCode statusCode;
    private byte[] content;

    private HttpMessage(String startLine) {
        this.startLine = startLine;
    }

    /**
     * Reads a response: status line, headers and as many bytes of content as its content-length says.
     * If the stream ends before the status line, the message has no status and no content (null).
     *
     * @throws IOException if the stream fails or ends inside the message, or the message is not an HTTP response
     */
    public HttpMessage(InputStream in) throws IOException {
        startLine = readLine(in, true);
        if (startLine == null) {
            return;
        }
        String[] parts = startLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("Not an HTTP response: " + startLine);
        }
        int length;
        try {
            statusCode = StatusCode.of(Integer.parseInt(parts[1]));
            for (String line = readLine(in, false); !line.isEmpty(); line = readLine(in, false)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid HTTP response: " + startLine, ex);
        }
        content = in.readNBytes(length);
        if (content.length < length) {
            throw new EOFException("Content incomplete");
        }
    }

    /** @return the line (without CR LF), or null if the stream ended before the first line of a message */
    private static String readLine(InputStream in, boolean first) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                if (first && line.size() == 0) {
                    return null;
                }
                throw new EOFException("Line incomplete");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    public static HttpMessage buildRequestMessage(Method method, String path) {
        return new HttpMessage(method + " " + path + " HTTP/1.1");
    }

    public void setRequestProperty(String name, String value) {
        headers.put(name.toLowerCase(Locale.ROOT), value);
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    /** @return the status of a response; null for a request */
    public StatusCode getStatusCode() {
        return statusCode;
    }

    /** @return start line, headers, content-length and content */
    public byte[] getCompleteMsg() {
        byte[] body = content == null ? new byte[0] : content;
        StringBuilder head = new StringBuilder(startLine).append("\r\n");
        headers.forEach((name, value) -> {
            if (!name.equals("content-length")) {
                head.append(name).append(": ").append(value).append("\r\n");
            }
        });
        head.append("content-length: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.writeBytes(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        msg.writeBytes(body);
        return msg.toByteArray();
    }

    @Override
    public String toString() {
        return new String(getCompleteMsg(), StandardCharsets.ISO_8859_1);
    }
}
