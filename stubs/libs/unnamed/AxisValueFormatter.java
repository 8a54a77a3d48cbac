// Stand-in for MPAndroidChart's axis value formatter: turns an axis position into its label.
package unnamed;

public interface AxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
