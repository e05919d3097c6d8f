/*
 * Handles the editing UI when exactly one MP3 file is selected: it fills the tag and search fields
 * from the file's ID3 data or its filename, writes chosen tag objects back, and drives the lyric
 * workflow. When the lyric button is pressed, the handler decides whether to search online, then
 * either waits in a background task for the result the file already collected or runs a fresh
 * search. It then lets the user pick a result and confirm the text before it is stored in the
 * file's ID3v2 tag. fillMP3FileToForm must run before a lyric search, because it fills the search
 * fields and starts the file's own lyric search.
 */
package mp3tag.selectionHandler;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.controls.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.lyricManager.AbstractLyricManager;
import mp3tag.lyricManager.ChartlyricManager;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import tray.notification.NotificationType;

public class SingleFileSelectionHandler extends AbstractSelectionHandler {

    /**
     * The one file every method here reads and writes; it also holds the cached lyric search
     * result shared between the click handler and the background task.
     */
    private final Mp3TableFile selectedMp3File;
    /**
     * Read once from the static Controller bundle at construction, so later changes to that static
     * field are not seen here.
     */
    private final ResourceBundle bundle;
    private AbstractLyricManager chartLyricManager;
    /**
     * Created once per handler and reused for every search and for the result chooser window.
     */
    private AbstractLyricManager onotesLyricManager;
    private final Logger logger = Logger.getLogger(SingleFileSelectionHandler.class);
    /**
     * Shown when a lyric search click starts and hidden again in both the success and failure
     * handlers of the background task.
     */
    private BlockingRectangle blockingRectangle;

