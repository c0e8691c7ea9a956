/*
 * Gathers int identifiers that other code reads by field name; the class has no methods. The first
 * part is a table of literal values written in rows of six, then five, then, after a blank line,
 * six again, and reading its columns in the right order gives one rising sequence. The second part
 * binds imported layout constants to the names the rest of the code uses, and in a few places a
 * field name differs from the layout name it reads. Every field is static and final, so it is set
 * once during class initialization and no call order matters.
 */
package app.resources;

import com.garvira.android.R;

/**
 * Marked final so nothing can extend it; with no declared constructor Java supplies a public
 * no-argument one, but an instance holds nothing because every member is static.
 */
public final class ResourceIds {

	/**
	 * Each field set from an int literal is a compile-time constant, so javac copies the number
	 * into every class that reads it: after a literal here is edited, classes compiled earlier
	 * keep the old number until they are rebuilt. Such fields can serve as case labels, where two
	 * equal values in one switch fail to compile, and reading one does not initialize this class.
	 */
	public static final int res7f0d0037 = 2131558455;
	/**
	 * Fields are written row by row across six columns, so neighbouring lines are far apart in
	 * value; the row begun just above runs 2131558455, 2131558545, 2131558598, 2131558653,
	 * 2131558767 and 2131558841.
	 */
	public static final int res7f0d0091 = 2131558545;
	public static final int res7f0d00c6 = 2131558598;
	public static final int res7f0d00fd = 2131558653;
	public static final int res7f0d016f = 2131558767;
	public static final int res7f0d01b9 = 2131558841;
	/**
	 * Down a column, each row adds one wherever no value is skipped: the first column reads
	 * 2131558455 on the row above, 2131558456 here, then 2131558457 and 2131558458 on the next two
	 * rows.
	 */
	public static final int res7f0d0038 = 2131558456;
	public static final int res7f0d0092 = 2131558546;
	public static final int res7f0d00c7 = 2131558599;
	public static final int res7f0d00fe = 2131558654;
	public static final int res7f0d0173 = 2131558771;
	public static final int res7f0d01ba = 2131558842;
	/**
	 * Each column of this block covers its own range, 2131558455 to 2131558487 for the first and
	 * 2131558545 to 2131558570 for the second, and each range lies wholly above the one to its
	 * left, so within any row the values rise from left to right.
	 */
	public static final int res7f0d0039 = 2131558457;
	public static final int res7f0d0093 = 2131558547;
	public static final int res7f0d00c8 = 2131558600;
	public static final int res7f0d00ff = 2131558655;
	public static final int res7f0d0174 = 2131558772;
	public static final int res7f0d01bb = 2131558843;
	/**
	 * Every literal in the table is positive and lies between 2131558428 and 2131558853, below the
	 * int maximum of 2147483647; a literal written past that maximum would be rejected by the
	 * compiler.
	 */
	public static final int res7f0d003a = 2131558458;
	public static final int res7f0d0094 = 2131558548;
	public static final int res7f0d00c9 = 2131558601;
	public static final int res7f0d0100 = 2131558656;
	public static final int res7f0d0175 = 2131558773;
	public static final int res7f0d01bc = 2131558844;
	public static final int res7f0d003b = 2131558459;
	public static final int res7f0d0095 = 2131558549;
	public static final int res7f0d00ca = 2131558602;
	public static final int res7f0d0101 = 2131558657;
	public static final int res7f0d0176 = 2131558774;
	public static final int res7f0d01bd = 2131558845;
	public static final int res7f0d003c = 2131558460;
	public static final int res7f0d0096 = 2131558550;
	public static final int res7f0d00cb = 2131558603;
	public static final int res7f0d0102 = 2131558658;
	public static final int res7f0d0177 = 2131558775;
	public static final int res7f0d01be = 2131558846;
	public static final int res7f0d003d = 2131558461;
	public static final int res7f0d0097 = 2131558551;
	public static final int res7f0d00cc = 2131558604;
	public static final int res7f0d0103 = 2131558659;
	public static final int res7f0d0178 = 2131558776;
	public static final int res7f0d01bf = 2131558847;
	public static final int res7f0d003e = 2131558462;
	public static final int res7f0d0098 = 2131558552;
	public static final int res7f0d00cd = 2131558605;
	public static final int res7f0d0113 = 2131558675;
	public static final int res7f0d0179 = 2131558777;
	public static final int res7f0d01c0 = 2131558848;
	public static final int res7f0d003f = 2131558463;
	public static final int res7f0d0099 = 2131558553;
	public static final int res7f0d00ce = 2131558606;
	public static final int res7f0d0114 = 2131558676;
	public static final int res7f0d017a = 2131558778;
	public static final int res7f0d01c1 = 2131558849;
	public static final int res7f0d0040 = 2131558464;
	public static final int res7f0d009a = 2131558554;
	public static final int res7f0d00cf = 2131558607;
	public static final int res7f0d0132 = 2131558706;
	public static final int res7f0d017b = 2131558779;
	public static final int res7f0d01c2 = 2131558850;
	/**
	 * Steps of more than one do occur: the first column goes from 2131558464 on the row above to
	 * 2131558467 here, and no field in this class holds 2131558465 or 2131558466, so an id cannot
	 * be found by adding an offset to a neighbour.
	 */
	public static final int res7f0d0043 = 2131558467;
	public static final int res7f0d009b = 2131558555;
	public static final int res7f0d00d0 = 2131558608;
	public static final int res7f0d0133 = 2131558707;
	public static final int res7f0d017c = 2131558780;
	public static final int res7f0d01c3 = 2131558851;
	public static final int res7f0d0044 = 2131558468;
	public static final int res7f0d009c = 2131558556;
	public static final int res7f0d00d1 = 2131558609;
	public static final int res7f0d0134 = 2131558708;
	public static final int res7f0d017d = 2131558781;
	public static final int res7f0d01c4 = 2131558852;
	public static final int res7f0d0045 = 2131558469;
	public static final int res7f0d009d = 2131558557;
	public static final int res7f0d00d2 = 2131558610;
	public static final int res7f0d0135 = 2131558709;
	public static final int res7f0d017f = 2131558783;
	public static final int res7f0d01c5 = 2131558853;
	/**
	 * From here to the blank line each row has five fields: the sixth column ended with 2131558853
	 * on the row above, so the other five columns carry on alone, this row reading 2131558470,
	 * 2131558558, 2131558611, 2131558712 and 2131558794.
	 */
	public static final int res7f0d0046 = 2131558470;
	public static final int res7f0d009e = 2131558558;
	public static final int res7f0d00d3 = 2131558611;
	public static final int res7f0d0138 = 2131558712;
	public static final int res7f0d018a = 2131558794;
	public static final int res7f0d0047 = 2131558471;
	public static final int res7f0d009f = 2131558559;
	public static final int res7f0d00d4 = 2131558612;
	public static final int res7f0d0147 = 2131558727;
	public static final int res7f0d018b = 2131558795;
	public static final int res7f0d0048 = 2131558472;
	public static final int res7f0d00a0 = 2131558560;
	public static final int res7f0d00d5 = 2131558613;
	public static final int res7f0d0148 = 2131558728;
	public static final int res7f0d018c = 2131558796;
	public static final int res7f0d0049 = 2131558473;
	public static final int res7f0d00a1 = 2131558561;
	public static final int res7f0d00d6 = 2131558614;
	public static final int res7f0d0149 = 2131558729;
	public static final int res7f0d018d = 2131558797;
	public static final int res7f0d004a = 2131558474;
	public static final int res7f0d00a2 = 2131558562;
	public static final int res7f0d00d7 = 2131558615;
	public static final int res7f0d014a = 2131558730;
	public static final int res7f0d018e = 2131558798;
	/**
	 * Another gap in the first column: 2131558474 on the row above is followed by 2131558480 here,
	 * and none of the five values between them is declared.
	 */
	public static final int res7f0d0050 = 2131558480;
	public static final int res7f0d00a3 = 2131558563;
	public static final int res7f0d00d8 = 2131558616;
	public static final int res7f0d014b = 2131558731;
	public static final int res7f0d018f = 2131558799;
	public static final int res7f0d0051 = 2131558481;
	public static final int res7f0d00a4 = 2131558564;
	public static final int res7f0d00d9 = 2131558617;
	public static final int res7f0d014d = 2131558733;
	public static final int res7f0d0190 = 2131558800;
	public static final int res7f0d0052 = 2131558482;
	public static final int res7f0d00a5 = 2131558565;
	public static final int res7f0d00da = 2131558618;
	public static final int res7f0d014f = 2131558735;
	public static final int res7f0d0191 = 2131558801;
	public static final int res7f0d0053 = 2131558483;
	public static final int res7f0d00a6 = 2131558566;
	public static final int res7f0d00db = 2131558619;
	public static final int res7f0d0150 = 2131558736;
	public static final int res7f0d0192 = 2131558802;
	public static final int res7f0d0054 = 2131558484;
	public static final int res7f0d00a7 = 2131558567;
	public static final int res7f0d00dc = 2131558620;
	public static final int res7f0d0151 = 2131558737;
	public static final int res7f0d0193 = 2131558803;
	public static final int res7f0d0055 = 2131558485;
	public static final int res7f0d00a8 = 2131558568;
	public static final int res7f0d00dd = 2131558621;
	public static final int res7f0d0152 = 2131558738;
	public static final int res7f0d0194 = 2131558804;
	public static final int res7f0d0056 = 2131558486;
	public static final int res7f0d00a9 = 2131558569;
	public static final int res7f0d00de = 2131558622;
	public static final int res7f0d0153 = 2131558739;
	/**
	 * The fifth column skips from 2131558804 on the row above to 2131558810 here; the values
	 * between are not declared in this class.
	 */
	public static final int res7f0d019a = 2131558810;
	public static final int res7f0d0057 = 2131558487;
	public static final int res7f0d00aa = 2131558570;
	public static final int res7f0d00df = 2131558623;
	public static final int res7f0d0154 = 2131558740;
	/**
	 * This field, 2131558811, is the highest of the fifth column above the blank line, and the
	 * next value up, 2131558812, opens the sixth column of the block below.
	 */
	public static final int res7f0d019b = 2131558811;

