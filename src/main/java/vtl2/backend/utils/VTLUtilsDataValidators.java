/*
 * Static helpers that check numeric text typed into JavaFX text fields and list cells, and that
 * keep number properties and text fields in step. Each attachNumericalValidator variant builds a
 * change listener that first tests the text against a character pattern and puts the old text back
 * if the pattern rejects it. Otherwise the listener parses the text, colours the control green,
 * light yellow or coral against recommended and hard bounds, and in some variants reports the
 * verdict through a BooleanProperty. The listener runs once on the current text before it is
 * attached. checkLegality applies the same pattern, bound and sign rules to a plain string without
 * touching any control. The bindPropertyAndTextField variants share the private apply methods,
 * which commit the text through a Runnable on focus loss or Enter and write property changes back
 * into the field.
 */
package vtl2.backend.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.util.converter.NumberStringConverter;

import vtl2.backend.config.uiConfigWindowsBuilder.uiConfigInputControls.DataValidatorDefinition;
import vtl2.backend.ui_components.special.ToolTipVTL;
import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;

/**
 * Holds only static members; the int constants below are compared with values read from
 * DataValidatorDefinition and with the xOrY argument, so their numbers must match what callers and
 * definitions store.
 */
public class VTLUtilsDataValidators {

    /**
     * Passed as xOrY to the five-argument bindPropertyAndTextField to send the shift to
     * handleDrag's first offset, while the Y constant sends it to the second.
     */
    public  static final int BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE = 0;
    public  static final int BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE = 1;

    /**
     * Values of a definition's onlyPositives: 0 rejects zero and negatives, 1 rejects only
     * negatives, and 2 matches neither sign check, so it allows any sign.
     */
    public static final int STRICTLY_POSITIVES                  = 0;
    public static final int POSITIVES_INCLUDING_ZERO            = 1;
    public static final int POSITIVES_AND_NEGATIVES             = 2;

    /**
     * Values of numberCategory that select which character pattern a listener enforces; any other
     * number skips the pattern test entirely and leaves only parsing.
     */
    public static final int VALID_ONLY_INTEGERS         = 0;
    public static final int VALID_ONLY_NUMBERS          = 1;

    /**
     * Regex fragments for one or more decimal digits, one or more hex digits, and an exponent with
     * an optional sign.
     */
    static final String Digits     = "(\\p{Digit}+)";
    static final String HexDigits  = "(\\p{XDigit}+)";
    static final String Exp        = "[eE][+-]?(\\p{Digit}+)";


    /**
     * Attaches a listener to the text field in order to validate the entered value
     * Changes the color of the text field with respect to the validation of its value
     *
     * */
    public static void attachNumericalValidator( TextField obj, double recommendedMin, double recommendedMax, int numberCategory, boolean onlyPositives){

        // Only digits, minus signs and an e/E followed by digits are allowed, so an integer field
        // can still hold an exponent such as "1e3", but not a negative one, which would give a
        // fraction. The empty string matches too, and then fails to parse below.
        Pattern pattern_int = Pattern.compile("[\\d\\-]*([eE]\\d*)?");
        // Allows digits, minus, dot and e/E in any order and count, so "1.2.3" or "--1" pass this
        // test, fail Double.parseDouble and end in the catch with a coral background.
        Pattern pattern_num = Pattern.compile( "[\\d\\-\\.eE]*");



        // Restoring the old text fires this listener again with the old text as newValue; for
        // example, typing "5a" after "5" puts back "5" and colours it again.
        ChangeListener<String> listener = (observable, oldValue, newValue) -> {
            if ((!pattern_int.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_INTEGERS)
            || (!pattern_num.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_NUMBERS)) obj.setText(oldValue);
            else
                try{
                    // Example with a recommended range of 1 to 10: "12" gives 12.0, which is above
                    // 10, so the field turns light yellow but keeps the text.
                    double val = Double.parseDouble( obj.getText() );
                    // This test and the next one are complements for any parsed value, so exactly
                    // one of the two colours is set; "1e999" parses to Infinity and ends up
                    // yellow.
                    if ((val < recommendedMin) || (val > recommendedMax))
                        obj.setStyle("-fx-control-inner-background: lightgoldenrodyellow");      // Just a warning, not the correct val
                    if ((val >= recommendedMin) && (val <= recommendedMax))
                        obj.setStyle("-fx-control-inner-background: lightgreen");   // green color means ok
                    // A lone "-" matches the pattern, fails to parse and shows coral; typing "5"
                    // after it parses to -5, so the text is set back to "-".
                    if ((val<0)&&onlyPositives)
                    {
                        obj.setText(oldValue);
                    }
                } catch (Exception e) {
                    // Parse failure covers empty text, "-", "e" and misplaced signs; the text
                    // stays as typed so the user can keep editing.
                    obj.setStyle("-fx-control-inner-background: lightcoral");
                }
        };

        // Trigger listener now, and then every time the text value changes
        listener.changed(null,obj.getText(),obj.getText());
        obj.textProperty().addListener(listener);
    }

