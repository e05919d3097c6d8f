/*
 * Drives a modal album-picker dialog. It asks a list of tag managers, in order, for album search
 * results, shows them in a tree table and writes the chosen album id into a property supplied by
 * the caller. The constructor loads the first non-empty list it finds, and createAlbumWindow must
 * then be called to build and show the window, whose buttons page, switch managers or accept. The
 * fields tagManagerIndex, currentTagManager, albumListObject and offset record which manager and
 * page are current. Background tasks change the first two, and all table rows hang under the
 * hidden root albumItems.
 */
package mp3tag;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.items.Album;
import mp3tag.property.PropertyFileHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;

import org.apache.log4j.Logger;

@SuppressWarnings("restriction")
public class AlbumSearchController {

	private final ResourceBundle bundle;
	/**
	 * Index into tagManagers of the manager in use. It only grows, and once every manager has been
	 * used it can end one past the last one.
	 */
	private int tagManagerIndex = 0;
	private AbstractTagManager currentTagManager;
	private final List<AbstractTagManager> tagManagers;
	private AlbumListObject albumListObject;
	/**
	 * Count of results already paged past for the current manager. addRowsToTable compares the
	 * total against 3 plus this value to decide whether more pages exist.
	 */
	private int offset = 0;
	private final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
	/**
	 * Invisible root whose children are the table rows. Its placeholder album never shows, because
	 * showRoot is turned off.
	 */
	private final TreeItem<Album> albumItems = new TreeItem<>(new Album("", "", 0, "", ""));
	private final TreeTableView<Album> treeTableView = new TreeTableView<>(albumItems);
	private final Button changeTagManagerButton = new Button();
	private final Button chooseBtn = new Button();
	private final Logger logger = Logger.getLogger(AlbumSearchController.class);
	private final Button incrementLimitButton = new Button();
	/**
	 * One progress bar shared by the switch and load-more buttons. It is rebound to whichever task
	 * starts last.
	 */
	private final ProgressBar bar = new ProgressBar();

    public AlbumSearchController(List<AbstractTagManager> tagManagers) {
        bundle = Controller.resourceBundle;
        this.tagManagers = tagManagers;
        // tagManagers must hold at least one manager, because index 0 is read here.
        currentTagManager = tagManagers.get(tagManagerIndex);
        albumListObject = createAlbumList(currentTagManager);
        removeAllRowsFromTable();

        // createAlbumList gives null when the last manager tried threw an IOException, and then
        // the table starts empty.
        if (albumListObject != null) addRowsToTable(albumListObject);
    }

    public AlbumListObject getAlbumListObject() {
		return albumListObject;
	}

	/**
	 * Asks the manager for its first list. On an IOException, or a null or empty list, it moves to
	 * the next manager and recurses with currentTagManager, which incrementTagManagerIndex has
	 * just advanced. The result is the first non-empty list, or else whatever the last manager
	 * gave. For example, with three managers where the first throws and the second returns an
	 * empty list, the third's list is returned unchanged, even if it is empty too.
	 */
	private AlbumListObject createAlbumList(AbstractTagManager tagManager) {
		AlbumListObject albumList = null;
		try {
			albumList = tagManager.createAlbumList();
		} catch (IOException e) {
			logger.error("Exception in search for album in " + tagManager.getClass(), e);
		}
		if ((albumList == null || albumList.getAlbumList() == null || albumList.getAlbumList().isEmpty())
				&& incrementTagManagerIndex()) {
			return createAlbumList(currentTagManager);
		}
		return albumList;
	}

	/**
	 * Returns false once every manager has been used. The switch button is hidden as soon as the
	 * last manager becomes current, because there is none left to switch to. It is hidden on the FX
	 * thread, because this also runs on background threads.
	 */
	private boolean incrementTagManagerIndex() {
		tagManagerIndex++;
		if (tagManagerIndex < tagManagers.size()) {
			currentTagManager = tagManagers.get(tagManagerIndex);
			logger.info("Change tag manager to " + currentTagManager.toString());
            // Reaching the last index still returns true, so that last manager is tried before the
            // search gives up.
            if (tagManagerIndex == tagManagers.size() - 1) {
                Platform.runLater(() -> changeTagManagerButton.setVisible(false));
            }
			return true;
        } else {
			Platform.runLater(() -> changeTagManagerButton.setVisible(false));
			return false;
		}
	}

