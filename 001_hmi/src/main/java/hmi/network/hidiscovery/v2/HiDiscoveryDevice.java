package hmi.network.hidiscovery.v2;

import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The parameters of one device as a HiDiscovery v2 datagram carries them: text values by key, written as
 * java.util.Properties lines in UTF-8. A reply to a scan holds op=device, mac, uuid, ip, prefix, gateway, ipv6,
 * product, software, name, discovery, fpc, intfType and blinking; a set request holds the uuid and only the
 * fields that were set.
 */
public class HiDiscoveryDevice {

    public static final int IPADDR_TYPE_IPV4 = 1;
    public static final int PROTOCOL_NONE = 1;

    final Properties fields = new Properties();

    public void setUuid(final OctetString uuid) {
        fields.setProperty("uuid", uuid.toString());
    }

    public void setIpAddressType(final int type) {
        fields.setProperty("ipType", String.valueOf(type));
    }

    public void setIpAddress(final OctetString address) throws HiDiscoveryV2Exception {
        fields.setProperty("ip", toText(address));
    }

    public void setGwIpAddressType(final int type) {
        fields.setProperty("gwType", String.valueOf(type));
    }

    public void setGwIpAddress(final OctetString address) throws HiDiscoveryV2Exception {
        fields.setProperty("gateway", toText(address));
    }

    public void setIpAddressPrefixLength(final Gauge prefix) throws HiDiscoveryV2Exception {
        if (prefix.longValue() > 32) {
            throw new HiDiscoveryV2Exception("Invalid prefix length " + prefix.longValue());
        }
        fields.setProperty("prefix", String.valueOf(prefix.longValue()));
    }

    public void setNetworkConfigurationProtocol(final int protocol) {
        fields.setProperty("protocol", String.valueOf(protocol));
    }

    public void setSysName(final OctetString name) {
        fields.setProperty("name", name.toString());
    }

    /**
     * @return the value the device sent for key, "" if none
     */
    public String get(final String key) {
        return fields.getProperty(key, "");
    }

    /**
     * @return true if the datagram was unreadable or lacks the uuid, MAC, prefix or interface type
     */
    public boolean checkError() {
        try {
            MacAddress.create(get("mac"));
            Integer.parseInt(get("prefix"));
            Integer.parseInt(get("intfType"));
            return get("uuid").isEmpty() || fields.containsKey("error");
        } catch (final IllegalArgumentException e) {
            return true;
        }
    }

    byte[] toBytes() throws IOException {
        final StringWriter w = new StringWriter();
        fields.store(w, null);
        return w.toString().getBytes(StandardCharsets.UTF_8);
    }

    static HiDiscoveryDevice parse(final byte[] data, final int length) {
        final HiDiscoveryDevice d = new HiDiscoveryDevice();
        try {
            d.fields.load(new StringReader(new String(data, 0, length, StandardCharsets.UTF_8)));
        } catch (final IOException | IllegalArgumentException e) {
            d.fields.setProperty("error", e.toString());
        }
        return d;
    }

    private static String toText(final OctetString address) throws HiDiscoveryV2Exception {
        try {
            return InetAddress.getByAddress(address.getValue()).getHostAddress();
        } catch (final UnknownHostException e) {
            throw new HiDiscoveryV2Exception("Invalid address length " + address.getValue().length);
        }
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
