// Stand-in for a network device (not the program): the state of one device, read from a small property file.
package standin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DeviceState {

    private final Properties props = new Properties();
    private final List<InetAddress> addresses = new ArrayList<>();
    private final File workDir;

    public DeviceState(File file) throws IOException {
        try (Reader in = new FileReader(file)) {
            props.load(in);
        }
        addresses.add(InetAddress.getByName(get("ip")));
        if (!get("ipv6").isEmpty()) {
            addresses.add(InetAddress.getByName(get("ipv6") + "%hmi1"));
        }
        workDir = new File("target", get("ip"));
        workDir.mkdirs();
    }

    public synchronized String get(String key) {
        return props.getProperty(key, "");
    }

    public boolean is(String key) {
        return Boolean.parseBoolean(get(key));
    }

    public synchronized void set(String key, String value) {
        props.setProperty(key, value);
        System.out.println(get("name") + ": " + key + "=" + value);
    }

    /** The addresses the device's servers bind to: its IPv4 address from the file and its IPv6 link-local one. */
    public List<InetAddress> addresses() {
        return addresses;
    }

    public File workDir() {
        return workDir;
    }
}
