/*
 * Shows or hides the main window's loading spinner together with its text; calls from other
 * threads are passed to the JavaFX thread first, so background tasks can use it directly.
 */
package mp3tag;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

/**
 * Shows or hides the main window's progress indicator and its text; callable from any thread.
 */
public class LoadingHandler {

    private final ProgressIndicator loadingIndicator;
    private final Label loadingLabel;

    LoadingHandler(ProgressIndicator loadingIndicator, Label loadingLabel) {
        this.loadingIndicator = loadingIndicator;
        this.loadingLabel = loadingLabel;
    }

    public void showLoadingIndicator(boolean show, String text) {
        // Requeues itself on the JavaFX thread and returns, since controls may only change there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showLoadingIndicator(show, text));
            return;
        }
        loadingLabel.setText(text);
        loadingIndicator.setVisible(show);
        loadingLabel.setVisible(show);
    }
}
