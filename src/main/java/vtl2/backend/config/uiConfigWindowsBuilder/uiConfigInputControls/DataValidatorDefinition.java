package vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls;

import vtl2.backend.ui_components.special.ToolTipVTL;

/**
 * Class containing the basic definition of a data validator
 */
public class DataValidatorDefinition {

    /**
     * The four bound values of the validator
     */
    public double[] bounds;



    /**
     * Shown to the user for this input; the validator definitions in UIConfigDataValidators
     * build it from lines of text joined by the platform line separator.
     */
    public ToolTipVTL tooltip;

    /**
     * Used values are 0, 1 and 2. The ranges given for each value suggest 0 for strictly positive,
     * 1 for zero or more, and 2 for any sign.
     */
    public int onlyPositives;

    /**
     * Only 0 or 1 are used. Integer entries such as reservoir size and particles per mole pass 0
     * but keep double bounds.
     */
    public int numberCategory;


    /**
     *
     * @param bounds the four bound values of the validator
     * @param tooltip the tool tip
     * @param onlyPositives restriction on the sign of the value
     * @param numberCategory 0 for int, 1 for double
     */
    public DataValidatorDefinition(double[] bounds, ToolTipVTL tooltip, int onlyPositives, int numberCategory) {
        // The array is kept by reference, so changing an element later also changes this
        // validator. Every definition in UIConfigDataValidators passes four values.
        this.bounds = bounds;
        this.tooltip = tooltip;
        this.onlyPositives = onlyPositives;
        this.numberCategory = numberCategory;
    }

}
