package mp3tag.extendedTagEditor;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog for the tags the main form lacks (comment, composer, publisher, URL, copyright, BPM) of
 * one or several files. A field shows the files' common value, or the placeholder when they differ.
 */
public class ExtendedTagEditor {

    private final Logger logger = Logger.getLogger(ExtendedTagEditor.class);
    private final List<Mp3TableFile> files;
    private final Map<TextField, Field> fields = new LinkedHashMap<>();

    public ExtendedTagEditor(List<Mp3TableFile> files) {
        this.files = files;
    }

    /**
     * Shows the editor and blocks. OK writes the edited fields into every file's tags and marks
     * the written files changed.
     *
     * @return true after OK, false after Cancel (empty when closed otherwise)
     */
    public Optional<Boolean> openEditor() {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle(Controller.resourceBundle.getString("extendedTagEditor.title"));
        dialog.setHeaderText(Controller.resourceBundle.getString("extendedTagEditor.header"));
        dialog.getDialogPane().getStylesheets().add(getClass().getClassLoader().getResource("fxml/"
                + PropertyFileHandler.getInstance().getProperty("Theme", "DEFAULT_THEME_PROPERTY")).toString());
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons()
                .add(new Image(getClass().getResource("/images/icon_logo.png").toString()));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        addField(grid, "extendedTagEditor.comment", ID3Wrapper::getComment, ID3Wrapper::setComment);
        addField(grid, "extendedTagEditor.composer", ID3Wrapper::getComposer, ID3Wrapper::setComposer);
        addField(grid, "extendedTagEditor.publisher", w -> w.getId3v2Tag() == null ? null : w.getId3v2Tag().getPublisher(),
                (w, value) -> w.getId3v2Tag().setPublisher(value));
        addField(grid, "extendedTagEditor.url", ID3Wrapper::getUrl, ID3Wrapper::setUrl);
        addField(grid, "extendedTagEditor.copyright", ID3Wrapper::getCopyright, ID3Wrapper::setCopyright);
        addField(grid, "extendedTagEditor.bpm", w -> w.getId3v2Tag() == null || w.getId3v2Tag().getBPM() < 0 ? null : String.valueOf(w.getId3v2Tag().getBPM()),
                (w, value) -> {
                    if (value.matches("\\d+")) {
                        w.getId3v2Tag().setBPM(Integer.parseInt(value));
                    }
                });
        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return false;
            }
            files.forEach(this::writeFields);
            return true;
        });
        return dialog.showAndWait();
    }

    private void addField(GridPane grid, String labelKey, Function<ID3Wrapper, String> getter, BiConsumer<ID3Wrapper, String> setter) {
        Field field = new Field(getter, setter);
        List<String> values = files.stream().map(field::value).distinct().toList();
        TextField textField = new TextField(values.size() == 1 ? values.get(0) : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
        int row = fields.size();
        grid.add(new Label(Controller.resourceBundle.getString(labelKey) + ":"), 0, row);
        grid.add(textField, 1, row);
        fields.put(textField, field);
    }

    /**
     * Writes each field that is not the placeholder and differs from the file's value; an empty
     * field is written as a NUL character, which clears the tag value.
     */
    private void writeFields(Mp3TableFile file) {
        boolean changed = false;
        for (Map.Entry<TextField, Field> entry : fields.entrySet()) {
            String text = entry.getKey().getText();
            if (text.equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS) || text.equals(entry.getValue().value(file))) {
                continue;
            }
            ID3Wrapper wrapper = file.getId3Wrapper();
            if (wrapper.getId3v1Tag() == null || wrapper.getId3v2Tag() == null) {
                file.setID3Wrapper(wrapper.getId3v1Tag() == null ? new ID3v1Tag() : wrapper.getId3v1Tag(),
                        wrapper.getId3v2Tag() == null ? new ID3v23Tag() : wrapper.getId3v2Tag());
            }
            entry.getValue().setter.accept(file.getId3Wrapper(), text.isEmpty() ? "\u0000" : text);
            changed = true;
        }
        if (changed) {
            logger.info("Extended tags changed for " + file.getFilename());
            file.setChanged();
        }
    }

    /**
     * Reads and writes one tag value of a file's ID3Wrapper.
     */
    private record Field(Function<ID3Wrapper, String> getter, BiConsumer<ID3Wrapper, String> setter) {
        String value(Mp3TableFile file) {
            return StringUtils.trimToEmpty(getter.apply(file.getId3Wrapper()));
        }
    }
}
