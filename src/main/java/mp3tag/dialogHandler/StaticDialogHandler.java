package mp3tag.dialogHandler;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mp3tag.Controller;

import org.jetbrains.annotations.NotNull;

/**
 * Static dialog handler for own generated dialogs.
 *
 */
public class StaticDialogHandler {

    /**
     * Creates a simple about dialog.
     *
     * @param title   Title of the dialog.
     * @param content Content text of the dialog.
     */
    public static void createAboutDialog(String title, String content) {
        // The about dialog passes true to show the logo graphic and uses the title as header too.
        Dialog dialog = buildDialog(title, title, true);

        dialog.setContentText(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // A JavaFX dialog without a cancel-type button cannot be closed from the window's close
        // control, so CLOSE is added and then hidden.
        Node close = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible makes the hidden button take no space in the button bar.
        close.managedProperty().bind(close.visibleProperty());
        close.setVisible(false);

        dialog.showAndWait();
    }

    /**
     * Creates a simply dialog with a text area in it. It could be used for editing songtext or any other long texts.
     *
     * @param title          Title of the dialog.
     * @param headerText     Header text in the dialog.
     * @param contentText    Variable to set a prompt text to the dialog.
     * @param textareaContent Text which should be set to the text area.
     * @return An Optional with the entered text. It will be empty, if the dialog was canceled.
     */
    public static Optional<String> createSongtextDialog(String title, String headerText, String contentText, String textareaContent) {
        Dialog<String> dialog = buildDialog(title, headerText, false);

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Create the text area.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(5, 10, 5, 10));

        TextArea textArea = new TextArea();
        textArea.setPromptText(contentText);
        textArea.setText(textareaContent);

        grid.add(textArea, 0, 0);

        // Set content.
        dialog.getDialogPane().setContent(grid);

        // Convert the result to the text of the text area when OK is clicked.
        dialog.setResultConverter(dialogButton -> {
            // Any other button or closing the window yields null, which showAndWait returns as an
            // empty Optional.
            if (dialogButton == ButtonType.OK) {
                return textArea.getText();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Creates a dialog which shows different input fields. This data is returned as a ContactUsFormData object.
     *
     * @return {@link Optional<ContactUsFormData>} Returns all informations as an object.
     */
    public static Optional<ContactUsFormData> createContactUsDialog() {
        Dialog<ContactUsFormData> dialog = buildDialog(Controller.resourceBundle.getString("contactUs.title"), Controller.resourceBundle.getString("contactUs.header"), true);

        // Set the button types.
        ButtonType sendButtonType = new ButtonType(Controller.resourceBundle.getString("contactUs.sendButton"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);

        // Without window decorations there is no title bar or close control, so only Send or
        // Cancel ends the dialog.
        dialog.initStyle(StageStyle.UNDECORATED);

        // Create the input fields and labels.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));

        TextField name = new TextField();
        name.setPromptText(Controller.resourceBundle.getString("contactUs.name"));

        TextField mail = new TextField();
        mail.setPromptText(Controller.resourceBundle.getString("contactUs.mail"));

        TextField question = new TextField();
        question.setPromptText(Controller.resourceBundle.getString("contactUs.question"));

        TextArea detailQuestion = new TextArea();
        detailQuestion.setPromptText(Controller.resourceBundle.getString("contactUs.detailQuestion"));

        grid.add(new Label(Controller.resourceBundle.getString("contactUs.name") + ":"), 0, 0);
        grid.add(name, 1, 0);
        grid.add(new Label(Controller.resourceBundle.getString("contactUs.mail") + ":"), 0, 1);
        grid.add(mail, 1, 1);
        grid.add(new Label(Controller.resourceBundle.getString("contactUs.question") + ":"), 0, 2);
        grid.add(question, 1, 2);
        grid.add(new Label(Controller.resourceBundle.getString("contactUs.detailQuestion") + ":"), 0, 3);
        grid.add(detailQuestion, 1, 3);

        Node sendButton = dialog.getDialogPane().lookupButton(sendButtonType);
        // Send starts disabled because name, mail and question all start empty.
        sendButton.setDisable(true);

        // Each listener checks its own new value plus the other two required fields, so Send is
        // enabled only when all three hold non-whitespace text. The detail area is optional and
        // has no listener.
        name.textProperty().addListener((observable, oldValue, newValue) -> {
            sendButton.setDisable(newValue.trim().isEmpty() || mail.getText().trim().isEmpty() || question.getText().trim().isEmpty());
        });

        mail.textProperty().addListener((observable, oldValue, newValue) -> {
            sendButton.setDisable(newValue.trim().isEmpty() || name.getText().trim().isEmpty() || question.getText().trim().isEmpty());
        });

        question.textProperty().addListener((observable, oldValue, newValue) -> {
            sendButton.setDisable(newValue.trim().isEmpty() || name.getText().trim().isEmpty() || mail.getText().trim().isEmpty());
        });

        dialog.getDialogPane().setContent(grid);

        // Focus the name field by default.
        Platform.runLater(name::requestFocus);

        // Convert the result to a ContactUsFormData when the send button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == sendButtonType) {
                // Field texts are returned as typed, untrimmed.
                return new ContactUsFormData(name.getText(), mail.getText(), question.getText(), detailQuestion.getText());
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Returns a raw Dialog so callers can assign it to a Dialog of any result type.
     */
    @NotNull
    private static Dialog buildDialog(String title, String headerText, boolean withGraphic) {
        Dialog dialog = new Dialog();

        // The dialog pane's scene already belongs to the dialog's own Stage after construction, so
        // the icon can be set before the dialog is shown.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(mp3tag.dialogHandler.StaticAlertHandler.class.getResource("/images/icon_logo.png").toString()));

        dialog.setTitle(title);
        dialog.setHeaderText(headerText);


        if (withGraphic) {
            // set logo as dialog graphic
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The context class loader takes a path without a leading slash, while
            // Class.getResource above needs one. Both resolve from the classpath root.
            ImageView logo = new ImageView(new Image(classLoader.getResource("images/mp3tagsfortracks_small.png").toString()));
            logo.setPreserveRatio(true);
            // With the ratio preserved, the height scales with the 100 pixel width.
            logo.setFitWidth(100);
            dialog.setGraphic(logo);
        }

        return dialog;
    }

    /**
     * Object to pass all generated data to the different applications.
     */
    public static class ContactUsFormData {
        /**
         * Immutable holder. All values are set once in the constructor.
         */
        private final String name;
        private final String mail;
        private final String question;
        private final String detailQuestion;

        public ContactUsFormData(String name, String mail, String question, String detailQuestion) {
            this.name = name;
            this.mail = mail;
            this.question = question;
            this.detailQuestion = detailQuestion;
        }

        public String getName() {
            return name;
        }

        public String getMail() {
            return mail;
        }

        public String getQuestion() {
            return question;
        }

        public String getDetailQuestion() {
            return detailQuestion;
        }

        @Override
        public String toString() {
            // Includes every field, including the mail address.
            return "ContactUsFormData{" +
                    "name='" + name + '\'' +
                    ", mail='" + mail + '\'' +
                    ", question='" + question + '\'' +
                    ", detailQuestion='" + detailQuestion + '\'' +
                    '}';
        }
    }


}
