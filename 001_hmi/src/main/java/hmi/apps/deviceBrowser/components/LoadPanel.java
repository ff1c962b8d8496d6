package hmi.apps.deviceBrowser.components;

import hmi.browserLauncher.utils.LocalizationUtils;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

/**
 * A busy indicator with a Cancel button, laid over a pane while something loads.
 */
public class LoadPanel extends VBox {

    private Runnable listener;

    public LoadPanel() {
        // Spacing of 10 between the indicator and the Cancel button.
        super(10, new ProgressIndicator());
        final Button cancel = new Button(LocalizationUtils.getString("button.cancel"));
        cancel.setOnAction(e -> {
            if (listener != null) {
                // The listener runs before the panel hides, both on the FX thread.
                listener.run();
            }
            stop();
        });
        getChildren().add(cancel);
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: rgba(255, 255, 255, 0.6);");
        // Hidden until start is called.
        setVisible(false);
    }

    public void start() {
        // Posted to the FX thread, so start and stop may be called from any thread. They run in
        // call order, so a stop after a start leaves the panel hidden.
        Platform.runLater(() -> setVisible(true));
    }

    public void stop() {
        Platform.runLater(() -> setVisible(false));
    }

    /**
     * @param listener run when the user cancels
     */
    public void setListener(final Runnable listener) {
        this.listener = listener;
    }
}
