package hmi.network.hidiscovery.v2;

/**
 * A parameter that HiDiscovery v2 cannot carry.
 */
public class HiDiscoveryV2Exception extends Exception {

    public HiDiscoveryV2Exception(final String message) {
        super(message);
    }
}
