// Stand-in for MPAndroidChart's Legend: a small working replacement with only the members this app calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    /** Only the LINE form exists here, and it is what the stand-in chart draws. */
    public void setForm(LegendForm form) {
    }
}
