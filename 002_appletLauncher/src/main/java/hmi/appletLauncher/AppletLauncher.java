package hmi.appletLauncher;

import hmi.appletLauncher.wrappers.AppContextWrapper;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * The window that runs one device's applet.
 */
public class AppletLauncher extends JFrame {

    private static final Logger LOGGER = Logger.getLogger(AppletLauncher.class.getName());
    /**
     * Concurrent, because load runs off the event thread while stop and the check may run on
     * others.
     */
    private static final Set<AppletManager> LAUNCHED = ConcurrentHashMap.newKeySet();

    /**
     * Shows a started applet in a window titled with the address; call on the event thread.
     *
     * @param onClose run when the window has closed and the applet is stopping
     */
    public AppletLauncher(String address, AppletManager manager, JApplet applet, Runnable onClose) {
        super(address);
        // windowClosed comes only after dispose, which this close operation performs, so the
        // applet stops once the window is gone.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        add(applet);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                stop(manager, applet);
                onClose.run();
            }
        });
        setSize(1024, 768);
        setLocationByPlatform(true);
        setVisible(true);
    }

    /**
     * @return true for a manager whose applet a launcher window runs: the applet then gets its exit and config menu items
     */
    public static boolean isManagementSoftwareApplet(AppletManager manager) {
        return LAUNCHED.contains(manager);
    }

    /**
     * Loads, checks and starts the applet of the manager's page for a launcher window; not on the event thread.
     */
    public static JApplet load(AppletManager manager, File saveDir, int timeout) throws Exception {
        // the program's own AppContext is made implicitly only while no applet's exists: make sure it is there first
        Toolkit.getDefaultToolkit().getSystemEventQueue();
        // Added before createApplet so the applet already gets its menu items while it is created;
        // removed again if creating fails.
        LAUNCHED.add(manager);
        try {
            return manager.createApplet(saveDir, timeout, null, null);
        } catch (Exception e) {
            LAUNCHED.remove(manager);
            throw e;
        }
    }

    /**
     * Stops and destroys the applet on its own event thread, then disposes its AppContext and threads.
     */
    public static void stop(AppletManager manager, JApplet applet) {
        // The applet sees isActive false before stop is called.
        manager.getAppletStub().active = false;
        LAUNCHED.remove(manager);
        ThreadGroup group = manager.getThreadGroup();
        // The outer thread is outside the group, because dispose must not run in it. The inner
        // thread is in the group, so invokeAndWait reaches the applet's own event queue. The
        // caller is never blocked.
        new Thread(() -> {
            Thread stopper = new Thread(group, () -> {
                try {
                    EventQueue.invokeAndWait(() -> {
                        applet.stop();
                        applet.destroy();
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    LOGGER.log(Level.WARNING, "Stopping the applet failed", e);
                }
            });
            try {
                stopper.start();
                // Disposing waits for destroy to finish, and it happens even when stopping failed.
                stopper.join();
                AppContextWrapper.dispose(group);
            } catch (InterruptedException | ReflectiveOperationException e) {
                LOGGER.log(Level.WARNING, "Disposing the applet's AppContext failed", e);
            }
        }, "AppletStopper").start();
    }
}
