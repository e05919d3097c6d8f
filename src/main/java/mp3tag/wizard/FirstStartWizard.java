/*
 * Shows a first-start tutorial: a language-choice alert, then a seven-page linear wizard of
 * screenshots, descriptions and links in the chosen language. The language callbacks replace
 * bundle and set currentLang, and every page reads both, so the choice has to come before any page
 * is built. Screenshots are loaded from the classpath by base name plus a language suffix, and
 * links point to language-specific site paths. The result holds the chosen language and whether
 * the user asked to see the wizard again.
 */
package mp3tag.wizard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.controls.wizard.Wizard;
import mp3tag.controls.wizard.WizardPane;
import mp3tag.dialogHandler.StaticAlertHandler;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("Duplicates")
public class FirstStartWizard {
    /**
     * Used as the fit width of the screenshots; the fit height is this value minus 100, i.e. 400.
     */
    public static final int DEFAULT_IMAGE_WIDTH = 500;
    public static final int DEFAULT_TEXT_BLOCK_WIDTH = 400;
    private ResourceBundle bundle = Controller.resourceBundle;
    private String currentLang;

    public FirstStartWizard() {
        // Registers the bundled font with JavaFX at size 10 so it can be used by family name. A
        // missing resource makes getResource return null, and this line then throws
        // NullPointerException.
        Font.loadFont(Wizard.class.getClassLoader().getResource("fxml/Pacifico.ttf").toExternalForm(), 10);
    }

    public DialogResponse showWizard() {
        final ButtonType german = new ButtonType("Deutsch");
        final ButtonType english = new ButtonType("English");
        // The title and prompt of this alert still come from the bundle taken from Controller,
        // since no language has been chosen yet.
        StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                bundle.getString("wizard.page1.title"),
                bundle.getString("wizard.page0.selectLanguage"),
                german,
                () -> {
                    bundle = ResourceBundle.getBundle("bundles.i18n_de", new Locale("de", "DE"));
                    currentLang = "de";
                },
                english,
                () -> {
                    bundle = ResourceBundle.getBundle("bundles.i18n_en", new Locale("en", "EN"));
                    currentLang = "en";
                    },
                false);


        // Receives whatever bundle the language callbacks left, so the wizard's own labels match
        // the chosen language.
        final Wizard wizard = new Wizard(bundle);

