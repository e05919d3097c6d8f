package mp3tag.controls.wizard;

/**
 * One page of the program's {@link Wizard}.
 */
public class WizardPane extends org.controlsfx.dialog.WizardPane {
}
