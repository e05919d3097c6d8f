/*
 * Static helpers that build and show modal JavaFX alert dialogs, each blocking in showAndWait
 * until the user closes it, so they must run on the JavaFX Application Thread. getAlert sets type,
 * title and header. buildAlert adds content text, content-based height, the application icon and
 * optional extra buttons. The public overloads start from one of these and then replace the body
 * with a bullet list, an HTML view, custom buttons with callbacks, or an expandable stack trace.
 * The Throwable overloads build the dialog with the ERROR type.
 */
package mp3tag.dialogHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import mp3tag.Controller;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public interface StaticAlertHandler {

    /**
     * Interface fields are implicitly public, static and final, so every caller shares this one
     * logger.
     */
    Logger logger = org.apache.log4j.Logger.getLogger(StaticAlertHandler.class);

    private static void createAlert(Alert.AlertType alertType, String title, String header, String content, List<ButtonType> buttons) {

        // CreateAlert
        Alert alert = buildAlert(alertType, title, header, content, buttons);
        alert.showAndWait();
    }

    @NotNull
    private static Alert buildAlert(Alert.AlertType alertType, String title, String header, String content, List<ButtonType> buttons) {
        // CreateAlert
        Alert alert = getAlert(alertType, title, header);

        // Size the dialog to its content
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        alert.setContentText(content);

        // Set alert icon
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // The icon must be on the classpath at this path, because the result of getResource is
        // dereferenced directly.
        stage.getIcons().add(new Image(StaticAlertHandler.class.getResource("/images/icon_logo.png").toString()));

        // A null or empty list keeps only the default buttons of the alert type.
        if (buttons != null && buttons.size() > 0) {
            alert.getButtonTypes().addAll(buttons);
        }

        return alert;
    }

    /**
     * Create an alert window
     *
     * @param alertType type of alert
     * @param title     window title
     * @param header    header title
     * @param content   list of items to add to the body
     */
     static void createAlert(Alert.AlertType alertType, String title, String header, String[] content) {

        // The content text is left empty here because the string items are shown as labels in a
        // scroll pane instead.
        Alert alert = buildAlert(alertType, title, header, "", null);

        // Add list of log items
        VBox vBox = new VBox();
        for (String s : content) {
            // Each item becomes a wrapped label prefixed with a bullet; long lists scroll inside
            // the fixed 500 by 400 pane.
            Label label = new Label(("\u2022 ") + s);
            label.setWrapText(true);
            label.setStyle("-fx-font-size: 11pt;    -fx-font-family: \"Segoe UI Semibold\";");
            vBox.getChildren().add(label);
        }
        vBox.setSpacing(10);

        // Wrap the items in a scroll console
        ScrollPane scrollPane = new ScrollPane(vBox);
        scrollPane.setFitToWidth(true);

        // Add body with items
        alert.getDialogPane().setPrefSize(500, 400);
        alert.getDialogPane().setContent(scrollPane);

        // Hack to remove text from body
        alert.setContentText("");

        alert.showAndWait();
    }

     static void createAlert(Alert.AlertType alertType, String title, String content) {
        // This overload uses the title as the header as well.
        createAlert(alertType, title, title, content, null);
    }

     /**
      * Built with getAlert only, so this dialog gets no application icon; the HTML is rendered by
      * a WebView, and the dialog can be resized.
      */
     static void createWebViewAlert(Alert.AlertType alertType, String title, String header, String html) {

        Alert alert = getAlert(alertType, title, header);
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(480, 320);
        WebView webView = new WebView();
        webView.getEngine().loadContent(html);
        webView.setPrefSize(150, 60);
        alert.getDialogPane().setContent(webView);
        alert.showAndWait();
    }

    @NotNull
    static Alert getAlert(Alert.AlertType alertType, String title, String header) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);

        return alert;
    }

     static void createAlertWithButtons(Alert.AlertType alertType, String title, String content, ButtonType b1, Runnable b1Function, ButtonType b2, Runnable b2Function, boolean showCancel) {
        Alert alert = buildAlert(alertType, title, title, content, null);

        if (b1 != null) {
            // b1 replaces the first default button, so this relies on the alert type having at
            // least one default button.
            alert.getButtonTypes().set(0, b1);
        }

        if (b2 != null) {
            alert.getButtonTypes().add(b2);
        }

        if (showCancel) {
            // The cancel button gets a localized label and CANCEL_CLOSE data; choosing it or
            // closing the dialog runs no callback.
            alert.getButtonTypes().add(new ButtonType(Controller.resourceBundle.getString("customizeButtonCancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
        }

        Optional<ButtonType> result = alert.showAndWait();
        result.ifPresent(buttonType -> {
            // Buttons are matched by identity; when b1 is null it never matches. b1Function must
            // be non-null whenever b1 can be chosen, while b2Function is optional.
            if (buttonType == b1) {
                b1Function.run();
            } else if (buttonType == b2 && b2Function != null) {
                b2Function.run();
            }
        });
    }

    static void createAlert(String title, String header, String content, Throwable e) {
        Alert alert = buildAlert(Alert.AlertType.ERROR, title, header, content, null);

        // The full stack trace is printed into a string and placed in a read-only text area that
        // grows to fill the expandable section below the label.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("The exception stacktrace was:");

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

// Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);

        alert.showAndWait();
    }

    static void createAlert(String title, String content, Exception ex) {
        // Logs the exception before the dialog blocks, so the log entry exists even while the
        // dialog is open.
        logger.error(title + ": " + content, ex);
        createAlert(title, title, content, ex);
    }
}
