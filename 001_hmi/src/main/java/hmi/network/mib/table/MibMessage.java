package hmi.network.mib.table;

/**
 * A message a client channel sends to a device; a session handler adds its authorisation to it.
 */
public interface MibMessage {
}
