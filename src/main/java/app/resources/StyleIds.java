/*
 * Collects style resource ids under the names the code uses, and each field keeps the R.style
 * spelling exactly. R writes the dots in a style name as underscores, so Theme_Garvira may be
 * declared as Theme.Garvira in the style files. The class has only these constant fields, copied
 * from R when the class is initialised.
 */
package app.resources;

import com.garvira.android.R;

/** The app's style resources under the names the code uses; each field is the R.style of the same name. */
public final class StyleIds {
    public static final int Theme_Garvira = R.style.Theme_Garvira;
    /**
     * Many text appearances and buttons come in Dark and Light pairs that are separate styles, so
     * editing one leaves its partner unchanged.
     */
    public static final int TextAppearance_Book_H2_Dark = R.style.TextAppearance_Book_H2_Dark;
    public static final int TextAppearance_Book_H2_Light = R.style.TextAppearance_Book_H2_Light;
    /**
     * CellDetails, LabelSmall and LabelSmallCaps have a single style each, unlike the Dark and
     * Light appearances around them.
     */
    public static final int TextAppearance_Color_CellDetails = R.style.TextAppearance_Color_CellDetails;
    public static final int TextAppearance_Color_CellMain_Dark = R.style.TextAppearance_Color_CellMain_Dark;
    public static final int TextAppearance_Color_CellMain_Light = R.style.TextAppearance_Color_CellMain_Light;
    public static final int TextAppearance_Color_CellTitle_Dark = R.style.TextAppearance_Color_CellTitle_Dark;
    public static final int TextAppearance_Color_CellTitle_Light = R.style.TextAppearance_Color_CellTitle_Light;
    public static final int TextAppearance_Color_LabelBig_Dark = R.style.TextAppearance_Color_LabelBig_Dark;
    public static final int TextAppearance_Color_LabelBig_Light = R.style.TextAppearance_Color_LabelBig_Light;
    public static final int TextAppearance_Color_LabelSmall = R.style.TextAppearance_Color_LabelSmall;
    public static final int TextAppearance_Color_LabelSmallCaps = R.style.TextAppearance_Color_LabelSmallCaps;
    /**
     * defaultButton has no Dark or Light variant, while the larger, smaller and textual buttons
     * below each have both.
     */
    public static final int defaultButton = R.style.defaultButton;
    public static final int largerTextButtonDark = R.style.largerTextButtonDark;
    public static final int largerTextButtonLight = R.style.largerTextButtonLight;
    public static final int smallerTextButtonDark = R.style.smallerTextButtonDark;
    public static final int smallerTextButtonLight = R.style.smallerTextButtonLight;
    public static final int textualButtonDark = R.style.textualButtonDark;
    public static final int textualButtonLight = R.style.textualButtonLight;
    public static final int defaultTitleTextAppearance = R.style.defaultTitleTextAppearance;
    public static final int guide_pencilTestOutlineHeaderMono = R.style.guide_pencilTestOutlineHeaderMono;
    public static final int guide_pencilTestSubtext = R.style.guide_pencilTestSubtext;
    // reader
    public static final int highlightSelectorStyle = R.style.highlightSelectorStyle;
    // The generic components, extensions and dialogs
    public static final int popup_item_text_appearance = R.style.popup_item_text_appearance;
    // The generic components, extensions and dialogs
}
