/*
 * A larger ButtonCrisp, 35 pixels outside with its path scaled to 28, showing the fixed SVG path
 * in PATH.
 */
package vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;

public class NewStageButton extends ButtonCrisp {

    private static final int SIZE = 35;
    private static final int SIZE_INTERNAL = 28;
    private static final String PATH = "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z";

    public NewStageButton() {
        super(PATH, SIZE, SIZE_INTERNAL);

    }
}
