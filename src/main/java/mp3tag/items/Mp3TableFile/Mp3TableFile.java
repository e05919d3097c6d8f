package mp3tag.items.Mp3TableFile;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;

import mp3tag.Controller;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.log4j.Logger;

/**
 * One MP3 file of the main table: the file read by mp3agic, the tags being edited (an ID3Wrapper
 * over its ID3v1/ID3v2 tags), a changed mark and the last lyric search for it.
 */
public class Mp3TableFile implements IMp3TableFile {

    private final Logger logger = Logger.getLogger(Mp3TableFile.class);
    private final File file;
    private final Mp3File mp3File;
    private ID3Wrapper id3Wrapper;
    private boolean changed;
    private boolean hasPlaceholderAlbumCover;
    private volatile LyricSearchResult lyricSearchResult;

    public Mp3TableFile(File file) throws InvalidDataException, IOException, UnsupportedTagException {
        this.file = file;
        this.mp3File = new Mp3File(file);
        this.id3Wrapper = new ID3Wrapper(mp3File.getId3v1Tag(), mp3File.getId3v2Tag());
    }

    public File getFile() {
        return file;
    }

    public Mp3File getMp3File() {
        return mp3File;
    }

    public ID3Wrapper getId3Wrapper() {
        return id3Wrapper;
    }

    public void setID3Wrapper(ID3Wrapper id3Wrapper) {
        this.id3Wrapper = id3Wrapper;
    }

    /**
     * Both tags may be null, which means the file's tags are deleted.
     */
    public void setID3Wrapper(ID3v1 id3v1Tag, ID3v2 id3v2Tag) {
        this.id3Wrapper = new ID3Wrapper(id3v1Tag, id3v2Tag);
    }

    @Override
    public String getArtist() {
        return id3Wrapper.getArtist();
    }

    public String getTrackArtist() {
        return getArtist();
    }

    @Override
    public String getTitle() {
        return id3Wrapper.getTitle();
    }

    public String getAlbum() {
        return id3Wrapper.getAlbum();
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return file.getAbsoluteFile().getParent();
    }

    @Override
    public void setChanged() {
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isHasPlaceholderAlbumCover() {
        return hasPlaceholderAlbumCover;
    }

    public void setHasPlaceholderAlbumCover(boolean hasPlaceholderAlbumCover) {
        this.hasPlaceholderAlbumCover = hasPlaceholderAlbumCover;
    }

    public LyricSearchResult getLyricSearchResult() {
        return lyricSearchResult;
    }

    public void setLyricSearchResult(LyricSearchResult lyricSearchResult) {
        this.lyricSearchResult = lyricSearchResult;
    }

    /**
     * Searches lyrics for artist and song on a background thread and stores the result (an empty
     * one when the search fails, so callers waiting for a result go on). The lyric button gets
     * the style class "lyricsFound" when lyrics were found.
     */
    public void startLyricSearch(String artist, String song, Button lyricButton) {
        Thread thread = new Thread(() -> {
            List<LyricResult> results;
            try {
                results = new OnotesLyricManager(Controller.resourceBundle).findSongs(artist, song);
            } catch (Exception e) {
                logger.error("Lyric search for " + artist + " - " + song + " failed", e);
                results = Collections.emptyList();
            }
            lyricSearchResult = new LyricSearchResult(artist, song, results);
            boolean found = !results.isEmpty();
            Platform.runLater(() -> {
                lyricButton.getStyleClass().removeAll("lyricsFound");
                if (found) {
                    lyricButton.getStyleClass().add("lyricsFound");
                }
            });
        }, "lyric-search");
        thread.setDaemon(true);
        thread.start();
    }
}
