package unnamed;

/** GroupButton's attributes; the index order is the declaration order: textColor, items. */
public class StyleAttrs {
    public static class Styleable {
        public static final int[] GroupButton = com.brarilor.app.air.R.styleable.GroupButton;
    }
}
