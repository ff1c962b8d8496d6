package hmi.apps.deviceBrowser.utils;

import hmi.apps.deviceBrowser.controller.ScanPaneController;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.common.os.OSHelper;
import hmi.common.utils.StringUtilities;
import hmi.network.ssh.apps.SSHApplication;
import hmi.network.telnet.apps.TelnetApplication;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert.AlertType;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;

/**
 * Static functions to start external commands
 */
public class StartUtilities {

    /**
     * Only declared here; nothing in this class reads it.
     */
    public static final boolean USE_INTERNAL = true;
    private static final String DEFAULT_CMD_PING = "ping";
    private static final String DEFAULT_CMD_TELNET = "telnet";

    private static final Logger LOGGER =
            Logger.getLogger(ScanPaneController.class.getPackage().getName());

    /**
     * Placeholder for the target address in a command line. It is replaced only where it stands as
     * a whole argument, so "host=$IPADDRESS" is passed on unchanged.
     */
    private static final String IPADDRESS_TOKEN = "$IPADDRESS";

    /**
     * Shared limit for the SSH and telnet port probes and for the ping reachability check.
     */
    private static final int PING_TIMEOUT_MSEC = 3000;

    private String pingCmd = "";

    private String sshCmd = "";

    private String telnetCmd = "";

    /**
     * Keeps a started process together with the argument list it was launched with, so stopAll can
     * reach every process this instance started.
     */
    private static class ExternalProcess {

        private final Process process;
        private final List<String> params;

        private ExternalProcess(Process process, List<String> params) {
            this.process = process;
            this.params = params;
        }
    }

    private final List<ExternalProcess> execList = new ArrayList<>();

    private final List<TelnetApplication> telnetApplications = new ArrayList<>();
    private final List<SSHApplication> sshApplications = new ArrayList<>();

    /**
     * Entries are never removed from execList, so a later call runs destroy again on processes
     * already stopped.
     */
    public void stopAll() {
        for (ExternalProcess externalProcess : execList) {
            externalProcess.process.destroy();
        }
    }

    /**
     * Try to ssh to a given host, if no channel can be created telnet is used.
     *
     * @param ipAddress of host to ssh
     */
    public void sshOrTelnet(String ipAddress) throws IOException {
        // If the SSH probe fails, telnet is tried. If telnet also fails, the SSH exception is
        // rethrown and the telnet one is dropped.
        try {
            ssh(ipAddress);
        } catch (IOException ex) {
            try {
                telnet(ipAddress);
            } catch (IOException ex2) {
                throw ex;
            }
        }
    }

