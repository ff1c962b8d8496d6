package hmi.network.telnet.apps;

import hmi.network.base.terminal.TerminalFrame;

import java.io.IOException;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * Telnet terminal window on a device (port 23).
 */
public class TelnetApplication extends TerminalFrame {

    private final TelnetClient client = new TelnetClient();

    public TelnetApplication(String address, int closeOperation) {
        // Telnet ends a typed line with CR LF; the SSH window uses CR alone.
        super(address, "\r\n");
        setDefaultCloseOperation(closeOperation);
        start();
    }

    @Override
    protected void connect() throws Exception {
        // accepted when the device offers them: it echoes what is typed
        client.addOptionHandler(new EchoOptionHandler(false, false, false, true));
        // Suppress-go-ahead is accepted in both directions when the device offers it.
        client.addOptionHandler(new SuppressGAOptionHandler(false, false, true, true));
        client.setConnectTimeout(TIMEOUT_MSEC);
        client.connect(getAddress(), 23);
        run(client.getInputStream(), client.getOutputStream());
    }

    @Override
    protected void disconnect() {
        try {
            // An error on closing is ignored, since disconnect() cannot throw.
            client.disconnect();
        } catch (IOException ignore) {
        }
    }
}
