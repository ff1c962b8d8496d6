package hmi.apps.deviceBrowser.controller;

import hmi.apps.deviceBrowser.AppletLauncherManager;
import hmi.apps.deviceBrowser.WindowListener;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.StartUtilities;
import hmi.apps.deviceBrowser.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.oem.CompanyDefaults;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The main window: the Discovery tab, the device list, and the Options and Cached devices windows.
 */
public class MainWindowController implements WindowListener {

    /**
     * Relative to the working directory. This is a java.util.Properties text file.
     */
    private static final String SETTINGS_FILE = "./deviceBrowser.properties";

    @FXML
    private StackPane root;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab discoveryTab;
    @FXML
    private ComboBox<String> deviceComboBox;
    /**
     * FXML naming rule: the controller of the included view with fx:id "scanPane" is injected
     * here, so the field name must be that fx:id plus "Controller".
     */
    @FXML
    ScanPaneController scanPaneController;

    ConfigurationPaneController configurationPaneController;
    Stage configurationStage;
    ChangePasswordPaneController changePasswordPaneController;
    Stage changePasswordStage;
    OptionsWindowController optionsWindowController;
    Stage optionsStage;
    CachedDevicesController cachedDevicesController;
    Stage cachedDevicesStage;
    StartUtilities startUtilities;
    AppletLauncherManager appletLauncherManager;

    private final LoadPanel loadPanel = new LoadPanel();
    private Stage stage;
    private ResourceBundle bundle;
    private int openDeviceWindows;

    /**
     * Loads all views with the brand's defaults and shows the main window on the given stage.
     */
    public static MainWindowController load(final Stage stage) throws IOException {
        // Installed before any view loads, because the views and every title lookup below read the
        // brand values.
        AbstractCompanyDefaults.install(new CompanyDefaults());
        final ResourceBundle bundle = ResourceBundle.getBundle("localization.Resources");
        final FXMLLoader loader = new FXMLLoader(MainWindowController.class.getResource("/view/MainWindow.fxml"), bundle);
        final Parent mainView = loader.load();
        final MainWindowController controller = loader.getController();
        // init uses the @FXML fields, which are filled only by loader.load.
        controller.init(stage, mainView, bundle);
        return controller;
    }

    private void init(final Stage stage, final Parent mainView, final ResourceBundle bundle) throws IOException {
        this.stage = stage;
        this.bundle = bundle;
        // Added last to the StackPane, so the panel lies above the other children.
        root.getChildren().add(loadPanel);

        optionsStage = new Stage();
        // loadView reads this.bundle and this.stage, so both are set first. The owner and modality
        // must be set before the stage is first shown.
        optionsWindowController = loadView("/view/OptionsWindow.fxml", optionsStage);
        optionsWindowController.setStage(optionsStage);
        configurationStage = new Stage();
        configurationPaneController = loadView("/view/ConfigurationPane.fxml", configurationStage);
        configurationPaneController.setStage(configurationStage);
        changePasswordStage = new Stage();
        changePasswordPaneController = loadView("/view/ChangePasswordPane.fxml", changePasswordStage);
        changePasswordPaneController.setStage(changePasswordStage);
        cachedDevicesStage = new Stage();
        cachedDevicesController = loadView("/view/CachedDevices.fxml", cachedDevicesStage);
        cachedDevicesController.setStage(cachedDevicesStage);

        startUtilities = new StartUtilities();
        appletLauncherManager = new AppletLauncherManager();
        scanPaneController.setMainStage(stage);
        scanPaneController.setMainWindowController(this);
        scanPaneController.setStartUtilities(startUtilities);
        scanPaneController.setAppletLauncherManager(appletLauncherManager);
        scanPaneController.addWindowListener(this);

        // Runs after the controllers exist, because it writes into them.
        loadSettings();
        optionsStage.setOnHidden(e -> {
            showDiscoveryTab(optionsWindowController.isDiscoveryTabVisible());
            saveSettings();
        });
        // Closing the main window saves the settings and stops the started utilities.
        // Platform.exit then lets Application.launch return, so main can call System.exit.
        stage.setOnHidden(e -> {
            saveSettings();
            startUtilities.stopAll();
            Platform.exit();
        });

        stage.setTitle(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
        Utils.initStageIcon(stage);
        stage.setScene(new Scene(mainView));
        stage.show();
    }

    private <T> T loadView(final String view, final Stage viewStage) throws IOException {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource(view), bundle);
        viewStage.setScene(new Scene(loader.load()));
        viewStage.initOwner(stage);
        viewStage.initModality(Modality.WINDOW_MODAL);
        viewStage.setTitle(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
        return loader.getController();
    }

    private void loadSettings() {
        final Properties settings = new Properties();
        // A missing or unreadable file leaves the properties empty, so every value takes its
        // default.
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException ex) {
            // first start: the defaults below
        }
        optionsWindowController.setMinimize(Boolean.parseBoolean(settings.getProperty("minimize", "false")));
        // The stored name must be an enum constant name, because valueOf throws on any other.
        optionsWindowController.setPreferedAddress(OptionsWindowController.PreferedAddress.valueOf(settings.getProperty("preferredAddress", "IPv4")));
        optionsWindowController.setDiscoveryTabVisible(Boolean.parseBoolean(settings.getProperty("discoveryTabVisible", "true")));
        showDiscoveryTab(optionsWindowController.isDiscoveryTabVisible());
        scanPaneController.setLastCaptureInterface(settings.getProperty("lastCaptureInterface", ""));
        // All addresses are kept in one blank-separated string. The empty check matters because
        // "".split(" ") gives [""], which would add one empty entry.
        final String devices = settings.getProperty("devices", "");
        if (!devices.isEmpty()) {
            deviceComboBox.getItems().setAll(Arrays.asList(devices.split(" ")));
        }
    }

