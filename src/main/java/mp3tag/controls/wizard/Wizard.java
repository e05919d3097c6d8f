package mp3tag.controls.wizard;

import java.util.ResourceBundle;

/**
 * The program's wizard: a ControlsFX Wizard titled from the given bundle.
 */
public class Wizard extends org.controlsfx.dialog.Wizard {

    public Wizard(ResourceBundle bundle) {
        super(null, bundle.getString("wizard.title"));
    }
}
