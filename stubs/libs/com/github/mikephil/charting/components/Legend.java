// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components): the key of the
// data sets. The stand-in charts draw no legend; every caller switches it off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
