package mp3tag.items;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;

import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;

/**
 * Works on a temporary copy of a file (in the same folder), which is moved to its final name
 * once the work is done, so the source stays intact until then.
 */
public class TemporaryFileHandler {

    private final Logger logger = Logger.getLogger(TemporaryFileHandler.class);
    private final File sourceFile;
    private File temporaryFile;

    public TemporaryFileHandler(File sourceFile) throws IOException {
        this.sourceFile = sourceFile.getAbsoluteFile();
        temporaryFile = File.createTempFile("mp3tag", ".mp3", this.sourceFile.getParentFile());
        Files.copy(this.sourceFile.toPath(), temporaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.info("Copied " + this.sourceFile + " to temporary file " + temporaryFile);
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }

    /**
     * Replaces the temporary file; the previous temporary copy is deleted when it is another file.
     */
    public void setTemporaryFile(File temporaryFile) {
        if (!this.temporaryFile.getAbsoluteFile().equals(temporaryFile.getAbsoluteFile()) && !this.temporaryFile.delete()) {
            logger.warn("Cannot delete temporary file " + this.temporaryFile);
        }
        this.temporaryFile = temporaryFile;
    }

    /**
     * Moves the temporary file to "&lt;source folder&gt;/&lt;cleaned baseName&gt;.mp3", replacing
     * the source only, and removes the source when that is another file. Where another file
     * stands under that name, the temporary file is removed, the source stays as it was and a
     * FileAlreadyExistsException is thrown.
     *
     * @return the new file's absolute path
     */
    public String renameFile(String baseName) throws IOException {
        Path target = new File(sourceFile.getParentFile(), cleanFilenameString(baseName) + ".mp3").toPath();
        if (Files.exists(target) && !Files.isSameFile(sourceFile.toPath(), target)) {
            Files.delete(temporaryFile.toPath());
            throw new FileAlreadyExistsException(target.toString());
        }
        Files.move(temporaryFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        if (!Files.isSameFile(sourceFile.toPath(), target)) {
            Files.delete(sourceFile.toPath());
        }
        logger.info("Moved temporary file to " + target);
        return target.toAbsolutePath().toString();
    }

    /**
     * Moves the temporary file back over the source.
     *
     * @return the source's absolute path
     */
    public String renameFile() throws IOException {
        Files.move(temporaryFile.toPath(), sourceFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return sourceFile.getAbsolutePath();
    }

    /**
     * Replaces each character a file name may not hold (\ / : * ? " &lt; &gt; |) by the
     * filenameReplacementCharacter property.
     */
    public static String cleanFilenameString(String filename) {
        String replacement = PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter", "DEFAULT_REPLACEMENT_CHARACTER");
        return filename.replaceAll("[\\\\/:*?\"<>|]", Matcher.quoteReplacement(replacement));
    }
}
