package hmi.apps.deviceBrowser.model;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One discovered device, as a row of the scan table.
 */
public class Device {

    private final HiDiscoveryService service;
    private final NetworkInterface networkInterface;
    private final OctetString uuid;
    private final StringProperty macAddress;
    private final StringProperty ipAddress;
    private final StringProperty subnet;
    private final StringProperty gatewayAddress;
    /**
     * IPv6 link-local address, "-" if the device has none
     */
    private final StringProperty ipv6Address;
    private final StringProperty productName;
    private final StringProperty softwareVersion;
    private final StringProperty sysName;
    private final BooleanProperty discMode;
    private final BooleanProperty fpc;
    private final BooleanProperty blink;
    private final IntegerProperty intfType;
    /**
     * A plain field, not a property, so a table bound to this row does not see its changes.
     */
    private boolean duplicate;

    private Device(final HiDiscoveryService service, final NetworkInterface niface, final HiDiscoveryDevice d) throws UnknownHostException {
        this.service = service;
        this.networkInterface = niface;
        // Each value is read from the scan reply by a fixed key. A key whose text is not a number
        // makes parseInt throw NumberFormatException.
        uuid = OctetString.valueOf(d.get("uuid"));
        macAddress = new SimpleStringProperty(MacAddress.create(d.get("mac")).toFormattedString());
        ipAddress = new SimpleStringProperty(d.get("ip"));
        final int prefix = Integer.parseInt(d.get("prefix"));
        subnet = new SimpleStringProperty(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((int) (0xFFFFFFFFL << 32 - prefix)).array()).getHostAddress());
        gatewayAddress = new SimpleStringProperty(d.get("gateway"));
        // An empty IPv6 field is shown as "-".
        ipv6Address = new SimpleStringProperty(d.get("ipv6").isEmpty() ? "-" : d.get("ipv6"));
        productName = new SimpleStringProperty(d.get("product"));
        softwareVersion = new SimpleStringProperty(d.get("software"));
        sysName = new SimpleStringProperty(d.get("name"));
        // parseBoolean gives true only for "true", in any case. Anything else, null included,
        // gives false.
        discMode = new SimpleBooleanProperty(Boolean.parseBoolean(d.get("discovery")));
        fpc = new SimpleBooleanProperty(Boolean.parseBoolean(d.get("fpc")));
        blink = new SimpleBooleanProperty(Boolean.parseBoolean(d.get("blinking")));
        intfType = new SimpleIntegerProperty(Integer.parseInt(d.get("intfType")));
    }

    /**
     * @param service service the device was discovered with, used to change it
     * @param niface network interface the device was discovered on
     * @param index the device's number in the scan (not kept)
     * @param hidevice the device's scan reply, without error
     */
    public static Device createDevice(final HiDiscoveryService service, final NetworkInterface niface, final int index,
            final HiDiscoveryDevice hidevice) throws UnknownHostException {
        // index is not kept.
        return new Device(service, niface, hidevice);
    }

    public HiDiscoveryService getService() {
        return service;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public OctetString getUuid() {
        return uuid;
    }

    /**
     * The getters hand out the properties themselves so table cells can bind to them. The setters
     * change the bound value.
     */
    public StringProperty getMacAddress() {
        return macAddress;
    }

    public StringProperty getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress.set(ipAddress);
    }

    public StringProperty getSubnet() {
        return subnet;
    }

    public void setSubnet(final String subnet) {
        this.subnet.set(subnet);
    }

    public StringProperty getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(final String gatewayAddress) {
        this.gatewayAddress.set(gatewayAddress);
    }

    public StringProperty getIPv6Address() {
        return ipv6Address;
    }

    public StringProperty getProductName() {
        return productName;
    }

    public StringProperty getSoftwareVersion() {
        return softwareVersion;
    }

    public StringProperty getSysName() {
        return sysName;
    }

    public void setSysName(final String sysName) {
        this.sysName.set(sysName);
    }

    public BooleanProperty discModeProperty() {
        return discMode;
    }

    public BooleanProperty fpcProperty() {
        return fpc;
    }

    public boolean isFPC() {
        return fpc.get();
    }

    public BooleanProperty blinkProperty() {
        return blink;
    }

    public IntegerProperty getIntfType() {
        return intfType;
    }

    /**
     * @return true if another device in the table has the same IPv4 or IPv6 address
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(final boolean duplicate) {
        this.duplicate = duplicate;
    }
}
