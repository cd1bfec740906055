package vtl2.backend.ui_components.buttons.regularButtons.buttonCrisp;

public class ButtonClose extends ButtonCrisp {

    /**
     * SVG path data for a cross, drawn at the default crisp-button size.
     */
    private final static String PATH = "M6 4l6 6 6-6 2 2-6 6 6 6-2 2-6-6-6 6-2-2 6-6-6-6z";


    /**
     * The cross path is all this button adds to its superclass.
     */
    public ButtonClose() {
        super(PATH);
    }
}
