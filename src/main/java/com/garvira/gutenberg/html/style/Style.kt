/*
 * Holds the reading style as plain values and renders it into a CSS string for the content. create
 * gives the defaults. build returns a new Style with the chosen values replaced and the rest kept.
 * toCss writes body, th and table rules from the fields and turns each inset fraction into a
 * percentage margin.
 */
package com.garvira.gutenberg.html.style

/**
 * The look of rendered content: page insets (fractions of the page width), fonts, spacing and
 * colours, as CSS values. [create] gives the stock style; [build] returns a copy with the given
 * values.
 */
data class Style(
    val insetLeft: Double = 0.0,
    val insetRight: Double = 0.0,
    val insetTop: Double = 0.0,
    val insetBottom: Double = 0.0,
    val fontFamilies: String = "serif",
    val fontFamily: String = "serif",
    val fontSize: String = "100%",
    val textAlign: String = "left",
    val lineHeight: String = "1.5em",
    val tableHeaderBackgroundColor: String = "rgba(0,0,0,0)",
    val tableBorderColor: String = "rgba(0,0,0,1)",
    val iconTint: String = "rgba(0,0,0,1)",
    val wordSpacing: String = "normal",
    val letterSpacing: String = "normal",
    val useImportantDirectives: Boolean = false,
) {

    /**
     * Each parameter defaults to the current value, so build(fontSize = "120%") changes only the
     * font size and leaves this instance untouched.
     */
    fun build(
        insetLeft: Double = this.insetLeft,
        insetRight: Double = this.insetRight,
        insetTop: Double = this.insetTop,
        insetBottom: Double = this.insetBottom,
        fontFamilies: String = this.fontFamilies,
        fontFamily: String = this.fontFamily,
        fontSize: String = this.fontSize,
        textAlign: String = this.textAlign,
        lineHeight: String = this.lineHeight,
        tableHeaderBackgroundColor: String = this.tableHeaderBackgroundColor,
        tableBorderColor: String = this.tableBorderColor,
        iconTint: String = this.iconTint,
        wordSpacing: String = this.wordSpacing,
        letterSpacing: String = this.letterSpacing,
        useImportantDirectives: Boolean = this.useImportantDirectives,
    ): Style = Style(
        insetLeft, insetRight, insetTop, insetBottom, fontFamilies, fontFamily, fontSize, textAlign,
        lineHeight, tableHeaderBackgroundColor, tableBorderColor, iconTint, wordSpacing,
        letterSpacing, useImportantDirectives
    )

    /** The style sheet for the content; with useImportantDirectives each rule wins over the book's own. */
    fun toCss(): String {
        // The suffix goes only on the body's font, alignment, line-height and spacing
        // declarations; the margins and the th and table rules never get it.
        val important = if (useImportantDirectives) " !important" else ""
        // Insets are multiplied by 100 and written as percent margins, so insetLeft 0.25 becomes
        // margin-left:25.0%. CSS resolves percentage margins against the containing block's width,
        // top and bottom included.
        return "body{font-family:$fontFamilies$important;font-size:$fontSize$important;" +
            "text-align:$textAlign$important;line-height:$lineHeight$important;" +
            "word-spacing:$wordSpacing$important;letter-spacing:$letterSpacing$important;" +
            "margin-left:${insetLeft * 100}%;margin-right:${insetRight * 100}%;" +
            "margin-top:${insetTop * 100}%;margin-bottom:${insetBottom * 100}%}" +
            "th{background-color:$tableHeaderBackgroundColor}" +
            "table,th,td{border-color:$tableBorderColor}"
    }

    companion object {
        /**
         * Same as the no-argument constructor: zero insets, serif, 100%, left-aligned, 1.5em line
         * height.
         */
        fun create(): Style = Style()
    }
}
