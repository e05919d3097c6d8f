package mp3tag;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Shows the album cover in the form's ImageView (handed over by the Controller), or the placeholder
 * cover when there is none, and remembers whether the user dropped a new cover.
 */
public class CoverImageHandler {

    private static CoverImageHandler instance;
    private ImageView albumCoverImage;
    private Image placeholderCover;
    private boolean albumCoverChanged;

    public static synchronized CoverImageHandler getInstance() {
        if (instance == null) {
            instance = new CoverImageHandler();
        }
        return instance;
    }

    void setAlbumCoverImage(ImageView albumCoverImage) {
        this.albumCoverImage = albumCoverImage;
    }

    public ImageView getAlbumCoverImage() {
        return albumCoverImage;
    }

    /**
     * @return true when the placeholder cover is shown (image null), false otherwise
     */
    public boolean setCoverImage(Image image) {
        if (image == null) {
            if (placeholderCover == null) {
                placeholderCover = new Image(getClass().getResource("/images/placeholder_cover.png").toString());
            }
            albumCoverImage.setImage(placeholderCover);
            return true;
        }
        albumCoverImage.setImage(image);
        return false;
    }

    public boolean isAlbumCoverChanged() {
        return albumCoverChanged;
    }

    public void setAlbumCoverChanged(boolean albumCoverChanged) {
        this.albumCoverChanged = albumCoverChanged;
    }
}
