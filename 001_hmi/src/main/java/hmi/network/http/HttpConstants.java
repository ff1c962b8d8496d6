package hmi.network.http;

/**
 * Constants of HTTP.
 */
public interface HttpConstants {

    enum Protocol {
        HTTP(80), HTTPS(443);

        private final int standardPort;

        Protocol(int standardPort) {
            this.standardPort = standardPort;
        }

        /** @return true if a URL's protocol (e.g. "https") is this one */
        public boolean isProtocol(String protocol) {
            return name().equalsIgnoreCase(protocol);
        }

        public int getStandardPort() {
            return standardPort;
        }
    }
}