        // Page 1
        final WizardPane page1 = new WizardPane();
        page1.setHeaderText(bundle.getString("wizard.page1.title"));
        TextFlow page1TextFlow = new TextFlow(new Text(bundle.getString("wizard.page1.description")));
        page1TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);
        page1.setContent(page1TextFlow);

        // Page 2
        final WizardPane page2 = new WizardPane();
        page2.setHeaderText(bundle.getString("wizard.page2.title"));
        // Page 2 sets only a fit height, so its screenshot is scaled to 400 pixels high and the
        // width follows the ratio. For example, a 1000x600 image shows at about 667x400.
        final ImageView page2ImageView = new ImageView(getImage("overview"));
        page2ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH - 100);
        page2ImageView.setPreserveRatio(true);

        TextFlow page2TextFlow = new TextFlow(new Text(bundle.getString("wizard.page2.description")));
        page2TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        VBox page2VBox = new VBox(page2ImageView, page2TextFlow);
        page2VBox.setAlignment(Pos.CENTER_LEFT);
        page2.setContent(page2VBox);

        // Page 3
        final WizardPane page3 = new WizardPane();
        page3.setHeaderText(bundle.getString("wizard.page3.title"));
        final ImageView page3ImageView = new ImageView(getImage("menu"));
        // With both fit sizes set and the ratio preserved, the image scales to fit inside 500x400.
        // A 1000x600 image shows at 500x300, because the width limit is the tighter one.
        page3ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page3ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH - 100);
        page3ImageView.setPreserveRatio(true);
        TextFlow page3TextFlow = new TextFlow(new Text(bundle.getString("wizard.page3.description")));
        page3TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        HBox page3HBox = new HBox(page3ImageView, page3TextFlow);
        page3HBox.setAlignment(Pos.CENTER_LEFT);
        page3.setContent(page3HBox);


        // Page 4
        final WizardPane page4 = new WizardPane();
        page4.setHeaderText(bundle.getString("wizard.page4.title"));
        final ImageView page4ImageView = new ImageView(getImage("songtable"));
        page4ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page4ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH - 100);
        page4ImageView.setPreserveRatio(true);
        // The description, a link to the video page and a bold tip flow together as one paragraph
        // in the 400-pixel column.
        TextFlow page4TextFlow = new TextFlow(new Text(bundle.getString("wizard.page4.description")), createHyperlink("video"), createBoldText(bundle.getString("wizard.page4.tip")));
        page4TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        HBox page4HBox = new HBox(page4ImageView, page4TextFlow);
        page4HBox.setAlignment(Pos.CENTER_LEFT);
        page4.setContent(page4HBox);


        // Page 5
        final WizardPane page5 = new WizardPane();
        page5.setHeaderText(bundle.getString("wizard.page5.title"));
        final ImageView page5ImageView = new ImageView(getImage("leftblock"));
        page5ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page5ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH - 100);
        page5ImageView.setPreserveRatio(true);
        TextFlow page5TextFlow = new TextFlow(new Text(bundle.getString("wizard.page5.description")));
        page5TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        HBox page5HBox = new HBox(page5ImageView, page5TextFlow);
        page5HBox.setAlignment(Pos.CENTER_LEFT);
        page5.setContent(page5HBox);

        // Page 6
        final WizardPane page6 = new WizardPane();
        page6.setHeaderText(bundle.getString("wizard.page6.title"));
        final ImageView page6ImageView = new ImageView(getImage("settings"));
        page6ImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        page6ImageView.setFitHeight(DEFAULT_IMAGE_WIDTH - 100);
        page6ImageView.setPreserveRatio(true);
        TextFlow page6TextFlow = new TextFlow(new Text(bundle.getString("wizard.page6.description")));
        page6TextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        HBox page6HBox = new HBox(page6ImageView, page6TextFlow);
        page6HBox.setAlignment(Pos.CENTER_LEFT);
        page6.setContent(page6HBox);

        // last page
        final WizardPane pageLast = new WizardPane();
        pageLast.setHeaderText(bundle.getString("wizard.lastpage.title"));

        // The logo is loaded by its full path, so unlike the screenshots it has no language
        // suffix.
        final ImageView pageLastImageView = new ImageView(loadImage("/images/icon_logo.png"));
        pageLastImageView.setFitWidth(DEFAULT_IMAGE_WIDTH);
        pageLastImageView.setFitHeight(DEFAULT_IMAGE_WIDTH - 100);
        pageLastImageView.setPreserveRatio(true);
        // The "\n\n" Text puts a blank line between the support link and the donate text.
        TextFlow pageLastTextFlow = new TextFlow(new Text(bundle.getString("wizard.lastpage.description")), new Text(bundle.getString("wizard.lastpage.help")),  createHyperlink("support"), new Text("\n\n"), new Text(bundle.getString("wizard.lastpage.donate")), createHyperlink("donate"));
        pageLastTextFlow.setMaxWidth(DEFAULT_TEXT_BLOCK_WIDTH);

        HBox pageLastHBox = new HBox(pageLastImageView, pageLastTextFlow);
        pageLastHBox.setAlignment(Pos.CENTER_LEFT);
        pageLast.setContent(pageLastHBox);

        // Button: Show next time
        final ButtonType showNextTimeButtonType = new ButtonType(bundle.getString("wizard.button.showNextTime"), ButtonBar.ButtonData.APPLY);
        pageLast.getButtonTypes().add(showNextTimeButtonType);

        wizard.setFlow(new Wizard.LinearFlow(page1, page2, page3, page4, page5, page6, pageLast));
        // A one-element array lets the lambda below change the value, since captured locals must
        // be effectively final. Closing the wizard any other way, or with no result, leaves it
        // false.
        final boolean[] showNextTime = {false};

        wizard.showAndWait().ifPresent(result -> {
            if (result == ButtonType.FINISH) {
                showNextTime[0] = false;
            }

            if (result == showNextTimeButtonType) {
                showNextTime[0] = true;
            }
        });


        // currentLang holds the value set by the language callback that ran.
        return new DialogResponse(currentLang, showNextTime[0]);
    }

    private Node createBoldText(final String string) {
        final Text t = new Text(string);
        t.setStyle("-fx-font-weight: bold;");
        return t;
    }

    /**
     * Builds the per-language screenshot path; e.g. "overview" with language "de" gives
     * "/images/wizard/overview_de.jpg".
     */
    private Image getImage(final String filename) {
        return loadImage("/images/wizard/" + filename + "_" + currentLang + ".jpg");
    }

    @NotNull
    private Image loadImage(final String filename) {
        BufferedImage image = null;
        try {
            // A leading slash resolves from the classpath root. A missing file yields a null URL,
            // which ImageIO.read rejects with IllegalArgumentException; that is not caught here.
            // Read from the URL, ImageIO closes the stream it opens.
            image = ImageIO.read(getClass().getResource(filename));
        } catch (IOException e) {
            // A read error is only printed; image then stays null and is passed on to toFXImage.
            e.printStackTrace();
        }
        // Converts the AWT image to a JavaFX Image; the null second argument asks for a new
        // WritableImage.
        return SwingFXUtils.toFXImage(image, null);
    }

    private Hyperlink createHyperlink(final String urlEnding) {
        final String linkString = "https://tag-site.example/" + currentLang + "/" + urlEnding;
        final Hyperlink link = new Hyperlink(linkString);
        link.setOnAction(e -> Controller.openExternalWebsite(linkString));
        return link;
    }

    /**
     * An inner, non-static class, so each instance is tied to a FirstStartWizard. showWizard
     * creates it with the chosen language and the show-next-time flag, and both are fixed at
     * construction.
     */
    public class DialogResponse {
        private final String language;
        private final boolean showNextTime;

        public DialogResponse(final String language, final boolean showNextTime) {
            this.language = language;
            this.showNextTime = showNextTime;
        }

        public String getLanguage() {
            return language;
        }

        public boolean isShowNextTime() {
            return showNextTime;
        }
    }
}
