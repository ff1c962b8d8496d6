package hmi.testsupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in devices (stubs/device/start.sh) in a known state.
 */
public final class StandIns {

    /**
     * Without basedir the path is taken two levels above the working directory.
     */
    public static final File DIR = new File(System.getProperty("basedir", "../.."), "stubs/device");

    private StandIns() {
    }

    /** Restarts the stand-ins from the property files given (default: the two shipped ones) and waits until they answer. */
    public static void restart(final String... propertyFiles) throws Exception {
        final List<String> cmd = new ArrayList<>(List.of(new File(DIR, "start.sh").getAbsolutePath()));
        for (final String file : propertyFiles) {
            cmd.add(new File(file).getAbsolutePath());
        }
        final Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Waits for the script to exit, and a non-zero exit fails. With no files, the script is
        // called without arguments.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("stand-in devices did not start");
        }
    }
}
