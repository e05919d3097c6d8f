package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javafx.scene.image.Image;

import mp3tag.AbstractJsonHandler;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;

import org.json.JSONObject;

/**
 * Searches an online source for albums matching an artist and a title or album name, and loads the tracks of one
 * album as tags.
 */
public abstract class AbstractTagManager extends AbstractJsonHandler {

    protected final String artist;
    protected final String titleOrAlbum;

    public AbstractTagManager(String artist, String titleOrAlbum) {
        this.artist = artist;
        this.titleOrAlbum = titleOrAlbum;
    }

    /** The first page of up to 3 albums. */
    public abstract AlbumListObject createAlbumList() throws IOException;

    /** The page after the one that gave nextUrl; offset is the index of its first album. */
    public abstract AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException;

    /** The album's tracks in album order. */
    public abstract List<Mp3TagObject> loadAlbumTracks(String albumId) throws IOException;

    protected static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The value at a JSON pointer as text, null when any part of the path is missing. */
    protected static String text(JSONObject json, String pointer) {
        Object value = json.optQuery(pointer);
        return value == null ? null : value.toString();
    }

    /** One track's tags; the year is the date's first 4 characters, the genre the ID3 genre of that name. */
    protected static Mp3TagObject createTrack(String song, String artist, int trackNumber, String album, String date,
                                              String genreName, String albumArtist, String publisher, Image cover) {
        Mp3TagObject track = new Mp3TagObject();
        track.setSong(song);
        track.setArtist(artist);
        track.setTrackNumber(trackNumber);
        track.setAlbum(album);
        track.setYear(date == null || date.length() < 4 ? date : date.substring(0, 4));
        track.setGenre(genreName == null ? null : Genre.getGenres().stream()
                .filter(genre -> genre.toString().equalsIgnoreCase(genreName)).findFirst().orElse(null));
        track.setAlbumArtist(albumArtist);
        track.setPublisher(publisher);
        track.setAlbumCover(cover);
        return track;
    }
}