    private void saveSettings() {
        final Properties settings = new Properties();
        settings.setProperty("minimize", Boolean.toString(optionsWindowController.isMinimize()));
        // Reads the shared PREFERRED_ADDRESSTYPE, not a getter of the options controller.
        settings.setProperty("preferredAddress", OptionsWindowController.PREFERRED_ADDRESSTYPE.get().name());
        settings.setProperty("discoveryTabVisible", Boolean.toString(optionsWindowController.isDiscoveryTabVisible()));
        settings.setProperty("lastCaptureInterface", scanPaneController.getSelectedCaptureDevice());
        // An address containing a blank would come back as several entries after loadSettings
        // splits it.
        settings.setProperty("devices", String.join(" ", deviceComboBox.getItems()));
        // The whole file is rewritten on each save.
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            settings.store(out, AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
        } catch (IOException ex) {
            // the settings stay as they were
        }
    }

    private void showDiscoveryTab(final boolean visible) {
        // remove does nothing if the tab is absent. The contains check keeps the tab from being
        // added twice, and index 0 keeps Discovery first.
        if (!visible) {
            tabPane.getTabs().remove(discoveryTab);
        } else if (!tabPane.getTabs().contains(discoveryTab)) {
            tabPane.getTabs().add(0, discoveryTab);
        }
    }

    @FXML
    private void onOptions(final ActionEvent event) {
        optionsStage.show();
    }

    @FXML
    private void onCachedDevices(final ActionEvent event) {
        // The cache folder is scanned again each time the window opens.
        cachedDevicesController.walkCacheFolder();
        cachedDevicesStage.show();
    }

    @FXML
    private void onOpenDevice(final ActionEvent event) {
        final String address = deviceComboBox.getValue();
        // The address is trimmed, and a blank entry or no selection does nothing. Passing false
        // keeps the typed address out of the list.
        if (address != null && !address.trim().isEmpty()) {
            appletLauncherManager.startAppletLauncher(address.trim(), loadPanel, this, false);
        }
    }

    @FXML
    private void onExit(final ActionEvent event) {
        stage.close();
    }

    @Override
    public void windowOpened(final String address, final boolean addDevice) {
        // Called from the AWT event thread, so the work moves to the FX thread. The counter is
        // only touched there.
        Platform.runLater(() -> {
            openDeviceWindows++;
            // An address already in the list is skipped. A new one is saved at once, not only on
            // exit.
            if (addDevice && !deviceComboBox.getItems().contains(address)) {
                deviceComboBox.getItems().add(address);
                saveSettings();
            }
            if (optionsWindowController.isMinimize()) {
                stage.setIconified(true);
            }
        });
    }

    @Override
    public void windowClosed(final String address) {
        Platform.runLater(() -> {
            // The main window is restored only when the last device window closes.
            openDeviceWindows--;
            if (openDeviceWindows == 0 && optionsWindowController.isMinimize()) {
                stage.setIconified(false);
            }
        });
    }
}
