/*
 * Base for lyric sources: subclasses implement the search and the loading of a lyric, and this
 * class supplies the shared dialog in which the user picks one result, plus the static upload of a
 * lyric to the project's database. A caller first gets results from findSongs, passes them to
 * createChooseWindow on the FX thread and hands the chosen result to loadLyric. The resource
 * bundle supplies every text in the dialog.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import mp3tag.AbstractJsonHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;

import org.json.JSONObject;

/**
 * Base for lyric sources: searches songs, loads a lyric, lets the user choose among results and
 * sends lyrics to the project's own database.
 */
public abstract class AbstractLyricManager extends AbstractJsonHandler {
    /**
     * The endpoint that addLyricsToDatabase posts to.
     */
    private static final String LYRIC_DATABASE_URL = "https://notes-site.example/mp3tagsfortracks/api/v1/lyric";

    /**
     * Gives the dialog title, header, column names and source labels.
     */
    protected final ResourceBundle bundle;

    protected AbstractLyricManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the matches for artist and song; IOException when the source cannot be reached.
     */
    public abstract List<LyricResult> findSongs(String artist, String song) throws IOException;

    /**
     * Loads the text of one result that findSongs returned.
     */
    public abstract String loadLyric(LyricResult lyricResult) throws IOException;

    /**
     * Shows the results in a table (FX thread); returns the chosen one, or null when cancelled.
     */
    public LyricResult createChooseWindow(List<LyricResult> lyricResults) {
        final Dialog<LyricResult> dialog = new Dialog<>();
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons()
            .add(new Image(AbstractLyricManager.class.getResource("/images/icon_logo.png").toString()));
        // The stylesheet is the fxml resource named by the Theme property, falling back to the
        // DEFAULT_THEME_PROPERTY key, so the dialog looks like the main window.
        dialog.getDialogPane().getStylesheets().add(AbstractLyricManager.class.getClassLoader()
            .getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());
        dialog.getDialogPane().getStyleClass().add("myDialog");
        dialog.setTitle(bundle.getString("lyricManager.chooseWindow.title"));
        dialog.setHeaderText(bundle.getString("lyricManager.chooseWindow.header"));

        final TableView<LyricResult> table = new TableView<>();
        final TableColumn<LyricResult, String> artistColumn = new TableColumn<>(bundle.getString("table.artist"));
        artistColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getArtist()));
        final TableColumn<LyricResult, String> songColumn = new TableColumn<>(bundle.getString("lyricManager.chooseWindow.song"));
        songColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getSong()));
        final TableColumn<LyricResult, String> sourceColumn = new TableColumn<>(bundle.getString("lyricManager.chooseWindow.source"));
        // A result whose table source is "b" is labelled as the project's own database, and any
        // other value gets the chartLyrics label.
        sourceColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(bundle.getString(
            "b".equals(cell.getValue().getTableSource()) ? "lyricManager.source.own" : "lyricManager.source.chartLyrics")));
        table.getColumns().addAll(List.of(artistColumn, songColumn, sourceColumn));
        // The last column takes up any width left over in the table.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPrefSize(520, 240);
        table.getItems().setAll(lyricResults);
        // OK pressed without a click returns the first result; with an empty list nothing is
        // selected and OK returns null.
        table.getSelectionModel().selectFirst();

        dialog.getDialogPane().setContent(table);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // A double click on a selected row fires OK, so it goes through the same result converter
        // as the button.
        table.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && table.getSelectionModel().getSelectedItem() != null) {
                ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
            }
        });
        // Cancel maps to null here, and closing the window gives an empty result, which orElse
        // also turns into null.
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? table.getSelectionModel().getSelectedItem() : null);
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Stores the lyric in the project's own lyric database.
     */
    public static void addLyricsToDatabase(String artist, String song, String lyric) throws IOException {
        // The body has the keys artist, song and lyric; a non-2xx answer from PostHandler is
        // passed on as an IOException.
        new PostHandler(LYRIC_DATABASE_URL).sendPost(new JSONObject().put("artist", artist).put("song", song).put("lyric", lyric));
    }
}
