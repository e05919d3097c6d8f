package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import mp3tag.Mp3GainVolume;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.OSValidator;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.implement.ReportInvalidReferences;
import org.apache.velocity.runtime.RuntimeConstants;

/**
 * FileHandler handles saving a Mp3File to a file.
 *
 */

public class FileHandler implements IFileHandler {

    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    private File saveFolder;
    private final Logger logger = Logger.getLogger(FileHandler.class);

    /**
     * Save the file on harddisk. Creates a new file and set ID3 Tags.
     * After that the File is created to set right volume
     *
     * @param mp3FileToSave The file that should be saved
     * @param id3Wrapper A wrapper object to handle ID3 Tags
     * @param saveFormat Format that should be used to save. Eg.: artist-album-....
     * @return new Mp3File Object with right set Volume
     * @throws Exception if something happens
     */
    @Override
    public Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat) throws Exception {
        // Initialises the Velocity singleton before the template is evaluated. A null value counts
        // as an invalid reference, so the reporter below also sees references such as $artist
        // whose tag is empty.
        Velocity.setProperty(RuntimeConstants.EVENTHANDLER_INVALIDREFERENCES_NULL, true);
        Velocity.init();

        VelocityContext context = new VelocityContext();
        ReportInvalidReferences invalidReferences = new ReportInvalidReferences();
        EventCartridge eventCartridge = new EventCartridge();
        eventCartridge.addEventHandler(invalidReferences);
        eventCartridge.attachToContext(context);
        context.put("artist", id3Wrapper.getArtist());
        context.put("title", id3Wrapper.getTitle());
        context.put("song", id3Wrapper.getTitle());
        context.put("album", id3Wrapper.getAlbum());
        context.put("tracknr", id3Wrapper.getTrack());
        // tracknr0 is defined only for a non-null track. A single character is padded, so "7"
        // becomes "07" and "12" stays.
        if (id3Wrapper.getTrack() != null)
            context.put("tracknr0", id3Wrapper.getTrack().length() == 1 ? "0" + id3Wrapper.getTrack() : id3Wrapper.getTrack());
        context.put("year", id3Wrapper.getYear());

        StringWriter writer = new StringWriter();
        // The save format is itself the template. References whose value is null are left as
        // literal text.
        Velocity.evaluate(context, writer, "TemplateName", saveFormat);

        String fileName = writer.toString();

        // An unchanged result means nothing was substituted. " - " is what a format such as
        // "$!artist - $!title" gives when both values are empty. A reported reference was left as
        // literal text. In each case the old base name is used.
        if (fileName.equals(saveFormat) || fileName.equals(" - ") || !invalidReferences.getInvalidReferences().isEmpty()) {
            logger.info("Filename is not given - use old filename for file");
            File file = new File(mp3FileToSave.getFilename());
            fileName = replaceLast(file.getName(), ".mp3", "");
        }

        logger.info("Create temporary filehandler for " + mp3FileToSave.getFilename());
        // Tagging works on a temporary copy rather than on the source file.
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3FileToSave.getFilename()));

        Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());
        logger.info("Set id3-tags to temporary file");
        mp3File.setId3v1Tag(id3Wrapper.getId3v1Tag());
        mp3File.setId3v2Tag(id3Wrapper.getId3v2Tag());

        logger.info("Save mp3-file to " + temporaryFileHandler.getTemporaryFile().getAbsolutePath() + "_tmp");
        // mp3agic refuses to save onto the file it is reading, so the tagged copy is written under
        // an extra "_tmp" suffix.
        mp3File.save(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + "_tmp");
        // The handler now points at the tagged "_tmp" file, so the rename moves that one.
        temporaryFileHandler.setTemporaryFile(new File(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + "_tmp"));

        logger.info("Create new mp3-file to " + fileName);
        Mp3File returnMp3File = new Mp3File(temporaryFileHandler.renameFile(fileName));

        // Volume adjustment runs only on Windows.
        if (OSValidator.isWindows())
            setMp3Volumne(returnMp3File);
        else
            logger.info("Keine Lautstärkeanpassung da es sich um kein Windowssystem handelt. System: " + OSValidator.getOS());

        return returnMp3File;
    }

    /**
     * Find the right volumne and set it to the file, using Mp3GainVolume.
     *
     * @param mp3File The file that should volume installed
     * @throws IOException          If file not exists
     * @throws InterruptedException If some thread error occur here
     */
    private void setMp3Volumne(Mp3File mp3File) throws IOException, InterruptedException {
        logger.info("Set new volume to " + mp3File.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3File.getFilename()));
        Mp3GainVolume mp3gain = new Mp3GainVolume();

        // Only do this, if the user want it
        if (Boolean.parseBoolean(propertyHandler.getProperty("SetVolume", "DEFAULT_PROPERTY_TRUE"))) {
            // The Volume property must parse as an int, or this throws NumberFormatException.
            mp3gain.analyze(temporaryFileHandler.getTemporaryFile().getPath(), Integer.parseInt(propertyHandler.getProperty("Volume", "DEFAULT_VOLUMNE")));
            temporaryFileHandler.renameFile();
        }
    }

    /**
     * Set the save folder and store it in the properties
     *
     * @param saveFolder the folder to save to
     * @return String Path to saveFolder, or null if no folder is given
     */

    @Override
    public String setSaveFolder(File saveFolder) {
        // The field is cleared on null, but the stored SaveFolder property keeps its previous
        // value.
        this.saveFolder = saveFolder;
        if (saveFolder != null) {
            propertyHandler.setProperty("SaveFolder", saveFolder.toString());
            return saveFolder.toString();
        }
        return null;
    }

    @Override
    public File getSaveFolder() {
        return this.saveFolder;
    }

    private static String replaceLast(String text, String regex, String replacement) {
        // The greedy (?s).* makes only the last match get replaced, so "a.mp3.mp3" becomes
        // "a.mp3". The argument is a regex, so the dot in ".mp3" matches any character.
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }
}
