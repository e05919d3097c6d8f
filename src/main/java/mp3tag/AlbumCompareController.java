/*
 * Shows a modal window that pairs album tracks found elsewhere (left table) with the user's
 * selected files (centre table), so the files can be reordered by drag and drop before accepting.
 * The constructor pads the shorter list so both have the same length, then runs a title-similarity
 * pass that swaps files toward their matching track. createAlbumCompareWindow binds both tables
 * directly to the two observable lists, so row i of one lines up with row i of the other. Drag
 * moves change selectedFiles in place, and the accept button hands that list to the caller's
 * property.
 */
package mp3tag;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.StringSimilarity;

import org.apache.log4j.Logger;

public class AlbumCompareController {

    private static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
    /**
     * Left-hand rows; may end in null entries added as padding.
     */
    private final ObservableList<Mp3TagObject> foundedSongs = FXCollections.observableArrayList();
    /**
     * Right-hand rows, in the order the user arranges them; may hold EmptyMp3TableFile
     * placeholders.
     */
    private final ObservableList<IMp3TableFile> selectedFiles = FXCollections.observableArrayList();
    private final ResourceBundle bundle;
    private final Logger logger = Logger.getLogger(AlbumCompareController.class);

    /**
     * The loop bounds use the parameter lists, whose sizes stay fixed, not the fields that grow
     * inside the loop. Example: 12 found songs and 10 files give 12 - 10 = 2 EmptyMp3TableFile
     * entries, which makes both lists 12 long.
     */
    public AlbumCompareController(List<Mp3TagObject> foundedSongs, List<Mp3TableFile> selectedFiles) {
        this.foundedSongs.addAll(foundedSongs);
        this.selectedFiles.addAll(selectedFiles);

        if(foundedSongs.size() > selectedFiles.size()) {
            for(int i = 0; i < foundedSongs.size() - selectedFiles.size(); i++) {
                this.selectedFiles.add(new EmptyMp3TableFile());
            }
        }

        if(foundedSongs.size() < selectedFiles.size()) {
            for(int i = 0; i < selectedFiles.size() - foundedSongs.size(); i++) {
                this.foundedSongs.add(null);
            }
        }

        // Must run after padding: the swap moves a file to index j of foundedSongs, which only
        // exists in selectedFiles once both lists have equal length.
        sortSelectedFilesBySimilarity();

        // Taken from a static field of Controller, so that field must be set before this
        // constructor runs.
        bundle = Controller.resourceBundle;
    }

    /**
     * Builds and shows the dialog. On accept, listValue is set to the selectedFiles list itself,
     * placeholders included.
     */
    public void createAlbumCompareWindow(SimpleListProperty listValue) {
        Stage myDialog = new Stage();
        myDialog.setTitle(bundle.getString("albumCompareWindow.headline"));

        BorderPane borderPane = new BorderPane();

        borderPane.getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/albumCompare.css").toString());
        borderPane.getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());

        // create headline
        Label headline = new Label(bundle.getString("albumCompareWindow.headline"));
        headline.setFont(Font.font(20));

        Label hint = new Label(bundle.getString("albumCompareWindow.hint"));

        VBox topBox = new VBox(5, headline, hint);
        topBox.setAlignment(Pos.CENTER);
        borderPane.setTop(topBox);

        // create tableview for found tracks
        TableView albumSongsTable = new TableView<>();
        albumSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        albumSongsTable.setSelectionModel(null); //Set Selectionmodel null because highlighting of the selected row is not needed

        TableColumn trackNr = new TableColumn();
        trackNr.setSortable(false);
        trackNr.setMinWidth(30);
        trackNr.setMaxWidth(30);
        trackNr.setCellValueFactory(new PropertyValueFactory<Mp3TagObject, Integer>("trackNumber"));

        TableColumn artist = new TableColumn(bundle.getString("dragnDropTableArtist"));
        artist.setSortable(false);
        artist.setCellValueFactory(new PropertyValueFactory<Mp3TagObject, String>("artist"));

        TableColumn song = new TableColumn(bundle.getString("dragnDropTableTitle"));
        song.setSortable(false);
        song.setCellValueFactory(new PropertyValueFactory<Mp3TagObject, String>("song"));

        albumSongsTable.getColumns().addAll(trackNr, artist, song);
        albumSongsTable.setItems(foundedSongs);
        albumSongsTable.getStyleClass().add("albumCompareTableView");
        borderPane.setLeft(albumSongsTable);

        // create tableview for selected files
        TableView<IMp3TableFile> selectedSongsTable = new TableView<>();
        Tooltip tooltip = new Tooltip("Sort by drag and drop");
        selectedSongsTable.setTooltip(tooltip);
        selectedSongsTable.setCursor(javafx.scene.Cursor.HAND);
        selectedSongsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        selectedSongsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        selectedSongsTable.getStyleClass().add("albumCompareTableView");

