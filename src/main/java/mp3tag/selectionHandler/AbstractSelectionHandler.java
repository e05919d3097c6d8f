package mp3tag.selectionHandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.extendedTagEditor.ExtendedTagEditor;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractSelectionHandler {

    private final Logger logger = Logger.getLogger(AbstractSelectionHandler.class);
    private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();
    private final TextField artistSearchField;
    private final TextField songSearchField;
    private final TextField artistFin;
    private final TextField songFin;
    private final TextField trackFin;
    private final TextField albumFin;
    private final TextField yearFin;
    private final TextField albumArtistFin;
    private final ComboBox<Genre> genre;
    private final Button saveMp3TagsBtn;
    private final Button customizeButton;
    private final Button searchBtn;
    private final Button saveAllBtn;
    private Button extendedTagEditorBtn;
    private final TableView<Mp3TableFile> dragndroparea;
    private LoadingHandler loadingHandler;
    private final MediaController mediaController;
    private final Button searchLyricBtn;

    public AbstractSelectionHandler(TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
        this.artistSearchField = artistSearchField;
        this.songSearchField = songSearchField;
        this.artistFin = artistFin;
        this.songFin = songFin;
        this.trackFin = trackFin;
        this.albumFin = albumFin;
        this.yearFin = yearFin;
        this.albumArtistFin = albumArtistFin;
        this.genre = genre;
        this.saveMp3TagsBtn = saveMp3TagsBtn;
        this.customizeButton = customizeButton;
        this.searchBtn = searchBtn;
        this.searchLyricBtn = searchLyricBtn;
        this.saveAllBtn = saveAllBtn;
        this.extendedTagEditorBtn = extendedTagEditorBtn;
        this.dragndroparea = dragndroparea;
        this.loadingHandler = loadingHandler;
        this.mediaController = mediaController;
    }

    public abstract void fillMP3FileToForm();

    public abstract Mp3TableFile getSingleSelectedFile();

    public abstract void checkFinFieldsAndID3Wrapper(boolean runInThread);

    public abstract void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects);

    public void checkFinFieldsAndID3Wrapper() {
        checkFinFieldsAndID3Wrapper(false);
    }

    public Button getSaveAllBtn() {
        return saveAllBtn;
    }

    public void compareFinFieldsWithID3Wrapper(Mp3TableFile file, boolean runInThread) {
        boolean finFieldsAndID3Same = true;
        if (file != null) {
            ID3Wrapper id3Wrapper = file.getId3Wrapper();
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTrack(), getTrackFin());
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getArtist(), getArtistFin());
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTitle(), getSongFin());
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbum(), getAlbumFin());
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getYear(), getYearFin());
            finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbumArtist(), getAlbumArtistFin());
            if (getGenre().getValue() != null && getGenre().getValue().getId() != id3Wrapper.getGenre() && getGenre().getValue().getId() != -1) {
                finFieldsAndID3Same = false;
            }
            if (CoverImageHandler.getInstance().isAlbumCoverChanged()) {
                CoverImageHandler.getInstance().setAlbumCoverChanged(false);
                finFieldsAndID3Same = false;
            }
            if (!finFieldsAndID3Same) {
                file.setChanged();
                saveAllBtn.setDisable(false);
                id3Wrapper = convertFinFieldsToWrapper(id3Wrapper, file.isHasPlaceholderAlbumCover());
                file.setID3Wrapper(id3Wrapper);
                if (!runInThread) {
                    refreshDragAndDropArea();
                }
            }
        }
    }

    private boolean isFinFieldsAndID3Same(boolean finFieldsAndID3Same, String id3Value, TextField textField) {
        if (!(textField.getText() == null ? null == id3Value : textField.getText().equals(StringUtils.trim(id3Value))) && textField.getText() != null && !textField.getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
            finFieldsAndID3Same = false;
        }
        return finFieldsAndID3Same;
    }

    void writeMp3ObjectToId3Wrapper(Mp3TableFile mp3TableFile, Mp3TagObject mp3TagObject) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("title", mp3TagObject.getSong());
        properties.put("artist", mp3TagObject.getArtist());
        properties.put("album", mp3TagObject.getAlbum());
        properties.put("year", mp3TagObject.getYear());
        properties.put("track", mp3TagObject.getTrackNumber());
        properties.put("genre", mp3TagObject.getGenre() == null ? null : mp3TagObject.getGenre().getId());
        properties.put("comment", mp3TagObject.getComment());
        properties.put("albumArtist", mp3TagObject.getAlbumArtist());
        properties.put("composer", mp3TagObject.getComposer());
        properties.put("url", mp3TagObject.getURL());
        properties.put("copyright", mp3TagObject.getCopyright());
        if (mp3TableFile.getId3Wrapper().getId3v2Tag() == null || mp3TableFile.getId3Wrapper().getId3v1Tag() == null) {
            mp3TableFile.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            try {
                if (entry.getValue() != null) {
                    BeanUtils.setProperty(mp3TableFile.getId3Wrapper(), entry.getKey(), entry.getValue());
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error("Cannot set property to ID3Wrapper", e);
            }
        }
        mp3TableFile.getId3Wrapper().getId3v2Tag().setPublisher(mp3TagObject.getPublisher());
        mp3TableFile.getId3Wrapper().getId3v2Tag().setBPM(mp3TagObject.getBpm());
        if (mp3TagObject.getAlbumCover() != null) {
            mp3TableFile.getId3Wrapper().setAlbumImage(getByteArrayFromImage(mp3TagObject.getAlbumCover()), "image/jpeg");
        }
    }

    private ID3Wrapper convertFinFieldsToWrapper(ID3Wrapper id3Wrapper, boolean isPlaceholderImage) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("title", getSongFin().getText());
        properties.put("artist", getArtistFin().getText());
        properties.put("album", getAlbumFin().getText());
        properties.put("year", getYearFin().getText());
        properties.put("track", getTrackFin().getText());
        properties.put("albumArtist", getAlbumArtistFin().getText());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                if (entry.getValue() != null && !entry.getValue().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
                    if ((id3Wrapper.getId3v1Tag() == null || id3Wrapper.getId3v2Tag() == null) && StringUtils.isNotEmpty(entry.getValue())) {
                        id3Wrapper = new ID3Wrapper(id3Wrapper.getId3v1Tag() == null ? new ID3v1Tag() : id3Wrapper.getId3v1Tag(), id3Wrapper.getId3v2Tag() == null ? new ID3v23Tag() : id3Wrapper.getId3v2Tag());
                    }
                    // an empty field is written as a NUL character so the tag value gets cleared
                    BeanUtils.setProperty(id3Wrapper, entry.getKey(), entry.getValue().isEmpty() ? "\u0000" : entry.getValue());
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.error("Cannot set Fin-Field to ID3Wrapper", e);
            }
        }
        if (getGenre().getValue() != null && getGenre().getValue() != Genre.Placeholder) {
            id3Wrapper.setGenre(getGenre().getValue().getId());
        }
        if (!isPlaceholderImage) {
            addImageToWrapper(id3Wrapper, CoverImageHandler.getInstance().getAlbumCoverImage().getImage());
        }
        return id3Wrapper;
    }

    private void addImageToWrapper(ID3Wrapper id3Wrapper, Image coverImage) {
        if (coverImage != null) {
            id3Wrapper.setAlbumImage(getByteArrayFromImage(coverImage), "image/jpeg");
        } else {
            id3Wrapper.getId3v2Tag().clearAlbumImage();
        }
    }

    private byte[] getByteArrayFromImage(Image coverImage) {
        byte[] result = null;
        BufferedImage bImage = SwingFXUtils.fromFXImage(coverImage, null);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        BufferedImage convertedBufferedImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        convertedBufferedImage.createGraphics().drawImage(bImage, 0, 0, Color.WHITE, null);
        try {
            ImageIO.write(convertedBufferedImage, "jpeg", s);
            s.flush();
            result = s.toByteArray();
            s.close();
        } catch (IOException e) {
            logger.error("Cannot add the album image to ID3-Tag", e);
        }
        return result;
    }

    public static String replaceFeaturingAndFilteredWordsInString(String s) {
        List<String> filteredWords = Arrays.asList(PropertyFileHandler.getInstance().getProperty("FilteredWords", "DEFAULT_FILTERED_WORDS").split("\\|\\|"));
        String word = s;
        for (String filterWord : filteredWords) {
            word = word.replace(filterWord, "");
        }
        return StringUtils.trim(word.replaceAll("(?i)\\sft\\s|\\s+ft\\.\\s+|\\s+feat\\.?\\s+", " "));
    }

    void setButtonsDisableStatus(boolean disableStatus) {
        setButtonsDisableStatus(disableStatus, disableStatus, disableStatus, disableStatus, disableStatus);
    }

    void setButtonsDisableStatus(boolean saveButton, boolean customizeButton, boolean searchButton, boolean lyricButton, boolean extendedTagBtn) {
        this.saveMp3TagsBtn.setDisable(saveButton);
        this.customizeButton.setDisable(customizeButton);
        this.searchBtn.setDisable(searchButton);
        this.searchLyricBtn.setDisable(lyricButton);
        this.extendedTagEditorBtn.setDisable(extendedTagBtn);
    }

    CoverImageHandler getCoverImageHandler() {
        return coverImageHandler;
    }

    MediaController getMediaController() {
        return mediaController;
    }

    TextField getArtistFin() {
        return artistFin;
    }

    TextField getSongFin() {
        return songFin;
    }

    TextField getTrackFin() {
        return trackFin;
    }

    TextField getAlbumFin() {
        return albumFin;
    }

    TextField getYearFin() {
        return yearFin;
    }

    TextField getAlbumArtistFin() {
        return albumArtistFin;
    }

    public ComboBox<Genre> getGenre() {
        return genre;
    }

    TextField getArtistSearchField() {
        return artistSearchField;
    }

    TextField getSongSearchField() {
        return songSearchField;
    }

    public Button getSearchLyricBtn() {
        return searchLyricBtn;
    }

    public void refreshDragAndDropArea() {
        // toggling the column visibility forces the table to redraw its cells
        dragndroparea.getColumns().get(0).setVisible(false);
        dragndroparea.getColumns().get(0).setVisible(true);
    }

    public void fillFinFieldsFromIDWrapper(Mp3TableFile selectedMp3File) {
        ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
        getArtistFin().setText(StringUtils.trim(id3Wrapper.getArtist()));
        getSongFin().setText(StringUtils.trim(id3Wrapper.getTitle()));
        getAlbumFin().setText(StringUtils.trim(id3Wrapper.getAlbum()));
        getTrackFin().setText(StringUtils.trim(id3Wrapper.getTrack()));
        getYearFin().setText(StringUtils.trim(id3Wrapper.getYear()));
        getGenre().setValue(Genre.getGenreByIntId(id3Wrapper.getGenre()));
        getAlbumArtistFin().setText(StringUtils.trim(id3Wrapper.getAlbumArtist()));
        fillImageToCoverPicture(selectedMp3File);
    }

    public void fillImageToCoverPicture(Mp3TableFile selectedMp3File) {
        byte[] imageData = selectedMp3File.getId3Wrapper().getAlbumImage();
        if (imageData != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(imageData);
            Image img = new Image(in);
            selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(img));
        }
    }

    public ContextMenu createRightClickMenu(ObservableList<Mp3TableFile> mp3TableFiles) {
        ContextMenu menu = new ContextMenu();
        MenuItem openFolder = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.openFolder"));
        openFolder.setOnAction(event -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(mp3File.getParentFile());
            } catch (IOException e1) {
                logger.error("Cannot open folder " + mp3File.getParentFile().getAbsolutePath(), e1);
            }
        });
        MenuItem removeFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.removeFile"));
        removeFile.setOnAction(event -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
        });
        MenuItem deleteFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile"));
        deleteFile.setOnAction(event -> {
            File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
            if (mp3File.delete()) {
                removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
            }
        });
        MenuItem copyFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.copyFile"));
        copyFile.setOnAction(event -> copyFile());
        MenuItem openFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.openFile"));
        openFile.setStyle("-fx-font-weight: bold");
        openFile.setOnAction(event -> {
            try {
                Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
            } catch (IOException e1) {
                logger.error("Cannot open file", e1);
            }
        });
        MenuItem playFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.playFile"));
        playFile.setOnAction(event -> {
            mediaController.stopPlaying();
            mediaController.playMusic();
        });
        MenuItem copyTag = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.copyTag"));
        copyTag.setOnAction(event -> copyFile());
        MenuItem pasteTag = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.pasteTag"));
        MenuItem pasteTagWithoutTitle = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.pasteTagWithoutTitle"));
        Clipboard clipboard = Clipboard.getSystemClipboard();
        List<File> files = (List<File>) clipboard.getContent(DataFormat.FILES);
        pasteTag.setDisable(files == null || files.size() != 1 || !Controller.isMp3File(files.get(0).getName()));
        pasteTagWithoutTitle.setDisable(pasteTag.isDisable());
        pasteTag.setOnAction(event -> {
            Mp3TableFile mp3TableFile;
            try {
                mp3TableFile = new Mp3TableFile(files.get(0));
            } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
                logger.error("Cannot read file when paste tag", ex);
                return;
            }
            fillFinFieldsFromIDWrapper(mp3TableFile);
            getSingleSelectedFile().setChanged();
            saveAllBtn.setDisable(false);
            refreshDragAndDropArea();
        });
        pasteTagWithoutTitle.setOnAction(event -> {
            Mp3TableFile mp3TableFile;
            try {
                mp3TableFile = new Mp3TableFile(files.get(0));
            } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
                logger.error("Cannot read file when paste tag", ex);
                return;
            }
            String title = songFin.getText();
            fillFinFieldsFromIDWrapper(mp3TableFile);
            songFin.setText(title);
            getSingleSelectedFile().setChanged();
            saveAllBtn.setDisable(false);
            refreshDragAndDropArea();
        });
        MenuItem deleteTag = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteTags"));
        deleteTag.setOnAction(event -> {
            getSingleSelectedFile().getMp3File().removeId3v1Tag();
            getSingleSelectedFile().getMp3File().removeId3v2Tag();
            getSingleSelectedFile().getMp3File().removeCustomTag();
            getSingleSelectedFile().setID3Wrapper(null, null);
            fillFinFieldsFromIDWrapper(getSingleSelectedFile());
            // the form shows the placeholder, so a later edit does not write the deleted cover back
            getSingleSelectedFile().setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));
            getSingleSelectedFile().setChanged();
            saveAllBtn.setDisable(false);
            refreshDragAndDropArea();
        });
        final SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
        final SeparatorMenuItem separatorMenuItem1 = new SeparatorMenuItem();
        menu.getItems().addAll(openFile, openFolder, playFile, separatorMenuItem1, copyFile, deleteFile, removeFile, separatorMenuItem, copyTag, pasteTag, pasteTagWithoutTitle, deleteTag);
        return menu;
    }

    private synchronized void removeFileFromDragAndDropArea(File file, ObservableList<Mp3TableFile> mp3TableFiles) {
        for (Mp3TableFile mp3TableFile : mp3TableFiles) {
            if (mp3TableFile.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
                mp3TableFiles.remove(mp3TableFile);
                break;
            }
        }
        dragndroparea.setItems(mp3TableFiles);
        dragndroparea.getSelectionModel().clearSelection();
    }

    private void copyFile() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putFilesByPath(Collections.singletonList(getSingleSelectedFile().getMp3File().getFilename()));
        clipboard.setContent(clipboardContent);
    }

    public void createDoubleClickEvent() {
        try {
            Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
        } catch (IOException e) {
            logger.error("Cannot open file", e);
        }
    }

    public abstract void openExtendedTagEditor();

    void openExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
        ExtendedTagEditor extendedTagEditor = new ExtendedTagEditor(selectedMp3Files);
        Optional<Boolean> dialogResult = extendedTagEditor.openEditor();
        if (dialogResult.isPresent() && dialogResult.get()) {
            refreshDragAndDropArea();
            saveAllBtn.setDisable(false);
        }
    }

    LoadingHandler getLoadingHandler() {
        return loadingHandler;
    }
}