    /**
     * Like the five-argument variant, but with hard limits min and max. They are checked after the
     * recommended range, so a value outside them turns coral even when it lies inside the
     * recommended range.
     */
    public static void attachNumericalValidator( TextField obj, double recommendedMin, double recommendedMax, double min, double max, int numberCategory, boolean onlyPositives )
    {
        Pattern pattern_int = Pattern.compile("[\\d\\-]*([eE]\\d*)?");
        Pattern pattern_num = Pattern.compile( "[\\d\\-\\.eE]*");

        ChangeListener<String> listener = (observable, oldValue, newValue) -> {
            if ((!pattern_int.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_INTEGERS)
                || (!pattern_num.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_NUMBERS)) obj.setText(oldValue);
            else
            try{
                double val = Double.parseDouble( obj.getText() );
                if ((val < recommendedMin) || (val > recommendedMax))
                    obj.setStyle("-fx-control-inner-background: lightgoldenrodyellow");      // Just a warning, not the correct val
                if ((val >= recommendedMin) && (val <= recommendedMax))
                    obj.setStyle("-fx-control-inner-background: lightgreen");   // green color means ok
                if ((val < min) || (val > max))
                    obj.setStyle("-fx-control-inner-background: lightcoral");
                // Unlike the DataValidatorDefinition variants, a negative value here puts the old
                // text back instead of only colouring the field.
                if ((val<0)&&onlyPositives)
                {
                    obj.setText(oldValue);
                }
            } catch (Exception e) {
                obj.setStyle("-fx-control-inner-background: lightcoral");
            }
        };
        // Trigger listener now, and then every time the text value changes
        listener.changed(null,obj.getText(),obj.getText());
        obj.textProperty().addListener(listener);

    }

    /**
     * Dispatches on array length: two entries are the recommended min and max, four add the hard
     * min and max; any other length attaches no validator at all.
     */
    public static void attachNumericalValidator( TextField obj, double[] restrictions, int numberCategory, boolean onlyPositives )
    {
        if (restrictions.length==2) attachNumericalValidator( obj, restrictions[0],  restrictions[1], numberCategory,onlyPositives);
        if (restrictions.length==4) attachNumericalValidator( obj, restrictions[0],  restrictions[1], restrictions[2],  restrictions[3], numberCategory,onlyPositives);
    }