    public SingleFileSelectionHandler(Mp3TableFile selectedMp3File, TextField artistSearchField,
        TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin,
        TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre,
        Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn,
        Button saveAllBtn, Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea,
        MediaController mediaController, LoadingHandler loadingHandler) {

        super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin,
            albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn,
            saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
        this.selectedMp3File = selectedMp3File;
        this.bundle = Controller.resourceBundle;
        blockingRectangle = BlockingRectangle.getInstance();
        onotesLyricManager = new OnotesLyricManager(bundle);

        // The blocking overlay and the online-search decision happen on the FX thread before the
        // background task starts, so the task only sees the final searchOnline value.
        searchLyricBtn.setOnAction(event -> {
            blockingRectangle.showBlockingRectangle(true);
            chartLyricManager = new ChartlyricManager(bundle);
            boolean searchOnline = showDialogForOnlineSearch();

            // Three cases: no cached result, so it polls until one appears; a cached result for
            // the same artist and title, so the poll loop exits at once; a cached result for other
            // text, so it searches again and replaces the cache.
            Task<Void> waitUntilOnlineSearchIsFinished = new Task<>() {

                @Override
                protected Void call() throws Exception {
                    if (searchOnline) {
                        if (selectedMp3File.getLyricSearchResult() == null
                            || selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(artistSearchField.getText(), songSearchField.getText())) {
                            // The lyric search started for this file is still running, so wait for its result
                            getLoadingHandler().showLoadingIndicator(true, bundle.getString("loading.searchLyric"));
                            // Polls once per second. If interrupted, call returns null, which
                            // still counts as success, so onSucceeded runs with whatever result is
                            // cached, possibly none.
                            while (selectedMp3File.getLyricSearchResult() == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    logger.error("Thread sleep while waiting for lyric result failed", e);
                                    return null;
                                }
                            }
                        } else {
                            // Runs on the worker thread, but it reads the search fields' text
                            // here.
                            List<LyricResult> lyricResults = onotesLyricManager.findSongs(artistSearchField.getText(), songSearchField.getText());
                            selectedMp3File.setLyricSearchResult(new LyricSearchResult(artistSearchField.getText(), songSearchField.getText(),
                                lyricResults));
                        }
                    }
                    return null;
                }
            };

            // The handlers are attached after start. The task reports its state change on the FX
            // application thread, which is still running this click handler, so both handlers are
            // in place before either can fire.
            new Thread(waitUntilOnlineSearchIsFinished).start();

            waitUntilOnlineSearchIsFinished.setOnSucceeded((succeededEvent -> {
                getLoadingHandler().showLoadingIndicator(false, "");
                try {
                    // With no result or an empty result list, the user is sent straight to manual
                    // entry, with any lyric already in the tag filled in.
                    if (selectedMp3File.getLyricSearchResult() != null && selectedMp3File.getLyricSearchResult().hasSearchResults()) {
                        LyricResult lyricResult = onotesLyricManager.createChooseWindow(selectedMp3File.getLyricSearchResult()
                            .getLyricSearchResult());
                        // A null choice from the chooser also falls back to manual entry.
                        if (lyricResult != null) {
                            String lyric = lyricResult.getLyricManager().loadLyric(lyricResult);
                            // The loaded lyric pre-fills the confirm dialog; the last flag turns
                            // off the database upload for results whose table source is "b".
                            addCustomSongText(selectedMp3File, lyric, bundle.getString("lyricManager.checkResult.title"),
                                bundle.getString("lyricManager.checkResult.header") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(),
                                bundle.getString("lyricManager.checkResult.text"), !lyricResult.getTableSource().equals("b"));
                        } else {
                            addCustomSongText(selectedMp3File);
                        }
                    } else {
                        addCustomSongText(selectedMp3File);
                    }
                } catch (Exception e) {
                    logger.error("Exception when searching lyric", e);
                    addCustomSongText(selectedMp3File);
                }
                blockingRectangle.showBlockingRectangle(false);
            }));

            // The failed path shows an error alert, then still offers manual entry and releases
            // the overlay, as the success path does.
            waitUntilOnlineSearchIsFinished.setOnFailed((failedEvent -> {
                getLoadingHandler().showLoadingIndicator(false, "");
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"),
                    bundle.getString("lyricManager.noLyricFound.content") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File
                        .getTitle());
                logger.error("Fehler bei der Lyric Suche", waitUntilOnlineSearchIsFinished.getException());
                addCustomSongText(selectedMp3File);
                blockingRectangle.showBlockingRectangle(false);
            }));
        });
    }

    /**
     * Decides between an online search and the cached result. With a cache, it returns true only
     * when the search fields no longer match the cached artist and title. Without one, it asks the
     * user.
     */
    private boolean showDialogForOnlineSearch() {
        if (selectedMp3File.getLyricSearchResult() != null) {
            return !selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(getArtistSearchField().getText(), getSongSearchField().getText());
        }
        // A one-element array, because the button lambdas can only capture effectively final
        // variables. The method returns whatever the callbacks wrote, and false if neither ran.
        boolean[] searchOnline = {false};
        StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION, bundle.getString("lyricManager.searchOnline.title"),
            bundle.getString("lyricManager.searchOnline.content"), ButtonType.YES,
            () -> searchOnline[0] = true, ButtonType.NO,
            () -> searchOnline[0] = false, false);
        return searchOnline[0];
    }

    /**
     * Stores a confirmed lyric, marks the file changed and enables Save All. The file is only
     * marked changed here; writing to disk is left to the save action.
     */
    private void addLyricToFile(Mp3TableFile selectedMp3File, String lyric, boolean addLyricToDatabase) {
        // A missing ID3v2 tag is replaced by a fresh v1 and v2.3 tag pair, so the setLyrics calls
        // below always have a tag to write to.
        if (selectedMp3File.getId3Wrapper().getId3v2Tag() == null) {
            selectedMp3File.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }
        // An empty confirmed lyric is stored as a single space and is never sent to the database.
        if (lyric.isEmpty()) {
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(" ");
        } else {
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(lyric);
            if (addLyricToDatabase) {
                // The upload runs on its own thread so the UI does not wait for it; a failure is
                // only logged, and the lyric stays in the file.
                Task<Void> sendLyricToDatabase = new Task<>() {
                    @Override
                    protected Void call() throws Exception {
                        AbstractLyricManager.addLyricsToDatabase(getArtistSearchField().getText().trim(), getSongSearchField().getText().trim(), lyric);
                        return null;
                    }
                };
                sendLyricToDatabase.setOnFailed((event) -> logger.error("Error when sending lyric to database", sendLyricToDatabase.getException()));
                new Thread(sendLyricToDatabase).start();
            }
        }
        StaticNotificationHandler.createNotification(NotificationType.SUCCESS, bundle.getString("notification.lyric.title"), bundle
            .getString("notification.lyric.content"));
        selectedMp3File.setChanged();
        getSaveAllBtn().setDisable(false);
        refreshDragAndDropArea();
    }

    /**
     * Pre-fills the dialog with the lyric already in the file's ID3v2 tag, or with null when the
     * file has no such tag.
     */
    private void addCustomSongText(Mp3TableFile selectedMp3File, String title, String header, String content, boolean addLyricToDatabase) {
        addCustomSongText(selectedMp3File, (selectedMp3File.getId3Wrapper().getId3v2Tag() == null ? null : selectedMp3File.getId3Wrapper()
            .getId3v2Tag().getLyrics()), title, header, content, addLyricToDatabase);
    }

    /**
     * Default manual-entry path: standard texts, the existing lyric as the start value, and a
     * database upload if the user confirms a non-empty text.
     */
    private void addCustomSongText(Mp3TableFile selectedMp3File) {
        addCustomSongText(selectedMp3File, bundle.getString("lyricManager.addCustomLyric.title"),
            bundle.getString("lyricManager.addCustomLyric.header") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(),
            bundle.getString("lyricManager.addCustomLyric.content"), true);
    }

    private void addCustomSongText(Mp3TableFile selectedMp3File, String lyric, String title, String header,
        String content, boolean addLyricToDatabase) {

        // Trims the start text only when it is not null. A cancelled dialog yields an empty
        // Optional, and nothing is written.
        Optional<String> songtext = StaticDialogHandler.createSongtextDialog(title, header, content, (lyric == null ? lyric : lyric.trim()));
        songtext.ifPresent(s -> addLyricToFile(selectedMp3File, s, addLyricToDatabase));
    }

    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        super.compareFinFieldsWithID3Wrapper(selectedMp3File, runInThread);
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
        Mp3TagObject mp3TagObject;
        // With several candidates, the user chooses in a themed dialog that starts on the first
        // one. Cancelling gives null, and nothing is changed. An empty list reaches get(0) and
        // throws IndexOutOfBoundsException.
        if (mp3TagObjects.size() > 1) {
            ChoiceDialog<Mp3TagObject> dialog = new ChoiceDialog<>(mp3TagObjects.get(0), mp3TagObjects);
            DialogPane dialogPane = dialog.getDialogPane();
            // The stylesheet path is "fxml/" plus the Theme property, looked up on the classpath.
            dialogPane.getStylesheets().add(getClass().getClassLoader()
                .getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());
            dialogPane.getStyleClass().add("myDialog");
            dialog.setTitle(Controller.resourceBundle.getString("chooseDialogTitle"));
            dialog.setHeaderText(Controller.resourceBundle.getString("chooseDialogTitle"));
            dialog.setContentText(Controller.resourceBundle.getString("chooseDialogText"));
            Optional<Mp3TagObject> result = dialog.showAndWait();
            mp3TagObject = result.orElse(null);
        } else {
            mp3TagObject = mp3TagObjects.get(0);
        }

        if (mp3TagObject != null) {
            // After writing the tag, the table and the form are refreshed from the updated
            // wrapper, so both show the new values.
            writeMp3ObjectToId3Wrapper(selectedMp3File, mp3TagObject);
            refreshDragAndDropArea();
            fillMP3FileToForm();
            selectedMp3File.setChanged();
            getSaveAllBtn().setDisable(false);
        }
    }

    @Override
    public void openExtendedTagEditor() {
       super.openExtendedTagEditor(List.of(selectedMp3File));
    }

    @Override
    public void fillMP3FileToForm() {
        // Resets the cover via setCoverImage(null) and records on the file whether the result is a
        // placeholder.
        selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));
        getMediaController().setCurrentFile(selectedMp3File.getFile());
        fillFinFieldsFromIDWrapper(selectedMp3File);
        fillSongSearchFields(selectedMp3File);
        // The fourth flag is true when either search field is empty, so it depends on
        // fillSongSearchFields having run just before.
        setButtonsDisableStatus(false, false, false, StringUtils.isEmpty(getArtistSearchField().getText()) || StringUtils
            .isEmpty(getSongSearchField().getText()), false);
        // Starts the file's lyric search with the text just placed in the search fields; the lyric
        // button handler later compares against this text.
        selectedMp3File.startLyricSearch(getArtistSearchField()
                .getText(), getSongSearchField().getText(), getSearchLyricBtn());
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        return selectedMp3File;
    }

    /**
     * Tag values win, field by field. The filename patterns are tried only for fields still unset,
     * and the last resort puts the bare filename into the artist field.
     */
    private void fillSongSearchFields(Mp3TableFile selectedTableFile) {
        // "07 Artist - Title.mp3" gives artist "Artist" and title "Title". The greedy artist group
        // means "07 A - B - C.mp3" gives artist "A - B" and title "C".
        Pattern trackArtistSongnamePattern = Pattern.compile("(\\d+\\s+)(?<artist>.*) (-) (?<title>.*)\\.mp3");
        // Used when there is no leading track number: "Artist - Title.mp3" gives the same groups.
        // Both patterns are case-sensitive, so a name ending in ".MP3" matches neither.
        Pattern artistSongnamePattern = Pattern.compile("(?<artist>.*) (-) (?<title>.*)\\.mp3");
        String filename = selectedTableFile.getFile().getName();
        boolean artistSetted = false;
        boolean titleSetted = false;
        if (StringUtils.isNotEmpty(selectedTableFile.getTrackArtist())) {
            getArtistSearchField().setText(replaceFeaturingAndFilteredWordsInString(selectedTableFile.getTrackArtist()));
            artistSetted = true;
        }
        if (StringUtils.isNotEmpty(selectedTableFile.getTitle())) {
            getSongSearchField().setText(replaceFeaturingAndFilteredWordsInString(selectedTableFile.getTitle()));
            titleSetted = true;
        }

        // Both groups are null when neither pattern matches, so the isNotEmpty checks below leave
        // the fields unchanged.
        if (!artistSetted || !titleSetted) {
            Matcher trackArtistSongnameMatcher = trackArtistSongnamePattern.matcher(filename);
            String regexArtist = null;
            String regexTitle = null;
            if (trackArtistSongnameMatcher.matches()) {
                regexArtist = trackArtistSongnameMatcher.group("artist");
                regexTitle = trackArtistSongnameMatcher.group("title");
            } else {
                Matcher artistSongnameMatcher = artistSongnamePattern.matcher(filename);
                if (artistSongnameMatcher.matches()) {
                    regexArtist = artistSongnameMatcher.group("artist");
                    regexTitle = artistSongnameMatcher.group("title");
                }
            }

            if (!artistSetted && StringUtils.isNotEmpty(regexArtist)) {
                getArtistSearchField().setText(replaceFeaturingAndFilteredWordsInString(regexArtist));
                artistSetted = true;
            }
            if (!titleSetted && StringUtils.isNotEmpty(regexTitle)) {
                getSongSearchField().setText(replaceFeaturingAndFilteredWordsInString(regexTitle));
                titleSetted = true;
            }
        }

        if (!artistSetted || !titleSetted) {
            if(!artistSetted){
                // Removes every ".mp3" in the name, not just the suffix; for example "mix.mp3.mp3"
                // becomes "mix".
                getArtistSearchField().setText(filename.replace(".mp3", ""));
            }
            if(!titleSetted) {
                // The title is cleared instead of keeping the previous file's text, which leaves
                // the lyric search flag set for an empty field.
                getSongSearchField().setText("");
            }
        }
    }
}