        // one scrollbar scrolls both tables together
        final ScrollBar scrollBar = new ScrollBar();
        scrollBar.setOrientation(Orientation.VERTICAL);
        // The scrollbar value is used directly as a row index, so its range covers 0 to the row
        // count.
        scrollBar.setMax(selectedFiles.size());
        scrollBar.setMin(0);
        // Scrolling both tables to the same index keeps each file beside the track it is paired
        // with.
        scrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {

            albumSongsTable.scrollTo(newValue.intValue());
            selectedSongsTable.scrollTo(newValue.intValue());
        });

        selectedSongsTable.setPadding(new Insets(0, 0, 0, 10));

        TableColumn selectedArtist = new TableColumn(bundle.getString("dragnDropTableArtist"));
        selectedArtist.setCellValueFactory(new PropertyValueFactory<Mp3TableFile, String>("artist"));
        TableColumn selectedSong = new TableColumn(bundle.getString("dragnDropTableTitle"));
        selectedSong.setCellValueFactory(new PropertyValueFactory<Mp3TableFile, String>("title"));
        TableColumn filename = new TableColumn(bundle.getString("dragnDropTableFilename"));
        filename.setCellValueFactory(new PropertyValueFactory<Mp3TableFile, String>("filename"));
        TableColumn path = new TableColumn(bundle.getString("dragnDropTablePath"));
        path.setCellValueFactory(new PropertyValueFactory<Mp3TableFile, String>("path"));
        selectedSongsTable.getColumns().addAll(selectedArtist, selectedSong, filename, path);
        selectedSongsTable.setItems(selectedFiles);

        addDragAndDropToTable(selectedSongsTable);

        borderPane.setRight(scrollBar);
        borderPane.setCenter(selectedSongsTable);

        Button acceptButton = new Button(bundle.getString("albumCompareWindow.acceptButton"));
        acceptButton.setOnAction(event -> {
            // call() runs on a worker thread and only schedules the property update on the JavaFX
            // thread. Handlers set after start() still fire, because Task reports state changes on
            // the JavaFX thread, which is busy running this action handler until it returns.
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    Platform.runLater(() -> {
                        listValue.set(selectedFiles);
                    });
                    return null;
                }
            };
            new Thread(task).start();
            task.setOnSucceeded(successEvent -> {
                myDialog.close();
            });
            task.setOnFailed(w -> logger.error("Error in Compare Album", task.getException()));
        });

        HBox buttonRow = new HBox(20, acceptButton);
        buttonRow.setPadding(new Insets(10, 5, 10, 5));
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        borderPane.setBottom(buttonRow);

        Scene scene = new Scene(borderPane, 800, 400);
        myDialog.setScene(scene);
        // Application-modal, so the main window stays blocked until this dialog is closed.
        myDialog.initModality(Modality.APPLICATION_MODAL);
        myDialog.show();
    }

    private void addDragAndDropToTable(final TableView<IMp3TableFile> selectedSongsTable) {
        selectedSongsTable.setRowFactory(tv -> {
            TableRow<IMp3TableFile> row = new TableRow<>();

            // Only rows holding an item can start a drag; the row's index is put on the dragboard
            // under the custom data format.
            row.setOnDragDetected(event -> {
                if (!row.isEmpty()) {
                    Integer index = row.getIndex();
                    Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                    db.setDragView(row.snapshot(null, null));
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(SERIALIZED_MIME_TYPE, index);
                    db.setContent(cc);
                    event.consume();
                }
            });

            row.setOnDragOver(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    // A drop is offered only when the pointer is over a row other than the one the
                    // drag started from.
                    if (row.getIndex() != (Integer) db.getContent(SERIALIZED_MIME_TYPE)) {
                        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                        event.consume();
                    }
                }
            });

            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasContent(SERIALIZED_MIME_TYPE)) {
                    int draggedIndex = (Integer) db.getContent(SERIALIZED_MIME_TYPE);
                    // The item is removed before the target index is computed, so later indices
                    // shift down by one. Example: in [A,B,C,D,E,F], dropping B (index 1) on row 4
                    // (E) removes B to give [A,C,D,E,F], then inserts at 4 to give [A,C,D,E,B,F].
                    // Dragging down places the item after the target; dragging up places it
                    // before.
                    IMp3TableFile draggedMp3File = selectedSongsTable.getItems().remove(draggedIndex);

                    int dropIndex;

                    // An empty row lies below the last item, so the drop appends to the end of the
                    // already shortened list.
                    if (row.isEmpty()) {
                        dropIndex = selectedSongsTable.getItems().size();
                    } else {
                        dropIndex = row.getIndex();
                    }

                    selectedSongsTable.getItems().add(dropIndex, draggedMp3File);

                    event.setDropCompleted(true);
                    // Selects the moved item at its new position so it stays highlighted.
                    selectedSongsTable.getSelectionModel().select(dropIndex);
                    event.consume();
                }
            });

            return row;
        });
    }

    /**
     * For each file position i, any found song j whose title scores above 0.5 swaps the file at i
     * into slot j. Swaps happen mid-loop, so the file brought into slot i is tested against the
     * remaining j. Example: files [X,Y] and songs [y,x], where X matches x: at i=0, j=1, the swap
     * gives [Y,X]. At i=1, X matches x at j=1, and swapping 1 with 1 changes nothing. Null padding
     * songs and EmptyMp3TableFile entries are skipped.
     */
    private void sortSelectedFilesBySimilarity() {
        for(int i = 0; i < selectedFiles.size(); i++) {
            for (int j = 0; j < foundedSongs.size(); j++) {
                if(foundedSongs.get(j) != null && !(selectedFiles.get(i) instanceof EmptyMp3TableFile) && StringSimilarity.similarity(selectedFiles.get(i).getTitle(), foundedSongs.get(j).getSong()) > 0.5) {
                    Collections.swap(selectedFiles, i, j);
                }
            }
        }
    }
}
