package hmi.apps.deviceBrowser.controller;

import static hmi.appletLauncher.utils.Utils.buildMopsSessionInfo;
import static org.junit.jupiter.api.Assertions.*;

import hmi.appletLauncher.components.CertificateDetailPanel;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.Device;
import hmi.apps.deviceBrowser.utils.MopsClientAuthenticator;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.hidiscovery.v2.*;
import hmi.network.http.HttpMessage;
import hmi.network.http.trustmanager.TrustAllManager;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.testsupport.Fx;
import hmi.testsupport.StandIns;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.*;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.*;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import javax.net.ssl.*;
import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Password change, device certificates, MOPS login and logout and the certificate detail view against the stand-in devices. */
class PasswordAndCertificateTest {

    private static final String HIOS = "10.77.0.2";

    /**
     * IPv4 is preferred so the devices are reached at HIOS and 10.77.0.3.
     */
    @BeforeAll
    static void standIns() throws Exception {
        StandIns.restart();
        final MainWindowController main = Fx.main();
        Fx.run(() -> {
            main.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv4);
            return null;
        });
    }

    @Test
    void setPasswordAcceptCertificateAndLogInWithIt() throws Exception {
        final File knownHosts = new File("ssl_known_hosts");
        // With no known hosts, the first HTTPS connection asks about the certificate.
        knownHosts.delete();
        final MainWindowController main = Fx.main();
        final ChangePasswordPaneController c = main.changePasswordPaneController;
        final List<Device> devices = scan();
        final LoadPanel loadPanel = Fx.get(main, "loadPanel");
        Fx.call(c, "setLoadPanel", loadPanel);
        Fx.call(c, "setEntries", devices);
        // The answer is started before the action, since it waits in the background for the dialog
        // that the action shows.
        final Future<Boolean> once = answer(fingerprint(certificate()[0]), "Accept");
        setPasswordAndPressOk(c, true);
        assertTrue(once.get() && alertShows("The password was changed."));
        // Accepting once neither fails a device nor writes the known hosts file.
        assertFalse(devices.get(0).isFPC() || devices.get(1).isFPC() || knownHosts.exists());

        // accepted once: asked again, and a MOPS login whose certificate is refused does not take place
        final Future<Boolean> refused = answer(fingerprint(certificate()[0]), "Cancel");
        assertNull(buildMopsSessionInfo(new URL("https://" + HIOS), "admin", "n3w"));
        assertTrue(refused.get());

        // accepted permanently: written, and not asked again
        final Future<Boolean> perm = answer(fingerprint(certificate()[0]), "Accept permanently");
        assertNotNull(change(devices.get(0)));
        assertTrue(perm.get());
        // One line per host, as "address:443 FINGERPRINT".
        assertEquals(HIOS + ":443 " + fingerprint(certificate()[0]), Files.readString(knownHosts.toPath()).trim());
        // Cancel is pressed only if a question appears within the wait; false proves none did.
        final Future<Boolean> asked = Fx.pressSwingButton("Cancel", 3000);
        assertNotNull(change(devices.get(0)));
        assertFalse(asked.get());

        // MOPS login with the new password, not with the factory one; logout
        assertNull(buildMopsSessionInfo(new URL("https://" + HIOS), "admin", "private"));
        assertNotNull(buildMopsSessionInfo(new URL("http://10.77.0.3"), "admin", "n3w"));
        // The session info is Base64 of "name:value" pairs joined by commas, each part Base64
        // again; the pattern decodes every part between the separators, giving e.g.
        // "session-key:<32 hex digits>,username:admin,...".
        final String session = Pattern.compile("[^,:]+").matcher(decode(buildMopsSessionInfo(new URL("https://" + HIOS), "admin", "n3w")))
                .replaceAll(m -> decode(m.group()));
        assertTrue(session.matches("session-key:\\p{XDigit}{32},username:admin,auth-type:local,vacmGroupName:administrator"));
        final MopsClientAuthenticator client = new MopsClientAuthenticator(channel(), new AuthenticationScheme("admin", "n3w".getBytes()), "t");
        final String key = client.login().get("session-key");
        client.close();
        // close() must end the session: a logout with its key is then refused as unauthorized.
        final HttpMessage again = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops_logout");
        again.setRequestProperty("authorization", "Mops " + key);
        final HttpClientChannel channel = channel();
        channel.write(again.getCompleteMsg());
        assertEquals(HttpMessage.StatusCode.CT_UNAUTHORIZED, channel.receive().getStatusCode());

        // another certificate: warning, and Cancel makes the device fail
        new File(StandIns.DIR, "target/" + HIOS + "/https.p12").delete();
        StandIns.restart();
        // Both flags are set first, so the check after the change shows which device it cleared.
        devices.forEach(d -> d.fpcProperty().set(true));
        final Future<Boolean> cancel = answer("the certificate has changed", "Cancel");
        setPasswordAndPressOk(c, false);
        assertTrue(cancel.get() && alertShows(HIOS + " (hios-switch)"));
        assertTrue(devices.get(0).isFPC() && !devices.get(1).isFPC());
    }

    @Test
    void certificateDetailPanelShowsTheDevicesCertificate() throws Exception {
        final CertificateDetailPanel panel = new CertificateDetailPanel();
        panel.setCerts(certificate(), true);
        final JTable table = Fx.get(panel, "fieldTable");
        // Eleven rows; row 6 is the subject and row 10 the SHA-256 fingerprint.
        assertEquals(11, table.getRowCount());
        assertEquals("Subject", table.getValueAt(6, 0));
        assertTrue(table.getValueAt(6, 1).toString().matches("CN=" + HIOS + ",\\s+O=hios-switch"));
        assertEquals(fingerprint(certificate()[0]), table.getValueAt(10, 1));
    }

    /** local servers record the requests: HTTPS (with the stand-in's certificate, known) and plain HTTP */
    @Test
    void eachSoftwareTakesItsPasswordChangePath() throws Exception {
        final List<String> paths = new ArrayList<>();
        final KeyStore keys = KeyStore.getInstance(new File(StandIns.DIR, "target/" + HIOS + "/https.p12"), "standin".toCharArray());
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, "standin".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // The local HTTPS server uses the same key, so its certificate is known and no question is
        // shown.
        Files.writeString(new File("ssl_known_hosts").toPath(), "127.0.0.1:443 " + fingerprint(keys.getCertificate("https")));
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (final HttpServer server : List.of(https, http)) {
            server.createContext("/", ex -> {
                paths.add((ex instanceof HttpsExchange ? "https:" : "http:") + ex.getRequestURI().getPath());
                // Every request gets 404 with no body, so each change fails and only the requested
                // paths are recorded.
                ex.sendResponseHeaders(404, -1);
                ex.close();
            });
            server.start();
        }
        final Device device = scan().get(0);
        device.setIpAddress("127.0.0.1");
        final String mops = "https:/mops_changePassword";
        final String form = "https:/base/hmChangePassword_snmp.html";
        // without HTTPS, only the form falls back to plain HTTP
        for (final String[] rule : new String[][] {{"HiOS-2S-09.0.04", mops}, {"HiSecOS-04.1.00", mops},
                {"HiSecOS-03.3.01", form}, {"L2E-09.0.12", form}, {"EES-01.0.00"}, null, {"HiOS-2S-09.0.04"},
                {"L2E-09.0.12", form.replace("https", "http")}}) {
            if (rule == null) {
                https.stop(0);
                continue;
            }
            paths.clear();
            device.getSoftwareVersion().set(rule[0]);
            // change must return a failure for every rule; a null here throws instead of
            // asserting.
            assertEquals(rule[0].startsWith("EES"), change(device).getMessage().equals("Unknown product"));
            assertEquals(Arrays.asList(rule).subList(1, rule.length), paths, rule[0]);
        }
        http.stop(0);
    }

    /** a closed connection, or one that ends without an answer, fails the MOPS password change once */
    @Test
    void lostConnectionFailsThePasswordChangeOnce() throws Exception {
        final List<Exception> failures = new ArrayList<>();
        // Port 0 takes a free port; a backlog of 1 is enough for one connection at a time.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (final boolean closed : new boolean[] {true, false}) {
                final HttpClientChannel channel = new HttpClientChannel();
                channel.setSocket(new Socket(device.getInetAddress(), device.getLocalPort()));
                // The device side closes at once, so the client gets no answer; in the first run
                // the client socket is closed too.
                device.accept().close();
                if (closed) {
                    channel.closeSocket();
                }
                new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "private".getBytes()), "t").pwChange("n", new AsyncCallback<Object>() {
                    public void onFailure(final Exception e) {
                        failures.add(e);
                    }

                    public void onSuccess(final Object t) {
                    }
                });
            }
        }
        // Exactly one failure per run, in order: SocketException for the closed socket,
        // LoginException for the missing answer.
        assertEquals("SocketException LoginException", failures.stream().map(e -> e.getClass().getSimpleName()).reduce((a, b) -> a + " " + b).get());
    }

    private static List<Device> scan() throws Exception {
        final NetworkInterface nif = NetworkInterface.getByName("hmi0");
        final NetworkServiceDatagram service = new NetworkServiceDatagram(nif, 2000);
        final List<Device> devices = new ArrayList<>();
        for (final HiDiscoveryDevice d : service.scan(Optional.empty()).get()) {
            devices.add(Device.createDevice(service, nif, devices.size(), d));
        }
        devices.sort(Comparator.comparing(d -> d.getIpAddress().get()));
        return devices;
    }

    /** @param shown the new password is typed into the shown password field */
    private static void setPasswordAndPressOk(final ChangePasswordPaneController c, final boolean shown) throws Exception {
        final Button ok = Fx.get(c, "okButton");
        assertTrue(Fx.run(() -> {
            // Text typed in the masked field must give way to the unmasked one, and OK is enabled
            // without a confirmation.
            if (shown) {
                ((TextField) Fx.get(c, "newPasswordField")).setText("typed before");
                ((CheckBox) Fx.get(c, "showPasswordCheckBox")).setSelected(true);
                ((TextField) Fx.get(c, "newPasswordFieldUnmasked")).setText("n3w");
                return !ok.isDisabled();
            }
            ((TextField) Fx.get(c, "newPasswordField")).setText("n3w");
            // In masked mode OK stays disabled until the confirmation matches.
            final boolean disabled = ok.isDisabled();
            ((TextField) Fx.get(c, "confirmPasswordField")).setText("n3w");
            return disabled && !ok.isDisabled();
        }));
        Fx.call(c, "onOk", (Object) null);
    }

    /** @return the exception the change failed with */
    private static Exception change(final Device device) {
        final Exception[] failure = {null};
        Utils.changePassword(device, "other", new AsyncCallback<Object>() {
            public void onFailure(final Exception e) {
                failure[0] = e;
            }

            public void onSuccess(final Object t) {
            }
        });
        return failure[0];
    }

    private static HttpClientChannel channel() throws Exception {
        final HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(new Socket(HIOS, 80));
        return channel;
    }

    private static String decode(final String base64) {
        return new String(Base64.getDecoder().decode(base64));
    }

    private static Certificate[] certificate() throws Exception {
        final SSLContext ctx = SSLContext.getInstance("TLS");
        // TrustAllManager lets the handshake finish, so the certificate is read whatever it is.
        ctx.init(null, new TrustManager[] {new TrustAllManager()}, null);
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(HIOS, 443)) {
            return s.getSession().getPeerCertificates();
        }
    }

    private static String fingerprint(final Certificate cert) throws Exception {
        // SHA-256 gives 32 bytes, written as 32 uppercase hex pairs joined by colons: 95
        // characters.
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    }

    /** Waits for a dialog showing the text, then presses its button. */
    private static Future<Boolean> answer(final String text, final String button) {
        // Any exception while waiting or pressing counts as false.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Fx.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && shows(w, text)), 60000)
                        && Fx.pressSwingButton(button, 5000).get();
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static boolean shows(final Component c, final String text) {
        // String.valueOf keeps a label without text from throwing.
        if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).contains(text)
                || c instanceof JTextComponent && ((JTextComponent) c).getText().contains(text)) {
            return true;
        }
        return c instanceof Container && Arrays.stream(((Container) c).getComponents()).anyMatch(child -> shows(child, text));
    }

    /** Waits for an alert showing the text. */
    private static boolean alertShows(final String text) throws Exception {
        return Fx.waitFor(() -> {
            try {
                return Fx.run(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w.isShowing()
                        && w.getScene().getRoot() instanceof DialogPane && ((DialogPane) w.getScene().getRoot()).getContentText().contains(text)));
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }
}
