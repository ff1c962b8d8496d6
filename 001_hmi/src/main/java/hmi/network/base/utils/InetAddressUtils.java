package hmi.network.base.utils;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

public final class InetAddressUtils {

    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

    private InetAddressUtils() {
    }

    /**
     * Checks the text without any name look-up.
     *
     * @return true if address is an IPv4 address in dotted decimal form
     */
    public static boolean isValidHostAddress(final String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    /**
     * @return the prefix length of an IPv4 netmask
     * @throws IllegalArgumentException if the mask's ones are not contiguous
     */
    public static int getSuffixFromNetmask(final InetAddress netmask) {
        final byte[] bytes = netmask.getAddress();
        final int mask = ByteBuffer.wrap(bytes).getInt();
        final int prefix = Integer.bitCount(mask);
        if (bytes.length != 4 || mask != (int) (0xFFFFFFFFL << 32 - prefix)) {
            throw new IllegalArgumentException("Invalid netmask: " + netmask.getHostAddress());
        }
        return prefix;
    }
}