    /**
     * Test if we can create a channel to the host and open an SSH window for it
     *
     * @param ipAddress to test
     */
    public void ssh(String ipAddress) throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the default key and trust managers.
            sslContext.init(null, null, null);
            // Only the TCP connect is done and nothing is read or written, so no TLS handshake
            // runs. This checks only that port 22 accepts a connection within PING_TIMEOUT_MSEC.
            try (Socket s = sslContext.getSocketFactory().createSocket()) {
                s.connect(new InetSocketAddress(ipAddress, 22), PING_TIMEOUT_MSEC);
            }
        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
            // The checked TLS setup errors are wrapped so that sshOrTelnet falls back to telnet
            // for them as well.
            throw new IOException(ex);
        }

        // One window per address. The probe above still runs first, so an unreachable host throws
        // even when a window for it is already open.
        for (SSHApplication t : sshApplications) {
            if (t.getAddress().equals(ipAddress)) {
                t.setVisible(true);
                return;
            }
        }

        SSHApplication ssha = new SSHApplication(ipAddress, null, null, "./known_hosts");
        setFrameIcon(ssha);
        ssha.setTitle("SSH " + ipAddress + " - " + AbstractCompanyDefaults.getString("$DEVICE_BROWSER"));
        // Closing a window takes it out of the list, so the next call for that address opens a new
        // window. Matching is by address, and only the first match is removed.
        ssha.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                SSHApplication w = (SSHApplication) e.getSource();
                for (Iterator<SSHApplication> it = sshApplications.iterator(); it.hasNext();) {
                    SSHApplication t = it.next();
                    if (t.getAddress().equals(w.getAddress())) {
                        it.remove();
                        break;
                    }
                }
            }
        });
        // windowClosed fires only after a dispose, so the listener above depends on this close
        // operation.
        ssha.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        sshApplications.add(ssha);
    }

    /**
     * Test if we can create a channel to the host and open a telnet window for it
     *
     * @param ipAddress to test
     */
    public void telnet(String ipAddress) throws IOException {
        // Plain TCP probe of port 23 with the same timeout. A failure propagates before any window
        // is looked up or created.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ipAddress, 23), PING_TIMEOUT_MSEC);
        }

        for (TelnetApplication t : telnetApplications) {
            if (t.getAddress().equals(ipAddress)) {
                t.setVisible(true);
                return;
            }
        }

        TelnetApplication telnet = new TelnetApplication(ipAddress, JFrame.DISPOSE_ON_CLOSE);
        telnet.setTitle("telnet " + ipAddress + " - " + AbstractCompanyDefaults.getString("$DEVICE_BROWSER"));
        setFrameIcon(telnet);
        // Same bookkeeping as for SSH windows: the first entry with this address is removed on
        // close.
        telnet.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                TelnetApplication w = (TelnetApplication) e.getSource();
                for (Iterator<TelnetApplication> it = telnetApplications.iterator(); it.hasNext();) {
                    TelnetApplication t = it.next();
                    if (t.getAddress().equals(w.getAddress())) {
                        it.remove();
                        break;
                    }
                }
            }
        });
        telnetApplications.add(telnet);
    }

    /**
     * Resource names are built as base name, size and extension. With base name N and the default
     * extension they are N16.gif, N32.gif, N48.gif and N64.gif. Sizes with no resource are
     * skipped; a read error aborts with a RuntimeException.
     */
    private static void setFrameIcon(Window f) {
        final int[] availSizes = {16, 32, 48, 64};
        final List<Image> imageList = new ArrayList<>();
        for (int i : availSizes) {
            InputStream is = StartUtilities.class.getResourceAsStream(
                    AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME")
                    + i + AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_EXT", ".gif"));
            if (is != null) {
                try (is) {
                    imageList.add(ImageIO.read(is));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        f.setIconImages(imageList);
    }

    /**
     * Make a ping request
     *
     */
    protected static class PingWorker extends Task<Boolean> {

        private final String ipAddress;
        private final javafx.stage.Window owner;

        protected PingWorker(final javafx.stage.Window owner, final String ipAddress) {
            this.ipAddress = ipAddress;
            // Must be created on the JavaFX application thread.
            assert Platform.isFxApplicationThread();
            this.owner = owner;
        }

        @Override
        protected Boolean call() throws Exception {
            // Name resolution happens here too, so an unknown host ends in failed() rather than in
            // a false result.
            return InetAddress.getByName(ipAddress).isReachable(PING_TIMEOUT_MSEC);
        }

        @Override
        protected void failed() {
            // Any exception thrown by call() lands here and is reported as an error alert.
            super.failed();
            AlertUtils.showAlert(AlertType.ERROR,
                    getText("pingResult.error.title"),
                    getText("pingResult.checkFailed") + ": " + ipAddress);
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            try {
                // The task has already completed, so get() returns at once. The catch exists only
                // because get() declares checked exceptions.
                final boolean reachable = get();
                final String msg = getText(reachable ? "pingResult.reachable" : "pingResult.notReachable");

                final AlertType at = reachable ? AlertType.INFORMATION : AlertType.WARNING;
                AlertUtils.showAlert(at, getText("reachable.title")
                        + " " + ipAddress + " - "
                        + AbstractCompanyDefaults.getString("$DEVICE_BROWSER"),
                        msg);
            } catch (InterruptedException | ExecutionException ignore) {
            }

        }

    }

    private static String getText(final String token) {
        return LocalizationUtils.getString(token);
    }

    /**
     * Ping the given host
     *
     * @param ipAddress to ping
     */
    public void ping(final String ipAddress, final javafx.stage.Window owner) throws IOException {
        // Single worker thread. shutdown lets the submitted task finish and then ends the thread,
        // so this method returns immediately and the result arrives as an alert.
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new PingWorker(owner, ipAddress));
        executor.shutdown();
        assert Platform.isFxApplicationThread();
    }

    /**
     * A null or empty path falls back to defaultCmd, and nothing is started if that is null too.
     * Example: "ping -t" becomes "ping -t $IPADDRESS" before splitting.
     */
    private void startApplication(String ipAddress, String path, String defaultCmd) throws IOException {
        if (path == null || path.isEmpty()) {
            path = defaultCmd;
        }
        if (path == null) {
            return;
        }

        if (!path.contains(IPADDRESS_TOKEN)) {
            path = path + " " + IPADDRESS_TOKEN;
        }
        final List<String> params = buildExecString(path);
        for (int i = 0; i < params.size(); ++i) {
            if (params.get(i).equals(IPADDRESS_TOKEN)) {
                params.set(i, ipAddress);
            }
        }

        // Logs the template with the placeholder still in it, not the final arguments.
        LOGGER.log(Level.FINE, "Starting: {0}", path);

        final ProcessBuilder pb = new ProcessBuilder(params);
        // Registered so that stopAll can destroy the process.
        execList.add(new ExternalProcess(pb.start(), params));
    }

    /**
     * Runs the command in a new console window. On Windows the empty quoted argument is the window
     * title for start, so a quoted executable is not taken as the title. Elsewhere, "ping
     * $IPADDRESS" becomes [xterm, -e, ping, $IPADDRESS].
     */
    private static List<String> buildExecString(String path) {
        final String execStr = getQuotedExeStringFromCmdLine(path.trim());
        final String[] pathElements = StringUtilities.splitBlanksKeepQuoted(execStr);
        if (pathElements.length == 0) {
            throw new IllegalArgumentException("Can't build command from path: <" + path + ">");
        }
        final List<String> execList = new ArrayList<>();
        if (OSHelper.isWindows()) {
            execList.add("cmd.exe");
            execList.add("/c");
            execList.add("start");
            execList.add("\"\"");
        } else {
            execList.add("xterm");
            execList.add("-e");
        }
        execList.addAll(Arrays.asList(pathElements));
        return execList;
    }

    /**
     * Only the first ".exe" counts, found case-insensitively. If quoting leaves the executable
     * part unchanged, the line is returned as it was. Otherwise the quoted executable is joined to
     * the rest of the line, e.g. "C:\Program Files\x.exe -a" has its executable part replaced by
     * the quoted form.
     */
    private static String getQuotedExeStringFromCmdLine(String cmdLine) {
        final String lowerCaseExeString = cmdLine.toLowerCase();
        final int exeIndex = lowerCaseExeString.indexOf(".exe");
        if (exeIndex == -1) {
            return cmdLine;
        }
        final String executable = cmdLine.substring(0, exeIndex + ".exe".length()).trim();
        final String quotedExe = StringUtilities.getQuotedStringIfHasBlanks(executable);
        if (quotedExe.equals(executable)) {
            return cmdLine;
        }
        final String parameter = cmdLine.substring(executable.length());
        return quotedExe + parameter;
    }

    /**
     * @param pingCmd the pingCmd to set
     */
    public void setPingCmd(String pingCmd) {
        this.pingCmd = pingCmd;
    }

    /**
     * @param telnetCmd the telnetCmd to set
     */
    public void setTelnetCmd(String telnetCmd) {
        this.telnetCmd = telnetCmd;
    }

    /**
     * @param sshCmd the sshCmd to set
     */
    public void setSSHCmd(String sshCmd) {
        this.sshCmd = sshCmd;
    }

    /**
     * @return the telnetCmd
     */
    public String getTelnetCmd() {
        return telnetCmd;
    }

    /**
     * @return the sshCmd
     */
    public String getSSHCmd() {
        return sshCmd;
    }

    /**
     * @return the pingCmd
     */
    public String getPingCmd() {
        return pingCmd;
    }

}
