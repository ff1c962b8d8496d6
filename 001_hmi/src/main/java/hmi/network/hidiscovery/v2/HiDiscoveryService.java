package hmi.network.hidiscovery.v2;

import hmi.network.base.asn1.OctetString;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Finds and configures devices with HiDiscovery v2.
 */
public interface HiDiscoveryService {

    /**
     * @param uuid only the device with this uuid is asked to answer, all devices if empty
     * @return completes with every reply received until the timeout
     */
    CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<OctetString> uuid);

    /**
     * @param device the uuid of the device to change and the parameters to set on it
     * @return completes true when the device confirmed, false when it did not before the timeout
     */
    CompletableFuture<Boolean> set(HiDiscoveryDevice device);

    /**
     * Switches the blinking of the device's LEDs on or off.
     *
     * @return completes true when the device confirmed
     */
    CompletableFuture<Boolean> blink(HiDiscoveryDevice device, boolean on);
}
