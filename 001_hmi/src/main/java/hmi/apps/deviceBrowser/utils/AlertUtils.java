package hmi.apps.deviceBrowser.utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

/**
 * Shows JavaFX alerts from any thread.
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    public static void showAlert(final AlertType type, final String title, final String text) {
        // An Alert may only be created on the FX thread, so other threads post the call there.
        // show() does not block, so every caller returns at once.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showAlert(type, title, text));
            return;
        }
        final Alert alert = new Alert(type, text);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.show();
    }
}
