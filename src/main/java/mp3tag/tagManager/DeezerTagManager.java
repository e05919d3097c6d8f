/*
 * Finds albums on Deezer three at a time and follows the "next" address that Deezer gives with
 * each page. A chosen album's tracks are then loaded as tags, using the album's large cover, first
 * genre, artist and label. The last total is kept in a field so that a request past the final page
 * can still report it.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import mp3tag.items.Album;
import mp3tag.items.Mp3TagObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Album search through Deezer's public API.
 */
public class DeezerTagManager extends AbstractTagManager {

    private static final String API_URL = "https://api.deezer.com/";
    /**
     * Set by each loaded page and returned again when there is no next page. It is 0 until the
     * first page loads.
     */
    private int totalResults;

    public DeezerTagManager(String artist, String titleOrAlbum) {
        super(artist, titleOrAlbum);
    }

    @Override
    public AlbumListObject createAlbumList() throws IOException {
        // Artist and title are searched as one text joined by a space, for example "Abba Waterloo"
        // with limit=3 and index=0.
        return createAlbumList(API_URL + "search/album?q=" + encode(artist + " " + titleOrAlbum) + "&limit=3&index=0", 0);
    }

    /** Deezer's next address already holds the index, so the offset is not needed. */
    @Override
    public AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException {
        List<Album> albums = new ArrayList<>();
        // A null address means the previous page was the last one. The result is an empty page
        // that keeps the remembered total.
        if (nextUrl == null) {
            return new AlbumListObject(albums, totalResults, null);
        }
        JSONObject page = readJsonFromUrl(nextUrl);
        JSONArray data = page.optJSONArray("data", new JSONArray());
        for (int i = 0; i < data.length(); i++) {
            JSONObject album = data.getJSONObject(i);
            // A missing id becomes the album id "0", because optLong defaults to 0.
            albums.add(new Album(String.valueOf(album.optLong("id")), text(album, "/artist/name"),
                    album.optInt("nb_tracks"), album.optString("title", null), album.optString("cover_medium", null)));
        }
        totalResults = page.optInt("total");
        // "next" is absent on the last page, which gives null here and ends the paging.
        return new AlbumListObject(albums, totalResults, page.optString("next", null));
    }

    @Override
    public List<Mp3TagObject> loadAlbumTracks(String albumId) throws IOException {
        JSONObject album = readJsonFromUrl(API_URL + "album/" + albumId);
        String coverUrl = album.optString("cover_big", null);
        Image cover = coverUrl == null ? null : new Image(coverUrl);
        List<Mp3TagObject> tracks = new ArrayList<>();
        JSONObject trackList = album.optJSONObject("tracks", new JSONObject());
        JSONArray data = trackList.optJSONArray("data", new JSONArray());
        for (int i = 0; i < data.length(); i++) {
            JSONObject track = data.getJSONObject(i);
            // The track number is the position in Deezer's list plus one, so the first track gets
            // number 1.
            tracks.add(createTrack(track.optString("title", null), text(track, "/artist/name"), i + 1,
                    album.optString("title", null), album.optString("release_date", null),
                    text(album, "/genres/data/0/name"), text(album, "/artist/name"), album.optString("label", null), cover));
        }
        return tracks;
    }

    @Override
    public String toString() {
        return "Deezer";
    }
}
