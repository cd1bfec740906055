/*
 * A MenuButtonCrisp showing the fixed SVG path in PATH at the default size.
 */
package vtl2.backend.ui_components.buttons.regularButtons.menuButtonCrisp;

public class MenuButtonAddContent extends MenuButtonCrisp {

    private final static String PATH = "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z";


    public MenuButtonAddContent() {
        super(PATH);
    }
}