	/**
	 * This second block follows the same six-column layout, and each of its columns ends just
	 * below where the matching column above begins: its first column runs 2131558428 to 2131558454
	 * and the first column above starts at 2131558455. Reading each column of this block and then
	 * the same column of the block above, from left to right, gives one rising sequence from
	 * 2131558428 to 2131558853.
	 */
	public static final int res7f0d001c = 2131558428;
	public static final int res7f0d0059 = 2131558489;
	public static final int res7f0d00ab = 2131558571;
	public static final int res7f0d00e0 = 2131558624;
	public static final int res7f0d0155 = 2131558741;
	public static final int res7f0d019c = 2131558812;
	public static final int res7f0d001d = 2131558429;
	public static final int res7f0d005a = 2131558490;
	public static final int res7f0d00ac = 2131558572;
	public static final int res7f0d00e1 = 2131558625;
	public static final int res7f0d0156 = 2131558742;
	public static final int res7f0d019d = 2131558813;
	public static final int res7f0d001e = 2131558430;
	public static final int res7f0d005b = 2131558491;
	public static final int res7f0d00ad = 2131558573;
	public static final int res7f0d00e2 = 2131558626;
	public static final int res7f0d0157 = 2131558743;
	public static final int res7f0d019e = 2131558814;
	public static final int res7f0d001f = 2131558431;
	public static final int res7f0d006b = 2131558507;
	public static final int res7f0d00ae = 2131558574;
	public static final int res7f0d00e3 = 2131558627;
	public static final int res7f0d0158 = 2131558744;
	public static final int res7f0d019f = 2131558815;
	/**
	 * Declaration order has no effect on the values: each literal is fixed where it is written, so
	 * moving a line changes nothing for readers, whereas changing a digit changes the id every
	 * reader sees once recompiled.
	 */
	public static final int res7f0d0020 = 2131558432;
	public static final int res7f0d006c = 2131558508;
	public static final int res7f0d00af = 2131558575;
	public static final int res7f0d00e4 = 2131558628;
	public static final int res7f0d0159 = 2131558745;
	public static final int res7f0d01a0 = 2131558816;
	public static final int res7f0d0021 = 2131558433;
	public static final int res7f0d006d = 2131558509;
	public static final int res7f0d00b0 = 2131558576;
	public static final int res7f0d00e5 = 2131558629;
	public static final int res7f0d015a = 2131558746;
	public static final int res7f0d01a1 = 2131558817;
	public static final int res7f0d0022 = 2131558434;
	public static final int res7f0d006e = 2131558510;
	public static final int res7f0d00b1 = 2131558577;
	public static final int res7f0d00e6 = 2131558630;
	public static final int res7f0d015b = 2131558747;
	public static final int res7f0d01a2 = 2131558818;
	public static final int res7f0d0023 = 2131558435;
	public static final int res7f0d006f = 2131558511;
	public static final int res7f0d00b2 = 2131558578;
	public static final int res7f0d00e7 = 2131558631;
	public static final int res7f0d015c = 2131558748;
	public static final int res7f0d01a3 = 2131558819;
	public static final int res7f0d0024 = 2131558436;
	public static final int res7f0d0070 = 2131558512;
	public static final int res7f0d00b3 = 2131558579;
	public static final int res7f0d00e8 = 2131558632;
	public static final int res7f0d015d = 2131558749;
	public static final int res7f0d01a4 = 2131558820;
	public static final int res7f0d0025 = 2131558437;
	public static final int res7f0d0071 = 2131558513;
	public static final int res7f0d00b4 = 2131558580;
	public static final int res7f0d00e9 = 2131558633;
	public static final int res7f0d015e = 2131558750;
	public static final int res7f0d01a5 = 2131558821;
	public static final int res7f0d0026 = 2131558438;
	public static final int res7f0d0072 = 2131558514;
	public static final int res7f0d00b5 = 2131558581;
	public static final int res7f0d00ea = 2131558634;
	public static final int res7f0d015f = 2131558751;
	public static final int res7f0d01a6 = 2131558822;
	public static final int res7f0d0027 = 2131558439;
	/**
	 * The second column jumps from 2131558514 on the row above to 2131558529 here, then passes
	 * over 2131558530 to reach 2131558531 on the next row.
	 */
	public static final int res7f0d0081 = 2131558529;
	public static final int res7f0d00b6 = 2131558582;
	public static final int res7f0d00eb = 2131558635;
	public static final int res7f0d0160 = 2131558752;
	public static final int res7f0d01a7 = 2131558823;
	public static final int res7f0d0028 = 2131558440;
	public static final int res7f0d0083 = 2131558531;
	public static final int res7f0d00b7 = 2131558583;
	public static final int res7f0d00ec = 2131558636;
	public static final int res7f0d0161 = 2131558753;
	public static final int res7f0d01a8 = 2131558824;
	public static final int res7f0d0029 = 2131558441;
	public static final int res7f0d0084 = 2131558532;
	public static final int res7f0d00b8 = 2131558584;
	public static final int res7f0d00ed = 2131558637;
	public static final int res7f0d0162 = 2131558754;
	public static final int res7f0d01a9 = 2131558825;
	public static final int res7f0d002a = 2131558442;
	public static final int res7f0d0085 = 2131558533;
	public static final int res7f0d00b9 = 2131558585;
	public static final int res7f0d00ee = 2131558638;
	public static final int res7f0d0163 = 2131558755;
	public static final int res7f0d01aa = 2131558826;
	public static final int res7f0d002b = 2131558443;
	public static final int res7f0d0086 = 2131558534;
	public static final int res7f0d00ba = 2131558586;
	public static final int res7f0d00ef = 2131558639;
	public static final int res7f0d0164 = 2131558756;
	public static final int res7f0d01ab = 2131558827;
	public static final int res7f0d002c = 2131558444;
	public static final int res7f0d0087 = 2131558535;
	public static final int res7f0d00bb = 2131558587;
	public static final int res7f0d00f0 = 2131558640;
	public static final int res7f0d0165 = 2131558757;
	/**
	 * The sixth column passes over 2131558828: the row above ends with 2131558827 and the field
	 * below holds 2131558829.
	 */
	public static final int res7f0d01ad = 2131558829;
	public static final int res7f0d002d = 2131558445;
	public static final int res7f0d0088 = 2131558536;
	public static final int res7f0d00bc = 2131558588;
	public static final int res7f0d00f2 = 2131558642;
	public static final int res7f0d0166 = 2131558758;
	public static final int res7f0d01ae = 2131558830;
	public static final int res7f0d002e = 2131558446;
	public static final int res7f0d0089 = 2131558537;
	public static final int res7f0d00bd = 2131558589;
	public static final int res7f0d00f3 = 2131558643;
	public static final int res7f0d0167 = 2131558759;
	public static final int res7f0d01af = 2131558831;
	public static final int res7f0d002f = 2131558447;
	public static final int res7f0d008a = 2131558538;
	public static final int res7f0d00be = 2131558590;
	public static final int res7f0d00f4 = 2131558644;
	public static final int res7f0d0168 = 2131558760;
	public static final int res7f0d01b0 = 2131558832;
	public static final int res7f0d0030 = 2131558448;
	public static final int res7f0d008b = 2131558539;
	public static final int res7f0d00bf = 2131558591;
	public static final int res7f0d00f7 = 2131558647;
	public static final int res7f0d0169 = 2131558761;
	public static final int res7f0d01b2 = 2131558834;
	public static final int res7f0d0031 = 2131558449;
	public static final int res7f0d008c = 2131558540;
	public static final int res7f0d00c0 = 2131558592;
	public static final int res7f0d00f8 = 2131558648;
	public static final int res7f0d016a = 2131558762;
	public static final int res7f0d01b3 = 2131558835;
	/**
	 * The first column passes over 2131558450, going from 2131558449 on the row above to
	 * 2131558451 here.
	 */
	public static final int res7f0d0033 = 2131558451;
	public static final int res7f0d008d = 2131558541;
	public static final int res7f0d00c1 = 2131558593;
	public static final int res7f0d00f9 = 2131558649;
	public static final int res7f0d016b = 2131558763;
	public static final int res7f0d01b4 = 2131558836;
	public static final int res7f0d0034 = 2131558452;
	public static final int res7f0d008e = 2131558542;
	public static final int res7f0d00c2 = 2131558594;
	public static final int res7f0d00fa = 2131558650;
	public static final int res7f0d016c = 2131558764;
	public static final int res7f0d01b5 = 2131558837;
	public static final int res7f0d0035 = 2131558453;
	public static final int res7f0d008f = 2131558543;
	public static final int res7f0d00c3 = 2131558595;
	public static final int res7f0d00fb = 2131558651;
	public static final int res7f0d016d = 2131558765;
	public static final int res7f0d01b6 = 2131558838;
	/**
	 * In this last row the first column ends at 2131558454, one below the 2131558455 that opens
	 * the block above, while the sixth column ends at 2131558839 and the sixth column above opens
	 * at 2131558841, leaving 2131558840 undeclared.
	 */
	public static final int res7f0d0036 = 2131558454;
	public static final int res7f0d0090 = 2131558544;
	public static final int res7f0d00c5 = 2131558597;
	public static final int res7f0d00fc = 2131558652;
	public static final int res7f0d016e = 2131558766;
	public static final int res7f0d01b7 = 2131558839;

