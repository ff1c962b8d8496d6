/*
 * Loads applet classes from the given URLs first and falls back to the system class loader. When
 * app contexts are enabled, it also builds an applet thread group and creates its app context on a
 * helper thread. getThreadGroup waits for that thread to signal before keeping its context
 * wrapper.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.wrappers.AppContextWrapper;
import hmi.appletLauncher.wrappers.AppletThreadGroupWrapper;

import java.net.URL;
import java.net.URLClassLoader;

class AppletClassLoader extends URLClassLoader {

	/**
	 * Assigned only by getThreadGroup, and only when useAppContext is true.
	 */
	AppContextWrapper appContextWrapper;
	
	private final boolean useAppContext;

	AppletClassLoader(URL[] urls, ClassLoader parent, boolean useAppContext) {
		super(urls, parent);
		this.useAppContext = useAppContext;
	}

	/**
	 * Child-first order: an already loaded class or one found in the URLs wins. A
	 * ClassNotFoundException falls back to the system loader, while a ClassFormatError propagates.
	 */
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if ("com.sun.xml.internal.bind.v2.ContextFactory".equals(name))
			name = "com.sun.xml.bind.v2.ContextFactory"; // use the standalone JAXB context factory instead of the JDK-internal one
		Class<?> c = findLoadedClass(name);
		if (c == null) {
			try {
				c = findClass(name);
				if (c == null) {
					c = findSystemClass(name);
				}
			}
			catch (ClassFormatError e) {
				throw e;
			}
			catch (ClassNotFoundException e) {
				c = findSystemClass(name);
			}
		}
		if (resolve) {
			resolveClass(c);
		}
		return c;
	}

	ThreadGroup getThreadGroup() {
		if (useAppContext) {
			AppletThreadGroupWrapper threadGroupWrapper = new AppletThreadGroupWrapper("HiView-Applet");
			AppContextCreator creatorThread = new AppContextCreator(threadGroupWrapper.getThreadGroup());
			creatorThread.setContextClassLoader(this);
			creatorThread.start();
			try {
				synchronized (creatorThread.syncObject) {
					// The loop re-checks the flag after each wakeup. An interrupt ends the wait
					// silently.
					while (!creatorThread.created)
						creatorThread.syncObject.wait();
				}
			}
			catch (InterruptedException e) {}
			appContextWrapper = creatorThread.appContextWrapper;
			return threadGroupWrapper.getThreadGroup();
		}
		// Without an app context, callers receive null.
		return null;
	}
}
