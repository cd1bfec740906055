/*
 * A default-sized ButtonCrisp showing the fixed SVG path in PATH.
 */
package vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;

public class ButtonAddContent extends ButtonCrisp {

    private final static String PATH = "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z";


    public ButtonAddContent() {
        super(PATH);
    }
}
