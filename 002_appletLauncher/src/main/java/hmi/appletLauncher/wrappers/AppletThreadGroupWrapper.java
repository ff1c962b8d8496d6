package hmi.appletLauncher.wrappers;

/**
 * The thread group an applet runs in; its AppContext belongs to it.
 */
public class AppletThreadGroupWrapper {

    private final ThreadGroup threadGroup;

    public AppletThreadGroupWrapper(String name) {
        // The new group's parent is the creating thread's group.
        threadGroup = new ThreadGroup(name);
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
}
