package hmi.apps.deviceBrowser.model;

import hmi.network.hidiscovery.v2.CaptureDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A network the user can choose to scan: one capture device, or all of them.
 */
public class CaptureNetwork {

    /**
     * Localisation key naming the network of all capture devices
     */
    private static final String ALL_INTERFACES = "allInterfaces";

    private final List<CaptureDevice> captureDevices = new ArrayList<>();
    /**
     * True for the network of all devices, whose list starts empty and fills through
     * addCaptureDevice.
     */
    private final boolean all;

    /**
     * The network of all capture devices, added later.
     */
    public CaptureNetwork() {
        all = true;
    }

    public CaptureNetwork(final CaptureDevice device) {
        all = false;
        captureDevices.add(device);
    }

    public void addCaptureDevice(final CaptureDevice device) {
        captureDevices.add(device);
    }

    public List<CaptureDevice> getCaptureDevices() {
        // Returns the live list, so changes made by the caller show here.
        return captureDevices;
    }

    public boolean isEmpty() {
        return captureDevices.isEmpty();
    }

    public int size() {
        return captureDevices.size();
    }

    /**
     * @return true if none of the networks has a capture device
     */
    public static boolean isEmpty(final Collection<CaptureNetwork> networks) {
        // Also true for an empty collection.
        return networks.stream().allMatch(CaptureNetwork::isEmpty);
    }

    /**
     * @return the capture device's {@link CaptureDevice#toString()}, or for all of them a localisation key
     */
    @Override
    public String toString() {
        // A single-device network always holds its device at index 0. The all network returns the
        // key itself, untranslated.
        return all ? ALL_INTERFACES : captureDevices.get(0).toString();
    }
}
