/*
 * Connects the settings tab's controls to stored properties. The constructor only keeps the
 * supplied controls and takes the resource bundle from Controller, so initSettings must be called
 * afterwards. initSettings loads each stored value into its control and attaches listeners that
 * write changes back through the shared property handler. Some listeners save on every change or
 * click. Others save only when focus is lost, after validating the text, and on bad input either
 * mark the field red with a tooltip or restore the stored value. Editing the settings save-format
 * combo also updates the main saveFormat combo, and the volume controls work only on Windows.
 */
package mp3tag;

import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.OSValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SettingsController {

    /**
     * Templates offered in both save-format combo boxes; they are added to the item lists after
     * the values are set, so a stored format that is not in this list is still shown as the
     * current value.
     */
    private static final String[] SAVE_FORMATES = {
            "$tracknr0   $artist - $title",
            "$tracknr   $artist - $title",
            "$artist - $title",
            "$artist - $tracknr ($title)"};

    private final TextArea debugLog;
    private final TabPane tabPane;
    private Button settingsDefaultFolderButton;
    private TextField settingsDefaultFolder;

    private CheckBox sendErrorDataToServer;
    private TextField settingReplacementCharacter;
    private ResourceBundle resourceBundle;

    // Save Format
    private ComboBox<String> settingsSaveFormat;
    private ComboBox<String> saveFormat;

    // Filtered Words
    private TextArea settingsFilteredWords;
    private final CheckBox showAllAlbumCover;

    // Volume Settings
    private final CheckBox setVolume;
    private final TextField volumeValue;

    // Donate
    private final Slider donateSlider;
    private final Label donateAmount;

    /**
     * Every read and write of a setting in this class goes through this one handler instance.
     */
    private IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private Logger logger = Logger.getLogger(SettingsController.class);


    public SettingsController(TextArea debugLog, TabPane tabPane, Button settingsDefaultFolderButton, TextField settingsDefaultFolder, CheckBox sendErrorDataToServer, TextField settingReplacementCharacter, ComboBox<String> settingsSaveFormat, ComboBox<String> saveFormat, TextArea settingsFilteredWords, CheckBox showAllAlbumCover, CheckBox setVolume, TextField volumeValue, Slider donateSlider, Label donateAmount) {
        this.debugLog = debugLog;
        this.tabPane = tabPane;
        this.settingsDefaultFolderButton = settingsDefaultFolderButton;
        this.settingsDefaultFolder = settingsDefaultFolder;
        this.sendErrorDataToServer = sendErrorDataToServer;
        this.settingReplacementCharacter = settingReplacementCharacter;
        // Whatever Controller.resourceBundle holds at construction time is used for every later
        // tooltip and donate label text.
        this.resourceBundle = Controller.resourceBundle;
        this.settingsSaveFormat = settingsSaveFormat;
        this.saveFormat = saveFormat;
        this.settingsFilteredWords = settingsFilteredWords;
        this.showAllAlbumCover = showAllAlbumCover;
        this.setVolume = setVolume;
        this.volumeValue = volumeValue;
        this.donateSlider = donateSlider;
        this.donateAmount = donateAmount;
    }

    /**
     * Loads stored values and attaches listeners; a second call would add another set of handlers,
     * append the save formats to both combos again and, for developers, add a second Debug tab.
     */
    public void initSettings() {

        // Developer tools
        // Debug tab
        if ( propertyHandler.isDeveloper() ) {
            logger.info( "Developer - add debug log to tabs" );
            debugLog.setId( "debugLog" );
            debugLog.setEditable( false );
            tabPane.getTabs().add( new Tab( "Debug", debugLog ) );
        }

        // Default Song folder
        settingsDefaultFolder.setText( propertyHandler.getProperty( "DefaultFolder" ) );
        // The dialog starts at the path in the field when it is not empty, otherwise at the user's
        // home directory; that start is applied only if it exists on disk.
        settingsDefaultFolderButton.addEventHandler( MouseEvent.MOUSE_CLICKED, event -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            File startDirectory;
            if ( StringUtils.isNotEmpty( settingsDefaultFolder.getText() ) ) {
                startDirectory = new File( settingsDefaultFolder.getText() );
            } else {
                startDirectory = new File( System.getProperty( "user.home" ) );
            }
            if ( startDirectory.exists() ) {
                directoryChooser.setInitialDirectory( startDirectory );
            }

            File dir = directoryChooser.showDialog( new Stage() );
            // Cancelling the dialog returns null, and the stored property and the field then stay
            // unchanged.
            if ( dir == null ) {
                return;
            }

            propertyHandler.setProperty( "DefaultFolder", dir.getAbsolutePath() );
            settingsDefaultFolder.setText( dir.getAbsolutePath() );

        } );

        // Send error data to server
        sendErrorDataToServer.setSelected( Boolean.parseBoolean( propertyHandler.getProperty( "sendErrorData", "DEFAULT_PROPERTY_TRUE" ) ) );
        // The flag is stored as the text "true" or "false" and read back with
        // Boolean.parseBoolean, so any other stored text shows as unchecked.
        sendErrorDataToServer.setOnAction( event -> propertyHandler.setProperty( "sendErrorData", "" + sendErrorDataToServer.isSelected() ) );

        // Replacement character
        settingReplacementCharacter.setText( propertyHandler.getProperty( "filenameReplacementCharacter", "DEFAULT_REPLACEMENT_CHARACTER" ) );
        // Validated only when focus is lost: empty text marks the field red, and text that
        // cleanFilenameString leaves unchanged is saved and clears the marking. Any other text
        // marks the field red and stays unsaved in the field.
        settingReplacementCharacter.focusedProperty().addListener( ( observable, oldValue, newValue ) -> {
            if ( !newValue ) { // focus lost
                String replaceCharaterField = settingReplacementCharacter.getText();
                if ( replaceCharaterField == null || replaceCharaterField.length() == 0 ) {
                    settingReplacementCharacter.setStyle( "-fx-background-color: rgba(255,0,0,0.35);" );
                    settingReplacementCharacter.setTooltip( new Tooltip( resourceBundle.getString( "settingsSaveReplacementCharacter.error.empty" ) ) );
                } else if ( TemporaryFileHandler.cleanFilenameString( replaceCharaterField ).equals( replaceCharaterField ) ) {
                    propertyHandler.setProperty( "filenameReplacementCharacter", replaceCharaterField );
                    settingReplacementCharacter.setStyle( "-fx-background-color: white;" );
                    settingReplacementCharacter.setTooltip( null );
                } else {
                    settingReplacementCharacter.setStyle( "-fx-background-color: rgba(255,0,0,0.35);" );
                    settingReplacementCharacter.setTooltip( new Tooltip( resourceBundle.getString( "settingsSaveReplacementCharacter.error.invalidCharacter" ) ) );
                }
            }
        } );

        // Save Format
        settingsSaveFormat.setValue( propertyHandler.getProperty( "SaveFormat" ) );
        // The main combo shows Controller.SAVE_FORMAT_TMP when it is set, otherwise the stored
        // format.
        if ( Controller.SAVE_FORMAT_TMP == null ) {
            saveFormat.setValue( settingsSaveFormat.getValue() );
        } else {
            saveFormat.setValue( Controller.SAVE_FORMAT_TMP );
        }
        // On focus loss the chosen format is saved and copied to the main combo; changes in the
        // main combo are never written back here.
        settingsSaveFormat.focusedProperty().addListener( ( observable, oldPropertyValue, newPropertyValue ) -> {
            if ( !newPropertyValue ) { // focus lost
                propertyHandler.setProperty( "SaveFormat", settingsSaveFormat.getValue() );
                saveFormat.setValue( settingsSaveFormat.getValue() );
            }
        } );
        settingsSaveFormat.getItems().addAll( SAVE_FORMATES );
        saveFormat.getItems().addAll( SAVE_FORMATES );

        // FilteredWords
        settingsFilteredWords.setText( String.join( ", ", Arrays.asList( propertyHandler.getProperty( "FilteredWords", "DEFAULT_FILTERED_WORDS" ).split( "\\|\\|" ) ) ) );
        // Every text change is saved at once, turning ", " back into "||"; a comma without a
        // following space stays inside a word, so "a,b" is stored as the single word "a,b".
        settingsFilteredWords.textProperty().addListener( ( observable, oldValue, newValue ) -> propertyHandler.setProperty( "FilteredWords", newValue.replace( ", ", "||" ) ) );

        // Show all album cover
        showAllAlbumCover.setSelected( Boolean.parseBoolean( propertyHandler.getProperty( "ShowAllAlbumCover" ) ) );
        showAllAlbumCover.setOnAction( event -> propertyHandler.setProperty( "ShowAllAlbumCover", "" + showAllAlbumCover.isSelected() ) );

        // VolumeSettings
        if ( OSValidator.isWindows() ) {

            // Volume settings are loaded and wired only on Windows.
            setVolume.setSelected( Boolean.parseBoolean( propertyHandler.getProperty( "SetVolume" ) ) );
            setVolume.setOnAction( event -> {
                boolean selected = setVolume.isSelected();
                propertyHandler.setProperty( "SetVolume", "" + selected );
                // The volume field is editable only while the checkbox is checked.
                volumeValue.setDisable( !selected );
            } );

            volumeValue.setText( propertyHandler.getProperty( "Volume" ) );
            // The digit filter is installed before the focus listener, so the text that reaches
            // parseInt contains only digits.
            numberFormatter( volumeValue );
            volumeValue.setDisable( !setVolume.isSelected() );
            volumeValue.focusedProperty().addListener( ( observable, oldPropertyValue, newPropertyValue ) -> {
                if ( !newPropertyValue ) { // focus lost
                    try {
                        // Only 89 to 105 inclusive is saved: 100 is stored, while 120 is replaced
                        // by the stored value.
                        if(Integer.parseInt( volumeValue.getText()) >= 89 && Integer.parseInt( volumeValue.getText()) <= 105) {
                            propertyHandler.setProperty( "Volume", volumeValue.getText() );
                        } else {
                            volumeValue.setText( propertyHandler.getProperty( "Volume" ) );
                        }
                    } catch ( NumberFormatException e ) {
                        // empty or too large input: restore the stored value
                        volumeValue.setText( propertyHandler.getProperty( "Volume" ) );
                    }
                }
            } );

        } else {
            // On other systems both controls are disabled and the stored volume values are not
            // loaded.
            setVolume.setDisable( true );
            volumeValue.setDisable( true );
        }

        // Donate slider
        donateSlider.valueProperty().addListener( ( observable, oldValue, newValue ) -> {
            // The slider value is cast to int, which truncates it, so 7.8 shows as the localized
            // text, ": 7,- " and the currency.
            donateAmount.textProperty().setValue( resourceBundle.getString( "donate.sliderText" ) + ": " + String.valueOf( (int) donateSlider.getValue() )  + ",- " + resourceBundle.getString( "donate.currency" ) );
        } );

    }

    /**
     * Rejects any edit whose inserted text contains a non-digit, so pasting "12a" is dropped
     * whole; deletions insert empty text and always pass. The length is not limited, so a number
     * too large for int reaches the NumberFormatException branch.
     */
    private void numberFormatter(TextField textField) {
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();
            if ( text.matches( "[0-9]*" ) ) {
                return change;
            }
            return null;
        };
        textField.setTextFormatter( new TextFormatter( filter ) );
    }

}
