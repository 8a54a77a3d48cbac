// Stand-in for the Digits SDK's resources: its default invite theme, here a platform theme.
package com.digits.sdk.android;

public final class DigitsResources {
    public static final class style {
        public static final int Digits_default = android.R.style.Theme_Material_Light;
    }
}
