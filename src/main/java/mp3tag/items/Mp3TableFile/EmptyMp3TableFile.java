package mp3tag.items.Mp3TableFile;

/**
 * The blank padding row the album compare window adds when an album has more tracks than files
 * are selected.
 */
public class EmptyMp3TableFile implements IMp3TableFile {

    @Override
    public String getArtist() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getFilename() {
        return "";
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public void setChanged() {
        // a padding row has no file, so there is nothing to mark
    }
}
