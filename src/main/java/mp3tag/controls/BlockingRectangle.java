package mp3tag.controls;

import javafx.application.Platform;
import javafx.scene.layout.Region;

/**
 * Translucent layer over the main window's content (declared in main.fxml). While visible it takes
 * every mouse event, so nothing below can be clicked. The latest instance is the singleton.
 */
public class BlockingRectangle extends Region {

    private static BlockingRectangle instance;

    public BlockingRectangle() {
        setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
        setVisible(false);
        setManaged(false);
        instance = this;
    }

    public static BlockingRectangle getInstance() {
        return instance;
    }

    public void showBlockingRectangle(boolean show) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showBlockingRectangle(show));
            return;
        }
        setManaged(show);
        setVisible(show);
    }
}
