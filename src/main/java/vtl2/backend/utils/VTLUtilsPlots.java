/*
 * Picks rounded axis limits and a power-of-ten tick spacing for a numeric line chart, and applies
 * them to its axes in place of auto-ranging. formatLineChart scans the first series for its x and
 * y extremes and passes each pair to getAxisRangeBordered. It then writes the returned bounds and
 * tick onto the NumberAxis instances, and can pin the lower bound at zero.
 */
package vtl2.backend.utils;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

import static java.lang.Math.*;

public class VTLUtilsPlots {

    /**
     * Returns {lower bound, upper bound, tick} with one extra tick of margin on each side; for
     * 3..47 the tick is 10^round(log10(4.4)) = 10, giving -10..60.
     */
    public static double[] getAxisRangeBordered(double min_val, double max_val){
        // Equal extremes are widened slightly so the spread is nonzero. For example, 5..5 becomes
        // 4.9999..5.0001 and, through the first branch below, yields 3..7 with tick 1.
        if (abs(min_val-max_val) < 0.0001) {
            min_val -= 0.0001;
            max_val += 0.0001;
        }

        double num_dec_places;
        double sizeDiff = round(log10(max_val-min_val));
        double sizeMax = round(log10(max_val));
        double sizeMin = round(log10(min_val));
        // When the spread's rounded order of magnitude is below a hundredth of the smaller
        // value's, the tick follows the size of the values instead. For example, 1000..1001 gives
        // tick 100 and range 900..1200.
        if (sizeDiff < min(sizeMax, sizeMin) / 100) {
            num_dec_places = max(round(log10(min_val/10)), round(log10(max_val/10)));
        } else {
            num_dec_places = round(log10((max_val-min_val)/10));
        }

        double tick = pow(10, num_dec_places);
        double axis_min_round = tick * floor(min_val / tick) - tick;
        double axis_max_round = tick * ceil(max_val / tick) + tick;

        return new double[]{axis_min_round, axis_max_round, tick};
    }

    public static void formatLineChart(LineChart<Number, Number> chart, boolean formatXAxis, boolean formatYAxis,
                                       boolean forceZeroX, boolean forceZeroY){
        // The chart must hold at least one series. Only the first series is measured, and each X
        // and Y value is cast to double.
        XYChart.Series<Number, Number> series = chart.getData().get(0);
        double xMin = 1e6;
        double xMax = -1e6;
        double yMin = 1e6;
        double yMax = -1e6;
        XYChart.Data<Number, Number> data;
        for (int n = 0; n < series.getData().size(); n++) {
            data = series.getData().get(n);
            xMin = min(xMin, (double) data.getXValue());
            xMax = max(xMax, (double) data.getXValue());
            yMin = min(yMin, (double) data.getYValue());
            yMax = max(yMax, (double) data.getYValue());
        }

        double[] axisRange;

        if (formatXAxis) {
            axisRange = getAxisRangeBordered(xMin, xMax);
            chart.getXAxis().setAutoRanging(false);
            // Forcing zero replaces only the lower bound; the upper bound and the tick still come
            // from the data.
            if (forceZeroX) {
                ((NumberAxis) chart.getXAxis()).setLowerBound(0);
            } else {
                ((NumberAxis) chart.getXAxis()).setLowerBound(axisRange[0]);
            }
            ((NumberAxis) chart.getXAxis()).setUpperBound(axisRange[1]);
            ((NumberAxis) chart.getXAxis()).setTickUnit(axisRange[2]);
            ((NumberAxis) chart.getXAxis()).setMinorTickCount(9);
        }

        if (formatYAxis) {
            axisRange = getAxisRangeBordered(yMin, yMax);
            chart.getYAxis().setAutoRanging(false);
            if (forceZeroY) {
                ((NumberAxis) chart.getYAxis()).setLowerBound(0);
            } else {
                ((NumberAxis) chart.getYAxis()).setLowerBound(axisRange[0]);
            }
            ((NumberAxis) chart.getYAxis()).setUpperBound(axisRange[1]);
            ((NumberAxis) chart.getYAxis()).setTickUnit(axisRange[2]);
            ((NumberAxis) chart.getYAxis()).setMinorTickCount(9);
        }
    }
}
