package hmi.network.base.terminal;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A terminal window on a device: shows what the device sends and sends each line typed into its input field.
 * Subclasses connect in {@link #connect()}, which runs in a thread of its own.
 */
public abstract class TerminalFrame extends JFrame {

    protected static final int TIMEOUT_MSEC = 10000;

    private final String address;
    private final String newline;
    private final JTextArea screen = new JTextArea(24, 80);
    private final JTextField input = new JTextField();
    private volatile OutputStream out;

    protected TerminalFrame(String address, String newline) {
        this.address = address;
        this.newline = newline;
        screen.setEditable(false);
        screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        add(new JScrollPane(screen));
        add(input, BorderLayout.SOUTH);
        input.addActionListener(e -> send(input.getText()));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                disconnect();
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationByPlatform(true);
        setVisible(true);
        input.requestFocusInWindow();
    }

    public String getAddress() {
        return address;
    }

    /** Starts {@link #connect()} in a thread of its own; called at the end of the subclass' constructor. */
    protected void start() {
        new Thread(() -> {
            try {
                connect();
            } catch (Exception ex) {
                print("\n" + Objects.toString(ex.getMessage(), ex.toString()) + "\n");
            }
        }, "terminal " + address).start();
    }

    protected abstract void connect() throws Exception;

    protected abstract void disconnect();

    /** Copies what the device sends to the screen until the connection ends. */
    protected void run(InputStream in, OutputStream out) throws IOException {
        this.out = out;
        final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        final char[] buf = new char[1024];
        for (int n; (n = reader.read(buf)) >= 0;) {
            print(new String(buf, 0, n));
        }
        print("\n[closed]\n");
    }

    protected void print(String text) {
        EventQueue.invokeLater(() -> screen.append(text.replace("\r", "")));
    }

    /** Asks the user in a dialog on Swing's thread (call it from another thread). */
    protected int ask(Object message, int optionType) throws Exception {
        final int[] answer = new int[1];
        EventQueue.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(this, message, getTitle(), optionType));
        return answer[0];
    }

    private void send(String line) {
        input.setText("");
        if (out != null) {
            try {
                out.write((line + newline).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ex) {
                print("\n" + ex.getMessage() + "\n");
            }
        }
    }
}
