package hmi.testsupport;

import hmi.apps.deviceBrowser.controller.MainWindowController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Runs the program's views on the JavaFX thread for tests and answers Swing dialogs.
 */
public final class Fx {

    /**
     * Kept for the whole JVM, because Platform.startup may be called only once.
     */
    private static MainWindowController main;

    private Fx() {
    }

    /** @return the main window's controller, loaded once through MainWindowController.load */
    public static synchronized MainWindowController main() throws Exception {
        if (main == null) {
            final CountDownLatch started = new CountDownLatch(1);
            // Platform.startup throws if the toolkit already runs, which is why this happens once;
            // the latch waits until the FX thread is up.
            Platform.startup(started::countDown);
            started.await();
            // Without this, closing the last window would end the FX runtime, and every later run
            // would wait forever.
            Platform.setImplicitExit(false);
            main = run(() -> MainWindowController.load(new Stage()));
        }
        return main;
    }

    /**
     * Runs the task on the FX thread and blocks for its result. It must not be called on the FX
     * thread itself, where the wait would never end.
     */
    public static <T> T run(final Callable<T> task) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // Rethrows the task's own exception; an Error stays wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Invokes a (private) method by name on the FX thread. */
    public static Object call(final Object target, final String method, final Object... args) throws Exception {
        // Searches from the runtime class upward and takes the first method with that name and
        // argument count. Parameter types are not compared, so among overloads of equal arity the
        // pick is in no fixed order.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (final Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return run(() -> {
                        try {
                            return m.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                        }
                    });
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final Object target, final String field) throws Exception {
        // A field of a subclass hides one of the same name further up.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /**
     * Polls every 100 ms, so it may return up to one interval after the timeout; the condition
     * runs on the calling thread.
     */
    public static boolean waitFor(final BooleanSupplier condition, final long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /** Waits in a thread of its own for a showing Swing window with a button of that text and presses it. */
    public static Future<Boolean> pressSwingButton(final String text, final long timeoutMillis) {
        // Runs on the common pool, so the caller can go on to open the dialog this waits for. The
        // result is false when no such button showed in time or the wait was interrupted.
        return CompletableFuture.supplyAsync(() -> {
            final AbstractButton[] found = new AbstractButton[1];
            final Window[] window = new Window[1];
            try {
                waitFor(() -> {
                    for (final Window w : Window.getWindows()) {
                        if (w.isShowing() && (found[0] = find(w, text)) != null) {
                            window[0] = w;
                            return true;
                        }
                    }
                    return false;
                }, timeoutMillis);
            } catch (InterruptedException e) {
                return false;
            }
            if (found[0] != null) {
                // a window shows under the tree lock and posts its COMPONENT_SHOWN there (a JOptionPane then resets its
                // value): once the lock is free, that event is queued, and the click queued after it comes after it
                synchronized (window[0].getTreeLock()) {
                    // only waits for the showing to finish
                }
                SwingUtilities.invokeLater(found[0]::doClick);
            }
            return found[0] != null;
        });
    }

    private static AbstractButton find(final Component c, final String text) {
        // Only an enabled button with exactly that text counts; the search is depth-first and the
        // first match wins.
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isEnabled()) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (final Component child : ((Container) c).getComponents()) {
                final AbstractButton b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
