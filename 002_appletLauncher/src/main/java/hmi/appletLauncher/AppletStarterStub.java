package hmi.appletLauncher;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The applet's view of its page: document base, code base and the parameters it is given.
 */
public class AppletStarterStub implements AppletStub {

    private final URL documentBase;
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<>();
    /**
     * Volatile, because stop sets it on one thread while the applet's threads read it.
     */
    volatile boolean active = true;

    AppletStarterStub(URL documentBase, URL codeBase) {
        this.documentBase = documentBase;
        this.codeBase = codeBase;
    }

    /**
     * Gives the applet a parameter; names are not case sensitive.
     */
    public void addParameter(String name, String value) {
        // Lower-cased, so a later parameter that differs only in case replaces an earlier one.
        parameters.put(name.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public AppletContext getAppletContext() {
        // The applet gets no AppletContext, so any call it makes on one throws
        // NullPointerException.
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
        // the launcher's window gives the applet its size
    }
}
