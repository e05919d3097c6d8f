/*
 * Drives the tag form when several files are selected at once. Filling the form sets each form
 * field to the shared value when every selected file agrees on it, and to a placeholder when they
 * differ. It also loads the first file's cover and seeds the search fields from the first file
 * that has an album. Found tag objects are handed to an album-compare window. When that window
 * sets its list property, each tag object is written to the file at the same index, and the form
 * is refilled from the selection.
 */
package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleListProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.AlbumCompareController;
import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MultipleFileSelectionHandler extends AbstractSelectionHandler {

    /**
     * A private copy taken in the constructor, so the caller can change its own list without
     * changing this selection.
     */
    private final List<Mp3TableFile> selectedMp3Files;


    public MultipleFileSelectionHandler(List<Mp3TableFile> selectedMp3Files, TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
        super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
        this.selectedMp3Files = new ArrayList<>(selectedMp3Files);
    }

    /**
     * Synchronized, so two calls on the same handler never compare the same files at the same
     * time.
     */
    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        for (Mp3TableFile currentFile : selectedMp3Files) {
            super.compareFinFieldsWithID3Wrapper(currentFile, runInThread);
        }
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
        AlbumCompareController albumCompareController = new AlbumCompareController(mp3TagObjects, selectedMp3Files);

        SimpleListProperty<IMp3TableFile> simpleListProperty = new SimpleListProperty<>();
        // The window gets the empty property and reports its chosen file order back by setting it.
        albumCompareController.createAlbumCompareWindow(simpleListProperty);

        // Runs only when the property's value changes. File i is paired with tag object i, and
        // entries beyond either list's size are never written.
        simpleListProperty.addListener((obs, oldValue, mp3TableFiles) -> {
            for (int i = 0; i < mp3TableFiles.size(); i++) {
                // Empty placeholder entries keep their slot in the order, so their tag object is
                // skipped rather than shifted onto another file.
                if (!(mp3TableFiles.get(i) instanceof EmptyMp3TableFile))
                    if (i < mp3TableFiles.size() && i < mp3TagObjects.size()) {
                        writeMp3ObjectToId3Wrapper((Mp3TableFile) mp3TableFiles.get(i), mp3TagObjects.get(i));
                        mp3TableFiles.get(i).setChanged();

                    }
            }
            refreshDragAndDropArea();
            // Written tags are now unsaved, so saving all becomes possible.
            getSaveAllBtn().setDisable(false);
            fillFinFieldsFromMultipleFiles();
        });
    }

    @Override
    public void openExtendedTagEditor() {
        super.openExtendedTagEditor(selectedMp3Files);
    }

    public void fillMP3FileToForm() {
        // The returned flag says whether a placeholder cover is shown, and every selected file
        // records it.
        boolean placeholder = getCoverImageHandler().setCoverImage(null);
        selectedMp3Files.forEach(file -> file.setHasPlaceholderAlbumCover(placeholder));
        setButtonsDisableStatus(true, true, false, true, false);
        getMediaController().setCurrentFile(null);
        fillFinFieldsFromMultipleFiles();
        // Needs at least one selected file; the cover comes from the first one.
        fillImageToCoverPicture(selectedMp3Files.get(0));

        // When found, its track artist fills the artist search field and its album fills the song
        // search field; otherwise both are set to "".
        Optional<Mp3TableFile> albumFile = selectedMp3Files.stream().filter(file -> Controller.isStringNotNullOrEmpty(file.getAlbum())).findFirst();
        getArtistSearchField().setText(albumFile.map(Mp3TableFile::getTrackArtist).orElse(""));
        getSongSearchField().setText(albumFile.map(Mp3TableFile::getAlbum).orElse(""));
    }


    public Mp3TableFile getSingleSelectedFile() {
        return selectedMp3Files.get(0);
    }

    /**
     * Each field keeps the first file's value plus a flag that stays true only while every later
     * file matches it. For example, artists "A", "A", "B" end with the value "A" and the flag
     * false, so the placeholder is shown.
     */
    private void fillFinFieldsFromMultipleFiles() {
        FieldProperty artist = null;
        FieldProperty title = null;
        FieldProperty track = null;
        FieldProperty genre = null;
        FieldProperty album = null;
        FieldProperty year = null;
        FieldProperty albumArtist = null;
        for (Mp3TableFile currentFile : selectedMp3Files) {
            artist = checkFieldProperty(artist, currentFile.getTrackArtist());
            title = checkFieldProperty(title, currentFile.getTitle());
            track = checkFieldProperty(track, currentFile.getId3Wrapper().getTrack());
            genre = checkFieldProperty(genre, "" + currentFile.getId3Wrapper().getGenre());
            album = checkFieldProperty(album, currentFile.getId3Wrapper().getAlbum());
            year = checkFieldProperty(year, currentFile.getId3Wrapper().getYear());
            albumArtist = checkFieldProperty(albumArtist, currentFile.getId3Wrapper().getAlbumArtist());
        }

        setPropertyValueToField(getArtistFin(), artist);
        setPropertyValueToField(getSongFin(), title);
        setPropertyValueToField(getTrackFin(), track);
        getGenre().setValue(genre.isPropertyEquals() ? Genre.getGenreByIntId(Integer.parseInt(genre.getPropertyValue())) : Genre.Placeholder);
        setPropertyValueToField(getAlbumFin(), album);
        setPropertyValueToField(getYearFin(), year);
        setPropertyValueToField(getAlbumArtistFin(), albumArtist);
    }

    private void setPropertyValueToField(TextField textField, FieldProperty fieldProperty) {
        // Trimmed only when all files agree; StringUtils.trim keeps null as null.
        textField.setText(fieldProperty.isPropertyEquals() ? StringUtils.trim(fieldProperty.getPropertyValue()) : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
    }

    @NotNull
    private FieldProperty checkFieldProperty(FieldProperty fieldProperty, String currentFieldValue) {
        if (fieldProperty == null) {
            fieldProperty = new FieldProperty();
            fieldProperty.setPropertyValue(currentFieldValue);
            fieldProperty.setPropertyEquals(true);
        } else
            fieldProperty.setPropertyEquals(!fieldProperty.isPropertyEquals() ? fieldProperty.isPropertyEquals() : fieldProperty.propertyValueEquals(currentFieldValue));

        return fieldProperty;
    }

    class FieldProperty {
        private String propertyValue;
        private boolean propertyEquals;

        String getPropertyValue() {
            return propertyValue;
        }

        void setPropertyValue(String propertyValue) {
            this.propertyValue = propertyValue;
        }

        boolean isPropertyEquals() {
            return propertyEquals;
        }

        void setPropertyEquals(boolean propertyEquals) {
            this.propertyEquals = propertyEquals;
        }

        boolean propertyValueEquals(String s) {
            // Two nulls count as equal, so files that all lack a value still agree.
            return propertyValue != null ? propertyValue.equals(s) : s == null;
        }

        public int hashCode() {
            return propertyValue != null ? propertyValue.hashCode() : 0;
        }
    }

}
