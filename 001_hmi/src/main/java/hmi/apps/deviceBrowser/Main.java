package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.controller.MainWindowController;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Starts the Device Browser.
 */
public class Main {

    public static void main(final String[] args) {
        // Blocks until the JavaFX application exits.
        Application.launch(DeviceBrowser.class, args);
        // device GUI, SSH and telnet windows close with the program
        System.exit(0);
    }

    /**
     * Public and static: Application.launch creates it by reflection through a public no-arg
     * constructor.
     */
    public static class DeviceBrowser extends Application {

        @Override
        public void start(final Stage stage) throws Exception {
            MainWindowController.load(stage);
        }
    }
}
