package hmi.network.mib.table;

/**
 * A message a client channel sends to a device.
 */
public interface MibMessage {

    /** @return the message as sent on the wire */
    byte[] getCompleteMsg();
}
