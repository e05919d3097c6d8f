/*
 * Plays the current file with a JavaFX MediaPlayer and keeps the single play/stop button in step
 * with it. The button's action starts playback when no player exists and stops it otherwise, so a
 * null mediaPlayer is the idle state. setCurrentFile must be called before playMusic can do
 * anything, and any file change or end of the media ends in stopPlaying, which disposes the player
 * and resets the button text.
 */
package mp3tag;

import java.io.File;
import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;

import org.apache.log4j.Logger;

/**
 * Plays the selected file through one play/stop toggle button of the form.
 */
public class MediaController {

    /**
     * Button glyphs; the button shows the action its next click takes, so PLAY while idle and STOP
     * while playing.
     */
    private static final String PLAY = "\u25B6";
    private static final String STOP = "\u25A0";
    private final Logger logger = Logger.getLogger(MediaController.class);
    private final Button playButton;
    private File currentFile;
    private MediaPlayer mediaPlayer;

    MediaController(Button playButton) {
        this.playButton = playButton;
        playButton.setOnAction(event -> {
            if (mediaPlayer == null) {
                playMusic();
            } else {
                stopPlaying();
            }
        });
        // Starts with no file: the button is disabled and shows PLAY until setCurrentFile gets a
        // non-null file.
        setDisable();
    }

    /**
     * A different file stops the playback of the previous one; null disables the button.
     */
    public void setCurrentFile(File file) {
        // Setting the same file again keeps it playing; only a different file, or null, stops
        // playback.
        if (!Objects.equals(file, currentFile)) {
            stopPlaying();
        }
        currentFile = file;
        playButton.setDisable(file == null);
    }

    public void setDisable() {
        setCurrentFile(null);
        stopPlaying();
    }

    public void playMusic() {
        if (currentFile == null) {
            return;
        }
        // Disposes any player still running, so at most one player exists at a time.
        stopPlaying();
        try {
            MediaPlayer player = new MediaPlayer(new Media(currentFile.toURI().toString()));
            player.setOnEndOfMedia(this::stopPlaying);
            player.setOnError(() -> {
                logger.error("Cannot play " + currentFile, player.getError());
                // A late error from a player that has already been replaced must not stop the
                // newer one.
                if (mediaPlayer == player) {
                    stopPlaying();
                }
            });
            // Assigned before play() so the end-of-media and error handlers act on this player.
            mediaPlayer = player;
            player.play();
            playButton.setText(STOP);
        } catch (MediaException e) {
            // The player is never assigned here, so the button keeps the PLAY text that
            // stopPlaying set.
            logger.error("Cannot play " + currentFile, e);
        }
    }

    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Dispose releases the player's media resources; setting null afterwards makes the
            // next click play again.
            mediaPlayer.dispose();
            mediaPlayer = null;
        }
        playButton.setText(PLAY);
    }
}
