package mp3tag.manipulateAudio;

import com.mpatric.mp3agic.Mp3File;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.apache.log4j.Logger;

/**
 * Trims the audio of one file to a start and end time, keeping its tags. Frame positions are
 * computed as for a constant bit rate: every frame has the same share of the audio bytes.
 */
public class ManipulateAudio {

    private final Logger logger = Logger.getLogger(ManipulateAudio.class);
    private final Mp3TableFile mp3TableFile;

    public ManipulateAudio(Mp3TableFile mp3TableFile) {
        this.mp3TableFile = mp3TableFile;
    }

    public Mp3TableFile getMp3TableFile() {
        return mp3TableFile;
    }

    public long getLengthInMilliseconds() {
        return mp3TableFile.getMp3File().getLengthInMilliseconds();
    }

    /**
     * Keeps the audio frames between the two times and writes them, with the file's ID3v1 and
     * ID3v2 tags, into the original file.
     */
    public void cut(long startMs, long endMs) throws Exception {
        Mp3File original = mp3TableFile.getMp3File();
        long frameCount = original.getFrameCount();
        long audioBytes = original.getEndOffset() - original.getStartOffset() + 1L;
        long firstByte = original.getStartOffset() + startMs * frameCount / getLengthInMilliseconds() * audioBytes / frameCount;
        long lastByte = original.getStartOffset() + endMs * frameCount / getLengthInMilliseconds() * audioBytes / frameCount;
        logger.info("Cut " + mp3TableFile.getFile() + " from " + startMs + " ms to " + endMs + " ms (bytes " + firstByte + " to " + lastByte + ")");

        Path frames = Files.createTempFile("mp3tag_cut", ".mp3");
        Path tagged = Files.createTempFile("mp3tag_cut_tagged", ".mp3");
        try (RandomAccessFile source = new RandomAccessFile(mp3TableFile.getFile(), "r")) {
            byte[] audio = new byte[(int) (lastByte - firstByte)];
            source.seek(firstByte);
            source.readFully(audio);
            Files.write(frames, audio);

            Mp3File cutFile = new Mp3File(frames.toFile());
            cutFile.setId3v1Tag(original.getId3v1Tag());
            cutFile.setId3v2Tag(original.getId3v2Tag());
            cutFile.save(tagged.toString());
            // written into the original file, which keeps its permissions
            Files.write(mp3TableFile.getFile().toPath(), Files.readAllBytes(tagged));
        } finally {
            Files.deleteIfExists(frames);
            Files.deleteIfExists(tagged);
        }
    }
}
