package mp3tag;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Adjusts a file's loudness with the external mp3gain program.
 */
public class Mp3GainVolume {

    /** The loudness mp3gain aims at by itself, in dB. */
    private static final int MP3GAIN_TARGET_VOLUME = 89;
    private final Logger logger = Logger.getLogger(Mp3GainVolume.class);

    /**
     * Runs mp3gain on the file so it plays at the given volume and waits until it is done.
     *
     * @param path   the MP3 file
     * @param volume the wanted volume in dB
     * @throws IOException when mp3gain cannot run or ends with an error
     */
    public void analyze(String path, int volume) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("mp3gain", "-r", "-c", "-d", String.valueOf(volume - MP3GAIN_TARGET_VOLUME), path);
        logger.info("Run " + String.join(" ", processBuilder.command()));
        int exitCode = processBuilder.inheritIO().start().waitFor();
        if (exitCode != 0) {
            throw new IOException("mp3gain ended with exit code " + exitCode + " for " + path);
        }
    }
}
