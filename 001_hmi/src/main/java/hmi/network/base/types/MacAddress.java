package hmi.network.base.types;

/**
 * A 48 bit MAC address.
 */
public class MacAddress {

    private final long value;

    /**
     * @param mac six hexadecimal bytes, separated by ':' or '-' or not at all
     * @throws IllegalArgumentException if mac is no MAC address
     */
    public MacAddress(final String mac) {
        if (mac == null || !mac.matches("\\p{XDigit}{2}([:-]?\\p{XDigit}{2}){5}")) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        value = Long.parseLong(mac.replaceAll("[:-]", ""), 16);
    }

    public static MacAddress create(final String mac) {
        return new MacAddress(mac);
    }

    public long toLong() {
        return value;
    }

    /**
     * @return the address as 00:80:63:11:22:33
     */
    public String toFormattedString() {
        return String.format("%012X", value).replaceAll("(..)(?!$)", "$1:");
    }
}