	/** Layouts under the names the code uses; aapt takes layout file names in lower case only. */
	public static final int activityToolbar = R.layout.activity_toolbar;
	/**
	 * From here on, each field is set from an imported layout constant instead of a literal, so
	 * whether javac inlines it or allows it as a case label depends on how that constant is
	 * declared, not on this line; if the named constant is removed or renamed, this line stops
	 * compiling.
	 */
	public static final int containerLayout = R.layout.container_layout;

    /**
     * Callers depend on the field names on the left, not on the layout names on the right:
     * pointing a field at a different layout changes what every reader gets without touching them,
     * while renaming a field breaks each reader that names it.
     */
    public static final int activityLogin = R.layout.activity_login;
    public static final int signInOptions = R.layout.sign_in_options;
    public static final int fragment_sign_up = R.layout.fragment_sign_up;
    public static final int fragment_edu_login_selector = R.layout.fragment_edu_login_selector;
    public static final int fragment_invite_login_selector = R.layout.fragment_invite_login_selector;
    public static final int fragment_invite_code = R.layout.fragment_invite_code;
    public static final int fragment_reset_password = R.layout.fragment_reset_password;
    /**
     * Field names in this list mix camelCase and snake_case as they stand; a snake_case field such
     * as this one matches its layout name exactly, so a search for the layout name also finds the
     * field.
     */
    public static final int dialog_cned_auth = R.layout.dialog_cned_auth;
    /** The shared cells' layouts (components); keyedDataCell and view_keyed_data_cell are one file. */
    public static final int verticalSpacerCell = R.layout.vertical_spacer_cell;
    public static final int buttonCell = R.layout.button_cell;
    public static final int buttonItem = R.layout.button_item;
    public static final int primaryButtonCell = R.layout.primary_button_cell;
    public static final int secondaryButtonCell = R.layout.secondary_button_cell;
    public static final int defaultCell = R.layout.default_cell;
    public static final int headerCell = R.layout.header_cell;
    /**
     * free_cell_keyed_header_p and free_cell_keyed_header_q read two separate constants whose
     * names differ only in their last letter, so a slip between them still compiles.
     */
    public static final int free_cell_keyed_header_p = R.layout.free_cell_keyed_header_p;
    public static final int free_cell_keyed_header_q = R.layout.free_cell_keyed_header_q;
    public static final int view_keyed_data_cell = R.layout.view_keyed_data_cell;
    /**
     * Because both fields read the same constant, comparing them with == gives true; it is the
     * only pair in this class that shares a constant, and pointing either one at another layout
     * would make code that treats them as one id see two.
     */
    public static final int keyedDataCell = R.layout.view_keyed_data_cell;
    public static final int keyedSectionLarge = R.layout.keyed_section_large;
    public static final int keyedSectionSmall = R.layout.keyed_section_small;
    public static final int postToFeedSpacerCell = R.layout.post_to_feed_spacer_cell;
    public static final int sectionMedium = R.layout.section_medium;
    public static final int leaderboardGroup = R.layout.leaderboard_group;
    /**
     * osCellCheckbox and osCellCheckboxModel likewise read separate constants whose names differ
     * only by a suffix.
     */
    public static final int osCellCheckbox = R.layout.os_cell_checkbox;
    public static final int osCellCheckboxModel = R.layout.os_cell_checkbox_model;
    public static final int formField = R.layout.form_field;
    public static final int feed_item_comment_cell = R.layout.feed_item_comment_cell;
    public static final int base_leaderboard_row_layout = R.layout.base_leaderboard_row_layout;
    // The reader
    public static final int bottomBarLayout = R.layout.bottom_bar;
    /**
     * progressPeekOverlayLayout likewise adds Layout to the name progress_peek_overlay.
     */
    public static final int progressPeekOverlayLayout = R.layout.progress_peek_overlay;
    public static final int readerSettingsPanel = R.layout.reader_settings_panel;
    public static final int stepper = R.layout.stepper;
    public static final int bookstoreCarouselItem = R.layout.bookstore_carousel_item;
    public static final int bookstoreHeaderItem = R.layout.bookstore_header_item;
    public static final int bookstoreImageItem = R.layout.bookstore_image_item;
    /**
     * fragment_user_books and the three stats_reading_calendar fields keep snake_case names while
     * their neighbours use camelCase; readers must use each name exactly as declared.
     */
    public static final int fragment_user_books = R.layout.fragment_user_books;
    public static final int stats_reading_calendar = R.layout.stats_reading_calendar;
    public static final int stats_reading_calendar_day_number = R.layout.stats_reading_calendar_day_number;
    public static final int stats_reading_calendar_day_week = R.layout.stats_reading_calendar_day_week;
    public static final int fragmentDownloadedBooks = R.layout.fragment_downloaded_books;

