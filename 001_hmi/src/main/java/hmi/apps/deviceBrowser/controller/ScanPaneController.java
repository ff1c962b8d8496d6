/*
 * Drives the device discovery pane. At initialization it gathers the host's usable interface
 * addresses into capture networks for a selection box, sets up the device table's columns,
 * comparators and duplicate marking, and wires the row context menu. A scan starts one HiDiscovery
 * datagram service per capture device of the selected network. Each service returns a future whose
 * result is handed back to the JavaFX thread, turned into Device rows and appended to entryList. A
 * listener on entryList re-marks rows that share an IPv4 or IPv6 address, and the IP cell paints
 * those rows red. Menu actions act on the selected rows and pass them to the main window's
 * configuration and password panes, the applet launcher or StartUtilities, so the matching setters
 * must be called before those actions run.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.CaptureNetwork;
import hmi.apps.deviceBrowser.model.Device;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.network.base.types.MacAddress;
import hmi.network.hidiscovery.v2.CaptureDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.awt.EventQueue;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

public class ScanPaneController implements Initializable {

    /**
     * Logger looked up by name rather than by class. At FINER it records each network interface
     * and address considered while building the interface list.
     */
    private static final Logger LOGGER = Logger.getLogger("HiDiscoveryV2");
    /**
     * Set by setAppletLauncherManager and used only by open, so the two open menu actions need it
     * set first.
     */
    private AppletLauncherManager appletLauncherManager;

    @FXML
    private StackPane root;

    /**
     * Overlay shown while long actions run. initialize stacks it on top of root, and it is shared
     * with the configuration pane, the password pane and the applet launcher so they can show
     * progress on the same overlay.
     */
    private final LoadPanel loadPane = new LoadPanel();

    /**
     * Set by setStartUtilities and used by ping and openSSH. Both actions dereference it, so it
     * must be set before they are used.
     */
    private StartUtilities startUtilities;

    /**
     * specifies the number of milliseconds the scan process should wait for
     * replies
     */
    private static final int SCAN_TIMEOUT_MSEC = 5000;

    /**
     * Displays all Network interfaces which supports HiDiscovery
     */
    @FXML
    private ComboBox<CaptureNetwork> networkInterfaceComboBox;
    /**
     * Starts the scan process
     */
    @FXML
    private Button scanButton;
    /**
     * Image of the Scan button
     */
    @FXML
    private ImageView scanButtonImage;
    /**
     * Table overview of the Devices discovered
     */
    @FXML
    private TableView<Device> tableView;
    /**
     * Devices MAC-Address
     */
    @FXML
    private TableColumn<Device, String> macCol;
    /**
     * Function to make Device LEDs blink
     */
    @FXML
    private TableColumn<Device, Boolean> blinkCol;
    /**
     * Check box column bound to the device's fpc property. initialize removes it from the table
     * entirely when FPC support is off.
     */
    @FXML
    private TableColumn<Device, Boolean> fpcCol;
    /**
     * Column showing the devices discovery mode
     */
    @FXML
    private TableColumn<Device, Boolean> modeCol;
    /**
     * Devices IPv6 Address
     */
    @FXML
    private TableColumn<Device, String> ipv6LinkLocalAddressCol;
    /**
     * Devices IPv4 Address
     */
    @FXML
    private TableColumn<Device, String> ipAddressCol;
    /**
     * Devices IPv4 Netmask
     */
    @FXML
    private TableColumn<Device, String> netmaskCol;
    /**
     * Devices IPv4 Gateway
     */
    @FXML
    private TableColumn<Device, String> gatewayCol;
    /**
     * Devices Product name
     */
    @FXML
    private TableColumn<Device, String> productCol;
    /**
     * Devices Software version
     */
    @FXML
    private TableColumn<Device, String> softwareVersionCol;

    /**
     * Devices interface type
     */
    @FXML
    private TableColumn<Device, Integer> intfTypeCol;

    /**
     * Devices System-Name
     */
    @FXML
    private TableColumn<Device, String> sysNameCol;
    /**
     * Opens the configuration popup
     */
    @FXML
    private MenuItem configureMenuItem;
    /**
     * image of the configuration button in the popup.
     */
    @FXML
    private ImageView configureImage;
    /**
     * Opens the change Password popup
     */
    @FXML
    private MenuItem setPasswordMenuItem;
    /**
     * Image of the change password button in the popup.
     */
    @FXML
    private ImageView setPasswordImage;
    /**
     * Opens the devices GUI
     */
    @FXML
    private MenuItem openGUIMenuItem;
    /**
     * Image of the open GUI button.
     */
    @FXML
    private ImageView openGUIImage;
    
    /**
     * Menu item that opens the device GUI with addDevice set to true. It is disabled under the
     * same conditions as openGUIMenuItem.
     */
    @FXML
    private MenuItem openAndAddMenuItem;
    
    /**
     * Image of the open And add GUI button.
     */
    @FXML
    private ImageView openAndAddGUIImage;
    /**
     * PING a device to check its acceptance
     */
    @FXML
    private MenuItem pingMenuItem;
    /**
     * image of the ping button.
     */
    @FXML
    private ImageView pingImage;
    /**
     * Opens an SSH or Telnet session to the device
     */
    @FXML
    private MenuItem openSSHMenuItem;
    /**
     * Image of the SSH button.
     */
    @FXML
    private ImageView openSSHImage;
    /**
     * Instruction text for the scan button
     */
    @FXML
    private Label discoveryHint;

    /**
     * Set by addWindowListener and forwarded unchanged to every applet launch from open.
     */
    private WindowListener windowListener;

    /**
     * Stage of the main Window where everything is drawn onto
     */
    private Window mainStage;
    /**
     * Controller of the Main window
     */
    private MainWindowController mainWindowController;

    /**
     * Holds all capture devices so they can be scanned with one selection
     */
    private final CaptureNetwork allInterfacesNetwork = new CaptureNetwork();

    /**
     * List of all devices discovered in this session
     */
    private final ObservableList<Device> entryList = FXCollections.observableArrayList();

    /**
     * @param mainStage
     */
    void setMainStage(final Stage mainStage) {
        // Stored only to be passed to StartUtilities.ping as its window argument.
        this.mainStage = mainStage;

    }

    /**
     * @param mainWindowController
     */
    void setMainWindowController(final MainWindowController mainWindowController) {
        // Gives access to the configuration and password panes and their stages. onConfigure and
        // onSetPassword dereference it, so it must be set before those actions run.
        this.mainWindowController = mainWindowController;
    }

    /**
     * Adds the discovered devices to the table.
     *
     * @param service service the devices were discovered with
     * @param niface network interface the devices were discovered on
     * @param hidevices discovered devices
     */
    private void updateTableData(HiDiscoveryService service,
                    final NetworkInterface niface, final Collection<HiDiscoveryDevice> hidevices) {

        // Devices are numbered at the moment they are added, so numbers continue across
        // interfaces. If an earlier interface already added 3 devices, the first device from this
        // batch gets entryList.size() + 1 = 4.
        for (final HiDiscoveryDevice hidevice : hidevices) {

            // Devices for which checkError() returns true are skipped without a log entry.
            if (!hidevice.checkError()) {
                try {
                    final Device device = Device.createDevice(service, niface, entryList.size() + 1, hidevice);
                    entryList.add(device);
                    
                    // The listener captures this batch's service and hidevice, so toggling the
                    // blink check box later sends blink on or off through the same service
                    // instance that discovered the device.
                    device.blinkProperty().addListener((ov, oldValue, newValue) -> service.blink(hidevice, newValue));
                } catch (UnknownHostException ex) {
                    // A failed Device.createDevice drops only that device; the rest of the batch
                    // is still added.
                    LOGGER.info("Creating table entry failed for " + hidevice.toString());
                }
            }
        }

        // Widths are recomputed over all rows after each batch, because the widest text may come
        // from any interface's results.
        calculatePrefColumnSize();

        // Reapplies the table's sort order, IP address by default, so the new rows fall into
        // position among the existing ones.
        tableView.sort();
    }

    /**
     * Adds the available InterfaceAddresses from a NetworkInterface to the
     * networkInterfaceComboBox
     *
     * @param n NetworkInterface
     */
    private void addCaptureDevice(final NetworkInterface n) {
        // This first stage only logs each address at FINER and passes it on unchanged.
        n.getInterfaceAddresses().stream().map((address) -> {
            LOGGER.log(Level.FINER, "InterfaceAddress, Broadcast {0}, Address {1}, PrefixLength {2}", new Object[] {address.getBroadcast(), address.getAddress(), address.getNetworkPrefixLength()});
            return address;
        }).forEach((address) -> {
            final InetAddress broadcast = address.getBroadcast();
            // InterfaceAddress.getBroadcast returns null for IPv6 addresses, and -1 marks an
            // unknown prefix length. Only IPv4 addresses with a known prefix therefore become
            // capture devices.
            if (broadcast != null && address.getNetworkPrefixLength() != -1) {
                final CaptureDevice device = new CaptureDevice(n, address.getAddress(), address.getNetworkPrefixLength());
                // Per-address entries appear only once there are at least two addresses. The first
                // address goes only into allInterfacesNetwork. When the second arrives, both
                // become separate entries. From the third on, each new address is added directly.
                // With a single usable address the box holds only the all-interfaces entry.
                if (allInterfacesNetwork.isEmpty()) {
                    allInterfacesNetwork.addCaptureDevice(device);
                } else if (allInterfacesNetwork.size() == 1) {
                    allInterfacesNetwork.addCaptureDevice(device);
                    for (CaptureDevice dev : allInterfacesNetwork.getCaptureDevices()) {
                        networkInterfaceComboBox.getItems().add(new CaptureNetwork(dev));
                    }
                } else {                    
                    allInterfacesNetwork.addCaptureDevice(device);
                    networkInterfaceComboBox.getItems().add(new CaptureNetwork(device));                    

                }
                LOGGER.log(Level.FINER, "displayNetworkInterface: {0}", device.toString());
            }
        });
    }

    /**
     * Uses only the injected controls and static utilities; the collaborators from the
     * package-private setters are touched only later, inside event handlers.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // add loadPane containing the load gui
        root.getChildren().add(loadPane);

        // initialize the network selection combobox by searching all available networks
        initNetworkSelection();

        // disable scan button if no scanInterfaces found
        if (CaptureNetwork.isEmpty(networkInterfaceComboBox.getItems())) {
            // Interfaces are enumerated only once, in initNetworkSelection, so if none are found
            // scanning stays disabled for the rest of the session.
            scanButton.setDisable(true);
        }

        // For display, the converter localizes the network's toString. In the other direction it
        // resolves text through parseCaptureNetwork, which falls back to allInterfacesNetwork for
        // names it cannot match.
        networkInterfaceComboBox.converterProperty().setValue(new StringConverter<CaptureNetwork>() {
            @Override
            public String toString(final CaptureNetwork network) {
                return (network == null) ? "" : LocalizationUtils.getString(network.toString());
            }

            @Override
            public CaptureNetwork fromString(final String networkName) {
                return parseCaptureNetwork(networkName);
            }
        });
        
        // A double primary click acts like the Configure menu item on the selected row.
        // onConfigure does nothing unless the row is in discovery mode with a management
        // interface.
        tableView.setOnMousePressed((MouseEvent event) -> {
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                onConfigure(null);
            }
        });

        // multiple selection
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // table view items and placeholder
        tableView.setItems(entryList);
        // Shown in place of rows while entryList is empty, for example after a scan clears it and
        // before results arrive.
        tableView.setPlaceholder(new Label("-"));
        // mac column
        macCol.setCellValueFactory(cellData -> cellData.getValue().getMacAddress());
        macCol.setMinWidth(110);
        // ipv6 column
        ipv6LinkLocalAddressCol.setCellValueFactory(cellData -> cellData.getValue().getIPv6Address());
        ipv6LinkLocalAddressCol.setMinWidth(150);
        // mode column
        modeCol.setCellValueFactory(cellData -> cellData.getValue().discModeProperty());
        modeCol.setCellFactory(CheckBoxTableCell.forTableColumn(modeCol));
        modeCol.setMinWidth(50.0);
        // fpc column
        fpcCol.setCellValueFactory(cellData -> cellData.getValue().fpcProperty());
        fpcCol.setCellFactory(CheckBoxTableCell.forTableColumn(fpcCol));
        fpcCol.setMinWidth(50.0);
        // remove fpc column
        if (!Utils.DEVICE_BROWSER_FPC_SUPPORT()) {
            tableView.getColumns().remove(fpcCol);
        }
        // remove ipv6 column
        if (!Utils.DEVICE_BROWSER_IP_V6_SUPPORT()) {
            tableView.getColumns().remove(ipv6LinkLocalAddressCol);
        }
        // blink column
        blinkCol.setCellValueFactory(cellData -> cellData.getValue().blinkProperty());

        // Cells are reused for different rows, so each update rebinds the cell's editable property
        // to the discovery mode of the row it now shows. This happens before super.updateItem so
        // the check box is drawn with the right editability.
        blinkCol.setCellFactory((TableColumn<Device, Boolean> column) -> {
            return new CheckBoxTableCell<Device, Boolean>() {

                @Override
                public void updateItem(final Boolean item, final boolean empty) {
                    // blinking is only editable while the device is in discovery mode
                    final TableRow<Device> tableRow = this.getTableRow();
                    // While the cell is detached or its row is empty, the earlier binding is left
                    // as it is.
                    if (tableRow != null) {
                        final Device d = tableRow.getItem();
                        if (d != null) {
                            // Calling bind again replaces the previous binding, so no unbind is
                            // needed when the cell moves to another device.
                            editableProperty().bind(d.discModeProperty());
                        }
                    }
                    super.updateItem(item, empty);
                }
            };
        });

        blinkCol.setMinWidth(50.0);
        // ip address column
        ipAddressCol.setCellFactory(ipCol -> {
            // Shows the address text as given. The background turns red only when the row's IPv4
            // address passes Utils.ADDRESS_VALIDATER and the device is flagged as a duplicate.
            return new TableCell<Device, String>() {
                // red color
                private final String duplicateStyle = "-fx-background-color: #ff0000;";

                @Override
                protected void updateItem(String s, boolean empty) {
                    super.updateItem(s, empty);
                    super.setText(s);
                    super.setGraphic(null);

                    final TableRow<Device> myRow = getTableRow();
                    final Device d = myRow.getItem();

                    // A row whose IP text fails the validator never turns red, even if
                    // setDuplicate(true) was called for it.
                    if (d != null && Utils.ADDRESS_VALIDATER.test(d.getIpAddress().get())) {                        
                        setDuplicateStyle(d.isDuplicate());
                    } else {
                        setDuplicateStyle(false);
                    }
                }

                void setDuplicateStyle(final boolean isDuplicate) {
                    if (isDuplicate) {
                        addDuplicateStyle();
                    } else {
                        removeDuplicateStyle();
                    }
                }

                // The red style is added and removed as a substring so other inline styles on the
                // cell survive. The contains check stops the style from being appended again on
                // repeated updates.
                void addDuplicateStyle() {
                    if (!getStyle().contains(duplicateStyle)) {
                        setStyle(getStyle() + duplicateStyle);
                    }
                }

                void removeDuplicateStyle() {
                    if (getStyle().contains(duplicateStyle)) {
                        setStyle(getStyle().replace(duplicateStyle, ""));
                    }
                }
            };
        });
        ipAddressCol.setCellValueFactory(cellData -> cellData.getValue().getIpAddress());
        ipAddressCol.setMinWidth(120.0);

        // interface type column
        intfTypeCol.setCellValueFactory(cellData -> cellData.getValue().getIntfType().asObject());
        // Maps the numeric interface type to the same three codes InterfaceType uses: 1 is
        // loopback, 2 is router, 3 is mgmt. Any other number or name throws
        // UnsupportedOperationException in either direction.
        final StringConverter<Integer> intfTypeConverter = new StringConverter<Integer>() {

            @Override
            public String toString(final Integer object) {
                switch (object) {
                    case 1:
                        return "loopback";
                    case 2:
                        return "router";
                    case 3:
                        return "mgmt";
                    default:
                        throw new UnsupportedOperationException("Not supported yet.");
                }
            }

            @Override
            public Integer fromString(final String string) {
                switch (string) {
                    case "loopback":
                        return 1;
                    case "router":
                        return 2;
                    case "mgmt":
                        return 3;
                    default:
                        throw new UnsupportedOperationException("Not supported yet.");
                }
            }
        };
        intfTypeCol.setCellFactory(ChoiceBoxTableCell.forTableColumn(intfTypeConverter));
        intfTypeCol.setMinWidth(20.0);

        // subnet
        netmaskCol.setCellValueFactory(cellData -> cellData.getValue().getSubnet());
        netmaskCol.setMinWidth(120.0);
        // gateway
        gatewayCol.setCellValueFactory(cellData -> cellData.getValue().getGatewayAddress());
        gatewayCol.setMinWidth(120.0);
        // product name
        productCol.setCellValueFactory(cellData -> cellData.getValue().getProductName());
        // CENTER-LEFT
        productCol.setStyle("-fx-alignment: CENTER-LEFT;");

        // system name
        sysNameCol.setCellValueFactory(cellData -> cellData.getValue().getSysName());
        // CENTER-LEFT
        sysNameCol.setStyle("-fx-alignment: CENTER-LEFT;");

        // software version
        softwareVersionCol.setCellValueFactory(cellData -> cellData.getValue().getSoftwareVersion());
        // CENTER-LEFT
        softwareVersionCol.setStyle("-fx-alignment: CENTER-LEFT;");

        // comparators based on the column content type
        macCol.setComparator(new MacAddressAsStringComparator());
        ipAddressCol.setComparator(new InetAddressAsStringComparator());
        ipv6LinkLocalAddressCol.setComparator(new Inet6AddressAsStringComparator());
        netmaskCol.setComparator(new InetAddressAsStringComparator());
        gatewayCol.setComparator(new InetAddressAsStringComparator());
        // sorting

        tableView.getSortOrder().add(ipAddressCol);

        // Instruction Text for the Scan button
        discoveryHint.setText(LocalizationUtils.getString("oem.scanPane.discoveryHint"));

        // Password change button
        setPasswordMenuItem.setVisible(Utils.DEVICE_BROWSER_FPC_SUPPORT());

        // mark devices sharing an IPv4 or IPv6 address as duplicates
        entryList.addListener((ListChangeListener<Device>) change -> {
            // Each sub-change reported by next() triggers a full recompute over the whole list,
            // not only the added rows. change.getList() is always the entire list, so every pass
            // gives the same result.
            while (change.next()) {
                // Flags are cleared first, so a device whose twin has left the list loses its red
                // marking.
                for (final Device d : change.getList()) {
                    d.setDuplicate(false);
                }
                // Works on a copy, so removing rows from remaining neither changes entryList nor
                // fires this listener again.
                final ObservableList<Device> remaining = FXCollections.observableArrayList(change.getList());
                final ObservableList<Device> duplicates = FXCollections.observableArrayList();
                // Each device is compared against the rows still in remaining, and a match flags
                // both sides. Example with A and C sharing an address and B distinct: for A, C
                // matches, so A and C are flagged and both leave remaining, leaving [B]. For B,
                // only B itself remains and is skipped. For C, remaining is empty. Only A and C
                // end up red.
                for (final Device d : change.getList()) {
                    duplicates.clear();
                    for (final Device other : remaining) {
                        if (other.equals(d)) continue;
                        else if (isDuplicate(d, other)) {                        
                            d.setDuplicate(true);
                            other.setDuplicate(true);
                            duplicates.add(other);
                        }
                    }
                    for (final Device other : duplicates) {
                        remaining.remove(other);
                    }
                    remaining.remove(d);
                }
                // The IP cells read isDuplicate only inside updateItem, so they repaint only when
                // the table is refreshed.
                tableView.refresh();
                
            }
        });

        // image configuration for GUI elements.
        configureImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE16_CONFIGURE", "/icon/16x16/form_blue.png")));
        // Each icon path is looked up in AbstractCompanyDefaults by key, with the bundled resource
        // as fallback. Open and open-and-add share the same key and icon.
        setPasswordImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE16_SET_PASSWORD", "/icon/16x16/key_edit.png")));
        openGUIImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE16_OPEN_DEVICE", "/icon/16x16/preferences.png")));
        openAndAddGUIImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE16_OPEN_DEVICE", "/icon/16x16/preferences.png")));
        
        pingImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE16_PING_DEVICE", "/icon/16x16/megaphone.png")));
        openSSHImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE16_CLI_DEVICE", "/icon/16x16/console.png")));
        scanButtonImage.setImage(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_IMAGE32_SCAN_BUTTON", "/icon/32x32/refresh.png")));
    }    

    private static boolean isDuplicate(final Device a, final Device b) {
        if (a.getIpAddress().get().equals(b.getIpAddress().get())) return true;
        if (!a.getIPv6Address().get().equals("-")) {
            return a.getIPv6Address().get().equals(b.getIPv6Address().get());
        }
        return false;
    }

    @SuppressWarnings("unused")
    private static class NumberAsStringComparator implements Comparator<String> {

        @Override
        public int compare(final String o1, final String o2) {
            return Integer.parseInt(o1) - Integer.parseInt(o2);
        }
    }
    
    /**
     * Orders MAC strings by the numeric value from MacAddress.toLong rather than by text. It
     * compares with branches instead of subtraction, so the sign of the result cannot be lost to
     * long overflow.
     */
    private static class MacAddressAsStringComparator implements Comparator<String> {

        @Override
        public int compare(final String o1, final String o2) {
            final long la = MacAddress.create(o1).toLong();
            final long lb = MacAddress.create(o2).toLong();
            if (la > lb) return 1;
            if (la < lb) return -1;
            return 0;
        }
    }

    /**
     * Places rows without an IPv6 address after all real addresses. Example: "-" against fe80::1
     * returns 1, so fe80::1 comes first. Two real addresses use the byte-wise ordering of the
     * parent class.
     */
    private static class Inet6AddressAsStringComparator extends InetAddressAsStringComparator {

        @Override
        public int compare(final String o1, final String o2) {
            // "-" marks devices without IPv6 address and is sorted last.
            if ("-".equals(o1) && "-".equals(o2)) return 0;
            if ("-".equals(o1)) return 1;
            if ("-".equals(o2)) return -1;
            return super.compare(o1, o2);
        }
    }
    
    private static class InetAddressAsStringComparator implements Comparator<String> {

        @Override
        public int compare(final String o1, final String o2) {

            try {
                return Comparator.comparing(InetAddress::getAddress, 
                        Comparator.comparingInt((final byte b[]) -> b.length)
                                .thenComparing(b -> new BigInteger(1, b))
                )
                        .compare(
                                InetAddress.getByName(Utils.ADDRESS_MAPPER.apply(o1).orElse(null)),
                                InetAddress.getByName(Utils.ADDRESS_MAPPER.apply(o2).orElse(null))
                        );
            } catch (final UnknownHostException ex) {
                // If either string cannot be resolved, the pair compares as equal, so sorting
                // continues instead of failing.
                return 0;
            }
        }
    }

    /**
     * @param appletLauncherManager
     */
    void setAppletLauncherManager(AppletLauncherManager appletLauncherManager) {
        // Must be set before the open and open-and-add menu actions, which both pass through open.
        this.appletLauncherManager = appletLauncherManager;
    }

    /**
     * Initializes the drop down menu with all scanInterfaces.
     */
    private void initNetworkSelection() {

        // The all-interfaces entry is added first and preselected, so it is always the first and
        // default choice. addCaptureDevice then fills it and adds the per-address entries.
        networkInterfaceComboBox.getItems().add(allInterfacesNetwork);
        networkInterfaceComboBox.setValue(allInterfacesNetwork);

        try {
            Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
            while (ni.hasMoreElements()) {
                NetworkInterface n = ni.nextElement();
                LOGGER.log(Level.FINER, "Name: {0}, Loopback {1}, PointToPoint {2}, Virtual {3}, Up {4}", new Object[] {n.getDisplayName(), Boolean.toString(n.isLoopback()), Boolean.toString(n.isPointToPoint()), Boolean.toString(n.isVirtual()), Boolean.toString(n.isUp())});
                // Loopback, virtual and point-to-point interfaces are skipped by their flags,
                // whatever the filter property says.
                if (n.isLoopback() || n.isVirtual() || n.isPointToPoint()) {
                    continue;
                }
                // The system property filter.usable.interfaces defaults to true. While it is true,
                // interfaces whose display name (or name, when the display name is null or empty)
                // contains "loopback" or "virtual" in any case are skipped as well. Setting it to
                // any value other than true turns this name check off.
                if (Boolean.parseBoolean(System.getProperty("filter.usable.interfaces", "true"))) {
                    String name = (n.getDisplayName() != null && !n.getDisplayName().isEmpty()) ? n.getDisplayName() : n.getName();
                    name = name.toLowerCase();
                    if (name.contains("loopback") || name.contains("virtual")) {
                        continue;
                    }
                }
                addCaptureDevice(n);
                // Sub-interfaces pass through the same two filters. They are visited only when
                // their parent passed, because a skipped parent continues the outer loop before
                // this point.
                Enumeration<NetworkInterface> subInterfaceEnum = n.getSubInterfaces();
                while (subInterfaceEnum.hasMoreElements()) {
                    n = subInterfaceEnum.nextElement();
                    LOGGER.log(Level.FINER, "SubInterface: Name: {0}, Loopback {1}, PointToPoint {2}, Virtual {3}, Up {4}", new Object[] {n.getDisplayName(), Boolean.toString(n.isLoopback()), Boolean.toString(n.isPointToPoint()), Boolean.toString(n.isVirtual()), Boolean.toString(n.isUp())});
                    if (n.isLoopback() || n.isVirtual() || n.isPointToPoint()) {
                        continue;
                    }
                    if (Boolean.parseBoolean(System.getProperty("filter.usable.interfaces", "true"))) {
                        String name = (n.getDisplayName() != null && !n.getDisplayName().isEmpty()) ? n.getDisplayName() : n.getName();
                        name = name.toLowerCase();
                        if (name.contains("loopback") || name.contains("virtual")) {
                            continue;
                        }
                    }
                    addCaptureDevice(n);
                }
            }
        } catch (SocketException ex) {
            // A SocketException during enumeration is rethrown unchecked, so initialize fails
            // rather than showing a partial list.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the preferred width of the product, software version and system
     * name columns to the widest content.
     */
    private void calculatePrefColumnSize() {
        // With no rows, all three preferred widths are set to 0.
        double maxProductSize = 0.0;
        double maxSWSize = 0.0;
        double maxNameSize = 0.0;

        final ObservableList<Device> tableData = tableView.getItems();
        for (Device deviceEntry : tableData) {

            maxProductSize = calculateMaxSize(deviceEntry.getProductName().get(), maxProductSize);
            maxSWSize = calculateMaxSize(deviceEntry.getSoftwareVersion().get(), maxSWSize);
            maxNameSize = calculateMaxSize(deviceEntry.getSysName().get(), maxNameSize);
        }

        productCol.prefWidthProperty().set(maxProductSize);
        sysNameCol.prefWidthProperty().set(maxNameSize);
        softwareVersionCol.prefWidthProperty().set(maxSWSize);

    }

    /**
     * Measures the rendered text's layout width and adds 10 pixels of padding. Example: text 84
     * pixels wide against a current maximum of 90 gives max(90, 94) = 94.
     */
    private double calculateMaxSize(final String value, final double maxSize) {
        final Text text = new Text(value);
        text.snapshot(null, null);

        return Math.max(maxSize, text.getLayoutBounds().getWidth() + 10.0);
    }

    /**
     * Scans the selected network and fills the table view with the devices found.
     */
    @FXML
    private void scan(final ActionEvent event) {
        LOGGER.fine("scan");

        try {
            // The previous results are cleared first, so the table shows only this scan's devices
            // and their numbering restarts at 1.
            entryList.clear();
            
            loadPane.start();
            // Holds one future per started scan. Every completion removes one element, the first
            // one whichever future finished, so the size counts the scans still outstanding. The
            // overlay stops when the size reaches zero. The list is synchronized because it is
            // also read by the overlay's cancel listener.
            final List<CompletableFuture<Collection<HiDiscoveryDevice>>> scanners = Collections.synchronizedList(new ArrayList<>());
            for (final CaptureDevice device : networkInterfaceComboBox.getValue().getCaptureDevices()) {
                // One datagram service per capture device of the selected network, each waiting
                // SCAN_TIMEOUT_MSEC for replies. With the all-interfaces entry selected, every
                // usable address is scanned in parallel.
                final HiDiscoveryService service = new NetworkServiceDatagram(device.getNetworkInterface(), SCAN_TIMEOUT_MSEC);
                scanners.add(service.scan(Optional.empty()));
                scanners.get(scanners.size() - 1).whenComplete((t, ex) -> {
                    // Applied on the JavaFX thread because updateTableData changes entryList,
                    // which backs the table.
                    Platform.runLater(() -> {
                        if (t != null) { // null when the scan failed or was cancelled
                            updateTableData(service, device.getNetworkInterface(), t);
                        }
                        scanners.remove(0);
                        if (scanners.isEmpty()) {
                            loadPane.stop();
                        }
                        tableView.refresh();
                    });
                });
                // The cancel listener is replaced on every pass of the loop. The last one set
                // cancels every future in the shared list, so cancelling the overlay stops all
                // scans that have not yet completed.
                loadPane.setListener(() -> {
                    scanners.forEach(scanner -> scanner.cancel(true));
                });
            }
        } catch (final IOException ex) {
            // If a service cannot be created, the overlay is stopped and a localized error alert
            // is shown.
            loadPane.stop();
            AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), LocalizationUtils.getString("errorText.scan.failure"));
        }
    }

    @FXML
    private void onSelection(ActionEvent event) {
        // Opens the selected device's GUI without adding the device.
        open(false);
    }
    
    @FXML
    private void openAndAdd(final ActionEvent event) {
        // Opens the selected device's GUI and passes addDevice as true.
        open(true);
    }

    @FXML
    private void openSSH(final ActionEvent event) throws IOException {
        // The selection is read on the JavaFX thread, and the SSH or Telnet start then runs on the
        // AWT event queue. If the start fails, an information alert is shown.
        final Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        EventQueue.invokeLater(() -> {

            try {
                startUtilities.sshOrTelnet(Utils.getPreferredAddress(selectedDevice));
            } catch (IOException ex) {
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, "Information", "Start failed");
            }
        });
    }

    @FXML
    private void onConfigure(ActionEvent event) {
        // InterfaceType.fromValue throws IllegalArgumentException for any type other than 1, 2 or
        // 3. The && chain evaluates it only after the null and discovery-mode checks pass.
        final Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        // only devices in discovery mode with a management interface can be configured
        if (selectedDevice != null && selectedDevice.discModeProperty().getValue() && InterfaceType.fromValue(selectedDevice.getIntfType().get()).equals(InterfaceType.MGMT)) {
        
            // The configuration pane gets the device and the shared overlay before its stage is
            // shown.
            mainWindowController.configurationPaneController.setEntry(selectedDevice);
            mainWindowController.configurationPaneController.setLoadPanel(loadPane);
            
            // This callback is registered before show. Once configuration finishes, entryList is
            // copied, cleared and refilled on the JavaFX thread. That fires the list listener,
            // which recomputes duplicate flags for any changed addresses, and the table is then
            // redrawn and re-sorted with the new values.
            mainWindowController.configurationPaneController.finish().thenRun(() -> {
                Platform.runLater(() -> {
                    final ObservableList<Device> backed = FXCollections.observableArrayList(entryList);
                    entryList.clear();
                    tableView.refresh();
                    entryList.addAll(backed);
                    tableView.refresh();
                    tableView.sort();
                });
            });
            
            mainWindowController.configurationStage.show();
        
        }
    }

    @FXML
    private void onSetPassword(ActionEvent event) {
        // Passes the selection model's live selected-items list. Focus is requested with runLater
        // so it runs after the current event, once the stage has been shown.
        mainWindowController.changePasswordPaneController.setLoadPanel(loadPane);
        mainWindowController.changePasswordPaneController.setEntries(tableView.getSelectionModel().getSelectedItems());
        mainWindowController.changePasswordStage.show();
        Platform.runLater(mainWindowController.changePasswordPaneController::focus);
    }

    @FXML
    private void ping(ActionEvent event) throws IOException {
        // Acts only on the lead selected device. The menu item is disabled for multiple selection
        // or a device without an address.
        final Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        startUtilities.ping(Utils.getPreferredAddress(selectedDevice), mainStage);
    }

    @FXML
    private void onShowingContextMenu(final WindowEvent event) {
        final Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        final ObservableList<Device> selectedItems = tableView.getSelectionModel().getSelectedItems();
        // With nothing selected, every context menu item is unbound and disabled. They are bound
        // again the next time the menu opens with a selection.
        if (selectedDevice == null) {
            // no row selected: no device action
            for (final MenuItem item : tableView.getContextMenu().getItems()) {
                item.disableProperty().unbind();
                item.setDisable(true);
            }
            return;
        }

        // Example: with two rows selected, the size 2 is greater than 1, so this is true. That
        // disables configure, open, open-and-add, SSH and ping, and only change password can stay
        // enabled.
        final BooleanBinding multiSelItems = Bindings.size(selectedItems).greaterThan(1);
        // disable configure item on multiple selection, disabled discovery mode or non management interface
        configureMenuItem.disableProperty().bind(multiSelItems
                .or(Bindings.not(selectedDevice.discModeProperty())
                        .or(Bindings.not(selectedDevice.getIntfType().isEqualTo(InterfaceType.MGMT.type)))));

        // disable "change password" if one of the selected no fpc or no ip address
        final BooleanBinding allFpc = Bindings.createBooleanBinding(() -> {
            return selectedItems.stream().allMatch(Device::isFPC);
        }, selectedItems);

        final BooleanBinding allHasIpAddress = Bindings.createBooleanBinding(() -> {
            return selectedItems.stream().allMatch(device -> Utils.getPreferredAddress(device) != null);
        }, selectedItems);

        // Change password needs every selected device to be FPC and to have a preferred address. A
        // single device missing either one disables the item.
        setPasswordMenuItem.disableProperty().bind(Bindings.not(allFpc.and(allHasIpAddress)));

        // Both address properties are listed as dependencies, so the items update if the selected
        // device's addresses change while the menu is bound.
        final BooleanBinding devNoIpAddress = Bindings.createBooleanBinding(() -> Utils.getPreferredAddress(selectedDevice) == null, 
                selectedDevice.getIpAddress(), 
                selectedDevice.getIPv6Address());

        // disable "open GUI" if multiple selection or device has no ip address.
        openGUIMenuItem.disableProperty().bind(multiSelItems.or(devNoIpAddress));
        // disable "open GUI and add" if multiple selection or device has no ip address.
        openAndAddMenuItem.disableProperty().bind(multiSelItems.or(devNoIpAddress));
        // disable "ssh" if multiple selection or device has no ip address.
        openSSHMenuItem.disableProperty().bind(multiSelItems.or(devNoIpAddress));
        // disable "ping" if multiple selection or device has no ip address.
        pingMenuItem.disableProperty().bind(multiSelItems.or(devNoIpAddress));
    }

    String getSelectedCaptureDevice() {
        // Returns the selected network's toString, the same form parseCaptureNetwork matches, so
        // the value can be passed back to setLastCaptureInterface.
        return networkInterfaceComboBox.getValue().toString();
    }

    void setLastCaptureInterface(final String lastCaptureInterface) {
        // A name that cannot be parsed or matched selects the all-interfaces entry.
        networkInterfaceComboBox.setValue(parseCaptureNetwork(lastCaptureInterface));
    }

    /**
     * Parses the name into a CaptureDevice and returns the combo entry whose toString equals the
     * device's toString. Any exception from parsing is caught and ignored, and the all-interfaces
     * entry is returned, as it is when nothing matches.
     */
    private CaptureNetwork parseCaptureNetwork(final String networkName) {
        try {
            final CaptureDevice device = CaptureDevice.parseString(networkName);
            for (final CaptureNetwork network : networkInterfaceComboBox.getItems()) {
                if (network.toString().equals(device.toString())) {
                    return network;
                }
            }            
        } catch (final Exception e) {}
        return allInterfacesNetwork;
    }

    /**
     * Numeric codes line up with the interface type converter in initialize. Only MGMT devices can
     * be configured from this pane.
     */
    private enum InterfaceType {
        LOOPBACK(1),
        ROUTER(2),
        MGMT(3);

        private final int type;

        InterfaceType(int type) {
            this.type = type;
        }

        public static InterfaceType fromValue(final Integer type) {
            for (InterfaceType e : values()) {
                // type is unboxed for this comparison, so a null argument throws
                // NullPointerException rather than reaching the IllegalArgumentException.
                if (e.type == type) {
                    return e;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Startutilities to Ping and start SshSession
     *
     * @param startUtilities
     */
    void setStartUtilities(final StartUtilities startUtilities) {
        // Must be set before the ping and SSH menu actions are used.
        this.startUtilities = startUtilities;
    }

    /**
     * Opens the GUI of the selected device.
     *
     * @param addDevice whether the device should be added
     */
    private void open(final boolean addDevice) {
        
        // Takes the lead selected device's preferred address and passes it through
        // Utils.IPv6_BRACKET_MAPPER. The launcher then receives that address, the shared overlay
        // and windowListener; addDevice is true only when called from openAndAdd.
        final Device selectedDevice = tableView.getSelectionModel().getSelectedItem();
        appletLauncherManager.startAppletLauncher(Utils.IPv6_BRACKET_MAPPER.apply(Utils.getPreferredAddress(selectedDevice)), loadPane, windowListener, addDevice);
    }

    /**
     * 
     * @param windowListener 
     */
    void addWindowListener(WindowListener windowListener) {
        // Keeps a single listener, replacing any earlier one. open forwards it to each applet
        // launch.
        this.windowListener = windowListener;
    }
}
