/*
 * Starts the JavaFX application and builds the main window from main.fxml, using a language bundle
 * and a theme chosen by stored properties. It also opens the modal customize window. main removes
 * the stdout appender for non-developers before launching. The constructor keeps the instance in a
 * static field for getInstance, and start keeps the primary stage in a static field that getStage,
 * loadView and switchTheme rely on, so those need start to have run. PropertyFileHandler persists
 * the start counter and the theme.
 */
package mp3tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.appender.TextAreaAppender;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;

public class Main extends Application {
	
    /**
     * Set by the constructor, which JavaFX calls when launch creates the application object.
     */
    private static Main instance;
    private static Logger logger = Logger.getLogger(Main.class);
    private Controller ctrl;
    private ManipulateAudio manipulateAudio;
    public static final String VERSION_NUMBER = "2.3.0";
    private static Stage stage;
    private ResourceBundle bundle;



    public Main() {
    	// The text area is handed to the log appender as soon as the application object exists.
    	TextArea debugLog = new TextArea();
    	TextAreaAppender.setTextArea(debugLog);
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    private ResourceBundle getBundle() {
        return bundle;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {

        logger.info("Start Main Application with version " + getVersionNumber());
        IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
        //Increase Start Counter
        int startCounter = Integer.parseInt(propertyHandler.getProperty("startCounter","DEFAULT_START_COUNTER"));
        startCounter++;
        propertyHandler.setProperty("startCounter", String.valueOf(startCounter));

        stage = primaryStage;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The bundle file name is built from the Language property, and try-with-resources closes
        // the stream once the bundle has read it.
        try (InputStream inputStream = classLoader.getResource("bundles/i18n_" + propertyHandler.getProperty("Language", "DEFAULT_LANGUAGE_PROPERTY")  + ".properties").openStream()) {
            bundle = new PropertyResourceBundle(inputStream);
        }
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/main.fxml"), bundle);
        Parent root = fxmlLoader.load();
        ctrl = fxmlLoader.getController();
        // Both branches build the same title: programTitle, then " - v" and the version number.
        primaryStage.setTitle((propertyHandler.isDeveloper() ? getBundle().getString("programTitle") + " - v" + getVersionNumber() : getBundle().getString("programTitle") + " - v" + getVersionNumber()));
        primaryStage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("images/mp3tagsfortracks_square.png")));
        Scene scene = new Scene(root, 1220, 650);
        primaryStage.setScene(scene);

        // Applies the stored theme: its stylesheet is added to the new scene and the same value is
        // written back.
        switchTheme(PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY"));
        
        //Save Action
        scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Ctrl+S, checked on key release, saves through the controller held in ctrl at
				// that moment.
				if (event.isControlDown() && event.getCode() == KeyCode.S) {
					ctrl.saveMP3File(null);
				}
			}
        });

        logger.info("Show primary stage");
        primaryStage.show();



        // The close request goes to the controller. The event is consumed only when
        // handleQuitAction returns normally, so the window is left to the controller. If the
        // controller throws, the event is not consumed and the default close goes ahead.
        primaryStage.setOnCloseRequest(event -> {
            try {
                ctrl.handleQuitAction();
                event.consume();
            } catch (Exception e1) {
                logger.error("Cannot close stage", e1);
            }
        });
    }

    void loadView(Locale locale) throws IOException {
        logger.info("Reload view");
        Scene scene = stage.getScene();
        // The bundle name comes from the lowercased country code, so a locale with country DE
        // loads bundles.i18n_de. The scene root is replaced, and ctrl is updated so the Ctrl+S
        // handler uses the new controller.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"), ResourceBundle.getBundle("bundles.i18n_" + locale.getCountry().toLowerCase(),locale));
        scene.setRoot(loader.load());
        ctrl = loader.getController();
    }

    /**
     * Opens the customize window, modal to the main stage, and stores manipulateAudio for
     * getManipulateAudio. showAndWait blocks until that window closes.
     */
    public void createCustomizeWindow(ManipulateAudio manipulateAudio, long bytesPerMilliseconds) {
        logger.info("Create manipulate audio windows");
        this.manipulateAudio = manipulateAudio;
        final Stage stage = new Stage();
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/customize.fxml"), getBundle());
            Parent root = fxmlLoader.load();
            root.getStylesheets().add(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());
            stage.setScene(new Scene(root));
            stage.setTitle(getBundle().getString("customizeTitle"));
            stage.initOwner(getStage());
            stage.initModality(Modality.WINDOW_MODAL);
            stage.showAndWait();
            // Runs only after the customize window closes. It stops JavaFX from exiting on its own
            // when the last window closes.
            Platform.setImplicitExit(false);

        }   catch (IOException e) {
            logger.error("Cannot open manipulate audio", e);
        }
    }

    ManipulateAudio getManipulateAudio() {
        return manipulateAudio;
    }

    String getVersionNumber() {
        return VERSION_NUMBER;
    }

    public static Stage getStage() {
        return stage;
    }

    /**
     * Removes the stylesheet of the stored theme, adds the new one if it is absent and then stores
     * the new name. The stored value must be read before setProperty overwrites it, or the old
     * stylesheet would stay.
     */
    public void switchTheme(String themeName){

        String currentTheme = PropertyFileHandler.getInstance().getProperty("Theme","DEFAULT_THEME_PROPERTY");
        if (currentTheme != null){
            stage.getScene().getStylesheets().remove("fxml/" + currentTheme);
        }
        if (!stage.getScene().getStylesheets().contains("fxml/" + themeName)){
            stage.getScene().getStylesheets().add("fxml/" + themeName);
        }
        PropertyFileHandler.getInstance().setProperty("Theme", themeName);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    	 // Non-developers lose the stdout appender before anything else is logged.
    	 if (!PropertyFileHandler.getInstance().isDeveloper()){
             Logger.getRootLogger().removeAppender("stdout");
             logger.info("Remove stdout logger for non developer");
         }
        logger.info("Start programm " + Arrays.toString(args));
        launch(args);
    }
}