    /** core: the info page, the terms-of-use and onboarding screens */
    public static final int fragmentInfo = R.layout.fragment_info;
    /**
     * The grouping comments only order the class; the compiler treats every field alike, so a
     * field may be moved between groups without changing any value.
     */
    public static final int activityTermsOfUse = R.layout.activity_terms_of_use;
    public static final int activityOnboarding = R.layout.activity_onboarding;

    /** core: the developer style gallery (features/debug) */
    public static final int activityDebugStyles = R.layout.activity_debug_styles;
    /**
     * readerThemeLayout and readerThemeAltLayout read two different layout constants, so changing
     * one leaves the other as it is.
     */
    public static final int readerThemeLayout = R.layout.reader_theme_layout;
    public static final int readerThemeAltLayout = R.layout.reader_theme_alt_layout;
    public static final int fragmentDebugComponents = R.layout.fragment_debug_components;
    public static final int debugComponentGroup = R.layout.debug_component_group;
    // Profile, friends, statistics, shelves, settings and their cells.
    public static final int dialogDownloadPurchaseInvoice = R.layout.dialog_download_purchase_invoice;
    public static final int feedUserItemCell = R.layout.feed_user_item_cell;
    public static final int filter_options_group = R.layout.filter_options_group;
    public static final int fragmentPaymentSettings = R.layout.fragment_payment_settings;
    /**
     * fragmentRecyclerView turns the layout name fragment_recycler_view word for word into
     * camelCase, as do its camelCase neighbours here.
     */
    public static final int fragmentRecyclerView = R.layout.fragment_recycler_view;
    public static final int fragmentTabCourses = R.layout.fragment_tab_courses;
    public static final int fragment_reading_activity_bottom_sheet_list = R.layout.fragment_reading_activity_bottom_sheet_list;
    public static final int itemUserAvatar = R.layout.item_user_avatar;
    public static final int libre_cell_user_miniature = R.layout.libre_cell_user_miniature;
    public static final int locale_item_active = R.layout.locale_item_active;
    public static final int locale_item_default = R.layout.locale_item_default;
    public static final int locale_separator_view = R.layout.locale_separator_view;
    public static final int notificationCell = R.layout.notification_cell;
    public static final int readingActivityFilters = R.layout.reading_activity_filters;
    public static final int shelfFilterSelectorFragment = R.layout.shelf_filter_selector_fragment;
    public static final int shelfFormListItem = R.layout.shelf_form_list_item;
    // The generic components, extensions and dialogs
    public static final int buttonRow = R.layout.button_row;
    public static final int buttonMediumMain = R.layout.button_medium_main;
    public static final int buttonLargeMain = R.layout.button_large_main;
    public static final int sectionLarge = R.layout.section_large;
    public static final int sectionSmall = R.layout.section_small;
    public static final int loadingCell = R.layout.loading_cell;
    public static final int textInputSmall = R.layout.text_input_small;
    public static final int listItem = R.layout.list_item;
    /**
     * alert_dialog_content is one more snake_case field; renaming it to camelCase would break
     * every reader that uses the current name.
     */
    public static final int alert_dialog_content = R.layout.alert_dialog_content;
    // reader
    public static final int fragmentDictionarySynonyms = R.layout.fragment_dictionary_synonyms;
    public static final int simpleDecorationButton = R.layout.simple_decoration_button;
    public static final int extendedDecorationButton = R.layout.extended_decoration_button;
    public static final int cell_reader_search_result = R.layout.cell_reader_search_result;
    public static final int cell_highlights_selector = R.layout.cell_highlights_selector;
    public static final int dialogUserContentInput = R.layout.dialog_user_content_input;
    // audio: the audiobook player, its sheets and notification, read-alouds.
    public static final int standbyBottomSheet = R.layout.standby_bottom_sheet;
    public static final int playback_speed_bottom_sheet = R.layout.playback_speed_bottom_sheet;
    public static final int feedReadAloudItemCell = R.layout.feed_read_aloud_item_cell;
    // feed: begin
    public static final int viewPrivacyIndicator = R.layout.view_privacy_indicator;
    public static final int defaultLinkCell = R.layout.default_link_cell;
    public static final int userAvatarStripCell = R.layout.user_avatar_strip_cell;
    public static final int feedReactionsCell = R.layout.feed_reactions_cell;
    /**
     * Another name that differs from its layout: reactionStripCell reads reaction_strip_item,
     * ending in item rather than cell.
     */
    public static final int reactionStripCell = R.layout.reaction_strip_item;
    public static final int headerReactionsPicker = R.layout.header_reactions_picker;
    public static final int itemReactionsPicker = R.layout.item_reactions_picker;
    public static final int reactionCrossline = R.layout.reaction_crossline;
    public static final int feedItemContentCell = R.layout.feed_item_content_cell;
    public static final int cell_feed_course_item = R.layout.cell_feed_course_item;
    public static final int feedItemGroup = R.layout.feed_item_group;
    public static final int postToFeedCell = R.layout.post_to_feed_cell;
    public static final int feedItemFragment = R.layout.feed_item_fragment;
    // feed: end
    public static final int view_school_cell = R.layout.view_school_cell;
    public static final int view_course_cell = R.layout.view_course_cell;
    public static final int myCoursesWidget = R.layout.my_courses_widget;
    public static final int mySchoolsWidget = R.layout.my_schools_widget;
    public static final int component_cell_group = R.layout.component_cell_group;
    /**
     * groupItem reads group_item, a constant separate from component_cell_group and
     * feed_item_group despite the shared word.
     */
    public static final int groupItem = R.layout.group_item;
    public static final int createCourseWidget = R.layout.create_course_widget;
    public static final int libre_cell_course_contributor = R.layout.libre_cell_course_contributor;
    public static final int statsPicker = R.layout.stats_picker;
    // The bookstore, book, author, search, import and purchase screens
    public static final int activity_import_book = R.layout.activity_import_book;
    public static final int authorCell = R.layout.author_cell;
    /**
     * bookCell reads book_cell_item, dropping the item ending, so a search for book_cell_item
     * finds this line rather than the field name.
     */
    public static final int bookCell = R.layout.book_cell_item;
    public static final int bookMenuLayout = R.layout.book_menu_layout;
    public static final int bookMiniature = R.layout.book_miniature;
    public static final int bookStripCell = R.layout.book_strip_cell;
    public static final int cell_purchase_item = R.layout.cell_purchase_item;
    public static final int fragmentSearch = R.layout.fragment_search;
    /**
     * Adding a layout means adding one more line of this form; no other member of this class
     * refers to these fields.
     */
    public static final int searchResultsLayout = R.layout.search_results_layout;
}
