/*
 * Runs the main window: files dropped or chosen land in the table, and the table selection picks
 * one selection handler that fills the tag form and takes the user's edits back. Each selection
 * change, each tag field losing focus and each genre choice makes the current handler compare the
 * form with the file's tags before anything else happens. Saving, cutting and cover drops replace
 * or mark table rows and then select the same rows again so the form follows. Online album search
 * and sending data run as background tasks that report back on the JavaFX thread. Proxy setup, the
 * first-start wizard and the update check run once per program start.
 */
package mp3tag;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

import mp3tag.appender.TextAreaAppender;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.controls.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.filehandler.FileHandler;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.EmtpySelectionHandler;
import mp3tag.selectionHandler.MultipleFileSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.MusicBrainzTagManager;
import mp3tag.userAnalyzer.PostUserAnalyzer;
import mp3tag.versionhandler.VersionHandler;
import mp3tag.wizard.FirstStartWizard;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import tray.notification.NotificationType;

/**
 * Controller of fxml/main.fxml: joins the tag form, the file table, the settings tab and the menu
 * with the selection handlers. The view is loaded again on a language switch; the start actions
 * (proxy, first-start wizard, update check, usage data) run only for the first load.
 */
public class Controller {

    /**
     * Replaced by each view load, so code outside this controller reads texts in the language now
     * shown.
     */
    public static ResourceBundle resourceBundle;
    /**
     * Holds the form's save format while switchLanguage loads the view again.
     */
    public static String SAVE_FORMAT_TMP;
    public static final String PLACEHOLDER_FOR_DIFFERENT_TAGS = "<different>";
    private static final String CONTACT_URL = "http://www.notes-site.example/mp3tagsfortracks/contact/";
    /**
     * Static so it outlives the controller: a language switch builds a new Controller, and that
     * one must not repeat the start actions.
     */
    private static boolean startActionsDone;

    /**
     * Instance fields below are rebuilt with each view load; the property and cover handlers are
     * shared singletons.
     */
    private final Logger logger = Logger.getLogger(Controller.class);
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();
    /**
     * Backs the table; rows are replaced in place (set at the same index) when a file is saved or
     * cut.
     */
    private final ObservableList<Mp3TableFile> mp3Files = FXCollections.observableArrayList();
    /**
     * Swapped on every selection change; all form and menu actions go through it.
     */
    private AbstractSelectionHandler currentHandler;
    private LoadingHandler loadingHandler;
    private MediaController mediaController;

    @FXML private ResourceBundle resources;
    @FXML private TabPane tabPane;
    @FXML private ImageView albumCover;
    @FXML private Button playButton;
    @FXML private TextField artistFin;
    @FXML private TextField songFin;
    @FXML private TextField trackFin;
    @FXML private TextField albumFin;
    @FXML private TextField yearFin;
    @FXML private TextField albumArtistFin;
    @FXML private ComboBox<Genre> genre;
    @FXML private TextField artistSearchField;
    @FXML private TextField songSearchField;
    @FXML private Button saveMp3TagsBtn;
    @FXML private Button customizeButton;
    @FXML private Button searchBtn;
    @FXML private Button searchLyricBtn;
    @FXML private Button saveAllBtn;
    @FXML private Button extendedTagEditorBtn;
    @FXML private ComboBox<String> saveFormat;
    @FXML private TableView<Mp3TableFile> dragndroparea;
    @FXML private TableColumn<Mp3TableFile, String> changedColumn;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Label loadingLabel;
    @FXML private TextField settingsDefaultFolder;
    @FXML private Button settingsDefaultFolderButton;
    @FXML private CheckBox sendErrorDataToServer;
    @FXML private TextField settingReplacementCharacter;
    @FXML private ComboBox<String> settingsSaveFormat;
    @FXML private TextArea settingsFilteredWords;
    @FXML private CheckBox showAllAlbumCover;
    @FXML private CheckBox setVolume;
    @FXML private TextField volumeValue;
    @FXML private Slider donateSlider;
    @FXML private Label donateAmount;

