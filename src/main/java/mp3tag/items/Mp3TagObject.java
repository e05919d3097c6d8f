package mp3tag.items;

import javafx.scene.image.Image;

/**
 * The tags of one track found by an online tag search.
 */
public class Mp3TagObject {

    private String song;
    private String artist;
    private String album;
    private String year;
    private String comment;
    private String albumArtist;
    private String composer;
    private String copyright;
    private String publisher;
    /**
     * Kept as URL to match the getURL accessor.
     */
    private String URL;
    /**
     * An Integer rather than an int, so a result without a track number can stay null.
     */
    private Integer trackNumber;
    /**
     * One of the cached Genre instances, compared by identity in the genre combo box.
     */
    private Genre genre;
    /** Not set by any tag search: below 0, so mp3agic writes no BPM frame. */
    private int bpm = -1;
    /**
     * The cover loaded for the track's album, null when none was set.
     */
    private Image albumCover;

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getComment() {
        return comment;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getComposer() {
        return composer;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getURL() {
        return URL;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public int getBpm() {
        return bpm;
    }

    public Image getAlbumCover() {
        return albumCover;
    }

    public void setAlbumCover(Image albumCover) {
        this.albumCover = albumCover;
    }

    /** The line the track choice dialog lists. */
    @Override
    public String toString() {
        // For example, track 3 by "Artist" titled "Song" gives "3. Artist - Song"; a null track
        // number is printed as "null".
        return trackNumber + ". " + artist + " - " + song;
    }
}
