package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Saves MP3 files with their tags under a name built from a save format.
 */
public interface IFileHandler {

    Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat) throws Exception;

    String setSaveFolder(File saveFolder);

    File getSaveFolder();
}
