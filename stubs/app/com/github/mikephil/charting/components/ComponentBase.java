// Stand-in for MPAndroidChart's ComponentBase: the shared text settings of the stand-in chart components.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;
    private float textSize = 10f;
    private int textColor = Color.LTGRAY;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        // Unlike MPAndroidChart, which clamps the size to 6–24 and stores it in pixels, this keeps
        // the value as given.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
