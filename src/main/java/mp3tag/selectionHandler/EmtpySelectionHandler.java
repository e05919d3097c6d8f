/*
 * Acts as the selection handler for when no file is selected. Its constructor disables the
 * buttons, and filling the form blanks the artist, title, album, track, year, album-artist and
 * search fields, the genre and the cover, then disables the media controller. Comparing tags,
 * adding tag objects and opening the extended editor do nothing here.
 */
package mp3tag.selectionHandler;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

public class EmtpySelectionHandler extends AbstractSelectionHandler {

    public EmtpySelectionHandler(Mp3TableFile selectedFile, TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
        super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
        // Buttons are disabled as soon as the handler exists, so no action can run before the form
        // is filled.
        setButtonsDisableStatus(true);
    }

    /**
     * Always null, so callers must not assume a selected file exists.
     */
    public Mp3TableFile getSingleSelectedFile() {
        return null;
    }

    /**
     * Nothing is selected, so there are no fields to compare against an ID3 wrapper.
     */
    public void checkFinFieldsAndID3Wrapper(boolean runInThread) {
    }


    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {

    }

    public void fillMP3FileToForm() {
        getArtistFin().setText(null);
        getSongFin().setText(null);
        getAlbumFin().setText(null);
        getTrackFin().setText(null);
        getYearFin().setText(null);
        getGenre().setValue(null);
        getAlbumArtistFin().setText(null);
        getArtistSearchField().setText(null);
        getSongSearchField().setText(null);
        // Null clears the cover picture instead of loading one.
        getCoverImageHandler().setCoverImage(null);

        // With no file selected there is nothing to play.
        getMediaController().setDisable();
    }


    @Override
    public void openExtendedTagEditor() {

    }
}
