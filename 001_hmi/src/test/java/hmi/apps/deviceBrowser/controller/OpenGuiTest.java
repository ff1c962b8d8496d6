package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.Device;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.testsupport.Fx;
import hmi.testsupport.StandIns;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Open and Open and add: device applets from the stand-ins. */
class OpenGuiTest {

    private static MainWindowController main;
    private static TableView<Device> table;

    /**
     * Deleting both files makes every signer and certificate prompt appear again; IPv4 is
     * preferred so windows are titled with IPv4 addresses.
     */
    @BeforeAll
    static void scanStandIns() throws Exception {
        StandIns.restart();
        Files.deleteIfExists(Path.of("known_applet_signatures"));
        Files.deleteIfExists(Path.of("ssl_known_hosts"));
        main = Fx.main();
        Fx.run(() -> {
            main.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv4);
            return null;
        });
        table = Fx.get(main.scanPaneController, "tableView");
        Fx.call(main.scanPaneController, "scan", (Object) null);
        assertTrue(Fx.waitFor(() -> table.getItems().size() == 2, 15000));
    }

    @Test
    void openAcceptsTheSignerPermanentlyAndRunsTheApplet() throws Exception {
        open("hios-switch", "onSelection");
        // HTTPS certificate, applet signer, unchecked fingerprint
        press("FINGERPRINT_ACCEPT_PERM", "FINGERPRINT_ACCEPT_PERM", "CERT_APPLET_NOTCHECKED_RISK_ACCEPT");
        final Frame window = window("10.77.0.2");
        assertTrue(texts(window).containsAll(List.of("Device hios-switch", "software = HiOS-2S-09.0.04", "exitItem = true")));
        assertTrue(Files.readString(Path.of("known_applet_signatures")).contains("HMI Networks"));
        final File jar = new File(StandIns.DIR, "target/10.77.0.2/RSP35_HiOS-2S-09.0.04.jar");
        // The cached copy's name ends with the length of the downloaded jar, in the form
        // Version.createFromFileName reads.
        assertTrue(new File("cache", "RSP35_HiOS-2S-09.0.04__" + jar.length() + ".jar").isFile());
        close(window);

        open("hios-switch", "onSelection"); // accepted permanently: nothing is asked
        close(window("10.77.0.2"));
    }

    @Test
    void openAndAddAddsTheAddressToTheDeviceList() throws Exception {
        final ComboBox<String> devices = Fx.get(main, "deviceComboBox");
        // The address is removed first so that its return proves openAndAdd added it.
        Fx.run(() -> devices.getItems().remove("10.77.0.3"));
        open("p4-switch", "openAndAdd");
        press("FINGERPRINT_ACCEPT", "CERT_APPLET_NOTCHECKED_RISK_ACCEPT"); // plain HTTP: the signer only
        final Frame window = window("10.77.0.3");
        assertTrue(texts(window).contains("Device p4-switch"));
        assertTrue(Fx.waitFor(() -> devices.getItems().contains("10.77.0.3"), 5000));
        close(window);
    }

    @Test
    void cancelDropsTheLoad() throws Exception {
        final LoadPanel load = Fx.get(main.scanPaneController, "loadPane");
        open("p4-switch", "onSelection");
        Fx.run(() -> {
            ((Button) load.getChildren().get(1)).fire();
            return null;
        });
        // the running load still asks for the signer, then its applet is stopped
        press("FINGERPRINT_ACCEPT", "CERT_APPLET_NOTCHECKED_RISK_ACCEPT");
        // The pause gives a window time to appear before asserting that none did.
        Thread.sleep(2000);
        assertFalse(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && "10.77.0.3".equals(f.getTitle())));
        appletStopped();
    }

    private static void open(final String name, final String handler) throws Exception {
        Fx.run(() -> {
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(table.getItems().stream().filter(d -> d.getSysName().get().equals(name)).findFirst().get());
            return null;
        });
        Fx.call(main.scanPaneController, handler, (Object) null);
    }

    /** Answers the Swing dialogs one after the other. */
    private static void press(final String... buttonKeys) throws Exception {
        for (final String key : buttonKeys) {
            // Button texts come from the localization, so the keys keep working whatever the
            // locale.
            assertTrue(Fx.pressSwingButton(LocalizationUtils.getString(key), 30000).get(), key);
            SwingUtilities.invokeAndWait(() -> { }); // the pressed dialog has closed
        }
    }

    private static Frame window(final String title) throws Exception {
        final Frame[] found = new Frame[1];
        // The array carries the frame out of the lambda, which cannot assign a local.
        assertTrue(Fx.waitFor(() -> (found[0] = Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && title.equals(f.getTitle())).findFirst().orElse(null)) != null, 30000));
        return found[0];
    }

    private static void close(final Frame window) throws Exception {
        // WINDOW_CLOSING is dispatched on the event thread, as a user's close would be.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        appletStopped();
    }

    /** Waits until the applet's threads have ended. */
    private static void appletStopped() throws Exception {
        // The null check is needed because a thread that has ended reports no thread group.
        assertTrue(Fx.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getThreadGroup() != null && t.getThreadGroup().getName().equals("HiView-Applet")), 15000));
    }

    /**
     * Collects the texts of all JLabels, depth first.
     */
    private static List<String> texts(final Component c) {
        final List<String> texts = new ArrayList<>();
        if (c instanceof JLabel) {
            texts.add(((JLabel) c).getText());
        }
        for (final Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            texts.addAll(texts(child));
        }
        return texts;
    }
}
