package hmi.apps.deviceBrowser;

import hmi.appletLauncher.AppletLauncher;
import hmi.appletLauncher.AppletManager;
import hmi.appletLauncher.utils.Utils;
import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.browserLauncher.ssl.DeviceX509TrustManager;
import hmi.browserLauncher.ssl.TLSContext;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.network.http.HttpConstants;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JApplet;

/**
 * Opens a device's GUI: loads the applet of the device's page and runs it in a window of its own.
 */
public class AppletLauncherManager {

    private static final Logger LOGGER = Logger.getLogger(AppletLauncherManager.class.getName());
    /**
     * Relative to the working directory, so the cache lands wherever the program was started from.
     */
    private static final File CACHE_DIR = new File("./cache");
    /**
     * Passed to AppletLauncher.load in milliseconds: 10 s.
     */
    private static final int TIMEOUT_MSEC = 10000;

    /**
     * Loads the device's applet off the FX thread while the load panel runs, then opens it in an AppletLauncher window
     * and tells the listener; errors are shown in an alert. The panel's Cancel drops the load: nothing opens.
     *
     * @param address host address of the device, an IPv6 one in brackets
     * @param addDevice whether the listener is to add the address to the device list
     */
    public void startAppletLauncher(final String address, final LoadPanel loadPanel, final WindowListener windowListener, final boolean addDevice) {
        // Set on the FX thread by the panel's Cancel and read on the loader and AWT event threads,
        // so it has to be atomic.
        final AtomicBoolean cancelled = new AtomicBoolean();
        final Thread loader = new Thread(() -> {
            try {
                final AppletManager manager = new AppletManager(pageURL(address), true);
                CACHE_DIR.mkdirs();
                final JApplet applet = AppletLauncher.load(manager, CACHE_DIR, TIMEOUT_MSEC);
                // The window is made on the AWT event thread. A Cancel after this check has run no
                // longer stops it.
                EventQueue.invokeLater(() -> {
                    if (cancelled.get()) {
                        // The applet is loaded but dropped, so it is stopped and nothing opens.
                        AppletLauncher.stop(manager, applet);
                        return;
                    }
                    new AppletLauncher(address, manager, applet, () -> windowListener.windowClosed(address));
                    windowListener.windowOpened(address, addDevice);
                });
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Opening the GUI of " + address + " failed", e);
                // After a Cancel the failure is only logged, because the user has already left the
                // load.
                if (!cancelled.get()) {
                    AlertUtils.showAlert(Alert.AlertType.ERROR, LocalizationUtils.getString("global.string.error"), Utils.getExcMessage(e));
                }
            } finally {
                // Hides the panel on success, failure and cancel alike, possibly before the queued
                // window is shown.
                loadPanel.stop();
            }
        }, "AppletLoader " + address);
        // not interrupted: the applet manager's steps do not stop on it; the load runs on and is dropped
        loadPanel.setListener(() -> cancelled.set(true));
        loadPanel.start();
        // Daemon, so a load still hanging does not keep the JVM alive after the main window
        // closes.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * @return the device's page: HTTPS (through the trust manager that asks the user) when port 443 answers, else HTTP
     */
    private static URL pageURL(final String address) throws Exception {
        try (Socket socket = new Socket()) {
            // Probes port 443 for 3 s. Any IOException, including refusal, timeout or an unknown
            // host, falls back to HTTP.
            socket.connect(new InetSocketAddress(address, HttpConstants.Protocol.HTTPS.getStandardPort()), 3000);
        } catch (IOException e) {
            return new URL("http://" + address + "/");
        }
        final SSLContext context = TLSContext.getSSLContext();
        context.init(null, new TrustManager[] {new DeviceX509TrustManager()}, null);
        // Sets the process-wide default for every later HttpsURLConnection, not just this page.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // the trust manager checks the host name itself and asks the user
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        return new URL("https://" + address + "/");
    }
}
