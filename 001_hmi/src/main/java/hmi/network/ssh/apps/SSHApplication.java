package hmi.network.ssh.apps;

import hmi.network.base.terminal.TerminalFrame;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * SSH terminal window on a device (port 22). Asks for user and password when they are not given and checks the
 * device's host key against the known-hosts file; a new or changed key is stored there once the user accepts it.
 */
public class SSHApplication extends TerminalFrame implements UserInfo {

    private final String knownHostsFile;
    private String user;
    private String password;
    /**
     * volatile: set in connect() and read in disconnect(), which may run on another thread.
     */
    private volatile Session session;

    public SSHApplication(String address, String user, String password, String knownHostsFile) {
        super(address, "\r");
        this.user = user;
        this.password = password;
        this.knownHostsFile = knownHostsFile;
        start();
    }

    @Override
    protected void connect() throws Exception {
        // If either one is missing, both are asked for; a given user is shown in the field.
        if (user == null || password == null) {
            final JTextField userField = new JTextField(user, 16);
            final JPasswordField passwordField = new JPasswordField(16);
            final JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
            panel.add(new JLabel("User"));
            panel.add(userField);
            panel.add(new JLabel("Password"));
            panel.add(passwordField);
            if (ask(panel, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                // The window is closed later on the event thread; connect() returns without a
                // session.
                EventQueue.invokeLater(this::dispose);
                return;
            }
            user = userField.getText();
            password = new String(passwordField.getPassword());
        }
        // JSch asks a second time before creating a missing file
        new File(knownHostsFile).createNewFile();
        final JSch jsch = new JSch();
        jsch.setKnownHosts(knownHostsFile);
        session = jsch.getSession(user, getAddress(), 22);
        // The password is sent as its UTF-8 bytes.
        session.setPassword(password.getBytes(StandardCharsets.UTF_8));
        // JSch asks this object about a new or changed host key through promptYesNo() and shows
        // its messages through showMessage().
        session.setUserInfo(this);
        session.connect(TIMEOUT_MSEC);
        final ChannelShell channel = (ChannelShell) session.openChannel("shell");
        // The streams are taken before the channel connects, so no early shell output is lost.
        final var in = channel.getInputStream();
        final var out = channel.getOutputStream();
        channel.connect(TIMEOUT_MSEC);
        run(in, out);
    }

    @Override
    protected void disconnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public boolean promptYesNo(String message) {
        try {
            return ask(message, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        } catch (Exception ex) {
            // A dialog that fails counts as No, so the host key is not accepted.
            return false;
        }
    }

    @Override
    public void showMessage(String message) {
        print(message + "\n");
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean promptPassword(String message) {
        // Never asks for a password; only the one set on the session is used.
        return false;
    }

    @Override
    public String getPassphrase() {
        // No key with a passphrase is offered.
        return null;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }
}
