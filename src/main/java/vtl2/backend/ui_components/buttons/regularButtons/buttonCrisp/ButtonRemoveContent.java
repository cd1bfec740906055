/*
 * A default-sized ButtonCrisp showing the fixed SVG path in PATH.
 */
package vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;

public class ButtonRemoveContent extends ButtonCrisp {

    private final static String PATH = "M19 13H5v-2h14v2z";


    public ButtonRemoveContent() {
        super(PATH);
    }
}
