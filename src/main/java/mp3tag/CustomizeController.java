/*
 * Drives the trim window: it reads the file and length from the ManipulateAudio object Main holds,
 * suggests the whole track (start 0, end at the length) and, on cut, turns the typed seconds into
 * milliseconds and hands the range to ManipulateAudio. Invalid input or a failing cut shows an
 * error and the window stays open; cancel or a successful cut closes it.
 */
package mp3tag;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.manipulateAudio.ManipulateAudio;

import org.apache.log4j.Logger;

/**
 * Controller of fxml/customize.fxml: trims the file of Main's ManipulateAudio to a start and end
 * time given in seconds.
 */
public class CustomizeController {

    private final Logger logger = Logger.getLogger(CustomizeController.class);
    /**
     * Read when the FXML builds this controller, so Main must already hold the object for this
     * file.
     */
    private final ManipulateAudio manipulateAudio = Main.getInstance().getManipulateAudio();
    @FXML
    private ResourceBundle resources;
    @FXML
    private Label fileNameLabel;
    @FXML
    private Label lengthLabel;
    @FXML
    private TextField startField;
    @FXML
    private TextField endField;
    @FXML
    private Button cancelButton;
    @FXML
    private Button cutButton;

    @FXML
    private void initialize() {
        // Length in seconds with fractions: 215,300 ms show as "215.3".
        String lengthInSeconds = String.valueOf(manipulateAudio.getLengthInMilliseconds() / 1000.0);
        fileNameLabel.setText(manipulateAudio.getMp3TableFile().getFilename());
        lengthLabel.setText(lengthInSeconds);
        startField.setText("0");
        endField.setText(lengthInSeconds);
    }

    @FXML
    private void handleCancel() {
        cancelButton.getScene().getWindow().hide();
    }

    /**
     * Cuts the file and closes the window; an invalid range or a failed cut shows an error and
     * keeps the window open.
     */
    @FXML
    private void handleCut() {
        long start;
        long end;
        try {
            start = toMilliseconds(startField);
            end = toMilliseconds(endField);
        } catch (NumberFormatException e) {
            // Unreadable input is turned into -1 so the range check below rejects it.
            start = end = -1;
        }
        // The range rule is 0 ≤ start < end ≤ length; equal start and end are rejected.
        if (start < 0 || start >= end || end > manipulateAudio.getLengthInMilliseconds()) {
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, resources.getString("customizeErrorTitle"), resources.getString("customizeInvalidRange"));
            return;
        }
        try {
            manipulateAudio.cut(start, end);
            cutButton.getScene().getWindow().hide();
        } catch (Exception e) {
            logger.error("Cannot cut " + manipulateAudio.getMp3TableFile().getFilename(), e);
            StaticAlertHandler.createAlert(resources.getString("customizeErrorTitle"), e.getMessage(), e);
        }
    }

    private long toMilliseconds(TextField field) {
        // A comma works as decimal sign and the result is rounded: "12,5" gives 12500 and "0.0004"
        // gives 0.
        return Math.round(Double.parseDouble(field.getText().trim().replace(',', '.')) * 1000);
    }
}