	public void createAlbumWindow(StringProperty stringPropertyResult) {
		final Stage myDialog = new Stage();
		myDialog.getIcons().add(new Image(getClass().getResource("/images/icon_logo.png").toString()));

		TreeTableColumn<Album, Integer> columnId = new TreeTableColumn<>(bundle.getString("table.noTracks"));
		TreeTableColumn<Album, String> columnName = new TreeTableColumn<>(bundle.getString("table.artist"));
		TreeTableColumn<Album, String> columnAlbumName = new TreeTableColumn<>(bundle.getString("table.album"));
		TreeTableColumn<Album, ImageView> columnImage = new TreeTableColumn<>(bundle.getString("table.albumCover"));



		columnId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
		columnName.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
		columnAlbumName.setCellValueFactory(new TreeItemPropertyValueFactory<>("albumName"));
		columnImage.setCellValueFactory(new TreeItemPropertyValueFactory<>("image"));
		// With covers enabled, this factory replaces the name-based one and reads getImage
		// straight from the row's Album.
		if (getShowAllAlbumCover()) {
			columnImage.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getValue().getImage()));
		}

		if (getShowAllAlbumCover()) {
			treeTableView.getColumns().add(columnImage);
		}
		treeTableView.getColumns().add(columnName);
		treeTableView.getColumns().add(columnAlbumName);
		treeTableView.getColumns().add(columnId);
		treeTableView.setShowRoot(false);
		// The table width follows the dialog width, and the constrained policy shares that width
		// among the columns.
		treeTableView.prefWidthProperty().bind(myDialog.widthProperty());
		treeTableView.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);

		// create the layout
		BorderPane layout = new BorderPane();
		VBox outerContainer = new VBox(20);
		VBox.setVgrow(outerContainer, Priority.ALWAYS);
		HBox hbButtons = new HBox(130);
		hbButtons.setAlignment(Pos.BOTTOM_RIGHT);
		hbButtons.setPadding(new Insets(0, 10, 10, 20));

		//create buttons & label field
		chooseBtn.setDefaultButton(true);
		chooseBtn.setText(bundle.getString("album.nextStep"));
		chooseBtn.setDisable(true);
		chooseBtn.setAlignment(Pos.BASELINE_CENTER);
		chooseBtn.setId("albumChooseBtn");
		incrementLimitButton.setDefaultButton(false);
		incrementLimitButton.setAlignment(Pos.BASELINE_CENTER);
		changeTagManagerButton.setDefaultButton(false);
		changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
		changeTagManagerButton.setAlignment(Pos.BASELINE_CENTER);
		// Hidden when the constructor has already reached the last manager.
		changeTagManagerButton.setVisible(tagManagerIndex < tagManagers.size() - 1);
		HBox.setHgrow(changeTagManagerButton, Priority.ALWAYS);
		HBox.setHgrow(incrementLimitButton, Priority.ALWAYS);
		HBox.setHgrow(chooseBtn, Priority.ALWAYS);
		incrementLimitButton.setMaxWidth(300);
		chooseBtn.setMaxWidth(300);
		incrementLimitButton.getStyleClass().add("button-limit");
		changeTagManagerButton.getStyleClass().add("button-change-tag-manager");
		hbButtons.getChildren().addAll(changeTagManagerButton, incrementLimitButton, chooseBtn);

		// A one-element array lets the listener and the accept handlers share and change the
		// selected id, because lambdas can only capture effectively final locals.
		final String[] albumId = new String[1];
		//check row activation
		treeTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// The selection becomes null when the rows are cleared. The id and the button are cleared
			// then too, so an album of the previous manager cannot be chosen.
			albumId[0] = newValue != null ? newValue.getValue().getAlbumId() : null;
			chooseBtn.setDisable(newValue == null);
		});

		// Selecting the first row runs the listener above, so when rows exist the id is set and
		// the choose button is enabled from the start.
		treeTableView.getSelectionModel().select(0);

		outerContainer.getChildren().addAll(treeTableView, hbButtons);

		layout.setCenter(outerContainer);

		Scene scene = new Scene(layout, 800, 400);
		myDialog.setScene(scene);
		myDialog.getScene().getStylesheets().add(getClass().getClassLoader().getResource(
				"fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());
		myDialog.initModality(Modality.APPLICATION_MODAL);
		myDialog.show();

		// The selection is repeated after show, once the window exists, so keyboard focus lands on
		// the first row and Enter reaches the default choose button.
		Platform.runLater(() -> {
			treeTableView.requestFocus();
			treeTableView.getSelectionModel().select(0);
			treeTableView.getFocusModel().focus(0);
		});


        // A primary double click accepts the selected album, just as the choose button does.
        treeTableView.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {
                acceptAlbum(stringPropertyResult, albumId, myDialog);
            }
        });

		changeTagManagerButton.setOnAction(event -> changeTagManager());

		chooseBtn.setOnAction(event -> acceptAlbum(stringPropertyResult, albumId, myDialog));

		incrementLimitButton.setOnAction(event -> {
			// The manager is read when the button is clicked, so after a switch the next page
			// comes from the new manager.
			incrementLimitButton(currentTagManager, myDialog);
		});
	}

	/**
	 * The button and placeholder change on the FX thread. The manager switch and reload then run
	 * on a background thread, and the loaded list is shown on the FX thread.
	 */
	private void changeTagManager() {
		changeTagManagerButton.setGraphic(bar);
		changeTagManagerButton.setText("");
		changeTagManagerButton.setDisable(true);
		ProgressIndicator progress = new ProgressIndicator();
		progress.setMaxSize(90, 90);
		treeTableView.setPlaceholder(new StackPane(progress));
		removeAllRowsFromTable();
		// The new source starts at its first page, so the paging of the previous one is reset.
		offset = 0;
		// Shown again for the new manager. addRowsToTable hides it when the new total fits in the
		// first page.
		incrementLimitButton.setVisible(true);
		Task<AlbumListObject> changeTagManagerTask = new Task<AlbumListObject>(){
			@Override
			protected AlbumListObject call() throws Exception {
				// The boolean is ignored. When no manager is left, createAlbumList is simply run
				// again on the last one.
				incrementTagManagerIndex();
				return createAlbumList(currentTagManager);
			}
		};

		bar.progressProperty().bind(changeTagManagerTask.progressProperty());
		new Thread(changeTagManagerTask).start();
		changeTagManagerTask.setOnSucceeded(event -> {
			// The rows belong to the shown window, so they are added on the FX thread. A search that
			// failed on the last manager gives null, which counts as zero results.
			AlbumListObject loaded = changeTagManagerTask.getValue();
			albumListObject = loaded != null ? loaded : new AlbumListObject(List.of(), 0, null);
			addRowsToTable(albumListObject);
			// With no results there is nothing to choose, so the choose button is hidden rather
			// than just disabled.
			if (albumListObject.getTotalResults() == 0) {
				treeTableView.setPlaceholder(new Label("Keine weiteren Lieder gefunden."));
				chooseBtn.setVisible(false);
			}
			changeTagManagerButton.setGraphic(null);
			changeTagManagerButton.setDisable(false);
			changeTagManagerButton.setText(bundle.getString("album.changeTagManager"));
		});
		changeTagManagerTask.setOnFailed(event -> logger.error("Error in Change Tag Manager", changeTagManagerTask.getException()));
	}

	/**
	 * Loads the page after the current one from the given manager, using the next URL from the
	 * list shown now. The button shows the progress bar while the task runs.
	 */
	private void incrementLimitButton(AbstractTagManager songTagManager, Stage myDialog) {
		incrementLimitButton.setGraphic(bar);
		incrementLimitButton.setText("");
		incrementLimitButton.setDisable(true);
		// Moves ahead by one page of 3, the same step that addRowsToTable checks. For example,
		// with 7 results the button stays visible at offset 3 (7 > 6) and hides at offset 6 (7 <= 9).
		// The fields are read and written on the FX thread only, and the offset moves on only
		// when the page has loaded, so a failed load can be tried again.
		final String nextUrl = albumListObject.getNextUrl();
		final int nextOffset = offset + 3;
		Task<AlbumListObject> loadNewAlbs = new Task<AlbumListObject>() {
			@Override
			protected AlbumListObject call() throws Exception {
				return songTagManager.createAlbumList(nextUrl, nextOffset);
			}
		};

		bar.progressProperty().bind(loadNewAlbs.progressProperty());

		new Thread(loadNewAlbs).start();

		loadNewAlbs.setOnSucceeded(event -> {
			// Appending rows changes the scene graph, so it is done here on the FX thread.
			offset = nextOffset;
			// The new page replaces albumListObject, so its next URL and total drive the following
			// click.
			albumListObject = loadNewAlbs.getValue();
			addRowsToTable(albumListObject);
			incrementLimitButton.setGraphic(null);
			incrementLimitButton.setDisable(false);
		});
		// The button text was cleared when loading began, so on failure the label is restored
		// along with the button.
		loadNewAlbs.setOnFailed(event -> {
			logger.error("Error in Album Search Controller", loadNewAlbs.getException());
			incrementLimitButton.setGraphic(null);
			incrementLimitButton.setDisable(false);
			incrementLimitButton.setText(bundle.getString("album.loadAdditionalSongs"));
		});
	}

	/**
	 * Swaps the dialog content for a loading label, writes albumId[0] into result and closes the
	 * dialog once the task succeeds. myDialog may be null, and then only the result is set. If no
	 * row was ever selected, result receives null.
	 */
	public void acceptAlbum(StringProperty result, String[] albumId, Stage myDialog){
			//show loading screen
			if (myDialog != null) {
				BorderPane layout = new BorderPane();
				Label label = new Label();
				label.setText(bundle.getString("albumDialog.loadingSong"));
				label.setId("loadingSongLabel");
				label.setAlignment(Pos.CENTER);
				label.setFont(Font.font("Verdana", FontWeight.BOLD, 20));
				layout.setCenter(label);
				Scene scene = new Scene(layout, 799, 400);
				scene.getStylesheets().add(getClass().getClassLoader().getResource(
						"fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());
				myDialog.setScene(scene);
			}

			Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					// The write goes through runLater, so result changes on the FX thread and not
					// on the worker thread.
					Platform.runLater(() -> result.set(albumId[0]));
					return null;
				}
			};

		new Thread(task).start();

		task.setOnSucceeded(event -> {
			if (myDialog != null) {
				myDialog.close();
			}
		});
		task.setOnFailed(event -> logger.error("Error in Album Search Controller", task.getException()));
	}


	/**
	 * Appends the list's albums after the existing rows and restores the load-more label that was
	 * cleared while loading. It hides the button when totalResults is at most 3 plus offset. For
	 * example, a total of 3 at offset 0 hides it at once, and a total of 4 keeps it visible.
	 */
	private void addRowsToTable(AlbumListObject albumListObject) {
		for (Album a : albumListObject.getAlbumList()){
			albumItems.getChildren().add(new TreeItem<>(a));
		}
		incrementLimitButton.setText(bundle.getString("album.loadAdditionalSongs"));
		if (albumListObject.getTotalResults() <= 3 + offset){
			incrementLimitButton.setVisible(false);
		}


	}

	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any case. Any other stored value
	 * turns the cover column off.
	 */
	private boolean getShowAllAlbumCover(){
		return Boolean.parseBoolean(propertyFileHandler.getProperty("ShowAllAlbumCover", "DEFAULT_PROPERTY_TRUE"));
	}

	private void removeAllRowsFromTable(){
		albumItems.getChildren().clear();
	}

	/**
	 * Gives the manager behind the current list, or the last one tried if none had results.
	 */
	public AbstractTagManager getCurrentTagManager() {
		return currentTagManager;
	}

}
