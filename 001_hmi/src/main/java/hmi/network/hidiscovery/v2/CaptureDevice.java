package hmi.network.hidiscovery.v2;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A network to scan: an interface and one of its addresses with the prefix length.
 */
public class CaptureDevice {

    private final NetworkInterface networkInterface;
    private final InetAddress address;
    private final short prefixLength;

    public CaptureDevice(final NetworkInterface networkInterface, final InetAddress address, final short prefixLength) {
        this.networkInterface = networkInterface;
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    /**
     * @return "name address/prefix", e.g. "eth0 192.168.1.2/24", as {@link #parseString} reads it
     */
    @Override
    public String toString() {
        return networkInterface.getName() + " " + address.getHostAddress() + "/" + prefixLength;
    }

    /**
     * @throws IllegalArgumentException if no interface here has that name and address
     */
    public static CaptureDevice parseString(final String text) throws SocketException {
        final Matcher m = Pattern.compile("(\\S+) (\\S+)/(\\d+)").matcher(text);
        final NetworkInterface n = m.matches() ? NetworkInterface.getByName(m.group(1)) : null;
        if (n != null) {
            for (final InterfaceAddress a : n.getInterfaceAddresses()) {
                if (a.getAddress().getHostAddress().equals(m.group(2)) && m.group(3).equals(String.valueOf(a.getNetworkPrefixLength()))) {
                    return new CaptureDevice(n, a.getAddress(), a.getNetworkPrefixLength());
                }
            }
        }
        throw new IllegalArgumentException("Unknown capture device: " + text);
    }
}
