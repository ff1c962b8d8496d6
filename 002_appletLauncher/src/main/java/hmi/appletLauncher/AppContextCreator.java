package hmi.appletLauncher;

import hmi.appletLauncher.wrappers.AppContextWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The thread that creates an applet's AppContext inside the applet's thread group.
 */
class AppContextCreator extends Thread {

    /**
     * Guards created. A waiter must test created under this lock before waiting, or a notify sent
     * before its wait is lost.
     */
    final Object syncObject = new Object();
    boolean created;
    AppContextWrapper appContextWrapper;

    AppContextCreator(ThreadGroup threadGroup) {
        super(threadGroup, "AppContextCreator");
    }

    @Override
    public void run() {
        try {
            appContextWrapper = new AppContextWrapper();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.getLogger(AppContextCreator.class.getName()).log(Level.WARNING, "No AppContext of its own for the applet", e);
        } finally {
            synchronized (syncObject) {
                created = true;
                syncObject.notifyAll();
            }
        }
    }
}
