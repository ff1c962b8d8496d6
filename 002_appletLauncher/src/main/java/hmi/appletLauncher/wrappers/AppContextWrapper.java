package hmi.appletLauncher.wrappers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An applet's own AppContext (event queue, Swing state), made by reflection over sun.awt.SunToolkit
 * (the JVM needs --add-exports java.desktop/sun.awt=ALL-UNNAMED).
 */
public class AppContextWrapper {

    /**
     * One context per thread group; a second wrapper made in the same group replaces the first in
     * the map.
     */
    private static final Map<ThreadGroup, AppContextWrapper> CONTEXTS = new ConcurrentHashMap<>();
    private final Object appContext;

    /**
     * Creates a new AppContext for the thread group of the current thread.
     */
    public AppContextWrapper() throws ReflectiveOperationException {
        appContext = Class.forName("sun.awt.SunToolkit").getMethod("createNewAppContext").invoke(null);
        // Keyed by the creating thread's group, so it must be made from a thread of the applet's
        // group.
        CONTEXTS.put(Thread.currentThread().getThreadGroup(), this);
    }

    /**
     * Disposes the AppContext of the thread group: its windows, its event queue and its threads.
     * Must not be called from a thread of that group.
     */
    public static void dispose(ThreadGroup threadGroup) throws ReflectiveOperationException {
        // A null group, or one without a context, does nothing; removing first makes a second
        // dispose a no-op.
        AppContextWrapper wrapper = threadGroup == null ? null : CONTEXTS.remove(threadGroup);
        if (wrapper != null) {
            wrapper.appContext.getClass().getMethod("dispose").invoke(wrapper.appContext);
        }
    }
}
