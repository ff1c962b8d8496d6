package hmi.network.http.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The certificates the user accepted permanently: a file with one line "host:port fingerprint" per server.
 */
public class KnownHosts {

    public enum HostKey { IS_OK, HAS_CHANGED, NOT_KNOWN }

    private static final Logger LOGGER = Logger.getLogger(KnownHosts.class.getName());

    private final File file;
    /**
     * Keeps insertion order, so save() writes the servers back in the order they were read, new
     * ones last; replacing a fingerprint keeps its place.
     */
    private final Map<String, String> fingerprints = new LinkedHashMap<>();

    /** Reads the file, if there is one. */
    public KnownHosts(String fileName) {
        file = new File(fileName);
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                // Split on any run of whitespace, so tabs or several spaces also separate host and
                // fingerprint.
                String[] parts = line.trim().split("\\s+");
                // Empty lines and lines with more or fewer than two fields are skipped, and a
                // later save() drops them from the file.
                if (parts.length == 2) {
                    fingerprints.put(parts[0], parts[1]);
                }
            }
        } catch (NoSuchFileException ex) {
            // nothing accepted yet
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Cannot read {0}: {1}", new Object[]{file, ex});
        }
    }

    /** @return IS_OK for the accepted fingerprint, HAS_CHANGED for another one, NOT_KNOWN for a server not in the file */
    public HostKey isKnown(String host, int port, String fingerprint) {
        String known = fingerprints.get(host + ":" + port);
        // Case is ignored, so the same fingerprint written in upper or lower case still counts as
        // IS_OK.
        return known == null ? HostKey.NOT_KNOWN : known.equalsIgnoreCase(fingerprint) ? HostKey.IS_OK : HostKey.HAS_CHANGED;
    }

    public void addCertToKnownHosts(String host, int port, String fingerprint) {
        // Also replaces a changed fingerprint; only save() writes it to the file.
        fingerprints.put(host + ":" + port, fingerprint);
    }

    public void save() throws IOException {
        List<String> lines = new ArrayList<>();
        fingerprints.forEach((server, fingerprint) -> lines.add(server + " " + fingerprint));
        Files.write(file.toPath(), lines);
    }
}
