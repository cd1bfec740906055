/*
 * Formats a double as a plain decimal string with exactly the requested number of significant
 * digits, rounding half up and padding with zeros.
 */
package vtl2.backend.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class VTLUtilsRound {

    public static String setSignificantDigits(double value, int significantDigits){
        if (significantDigits < 0) throw new IllegalArgumentException();
        if (Double.isNaN(value)||Double.isInfinite(value))
            return String.valueOf(value);

            // Create a decimal object
        BigDecimal bd = new BigDecimal(value, MathContext.DECIMAL64);

        // A MathContext precision of zero means unlimited, so zero digits leaves the value
        // unrounded.
        bd = bd.round(new MathContext(significantDigits, RoundingMode.HALF_UP));

        int precision = bd.precision();

        // Pads short results with zeros, so 0.5 with three digits becomes 0.500.
        if (precision < significantDigits)
            bd = bd.setScale(bd.scale() + (significantDigits - precision));

        return bd.toPlainString();

    }

}
