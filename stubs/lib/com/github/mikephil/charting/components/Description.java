// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.components;

/** MPAndroidChart stand-in: the text a chart draws in a corner (none is drawn when null). */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
