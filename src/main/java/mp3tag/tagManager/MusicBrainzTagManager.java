/*
 * Finds MusicBrainz releases three at a time, with the artist and either a release or a recording
 * title in the query. Every request sends the same User-Agent header. A chosen release's tracks
 * are loaded with their recordings, artist credits, labels and genres, and the front cover comes
 * from the Cover Art Archive.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import mp3tag.Main;
import mp3tag.items.Album;
import mp3tag.items.HeaderParameter;
import mp3tag.items.Mp3TagObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Album search through the MusicBrainz web service, with covers from the Cover Art Archive.
 */
public class MusicBrainzTagManager extends AbstractTagManager {

    private static final String RELEASE_URL = "https://musicbrainz.org/ws/2/release/";
    /**
     * Sent with every MusicBrainz request made in this class.
     */
    private final HeaderParameter userAgent =
            new HeaderParameter("User-Agent", "mp3tag/" + Main.VERSION_NUMBER + " ( https://tag-site.example )");

    public MusicBrainzTagManager(String artist, String titleOrAlbum) {
        super(artist, titleOrAlbum);
    }

    @Override
    public AlbumListObject createAlbumList() throws IOException {
        // For artist "A" and title "B" this builds artist:"A" AND (release:"B" OR recording:"B").
        // A release therefore matches by its own title or by one of its recordings.
        String query = "artist:\"" + artist + "\" AND (release:\"" + titleOrAlbum + "\" OR recording:\"" + titleOrAlbum + "\")";
        return createAlbumList(RELEASE_URL + "?query=" + encode(query) + "&fmt=json&limit=3", 0);
    }

    /** nextUrl is the search address without an offset; every page gives it again. */
    @Override
    public AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException {
        // The offset is appended at each call. With offset 3 the request ends in "&offset=3" and
        // returns the second page of three.
        JSONObject page = readJsonFromUrl(nextUrl + "&offset=" + offset, userAgent);
        JSONArray releases = page.optJSONArray("releases", new JSONArray());
        List<Album> albums = new ArrayList<>();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            String id = release.optString("id", null);
            // The cover address is built from the id alone, without checking that a cover exists.
            albums.add(new Album(id, text(release, "/artist-credit/0/name"), release.optInt("track-count"),
                    release.optString("title", null), coverUrl(id)));
        }
        // The address is passed on unchanged, so the caller must move the offset forward itself.
        // "count" is the total number of matches.
        return new AlbumListObject(albums, page.optInt("count"), nextUrl);
    }

    @Override
    public List<Mp3TagObject> loadAlbumTracks(String albumId) throws IOException {
        JSONObject release = readJsonFromUrl(RELEASE_URL + albumId + "?inc=recordings+artist-credits+labels+genres&fmt=json", userAgent);
        // Without background loading, the Image has tried to load once its constructor returns.
        // That makes isError usable below, and a failed cover becomes null.
        Image cover = new Image(coverUrl(albumId));
        String albumArtist = text(release, "/artist-credit/0/name");
        List<Mp3TagObject> tracks = new ArrayList<>();
        JSONArray media = release.optJSONArray("media", new JSONArray());
        // Tracks of all media are added in order. "position" counts within each medium, so on a
        // two-disc release the numbers start again at 1.
        for (int m = 0; m < media.length(); m++) {
            JSONArray mediumTracks = media.getJSONObject(m).optJSONArray("tracks", new JSONArray());
            for (int i = 0; i < mediumTracks.length(); i++) {
                JSONObject track = mediumTracks.getJSONObject(i);
                String trackArtist = text(track, "/artist-credit/0/name");
                // A track without its own artist credit takes the release's first credited artist.
                tracks.add(createTrack(track.optString("title", null), trackArtist == null ? albumArtist : trackArtist,
                        track.optInt("position"), release.optString("title", null), release.optString("date", null),
                        text(release, "/genres/0/name"), albumArtist, text(release, "/label-info/0/label/name"),
                        cover.isError() ? null : cover));
            }
        }
        return tracks;
    }

    private static String coverUrl(String releaseId) {
        // Gives the release's front cover in the 250-pixel size.
        return "https://coverartarchive.org/release/" + releaseId + "/front-250";
    }

    @Override
    public String toString() {
        return "MusicBrainz";
    }
}
