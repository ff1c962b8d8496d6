package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.model.Device;
import hmi.apps.deviceBrowser.model.Version;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.testsupport.Fx;
import hmi.testsupport.StandIns;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    /**
     * Handlers here get a null event, so a handler that reads its event argument breaks this test.
     */
    @Test
    void startShowsDiscoveryTabAndOpensOptionsAndCachedDevices() throws Exception {
        final MainWindowController main = Fx.main();
        final Stage stage = Fx.get(main, "stage");
        assertEquals("Device Browser", stage.getTitle());
        assertTrue(stage.isShowing());
        final TabPane tabs = Fx.get(main, "tabPane");
        assertTrue(tabs.getTabs().contains(Fx.get(main, "discoveryTab")));

        Fx.call(main, "onOptions", (Object) null);
        assertTrue(main.optionsStage.isShowing());
        Fx.call(main.optionsWindowController, "close", (Object) null);
        assertFalse(main.optionsStage.isShowing());
        Fx.call(main, "onCachedDevices", (Object) null);
        assertTrue(main.cachedDevicesStage.isShowing());
        Fx.call(main.cachedDevicesController, "close", (Object) null);
        assertFalse(main.cachedDevicesStage.isShowing());
    }

    @Test
    void minimizeOptionIconifiesWhileDeviceWindowsAreOpen() throws Exception {
        final MainWindowController main = Fx.main();
        final Stage stage = Fx.get(main, "stage");
        Fx.run(() -> {
            main.optionsWindowController.setMinimize(false);
            return null;
        });
        // With minimize off, opening a device window must leave the main stage as it is.
        main.windowOpened("10.77.0.2", false);
        assertFalse(Fx.run(stage::isIconified));
        main.windowClosed("10.77.0.2");

        Fx.run(() -> {
            main.optionsWindowController.setMinimize(true);
            return null;
        });
        main.windowOpened("10.77.0.2", false);
        main.windowOpened("10.77.0.3", false);
        assertTrue(Fx.run(stage::isIconified));
        // With two device windows open, closing one keeps the main stage iconified; only the last
        // close may restore it.
        main.windowClosed("10.77.0.2");
        assertTrue(Fx.run(stage::isIconified));
        // restoring when the last one closes needs a window manager's answer, which Xvfb alone does not give
        main.windowClosed("10.77.0.3");
        // The option is reset because options outlive a restart (see optionsAreKeptAcrossRestarts)
        // and would carry into other tests.
        Fx.run(() -> {
            main.optionsWindowController.setMinimize(false);
            return null;
        });
    }

    @Test
    void preferredAddressTypeChoosesTheAddressOfActions() throws Exception {
        StandIns.restart();
        final MainWindowController main = Fx.main();
        final TableView<Device> table = Fx.get(main.scanPaneController, "tableView");
        Fx.call(main.scanPaneController, "scan", (Object) null);
        // Exactly two devices are expected; row 0 is read as the HiOS device and row 1 as the
        // other, so the table order matters.
        assertTrue(Fx.waitFor(() -> table.getItems().size() == 2, 15000));
        final Device hios = table.getItems().get(0);
        final Device platform4 = table.getItems().get(1);
        // The preference is the static PREFERRED_ADDRESSTYPE shared by every controller, so it is
        // restored to IPv4 even when an assertion fails.
        try {
            Fx.run(() -> {
                main.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv6);
                return null;
            });
            // The link-local IPv6 address carries the index of interface hmi0 as its zone, since
            // such an address is only usable with a scope.
            assertEquals("fe80::2%" + NetworkInterface.getByName("hmi0").getIndex(), Utils.getPreferredAddress(hios));
            // With IPv6 preferred, the second device still yields its IPv4 address, so the
            // preference does not exclude IPv4.
            assertEquals("10.77.0.3", Utils.getPreferredAddress(platform4));
        } finally {
            Fx.run(() -> {
                main.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv4);
                return null;
            });
        }
        assertEquals("10.77.0.2", Utils.getPreferredAddress(hios));
    }

    @Test
    void optionsAreKeptAcrossRestarts() throws Exception {
        final MainWindowController main = Fx.main();
        Fx.run(() -> {
            main.optionsWindowController.setMinimize(true);
            main.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv6);
            main.optionsWindowController.setDiscoveryTabVisible(false);
            // The options take effect through showing and then hiding the options stage; the empty
            // tab pane is checked only after that.
            main.optionsStage.show();
            main.optionsStage.hide();
            return null;
        });
        final TabPane tabs = Fx.get(main, "tabPane");
        assertTrue(tabs.getTabs().isEmpty());

        // A second main window loaded on a new stage must read back every value set above.
        final MainWindowController restarted = Fx.run(() -> MainWindowController.load(new Stage()));
        assertTrue(restarted.optionsWindowController.isMinimize());
        // Checked on the class, because the type is static rather than held by the restarted
        // controller.
        assertEquals(OptionsWindowController.PreferedAddress.IPv6, OptionsWindowController.PREFERRED_ADDRESSTYPE.get());
        assertTrue(((TabPane) Fx.get(restarted, "tabPane")).getTabs().isEmpty());
        // The selected capture device is kept across a restart as well.
        assertEquals(main.scanPaneController.getSelectedCaptureDevice(), restarted.scanPaneController.getSelectedCaptureDevice());

        // The second main window is hidden without running its on-hidden handler.
        Fx.run(() -> {
            ((Stage) Fx.get(restarted, "stage")).setOnHidden(null);
            ((Stage) Fx.get(restarted, "stage")).hide();
            // the preferred address type is read from the last options window loaded
            restarted.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv4);
            // The defaults are set through the first options window and stored by the same show
            // and hide.
            main.optionsWindowController.setMinimize(false);
            main.optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.IPv4);
            main.optionsWindowController.setDiscoveryTabVisible(true);
            main.optionsStage.show();
            main.optionsStage.hide();
            return null;
        });
        assertEquals(1, tabs.getTabs().size());
    }

    @Test
    void cachedDevicesListsAndDeletesJars() throws Exception {
        final MainWindowController main = Fx.main();
        final File cache = new File("cache");
        // The cache is emptied first so the counts and the size below are exact.
        cache.mkdirs();
        for (final File old : cache.listFiles()) {
            old.delete();
        }
        // Names follow device_software__size.jar; 1048576 bytes alone make the size read as 1.0
        // MB.
        Files.write(new File(cache, "RSP35_HiOS-2S-09.0.04__1048576.jar").toPath(), new byte[1048576]);
        Files.write(new File(cache, "RS20_L2E-09.0.12__10.jar").toPath(), new byte[10]);
        // A directory named like a jar, with a file inside, cannot be deleted, so it stays listed
        // and the delete reports an error.
        final File undeletable = new File(cache, "BRS_HiOS-3S-10.0.00__5.jar");
        new File(undeletable, "inside").mkdirs();

        Fx.call(main, "onCachedDevices", (Object) null);
        final TableView<CachedDevicesController.CacheEntry> table = Fx.get(main.cachedDevicesController, "tableView");
        final Label size = Fx.get(main.cachedDevicesController, "cacheSizeLabel");
        assertEquals(3, table.getItems().size());
        assertTrue(table.getItems().stream().anyMatch(e -> e.getDeviceName().equals("RSP35") && e.getSoftwareVersion().equals("HiOS-2S-09.0.04")));
        assertTrue(size.getText().startsWith("1.0"));

        Fx.run(() -> {
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(table.getItems().stream().filter(e -> e.getDeviceName().equals("RS20")).findFirst().get());
            return null;
        });
        Fx.call(main.cachedDevicesController, "deleteSelected", (Object) null);
        assertEquals(2, table.getItems().size());

        Fx.call(main.cachedDevicesController, "deleteAll", (Object) null);
        assertEquals(1, table.getItems().size());
        assertEquals("BRS", table.getItems().get(0).getDeviceName());
        assertTrue(Fx.waitFor(() -> javafx.stage.Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage && "Error".equals(((Stage) w).getTitle())), 5000));

        // Once the directory is empty it can be deleted, and the size drops to 0.0 MB.
        new File(undeletable, "inside").delete();
        Fx.call(main.cachedDevicesController, "deleteAll", (Object) null);
        assertEquals("0.0 MB", size.getText());
        Fx.call(main.cachedDevicesController, "close", (Object) null);
    }

    @Test
    void versionIsReadFromTheJarName() {
        final Version v = Version.createFromFileName("RSP35_HiOS-2S-09.0.04__123.jar");
        assertNotNull(v);
        assertEquals("RSP35", v.getDeviceName());
        assertEquals("HiOS-2S-09.0.04", v.getSoftware());
        // Neither name has the "__size" part, so both yield null.
        assertNull(Version.createFromFileName("START_RSP35.jar"));
        assertNull(Version.createFromFileName("RSP35_HiOS-2S-09.0.04.jar"));
    }
}
