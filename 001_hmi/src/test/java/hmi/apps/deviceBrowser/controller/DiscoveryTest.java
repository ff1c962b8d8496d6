package hmi.apps.deviceBrowser.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.apps.deviceBrowser.model.Device;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.network.base.utils.InetAddressUtils;
import hmi.network.hidiscovery.v2.CaptureDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;
import hmi.testsupport.Fx;
import hmi.testsupport.StandIns;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscoveryTest {

    @BeforeAll
    static void restartStandIns() throws Exception {
        StandIns.restart();
    }

    @Test
    void scanFillsTheTableSortedByIp() throws Exception {
        final List<Device> devices = scan();
        // Sorted by IP, so .2 comes before .3; the fields are in the order row() joins them, and
        // "-" means no IPv6 address.
        assertEquals("00:80:63:A1:B2:01 10.77.0.2 255.255.255.0 10.77.0.1 fe80::2 RSP35 HiOS-2S-09.0.04 hios-switch true true 3 false",
                row(devices.get(0)));
        assertEquals("00:80:63:A1:B2:02 10.77.0.3 255.255.255.0 10.77.0.1 - RS20 L2E-09.0.12 p4-switch true true 3 false",
                row(devices.get(1)));

        // the context menu: no device action without a selected row
        final ScanPaneController scan = Fx.main().scanPaneController;
        final TableView<Device> table = Fx.get(scan, "tableView");
        // -1 clears the selection, so every item must be disabled; with row 0 selected, at least
        // one item is enabled.
        for (final int selected : new int[] {-1, 0}) {
            Fx.run(() -> {
                table.getSelectionModel().clearSelection();
                table.getSelectionModel().select(selected);
                return null;
            });
            // Builds the menu's state as when it is about to show.
            Fx.call(scan, "onShowingContextMenu", (Object) null);
            assertEquals(selected < 0, table.getContextMenu().getItems().stream().allMatch(MenuItem::isDisable));
        }
    }

    @Test
    void blinkReachesTheDevice() throws Exception {
        final Device hios = scan().get(0);
        for (final boolean on : new boolean[] {true, false}) {
            Fx.run(() -> {
                hios.blinkProperty().set(on);
                return null;
            });
            // Polls the device itself for up to 5 s until it reports the new blink state.
            assertTrue(Fx.waitFor(() -> reported(hios).get("blinking").equals(String.valueOf(on)), 5000));
        }
    }

    @Test
    void configureChangesDeviceAndTable() throws Exception {
        final MainWindowController main = Fx.main();
        final Device hios = scan().get(0);
        try {
            configure(main, hios);
        } finally {
            StandIns.restart();
        }
    }

    private static void configure(final MainWindowController main, final Device hios) throws Exception {
        final ConfigurationPaneController conf = main.configurationPaneController;
        final TableView<Device> table = Fx.get(main.scanPaneController, "tableView");
        Fx.run(() -> {
            table.getSelectionModel().clearAndSelect(0);
            return null;
        });
        Fx.call(main.scanPaneController, "onConfigure", (Object) null);
        assertTrue(main.configurationStage.isShowing());
        // Address, netmask, gateway and name, taken from the selected row.
        assertEquals("10.77.0.2 255.255.255.0 10.77.0.1 hios-switch", fields(conf));

        set(conf, "netmaskField", "255.0.255.0");
        Fx.call(conf, "onOk", (Object) null);
        assertTrue(closeAlert("errorText.invalidParamter"));
        set(conf, "netmaskField", "255.255.0.0");
        set(conf, "ipAddressField", "");
        Fx.call(conf, "onOk", (Object) null);
        assertTrue(closeAlert("errorText.invalidParamter"));
        assertTrue(main.configurationStage.isShowing());
        // Neither rejected attempt reached the device: it still has .2 and prefix 24.
        assertEquals("10.77.0.2 24", reported(hios).get("ip") + " " + reported(hios).get("prefix"));

        set(conf, "ipAddressField", "10.77.0.3");
        set(conf, "gatewayField", "10.77.0.254");
        set(conf, "nameField", "configured");
        Fx.call(conf, "onOk", (Object) null);
        assertTrue(closeAlert("parameter.changed.success"));
        Fx.run(() -> null); // the table's update, queued with the alert, has run
        // The last field is now true: .3 is also the other device's address.
        assertEquals("00:80:63:A1:B2:01 10.77.0.3 255.255.0.0 10.77.0.254 fe80::2 RSP35 HiOS-2S-09.0.04 configured true true 3 true",
                row(hios));
        final HiDiscoveryDevice r = reported(hios);
        assertEquals("10.77.0.3 16 10.77.0.254 configured", r.get("ip") + " " + r.get("prefix") + " " + r.get("gateway") + " " + r.get("name"));

        // the device shares the other one's address now: both rows are marked, also after a new scan
        assertTrue(scan().stream().allMatch(Device::isDuplicate));
    }

    @Test
    void netmaskToPrefix() throws Exception {
        // The prefix counts the leading one bits: 0 and 32 are the limits.
        assertEquals(24, InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName("255.255.255.0")));
        assertEquals(0, InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName("0.0.0.0")));
        assertEquals(32, InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName("255.255.255.255")));
        // The ones must be contiguous and start from the left.
        for (final String bad : new String[] {"255.0.255.0", "255.255.255.1", "0.255.255.255"}) {
            assertThrows(IllegalArgumentException.class, () -> InetAddressUtils.getSuffixFromNetmask(InetAddress.getByName(bad)));
        }
        assertTrue(InetAddressUtils.isValidHostAddress("10.77.0.1"));
        // Rejects empty input, parts above 255, three or five parts, a trailing dot, leading zeros
        // and host names.
        for (final String bad : new String[] {"", "256.1.1.1", "1.2.3", "1.2.3.4.", "01.2.3.4", "localhost"}) {
            assertFalse(InetAddressUtils.isValidHostAddress(bad), bad);
        }
    }

    @Test
    void captureDeviceStringRoundTrip() throws Exception {
        final NetworkInterface lo = NetworkInterface.getByName("lo");
        final CaptureDevice device = new CaptureDevice(lo, InetAddress.getByName("127.0.0.1"), (short) 8);
        assertEquals("lo 127.0.0.1/8", device.toString());
        final CaptureDevice parsed = CaptureDevice.parseString(device.toString());
        assertEquals(device.toString(), parsed.toString());
        assertEquals(lo, parsed.getNetworkInterface());
        assertThrows(IllegalArgumentException.class, () -> CaptureDevice.parseString("lo 127.0.0.2/8"));
        assertThrows(IllegalArgumentException.class, () -> CaptureDevice.parseString("allInterfaces"));
    }

    /** Presses Scan and waits for both stand-ins in the table. */
    private static List<Device> scan() throws Exception {
        final ScanPaneController scan = Fx.main().scanPaneController;
        final TableView<Device> table = Fx.get(scan, "tableView");
        Fx.call(scan, "scan", (Object) null);
        assertTrue(Fx.waitFor(() -> table.getItems().size() == 2, 15000));
        // The copy is taken on the FX thread.
        return Fx.run(() -> new ArrayList<>(table.getItems()));
    }

    private static String row(final Device d) {
        return String.join(" ", d.getMacAddress().get(), d.getIpAddress().get(), d.getSubnet().get(), d.getGatewayAddress().get(),
                d.getIPv6Address().get(), d.getProductName().get(), d.getSoftwareVersion().get(), d.getSysName().get(),
                "" + d.discModeProperty().get(), "" + d.isFPC(), "" + d.getIntfType().get(), "" + d.isDuplicate());
    }

    /** What the device itself reports now (nothing if it does not answer). */
    private static HiDiscoveryDevice reported(final Device d) {
        try {
            return new NetworkServiceDatagram(NetworkInterface.getByName("hmi0"), 1000).scan(Optional.of(d.getUuid())).get()
                    .stream().findFirst().orElseGet(HiDiscoveryDevice::new);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fields(final ConfigurationPaneController conf) throws Exception {
        final StringBuilder b = new StringBuilder();
        for (final String f : new String[] {"ipAddressField", "netmaskField", "gatewayField", "nameField"}) {
            // A space only between fields, never leading.
            b.append(b.length() > 0 ? " " : "").append(((TextField) Fx.get(conf, f)).getText());
        }
        return b.toString();
    }

    private static void set(final ConfigurationPaneController conf, final String field, final String text) throws Exception {
        final TextField f = Fx.get(conf, field);
        Fx.run(() -> {
            f.setText(text);
            return null;
        });
    }

    /** Waits for the alert showing that text and closes it. */
    private static boolean closeAlert(final String key) throws Exception {
        final String text = LocalizationUtils.getFormattedString(key);
        return Fx.waitFor(() -> {
            try {
                return Fx.run(() -> {
                    // Iterates over a copy, since hiding a window changes the window list.
                    for (final Window w : new ArrayList<>(Window.getWindows())) {
                        if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
                                && text.equals(((DialogPane) w.getScene().getRoot()).getContentText())) {
                            w.hide();
                            return true;
                        }
                    }
                    return false;
                });
            } catch (final Exception e) {
                // A failed look counts as not shown yet, and polling goes on.
                return false;
            }
        }, 10000);
    }
}
