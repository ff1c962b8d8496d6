package hmi.apps.deviceBrowser;

/**
 * Told when a device's GUI window opens and closes.
 */
public interface WindowListener {

    /**
     * @param address the device's address
     * @param addDevice whether the address is to be added to the device list
     */
    void windowOpened(String address, boolean addDevice);

    /**
     * Called when the window opened for this address has closed.
     */
    void windowClosed(String address);
}