    /**
     *
     * Attaches a listener to a TextField to validate its content
     * Sets a tip of the control value
     *
     * @param obj
     *      The TextField to attach the listener and install the tooltip
     * @param dataValidatorDefinition
     *      The data validator definition
     * @param booleanProperty
     *      The BooleanProperty to indicate whether the value is valid or not
     */
    public static void attachNumericalValidator(TextField obj, DataValidatorDefinition dataValidatorDefinition, BooleanProperty booleanProperty){
        Pattern pattern_int = Pattern.compile("[\\d\\-]*([eE]\\d*)?");
        Pattern pattern_num = Pattern.compile( "[\\d\\-\\.eE]*");

        ToolTipVTL.install( obj, dataValidatorDefinition.tooltip );

        // bounds must hold at least four entries in the order recommended min, recommended max,
        // hard min, hard max; a shorter array throws ArrayIndexOutOfBoundsException here, before
        // any tooltip-less listener is attached.
        double recommendedMin = dataValidatorDefinition.bounds[0];
        double recommendedMax = dataValidatorDefinition.bounds[1];
        double min = dataValidatorDefinition.bounds[2];
        double max = dataValidatorDefinition.bounds[3];
        int numberCategory = dataValidatorDefinition.numberCategory;
        // onlyPositives here is an int compared with STRICTLY_POSITIVES and
        // POSITIVES_INCLUDING_ZERO, not the boolean flag of the first two variants.
        int onlyPositives = dataValidatorDefinition.onlyPositives;

        // Set listener
        ChangeListener<String> listener = (observable, oldValue, newValue) -> {
            if ((!pattern_int.matcher( newValue ).matches()&&numberCategory== VALID_ONLY_INTEGERS)
                    || (!pattern_num.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_NUMBERS)) obj.setText(oldValue);
            else
                try{
                    double val = Double.parseDouble( obj.getText() );
                    // The checks run in sequence, and each may overwrite the colour and flag set
                    // before it, so the last check that applies wins: the recommended-range checks
                    // set true, and the hard bounds and sign rules can only turn it to false.
                    if ((val < recommendedMin) || (val > recommendedMax)) {
                        obj.setStyle("-fx-control-inner-background: lightgoldenrodyellow");    // Just a warning, not the correct val
                        booleanProperty.set( true );
                    }
                    if ((val >= recommendedMin) && (val <= recommendedMax)) {
                        obj.setStyle("-fx-control-inner-background: lightgreen");   // green color means ok
                        booleanProperty.set( true );
                    }
                    // A hard min or max equal to exactly 12345 turns off that side's check.
                    // Example: bounds {1, 10, 0, 100} and "150" give yellow and true from the
                    // recommended check, then coral and false because 150 is above 100.
                    if ((val < min)&&(min!=12345)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                    if ((val > max)&&(max!=12345)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                    // For STRICTLY_POSITIVES, 0 is rejected as well. The next check rejects
                    // negatives for both positive categories.
                    if ((val <= 0)&&(onlyPositives==STRICTLY_POSITIVES)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                    // With onlyPositives 1, "0" passes here and stays green if 0 lies within the
                    // recommended range; with 0 the previous check has already made it coral.
                    if ((val < 0)&&((onlyPositives==STRICTLY_POSITIVES)||onlyPositives==POSITIVES_INCLUDING_ZERO)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                } catch (Exception e) {
                    // Unparseable text is marked invalid but not restored, so booleanProperty
                    // being false is how callers learn the field cannot be used yet.
                    obj.setStyle("-fx-control-inner-background: lightcoral");
                    booleanProperty.set( false );
                }
        };

        // Trigger listener now, and then every time the text value changes
        listener.changed(null,obj.getText(),obj.getText());
        obj.textProperty().addListener(listener);
    }

    public static void attachNumericalValidator(TextField obj, DataValidatorDefinition dataValidatorDefinition, BooleanProperty booleanProperty, BooleanProperty secondaryBooleanProperty){
        Pattern pattern_int = Pattern.compile("[\\d\\-]*([eE]\\d*)?");
        Pattern pattern_num = Pattern.compile( "[\\d\\-\\.eE]*");

        ToolTipVTL.install( obj, dataValidatorDefinition.tooltip );

        double recommendedMin = dataValidatorDefinition.bounds[0];
        double recommendedMax = dataValidatorDefinition.bounds[1];
        double min = dataValidatorDefinition.bounds[2];
        double max = dataValidatorDefinition.bounds[3];
        int numberCategory = dataValidatorDefinition.numberCategory;
        int onlyPositives = dataValidatorDefinition.onlyPositives;

        // Set listener
        ChangeListener<String> listener = (observable, oldValue, newValue) -> {
            if ((!pattern_int.matcher( newValue ).matches()&&numberCategory== VALID_ONLY_INTEGERS)
                    || (!pattern_num.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_NUMBERS)) obj.setText(oldValue);
            else
                try{
                    // While secondaryBooleanProperty is false, text that passes the pattern is
                    // painted coral without being parsed, and booleanProperty keeps whatever value
                    // it last had.
                    if (secondaryBooleanProperty.get()) {
                        double val = Double.parseDouble( obj.getText() );
                        if ((val < recommendedMin) || (val > recommendedMax)) {
                            obj.setStyle("-fx-control-inner-background: lightgoldenrodyellow");    // Just a warning, not the correct val
                            booleanProperty.set( true );
                        }
                        if ((val >= recommendedMin) && (val <= recommendedMax)) {
                            obj.setStyle("-fx-control-inner-background: lightgreen");   // green color means ok
                            booleanProperty.set( true );
                        }
                        if ((val < min)&&(min!=12345)){
                            obj.setStyle("-fx-control-inner-background: lightcoral");
                            booleanProperty.set( false );
                        }
                        if ((val > max)&&(max!=12345)){
                            obj.setStyle("-fx-control-inner-background: lightcoral");
                            booleanProperty.set( false );
                        }
                        if ((val <= 0)&&(onlyPositives==STRICTLY_POSITIVES)){
                            obj.setStyle("-fx-control-inner-background: lightcoral");
                            booleanProperty.set( false );
                        }
                        if ((val < 0)&&((onlyPositives== STRICTLY_POSITIVES)||onlyPositives==POSITIVES_INCLUDING_ZERO)){
                            obj.setStyle("-fx-control-inner-background: lightcoral");
                            booleanProperty.set( false );
                        }
                    } else {
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                    }

                } catch (Exception e) {
                    obj.setStyle("-fx-control-inner-background: lightcoral");
                    booleanProperty.set( false );
                }
        };

        // Trigger listener now, and then every time the text value changes
        listener.changed(null,obj.getText(),obj.getText());
        obj.textProperty().addListener(listener);
        // Runs the listener again with the current text as both old and new value whenever the
        // gate changes, so the colour and flag follow the gate without any edit; the null
        // observable is never read by the listener.
        secondaryBooleanProperty.addListener((observable, oldValue, newValue) -> {
            listener.changed(null, obj.getText(), obj.getText());
        });
    }

    /**
     * Applies the rules of the TextField variant to a list cell by listening to the cell's text
     * property; a rejected character restores the cell's old text through setText.
     */
    public static void attachNumericalValidator(TextFieldListCell<String> obj, DataValidatorDefinition dataValidatorDefinition, BooleanProperty booleanProperty){
        Pattern pattern_int = Pattern.compile("[\\d\\-]*([eE]\\d*)?");
        Pattern pattern_num = Pattern.compile( "[\\d\\-\\.eE]*");

        ToolTipVTL.install( obj, dataValidatorDefinition.tooltip );

        double recommendedMin = dataValidatorDefinition.bounds[0];
        double recommendedMax = dataValidatorDefinition.bounds[1];
        double min = dataValidatorDefinition.bounds[2];
        double max = dataValidatorDefinition.bounds[3];
        int numberCategory = dataValidatorDefinition.numberCategory;
        int onlyPositives = dataValidatorDefinition.onlyPositives;

        // Set listener
        ChangeListener<String> listener = (observable, oldValue, newValue) -> {
            if ((!pattern_int.matcher( newValue ).matches()&&numberCategory== VALID_ONLY_INTEGERS)
                    || (!pattern_num.matcher( newValue ).matches()&&numberCategory==VALID_ONLY_NUMBERS)) obj.setText(oldValue);
            else
                try{
                    double val = Double.parseDouble( obj.getText() );
                    if ((val < recommendedMin) || (val > recommendedMax)) {
                        obj.setStyle("-fx-control-inner-background: lightgoldenrodyellow");    // Just a warning, not the correct val
                        booleanProperty.set( true );
                    }
                    if ((val >= recommendedMin) && (val <= recommendedMax)) {
                        obj.setStyle("-fx-control-inner-background: lightgreen");   // green color means ok
                        booleanProperty.set( true );
                    }
                    if ((val < min)&&(min!=12345)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                    if ((val > max)&&(max!=12345)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                    if ((val <= 0)&&(onlyPositives==STRICTLY_POSITIVES)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                    if ((val < 0)&&((onlyPositives==STRICTLY_POSITIVES)||onlyPositives==POSITIVES_INCLUDING_ZERO)){
                        obj.setStyle("-fx-control-inner-background: lightcoral");
                        booleanProperty.set( false );
                    }
                } catch (Exception e) {
                    obj.setStyle("-fx-control-inner-background: lightcoral");
                    booleanProperty.set( false );
                }
        };

        // Trigger listener now, and then every time the text value changes
        listener.changed(null,obj.getText(),obj.getText());
        obj.textProperty().addListener(listener);
    }

    /**
     * Checks if a given string is a valid number, with respect to the specified bounds and the numberCategory
     *
     * */
    public static boolean checkLegality( String valString, DataValidatorDefinition dataValidatorDefinition){

        // Applies the same pattern, bound and sign rules as the DataValidatorDefinition listeners
        // to a plain string and returns the verdict instead of colouring a control; a string the
        // pattern rejects gives false instead of being restored.
        Pattern pattern_int = Pattern.compile("[\\d\\-]*([eE]\\d*)?");
        Pattern pattern_num = Pattern.compile( "[\\d\\-\\.eE]*");

        double recommendedMin = dataValidatorDefinition.bounds[0];
        double recommendedMax = dataValidatorDefinition.bounds[1];
        double min = dataValidatorDefinition.bounds[2];
        double max = dataValidatorDefinition.bounds[3];
        int numberCategory = dataValidatorDefinition.numberCategory;
        int onlyPositives = dataValidatorDefinition.onlyPositives;
        boolean bool = false;

        try{
            // Parsing comes first, so unparseable input goes to the catch and gives false; text
            // that parses but breaks the pattern, such as "NaN", "Infinity", or "2.5" for
            // integers, is stopped by the pattern test next.
            double val  = Double.parseDouble(valString);

            if ((!pattern_int.matcher( valString ).matches()&&numberCategory== VALID_ONLY_INTEGERS)
                    || (!pattern_num.matcher( valString ).matches()&&numberCategory==VALID_ONLY_NUMBERS)){
                        return false;
            }

            // Any value other than NaN lies either inside or outside the recommended range, so
            // these two tests together set bool to true; only the hard bounds and sign rules below
            // can turn it back to false.
            if ((val < recommendedMin) || (val > recommendedMax)) {
                bool = true;
            }
            if ((val >= recommendedMin) && (val <= recommendedMax)) {
                bool = true;
            }
            // Example: bounds {1, 10, 12345, 50}, onlyPositives 2 and "-3": the min check is
            // skipped because min is 12345, -3 does not exceed 50, and the result is true.
            if ((val < min)&&(min!=12345)){
                bool = false;
            }
            if ((val > max)&&(max!=12345)){
                bool = false;
            }
            if ((val <= 0)&&(onlyPositives==STRICTLY_POSITIVES)){
                bool = false;
            }
            if ((val < 0)&&((onlyPositives==STRICTLY_POSITIVES)||onlyPositives==POSITIVES_INCLUDING_ZERO)){
                bool = false;
            }
        } catch (Exception e) {
            bool = false;
        }
        return bool;
    }



//    Given a TextField with a restricted number values may insert, make that the value reflected by the DoubleProperty is the most recent value in TextField.
    public static void bindPropertyAndTextField (DoubleProperty doubleProperty, TextField textField) {

        // Commit step run by apply on focus loss or Enter; text that does not parse leaves the
        // property unchanged, and since the field is rewritten only on a property change, the
        // invalid text stays as typed.
        Runnable r = () -> {
            try {
                doubleProperty.set(Double.parseDouble(textField.getText()));
            } catch (NumberFormatException e) {
                // not a valid value...
            }
        };
        apply(textField, doubleProperty, r);
    }

// Given a TextField with a restricted number values may insert, make that the value reflected by the IntegerProperty is the most recent value in TextField.
    public static void bindPropertyAndTextField (IntegerProperty integerProperty, TextField textField) {

        Runnable r = () -> {
            try {
                // Integer.parseInt rejects decimals, exponents and values beyond int range, such
                // as "3.0" or "2147483648", which leaves the property as it was.
                integerProperty.set(Integer.parseInt(textField.getText()));
            } catch (NumberFormatException e) {
                // not a valid value...
            }
        };
        apply(textField, integerProperty, r);
    }

    /**
     * Does not write the property: it converts the difference between the typed value and the
     * property's current value into pixels at the builder's zoom and passes it to handleDrag on
     * the x or y axis.
     */
    public static void bindPropertyAndTextField (DoubleProperty doubleProperty, TextField textField, ExperimentBuilder experimentBuilder, int xOrY, int action) {

        Runnable r = () -> {
            double oldValue,newValue,shift;

            oldValue    = doubleProperty.doubleValue();
            try {
                newValue    = Double.parseDouble(textField.getText());
            } catch (NumberFormatException e) {
                // not a valid value: nothing is shifted
                return;
            }
            // Example: a property of 2.0 and typed "2.5" give a shift of 0.5, which
            // convertMetersToPixels turns into pixels before the drag; an xOrY other than the two
            // constants moves nothing.
            shift       = newValue-oldValue;

            if (xOrY==BIND_PROPERTY_AND_TEXT_FIELD_X_VALUE)
                experimentBuilder.handleDrag(VTLUtilsLengthConverter.convertMetersToPixels(shift,experimentBuilder.zoomProperty()),0,action,false);
            if (xOrY==BIND_PROPERTY_AND_TEXT_FIELD_Y_VALUE)
                experimentBuilder.handleDrag(0,VTLUtilsLengthConverter.convertMetersToPixels(shift,experimentBuilder.zoomProperty()),action,false);

        };
        // The property listener installed by apply rewrites the field only when the property
        // changes, so the typed text stays visible until something updates the property.
        apply(textField, doubleProperty, r);
    }

    /**
     * Fills the field from the property, runs r when the field loses focus or Enter is pressed,
     * and rounds every property change and mirrors it back into the field.
     */
    private static void apply(TextField textField, DoubleProperty doubleProperty, Runnable r) {
        textField.setText(String.valueOf(doubleProperty.get()));
        textField.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            // oldPropertyValue being true means the field was focused and is now losing focus;
            // gaining focus does nothing.
            if (oldPropertyValue) {
                // The caret is saved and restored because r may change the property, whose
                // listener replaces the whole text and would otherwise move the caret.
                int position = textField.getCaretPosition();
                r.run();
                textField.positionCaret(position);
            }
        });
        // setOnKeyPressed replaces any key-pressed handler already set on the field, so a handler
        // installed earlier through the same setter is lost.
        textField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                int position = textField.getCaretPosition();
                r.run();
                textField.positionCaret(position);
            }
        });

        doubleProperty.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            // Rounds to at most eight fraction digits, so 0.123456789 becomes 0.12345679;
            // Locale.ENGLISH fixes the decimal point so Double.parseDouble can read the formatted
            // string.
            double newValueRounded =Double.parseDouble(new DecimalFormat("0.000000##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(newValue));
            // Pattern "0" with up to 340 fraction digits prints the rounded value without exponent
            // notation or trailing zeros, so 1.0E-5 becomes "0.00001" and 2.0 becomes "2".
            DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            df.setMaximumFractionDigits(340);
            textField.setText(df.format(newValueRounded));
            // Writing the rounded value back fires this listener once more when rounding changed
            // it; rounding an already rounded value gives the same number, so the property sees no
            // further change and the listener stops firing.
            doubleProperty.set(newValueRounded);
        });
    }

    /**
     * Integer counterpart of the double apply, without rounding; the listener below writes
     * property changes using the pattern "#", so no grouping separators or fraction digits appear,
     * and 12000 shows as "12000".
     */
    private static void apply(TextField textField, IntegerProperty integerProperty, Runnable r) {
        textField.setText(String.valueOf(integerProperty.get()));
        textField.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            if (oldPropertyValue) {
                int position = textField.getCaretPosition();
                r.run();
                textField.positionCaret(position);
            }
        });
        textField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                int position = textField.getCaretPosition();
                r.run();
                textField.positionCaret(position);
            }
        });

        integerProperty.addListener((observable, oldValue, newValue) -> {
            textField.setText(new NumberStringConverter(new DecimalFormat("#")).toString(newValue));
        });
    }

    /**
     * Accepts only what Integer.parseInt does, an optional sign and digits within int range; null,
     * empty text, spaces or "1.0" give false.
     */
    public static boolean isInteger( String input )
    {
        try
        {
            Integer.parseInt( input );
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Accepts anything Double.parseDouble does, which includes surrounding whitespace, "NaN",
     * "Infinity", hex forms and a trailing d or f; null gives false through the catch.
     */
    public static boolean isDouble( String input )
    {
        try
        {
           Double.parseDouble( input );
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }



}