    @FXML
    private void initialize() {
        // Copies the injected bundle into the static field so static helpers and other classes see
        // the current language.
        resourceBundle = resources;
        coverImageHandler.setAlbumCoverImage(albumCover);
        loadingHandler = new LoadingHandler(loadingIndicator, loadingLabel);
        mediaController = new MediaController(playButton);
        new SettingsController(TextAreaAppender.getTextArea(), tabPane, settingsDefaultFolderButton, settingsDefaultFolder, sendErrorDataToServer,
            settingReplacementCharacter, settingsSaveFormat, saveFormat, settingsFilteredWords, showAllAlbumCover, setVolume, volumeValue,
            donateSlider, donateAmount).initSettings();

        // A "*" marks files whose tags differ from what is on disk.
        changedColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().isChanged() ? "*" : ""));
        dragndroparea.setItems(mp3Files);
        dragndroparea.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        genre.getItems().setAll(Genre.getGenres());

        // Starts in the empty state so the form is cleared and disabled as fitting for no
        // selection.
        currentHandler = createSelectionHandler(List.of());
        currentHandler.fillMP3FileToForm();
        dragndroparea.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Mp3TableFile>) change -> {
            // the previous handler takes over the form's edits before the form shows the new selection
            currentHandler.checkFinFieldsAndID3Wrapper();
            // Null entries are dropped, since the selected-items list can hold them while the
            // selection changes.
            List<Mp3TableFile> selectedFiles = dragndroparea.getSelectionModel().getSelectedItems().stream().filter(Objects::nonNull).toList();
            currentHandler = createSelectionHandler(selectedFiles);
            currentHandler.fillMP3FileToForm();
        });

        // Losing focus is the moment an edit in these text fields is taken into the handler's
        // comparison.
        for (TextField field : List.of(artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin)) {
            field.focusedProperty().addListener((observable, oldValue, focused) -> {
                if (!focused) {
                    currentHandler.checkFinFieldsAndID3Wrapper();
                }
            });
        }
        // Not on action: the handlers set the genre while they fill the form, and a check then would
        // compare a half-filled form. The popup closes only after the user's choice.
        genre.setOnHidden(event -> currentHandler.checkFinFieldsAndID3Wrapper());

        initTableEvents();
        initCoverDrop();

        // Proxy settings are applied at once, before any network task can start.
        if (!startActionsDone) {
            startActionsDone = true;
            applyProxySettings();
            // Deferred until the current view load has finished, because the wizard may call
            // switchLanguage, which loads the view again.
            Platform.runLater(this::runStartActions);
        }
    }

    /**
     * Picks the handler by count: no file gives the empty handler, exactly one the single-file
     * handler, two or more (say three rows) the multiple-file handler.
     */
    private AbstractSelectionHandler createSelectionHandler(List<Mp3TableFile> selectedFiles) {
        if (selectedFiles.isEmpty()) {
            return new EmtpySelectionHandler(null, artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin,
                albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn,
                dragndroparea, loadingHandler, mediaController);
        }
        if (selectedFiles.size() == 1) {
            return new SingleFileSelectionHandler(selectedFiles.get(0), artistSearchField, songSearchField, artistFin, songFin, trackFin,
                albumFin, yearFin, albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn,
                extendedTagEditorBtn, dragndroparea, mediaController, loadingHandler);
        }
        return new MultipleFileSelectionHandler(selectedFiles, artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin,
            yearFin, albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn,
            dragndroparea, loadingHandler, mediaController);
    }

    private void initTableEvents() {
        // The context menu appears only when at least one row is selected; the handler builds it
        // with the full file list.
        dragndroparea.setOnContextMenuRequested(event -> {
            if (!dragndroparea.getSelectionModel().isEmpty()) {
                currentHandler.createRightClickMenu(mp3Files).show(dragndroparea, event.getScreenX(), event.getScreenY());
            }
        });
        dragndroparea.setRowFactory(table -> {
            TableRow<Mp3TableFile> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a primary-button double click on a row holding a file counts; the empty
                // rows below the last file are ignored.
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !row.isEmpty()) {
                    currentHandler.createDoubleClickEvent();
                }
            });
            return row;
        });
        // Copy is offered only for file drags; other content is refused.
        dragndroparea.setOnDragOver(event -> {
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        dragndroparea.setOnDragDropped(event -> {
            boolean hasFiles = event.getDragboard().hasFiles();
            if (hasFiles) {
                addFiles(event.getDragboard().getFiles());
            }
            // Tells the drag source whether the drop was taken, false when no files came with it.
            event.setDropCompleted(hasFiles);
            event.consume();
        });
    }

    /**
     * A dropped image becomes the cover of every selected file. The changed flag is set for each
     * file, because the handler's check clears it after the first file.
     */
    private void initCoverDrop() {
        albumCover.setOnDragOver(event -> {
            if (droppedImageFile(event.getDragboard()) != null && !dragndroparea.getSelectionModel().isEmpty()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        albumCover.setOnDragDropped(event -> {
            File imageFile = droppedImageFile(event.getDragboard());
            boolean accepted = imageFile != null && !dragndroparea.getSelectionModel().isEmpty();
            if (accepted) {
                setCoverOfSelectedFiles(imageFile);
            }
            event.setDropCompleted(accepted);
            event.consume();
        });
    }

    /**
     * setCoverImage gets a non-null image here, so placeholder comes back false and each file is
     * marked as having a real cover.
     */
    void setCoverOfSelectedFiles(File imageFile) {
        boolean placeholder = coverImageHandler.setCoverImage(new Image(imageFile.toURI().toString()));
        // Walks a copy of the selection, so the loop is not disturbed if the selection changes
        // while files are compared.
        for (Mp3TableFile file : new ArrayList<>(dragndroparea.getSelectionModel().getSelectedItems())) {
            file.setHasPlaceholderAlbumCover(placeholder);
            coverImageHandler.setAlbumCoverChanged(true);
            currentHandler.compareFinFieldsWithID3Wrapper(file, false);
        }
    }

    /**
     * Accepts exactly one file with an image suffix, in any case: "Cover.JPG" or "a.jpeg" pass,
     * "b.webp" or two files at once give null.
     */
    private static File droppedImageFile(Dragboard dragboard) {
        if (dragboard.hasFiles() && dragboard.getFiles().size() == 1
            && dragboard.getFiles().get(0).getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp)")) {
            return dragboard.getFiles().get(0);
        }
        return null;
    }

    /**
     * Folders are walked recursively. Files already listed, files that are no MP3 and files that
     * mp3agic cannot read are left out.
     */
    void addFiles(List<File> files) {
        for (File file : files) {
            if (file.isDirectory()) {
                // listFiles gives null for unreadable folders; such folders are skipped.
                File[] children = file.listFiles();
                if (children != null) {
                    // Sorting by path puts each folder's files into the table in name order.
                    Arrays.sort(children);
                    addFiles(Arrays.asList(children));
                }
            } else if (isMp3File(file.getName())
                && mp3Files.stream().noneMatch(listed -> listed.getFile().getAbsoluteFile().equals(file.getAbsoluteFile()))) {
                try {
                    mp3Files.add(new Mp3TableFile(file));
                } catch (InvalidDataException | IOException | UnsupportedTagException | IllegalArgumentException e) {
                    // One unreadable file is logged and the rest are still added.
                    logger.error("Cannot read mp3 file " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    @FXML
    private void openFiles() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("MP3", "*.mp3"));
        String defaultFolder = propertyHandler.getProperty("DefaultFolder");
        // The stored folder is used only when it still exists as a directory.
        if (defaultFolder != null && new File(defaultFolder).isDirectory()) {
            fileChooser.setInitialDirectory(new File(defaultFolder));
        }
        // A cancelled dialog gives null and adds nothing.
        List<File> files = fileChooser.showOpenMultipleDialog(Main.getStage());
        if (files != null) {
            addFiles(files);
        }
    }

    /**
     * Saves the selected files (Ctrl+S passes null).
     */
    public void saveMP3File(ActionEvent event) {
        // Takes pending form edits into the handler first so they are part of what is saved.
        currentHandler.checkFinFieldsAndID3Wrapper();
        // A copy of the selection, since saveFiles clears the selection before saving.
        saveFiles(new ArrayList<>(dragndroparea.getSelectionModel().getSelectedItems()));
    }

    @FXML
    private void saveAllFiles() {
        currentHandler.checkFinFieldsAndID3Wrapper();
        // Only files marked as changed are saved.
        saveFiles(mp3Files.stream().filter(Mp3TableFile::isChanged).toList());
    }

    /**
     * Each saved file replaces its row, so its changed mark is gone. The selection is cleared while
     * the rows change and then selected again, so the form shows the saved files.
     */
    private void saveFiles(List<Mp3TableFile> files) {
        // Playback is stopped first so the file being written is not in use by the player.
        mediaController.stopPlaying();
        // Indices, not rows, are kept, because each saved row is replaced by a new object.
        List<Integer> selectedIndices = new ArrayList<>(dragndroparea.getSelectionModel().getSelectedIndices());
        dragndroparea.getSelectionModel().clearSelection();
        for (Mp3TableFile file : files) {
            try {
                // The saved Mp3File's name is used for the new row, as the file on disk may have a
                // new name after saving.
                Mp3File saved = new FileHandler().saveMp3File(file.getMp3File(), file.getId3Wrapper(), saveFormat.getValue());
                mp3Files.set(mp3Files.indexOf(file), new Mp3TableFile(new File(saved.getFilename())));
            } catch (Exception e) {
                // A failing file keeps its old row and its changed mark; the loop goes on with the
                // next file.
                StaticAlertHandler.createAlert(resourceBundle.getString("save.error.title"),
                    resourceBundle.getString("save.error.content") + " " + file.getFile().getAbsolutePath(), e);
            }
        }
        selectIndices(selectedIndices);
        // The save-all button stays active only while some changed file remains, such as one whose
        // save failed.
        saveAllBtn.setDisable(mp3Files.stream().noneMatch(Mp3TableFile::isChanged));
    }

    private void selectIndices(List<Integer> indices) {
        if (!indices.isEmpty()) {
            // Splits the list for the varargs call: indices [2, 5, 7] become selectIndices(2, 5,
            // 7).
            dragndroparea.getSelectionModel().selectIndices(indices.get(0), indices.stream().skip(1).mapToInt(Integer::intValue).toArray());
        }
    }

    @FXML
    private void customize() {
        Mp3TableFile selectedFile = currentHandler.getSingleSelectedFile();
        mediaController.stopPlaying();
        Mp3File mp3File = selectedFile.getMp3File();
        // The window also gets bytes of audio per millisecond: an end offset of 4,000,000, a start
        // offset of 0 and a length of 250,000 ms give 16; Math.max keeps a zero length from
        // dividing by zero.
        ManipulateAudio manipulateAudio = new ManipulateAudio(selectedFile);
        // blocks until the customize window is closed
        Main.getInstance().createCustomizeWindow(manipulateAudio,
            (mp3File.getEndOffset() - mp3File.getStartOffset()) / Math.max(1, mp3File.getLengthInMilliseconds()));
        // After the window closes the row is read again from disk so table and form show the cut
        // file.
        List<Integer> selectedIndices = new ArrayList<>(dragndroparea.getSelectionModel().getSelectedIndices());
        dragndroparea.getSelectionModel().clearSelection();
        try {
            mp3Files.set(mp3Files.indexOf(selectedFile), new Mp3TableFile(selectedFile.getFile()));
        } catch (InvalidDataException | IOException | UnsupportedTagException e) {
            logger.error("Cannot read customized file " + selectedFile.getFile().getAbsolutePath(), e);
        }
        selectIndices(selectedIndices);
    }

    @FXML
    private void openExtendedTagEditor() {
        currentHandler.openExtendedTagEditor();
    }

    /**
     * Builds the album search in the background (it asks the services), shows the album window, and
     * hands the chosen album's tracks to the current selection handler.
     */
    @FXML
    private void searchTags() {
        // The search texts are read here on the JavaFX thread; the task only uses the two
        // managers.
        List<AbstractTagManager> tagManagers = List.of(new DeezerTagManager(artistSearchField.getText(), songSearchField.getText()),
            new MusicBrainzTagManager(artistSearchField.getText(), songSearchField.getText()));
        Task<AlbumSearchController> searchTask = new Task<>() {
            @Override
            protected AlbumSearchController call() {
                // The controller is built inside the task because building it queries the online
                // services.
                return new AlbumSearchController(tagManagers);
            }
        };
        // Shows the indicator and the blocking overlay so no other action starts during the
        // search.
        showLoading(true, "loading.searchAlbum");
        searchTask.setOnSucceeded(event -> {
            showLoading(false, null);
            AlbumSearchController albumSearchController = searchTask.getValue();
            if (albumSearchController.getAlbumListObject() == null || albumSearchController.getAlbumListObject().getAlbumList() == null
                || albumSearchController.getAlbumListObject().getAlbumList().isEmpty()) {
                StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, resourceBundle.getString("album.notFound.title"),
                    resourceBundle.getString("album.notFound.content"));
                return;
            }
            StringProperty albumId = new SimpleStringProperty();
            // The album window writes the chosen album's id into this property; each new id starts
            // a track load.
            albumId.addListener((observable, oldValue, newValue) -> loadAlbumTracks(albumSearchController, newValue));
            albumSearchController.createAlbumWindow(albumId);
        });
        searchTask.setOnFailed(event -> showTaskError(searchTask));
        new Thread(searchTask).start();
    }

    private void loadAlbumTracks(AlbumSearchController albumSearchController, String albumId) {
        // A cleared choice (null id) loads nothing.
        if (albumId == null) {
            return;
        }
        Task<List<Mp3TagObject>> tracksTask = new Task<>() {
            @Override
            protected List<Mp3TagObject> call() throws Exception {
                // Uses whichever tag manager the search controller holds at the moment, the one
                // behind the chosen album.
                return albumSearchController.getCurrentTagManager().loadAlbumTracks(albumId);
            }
        };
        showLoading(true, "loading.albumTracks");
        tracksTask.setOnSucceeded(event -> {
            showLoading(false, null);
            // An empty or null track list leaves the form unchanged.
            if (tracksTask.getValue() != null && !tracksTask.getValue().isEmpty()) {
                currentHandler.addMp3TagObjectsToSong(tracksTask.getValue());
            }
        });
        tracksTask.setOnFailed(event -> showTaskError(tracksTask));
        new Thread(tracksTask).start();
    }

    private void showLoading(boolean show, String textKey) {
        // The text key is looked up only when showing; hiding passes an empty text and needs no
        // key.
        loadingHandler.showLoadingIndicator(show, show ? resourceBundle.getString(textKey) : "");
        BlockingRectangle.getInstance().showBlockingRectangle(show);
    }

    private void showTaskError(Task<?> task) {
        // Hides the indicator and overlay first, so a failed task does not leave the window
        // blocked.
        showLoading(false, null);
        logger.error("Error in the online tag search", task.getException());
        StaticAlertHandler.createAlert(resourceBundle.getString("album.error.title"), resourceBundle.getString("album.error.title"),
            resourceBundle.getString("album.error.content"), task.getException());
    }

    /**
     * Asks about unsaved files (save them, quit without saving, or stay), then ends the program.
     */
    @FXML
    public void handleQuitAction() {
        // Takes pending form edits in first so they count as unsaved changes.
        currentHandler.checkFinFieldsAndID3Wrapper();
        if (mp3Files.stream().anyMatch(Mp3TableFile::isChanged)) {
            // the confirmation alert brings its own cancel button, which keeps the program open
            StaticAlertHandler.createAlertWithButtons(Alert.AlertType.CONFIRMATION, resourceBundle.getString("quit.title"),
                resourceBundle.getString("quit.content"), ButtonType.YES, () -> {
                    // Files are saved first; exit follows whatever each file's save gives.
                    saveAllFiles();
                    exit();
                }, ButtonType.NO, this::exit, false);
        } else {
            exit();
        }
    }

    private void exit() {
        mediaController.stopPlaying();
        // Platform.exit ends JavaFX; System.exit then also ends other threads still running.
        Platform.exit();
        System.exit(0);
    }

    @FXML
    private void setDefaultTheme() {
        // Main is passed a stylesheet name; the light theme uses theme.css.
        Main.getInstance().switchTheme("theme.css");
    }

    @FXML
    private void setDarkTheme() {
        Main.getInstance().switchTheme("darkTheme.css");
    }

    @FXML
    private void setGerman() {
        switchLanguage("de");
    }

    @FXML
    private void setEnglish() {
        switchLanguage("en");
    }

    /**
     * Stores the language and loads the view again in it ("de" → bundles.i18n_de); the save format
     * of the form is kept.
     */
    private void switchLanguage(String language) {
        propertyHandler.setProperty("Language", language);
        // Kept in the static field so the save format survives the new view.
        SAVE_FORMAT_TMP = saveFormat.getValue();
        mediaController.stopPlaying();
        try {
            // The region is the language in capitals, so "de" gives the locale de_DE.
            Main.getInstance().loadView(new Locale(language, language.toUpperCase()));
        } catch (IOException e) {
            // If loading fails the error is only logged and the current view remains.
            logger.error("Cannot load the view for language " + language, e);
        }
    }

    @FXML
    private void checkForUpdates() {
        // The second argument is true for this menu check; the automatic check at start passes
        // false.
        new VersionHandler(Main.VERSION_NUMBER, true);
    }

    @FXML
    private void showAbout() {
        // The text reads the program title, " - v" and the version, a blank line, then the about
        // text.
        StaticDialogHandler.createAboutDialog(resourceBundle.getString("about.title"),
            resourceBundle.getString("programTitle") + " - v" + Main.VERSION_NUMBER + "\n\n" + resourceBundle.getString("about.text"));
    }

    @FXML
    private void contactUs() {
        // Nothing happens when the dialog is cancelled and gives no form data.
        StaticDialogHandler.createContactUsDialog().ifPresent(formData -> {
            Task<Void> sendTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    // The four form fields go out as one JSON object posted to the contact
                    // address.
                    new PostHandler(CONTACT_URL).sendPost(new JSONObject().put("name", formData.getName()).put("mail", formData.getMail())
                        .put("question", formData.getQuestion()).put("detailQuestion", formData.getDetailQuestion()));
                    return null;
                }
            };
            // Task handlers run on the JavaFX thread, so the notifications can be shown directly.
            sendTask.setOnSucceeded(event -> StaticNotificationHandler.createNotification(NotificationType.SUCCESS,
                resourceBundle.getString("contactUs.success.title"), resourceBundle.getString("contactUs.success.text")));
            sendTask.setOnFailed(event -> {
                logger.error("Cannot send the contact form", sendTask.getException());
                StaticNotificationHandler.createNotification(NotificationType.ERROR, resourceBundle.getString("contactUs.error.title"),
                    resourceBundle.getString("contactUs.error.text"));
            });
            new Thread(sendTask).start();
        });
    }

    /**
     * Points the JVM's http(s) connections at the stored proxy, with its user when one is stored.
     */
    private void applyProxySettings() {
        setSystemPropertyFromProperty("http.proxyHost", IPropertyHandler.PROXY_HTTP_URL);
        setSystemPropertyFromProperty("http.proxyPort", IPropertyHandler.PROXY_HTTP_PORT);
        setSystemPropertyFromProperty("https.proxyHost", IPropertyHandler.PROXY_HTTPS_URL);
        setSystemPropertyFromProperty("https.proxyPort", IPropertyHandler.PROXY_HTTPS_PORT);
        String user = propertyHandler.getProperty(IPropertyHandler.PROXY_USER);
        // The authenticator is installed only when a proxy user is stored; without one, only host
        // and port are set.
        if (isStringNotNullOrEmpty(user)) {
            String password = propertyHandler.getProperty(IPropertyHandler.PROXY_PASSWORD);
            // the JDK refuses basic proxy authentication for https tunnels unless this is cleared
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only proxy requests get the stored user; requests from web servers receive
                    // null.
                    if (getRequestorType() != RequestorType.PROXY) {
                        return null;
                    }
                    // A missing password is sent as an empty one.
                    return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
                }
            });
        }
    }

    private void setSystemPropertyFromProperty(String systemProperty, String property) {
        String value = propertyHandler.getProperty(property);
        // Empty or missing values leave the JVM's own setting untouched.
        if (isStringNotNullOrEmpty(value)) {
            System.setProperty(systemProperty, value);
        }
    }

    /**
     * First-start wizard, automatic update check and usage data; runs once per program start.
     */
    private void runStartActions() {
        // Any stored value other than "false", also none at all, shows the wizard.
        if (!"false".equals(propertyHandler.getProperty(IPropertyHandler.IS_FIRST_START))) {
            FirstStartWizard.DialogResponse response = new FirstStartWizard().showWizard();
            // The wizard's "show next time" answer becomes the first-start flag, so false stops
            // the wizard from coming back.
            propertyHandler.setProperty(IPropertyHandler.IS_FIRST_START, String.valueOf(response.isShowNextTime()));
            // switchLanguage stores the chosen language and shows the view in it
            if (response.getLanguage() != null
                && !response.getLanguage().equals(propertyHandler.getProperty("Language", "DEFAULT_LANGUAGE_PROPERTY"))) {
                switchLanguage(response.getLanguage());
            }
        }
        // The automatic check runs at every start; the date stored after it has the form
        // year-month-day.
        new VersionHandler(Main.VERSION_NUMBER, false);
        propertyHandler.setProperty("LastUpdateCheck", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // Only "true" in any case enables sending; other text disables it.
        if (Boolean.parseBoolean(propertyHandler.getProperty("sendErrorData", "DEFAULT_PROPERTY_TRUE"))) {
            Thread userDataThread = new Thread(() -> {
                try {
                    PostUserAnalyzer.sendUserData();
                } catch (Exception e) {
                    logger.error("Cannot send user data", e);
                }
            });
            // A daemon thread, so an unfinished send never keeps the program from ending.
            userDataThread.setDaemon(true);
            userDataThread.start();
        }
    }

    public static boolean isMp3File(String fileName) {
        // Case is ignored: "Song.MP3" counts, null gives false.
        return fileName != null && fileName.toLowerCase().endsWith(".mp3");
    }

    public static boolean isStringNotNullOrEmpty(String s) {
        // Blank text such as " " counts as not empty.
        return s != null && !s.isEmpty();
    }

    public static void openExternalWebsite(String url) {
        try {
            // An invalid URL or a desktop without browser support is only logged.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            Logger.getLogger(Controller.class).error("Cannot open website " + url, e);
        }
    }
}
