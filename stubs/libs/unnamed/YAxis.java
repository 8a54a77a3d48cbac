// Stand-in for MPAndroidChart's YAxis: the value axis on the left or right side of the chart.
package unnamed;

public class YAxis extends AxisBase {
}
