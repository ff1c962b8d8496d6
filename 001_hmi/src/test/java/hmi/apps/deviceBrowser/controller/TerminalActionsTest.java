package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.model.Device;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.network.base.terminal.TerminalFrame;
import hmi.network.ssh.apps.SSHApplication;
import hmi.network.telnet.apps.TelnetApplication;
import hmi.testsupport.Fx;
import hmi.testsupport.StandIns;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ping, SSH and telnet from the scan table's context menu, against the stand-in devices. */
class TerminalActionsTest {

    private static ScanPaneController scan;
    private static TableView<Device> table;

    /**
     * Exactly two devices must be found before any test selects one by name.
     */
    @BeforeAll
    static void scanStandIns() throws Exception {
        StandIns.restart();
        scan = Fx.main().scanPaneController;
        table = Fx.get(scan, "tableView");
        Fx.call(scan, "scan", (Object) null);
        assertTrue(Fx.waitFor(() -> table.getItems().size() == 2, 15000));
    }

    @Test
    void pingShowsWhetherTheDeviceAnswers() throws Exception {
        select("hios-switch");
        Fx.call(scan, "ping", (Object) null);
        assertTrue(Fx.waitFor(() -> closeAlert(LocalizationUtils.getString("pingResult.reachable")), 10000));

        // the row now names an address that nothing answers
        final Device p4 = select("p4-switch");
        // Nothing answers at this address; the finally restores it for the other tests.
        p4.setIpAddress("10.77.0.9");
        try {
            Fx.call(scan, "ping", (Object) null);
            assertTrue(Fx.waitFor(() -> closeAlert(LocalizationUtils.getString("pingResult.notReachable")), 10000));
            Fx.call(scan, "openSSH", (Object) null);
            // SSH to an address where nothing answers ends in "Start failed", with no telnet
            // window.
            assertTrue(Fx.waitFor(() -> closeAlert("Start failed"), 15000));
        } finally {
            p4.setIpAddress("10.77.0.3");
        }
    }

    @Test
    void sshAsksForLoginAndHostKeyThenExchangesALine() throws Exception {
        // With no known_hosts file, the host key question appears after login.
        Files.deleteIfExists(Path.of("known_hosts"));
        select("hios-switch");
        Fx.call(scan, "openSSH", (Object) null);
        assertTrue(Fx.waitFor(() -> login() != null, 10000));
        final JDialog login = login();
        SwingUtilities.invokeAndWait(() -> {
            find(login, JTextField.class).setText("admin");
            find(login, JPasswordField.class).setText("private");
        });
        // The Yes press is started before OK, because the host key question only shows after the
        // login is confirmed.
        final var acceptKey = Fx.pressSwingButton("Yes", 10000);
        assertTrue(Fx.pressSwingButton("OK", 5000).get());
        assertTrue(acceptKey.get());

        final SSHApplication ssh = frame(SSHApplication.class);
        assertEquals("SSH " + ssh.getAddress() + " - Device Browser", ssh.getTitle());
        exchange(ssh, "hios-switch> ", "software  HiOS-2S-09.0.04");
        assertTrue(Files.readString(Path.of("known_hosts")).startsWith(ssh.getAddress() + " "));

        // Opening SSH to the same device again must not add a second SSH frame.
        Fx.call(scan, "openSSH", (Object) null);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, Arrays.stream(Frame.getFrames()).filter(f -> f instanceof SSHApplication && f.isDisplayable()).count());
        SwingUtilities.invokeAndWait(ssh::dispose);
    }

    @Test
    void telnetWhenSshIsNotAnswered() throws Exception {
        select("p4-switch");
        Fx.call(scan, "openSSH", (Object) null);
        final TelnetApplication telnet = frame(TelnetApplication.class);
        assertEquals("telnet 10.77.0.3 - Device Browser", telnet.getTitle());
        exchange(telnet, "p4-switch> ", "software  L2E-09.0.12");
        SwingUtilities.invokeAndWait(telnet::dispose);
    }

    private static Device select(final String name) throws Exception {
        return Fx.run(() -> {
            final Device d = table.getItems().stream().filter(x -> x.getSysName().get().equals(name)).findFirst().get();
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(d);
            return d;
        });
    }

    /** Closes a showing alert with that text. */
    private static boolean closeAlert(final String text) {
        try {
            return Fx.run(() -> {
                for (final javafx.stage.Window w : javafx.stage.Window.getWindows()) {
                    // The text must match exactly, and only the first such alert is closed.
                    if (w.getScene().getRoot() instanceof DialogPane && text.equals(((DialogPane) w.getScene().getRoot()).getContentText())) {
                        ((Stage) w).close();
                        return true;
                    }
                }
                return false;
            });
        } catch (Exception e) {
            return false;
        }
    }

    private static JDialog login() {
        for (final Window w : Window.getWindows()) {
            // A login dialog is recognised by its password field.
            if (w instanceof JDialog && w.isShowing() && find(w, JPasswordField.class) != null) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static <T extends Frame> T frame(final Class<T> type) throws Exception {
        final Frame[] found = new Frame[1];
        assertTrue(Fx.waitFor(() -> (found[0] = Arrays.stream(Frame.getFrames())
                .filter(f -> type.isInstance(f) && f.isShowing()).findFirst().orElse(null)) != null, 15000));
        SwingUtilities.invokeAndWait(() -> { }); // the caller sets the title after showing it
        return type.cast(found[0]);
    }

    /** Waits for the prompt, types "show system info" and waits for the answer. */
    private static void exchange(final TerminalFrame terminal, final String prompt, final String answer) throws Exception {
        final JTextArea screen = find(terminal, JTextArea.class);
        assertTrue(Fx.waitFor(() -> screen.getText().endsWith(prompt), 10000), screen::getText);
        SwingUtilities.invokeAndWait(() -> {
            final JTextField input = find(terminal, JTextField.class);
            input.setText("show system info");
            input.postActionEvent();
        });
        // The screen echoes the prompt, the command and a newline before the answer.
        assertTrue(Fx.waitFor(() -> screen.getText().contains(prompt + "show system info\n") && screen.getText().contains(answer), 10000), screen::getText);
    }

    /**
     * Depth first; the first component of the type is returned, or null.
     */
    private static <T> T find(final Component c, final Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (final Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            final T t = find(child, type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
