package hmi.network;

import static hmi.network.mops.MopsAuthenticatorUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.http.HttpMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** KnownHosts' three answers are met in PasswordAndCertificateTest. */
class ProtocolRulesTest {

    private final XmlJavaDocHelper xml = new XmlJavaDocHelper();

    private static InputStream stream(final String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void httpStatusAndContentAreReadByContentLength() throws Exception {
        // Two responses back to back in one stream: the first must stop after exactly its 4
        // content bytes, so the second starts where it left off.
        final InputStream in = stream("HTTP/1.1 401 Unauthorized\r\nContent-Length: 4\r\n\r\nbodyHTTP/1.0 302 Found\n\n");
        final HttpMessage first = new HttpMessage(in);
        assertEquals("CT_UNAUTHORIZED body", first.getStatusCode() + " " + new String(first.getContent()));
        final HttpMessage second = new HttpMessage(in);
        // A message without Content-Length reads as empty content rather than the rest of the
        // stream; a 302 has no status code of its own here, so it is OTHER.
        assertEquals("OTHER 0", second.getStatusCode() + " " + second.getContent().length);
        // At the end of the stream the content is null.
        assertNull(new HttpMessage(in).getContent());
        // Each throws: a body shorter than its declared length, headers cut off, and a first line
        // that is not HTTP.
        for (final String bad : new String[] {"HTTP/1.1 200 OK\r\ncontent-length: 9\r\n\r\nabc", "HTTP/1.1 200 OK\r\nServ", "SSH-2.0\r\n"}) {
            assertThrows(IOException.class, () -> new HttpMessage(stream(bad)));
        }
        final HttpMessage request = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/p");
        request.setContent("<a/>".getBytes());
        assertEquals("POST /p HTTP/1.1\r\ncontent-length: 4\r\n\r\n<a/>", new String(request.getCompleteMsg()));
    }

    @Test
    void mopsXmlIsBuiltAndParsed() throws Exception {
        assertEquals("{user=admin, password=<&\", application=DB, properties=en}",
                xml.parse(buildLogin(xml, "admin", "<&\"", "DB", Map.of("lang", "en")), "mopsLogin").toString());
        assertEquals("{user=admin, password=o, newPassword=n}", xml.parse(buildPasswordChange(xml, "admin", "o", "n"), "mopsChangePassword").toString());

        final String ok = "<mopsLoginResponse><sessionKey>k1</sessionKey><authType>local</authType><role>guest</role></mopsLoginResponse>";
        final LoginResponse r = parseLoginOk(xml, ok);
        assertEquals("k1 local guest", r.getSessionKey() + " " + r.getAuthType() + " " + r.getRole());
        // A missing field or a wrong root element fails validation; XML that does not close fails
        // parsing.
        assertThrows(ValidateException.class, () -> parseLoginOk(xml, ok.replace("<role>guest</role>", "")));
        assertThrows(ValidateException.class, () -> parseLoginOk(xml, "<error/>"));
        assertThrows(ParseException.class, () -> parseLoginOk(xml, "<mopsLoginResponse>"));

        assertTrue(parsePasswordChangeRequest(xml, "<mopsLoginResponse><passwordChangeRequired>true</passwordChangeRequired></mopsLoginResponse>"));
        final String changed = "<mopsChangePasswordResponse><changed>%s</changed></mopsChangePasswordResponse>";
        assertTrue(parsePasswordChangeResponse(xml, String.format(changed, "true")));
        assertFalse(parsePasswordChangeResponse(xml, String.format(changed, "false")));
        // Only true and false are accepted.
        assertThrows(ValidateException.class, () -> parsePasswordChangeResponse(xml, String.format(changed, "yes")));
    }
}
