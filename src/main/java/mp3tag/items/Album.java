package mp3tag.items;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;

/**
 * One album of an online tag search result, a row of the album search window.
 */
public class Album {

    private final String albumId;
    private final String name;
    private final int id;
    private final String albumName;
    private final String coverUrl;
    private ImageView image;

    /**
     * @param albumId   the source's id of the album
     * @param name      the artist
     * @param id        the number of tracks
     * @param albumName the album's title
     * @param coverUrl  the cover's address, blank for none
     */
    public Album(String albumId, String name, int id, String albumName, String coverUrl) {
        this.albumId = albumId;
        this.name = name;
        this.id = id;
        this.albumName = albumName;
        this.coverUrl = coverUrl;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getAlbumName() {
        return albumName;
    }

    /**
     * The cover is only loaded (in the background) when first asked for, so hidden cover columns
     * cost no downloads; the same view is returned on every call.
     */
    public ImageView getImage() {
        if (image == null) {
            image = StringUtils.isBlank(coverUrl) ? new ImageView() : new ImageView(new Image(coverUrl, 80, 80, true, true, true));
        }
        return image;
    }
}
