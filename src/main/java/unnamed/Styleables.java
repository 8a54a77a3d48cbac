package unnamed;

/** BatteryView's attributes; the index order is the declaration order: color, mode, power. */
public class Styleables {
    public static class Attrs {
        public static final int[] Battery = com.brarilor.app.air.R.styleable.Battery;
    }
}
