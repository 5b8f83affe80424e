/*
 * Holds fixed int tables for widget themes: one 38-entry table per theme, 18-entry dialog
 * palettes, and four 14-entry arrays that list the themes in one shared order. APPWIDGET_THEMES,
 * APPWIDGET_THEME_DIALOG_COLORS, APPWIDGET_THEME_PREVIEW_COLORS and APPWIDGET_THEMING_PRO_FEATURE
 * are parallel, so one position in each belongs to the same theme. Adding or moving a theme means
 * changing all four at the same position. The grouped arrays refer to the tables declared above
 * them, and the preview array copies single entries out of those tables.
 */
package com.welmerel.bizcal.appwidgets;

/**
 * Every field is a public static final array. final fixes only the reference, so writing an
 * element from any code changes it for every reader, including readers that reach it through the
 * grouped arrays that share these objects.
 */
public final class WidgetThemeColors {

    /**
     * Each theme table has 38 positions, and a position is laid out the same way in every theme.
     * In every table, positions 10, 11 and 23 hold 0 or 1, position 21 is 0, position 22 ranges
     * from 0 to 0x64, and positions 34 and 36 repeat position 0. In this table, position 0 also
     * recurs at 12 to 18, 24, 25, 29 and 30.
     */
    public static final int[] APPWIDGET_THEME_DARK =
            {0xdd000000, 0xffffffff, 0xffffffff,
             0x88ffffff, 0xffffffff, 0xffffffff,
             0x99ffffff, 0xff4d4d4d, 0x80ffffff,
             0x80ffffff, 0x00000000, 0x00000000,
             0xdd000000, 0xdd000000, 0xdd000000,
             0xdd000000, 0xdd000000, 0xdd000000,
             0xdd000000, 0xbb000000, 0x00000000,
             0x00000000, 0x00000057, 0x00000000,

             0xdd000000, 0xdd000000, 0xffffffff,
             0xffffffff, 0xffffffff, 0xdd000000,
             0xdd000000, 0xffffffff, 0x80ffffff,
             0xffffffff, 0xdd000000, 0x80ffffff,
             0xdd000000, 0xffffffff};

    /**
     * Has the same repeats of position 0 as the dark table (12 to 18, 24, 25, 29, 30, 34 and 36).
     * It differs from dark at position 10, which is 1 here, and at position 22.
     */
    public static final int[] APPWIDGET_THEME_LIGHT =
            {0xeeffffff, 0xff000000, 0xff000000,
             0x55000000, 0xff000000, 0xff000000,
             0x55000000, 0xfffff7c7, 0x55000000,
             0x80000000, 0x00000001, 0x00000000,
             0xeeffffff, 0xeeffffff, 0xeeffffff,
             0xeeffffff, 0xeeffffff, 0xeeffffff,
             0xeeffffff, 0xccffffff, 0x00000000,
             0x00000000, 0x0000005d, 0x00000000,

             0xeeffffff, 0xeeffffff, 0xff000000,
             0xff000000, 0xff000000, 0xeeffffff,
             0xeeffffff, 0xff000000, 0x55000000,
             0xff000000, 0xeeffffff, 0x55000000,
             0xeeffffff, 0xff000000};

    /**
     * Positions 24, 25, 29, 34 and 36 repeat position 0. Positions 12 to 18 and 30 share a second
     * value, and 10 and 11 are both 1.
     */
    public static final int[] APPWIDGET_THEME_CARRIBEANFLAIR =
            {0x4473c3ff, 0xffffffff, 0xddffffff,
             0x90ffffff, 0xff000000, 0xffffffff,
             0x90ffffff, 0x8873c3ff, 0x55ffffff,
             0xdd2d2900, 0x00000001, 0x00000001,
             0xaafff8b7, 0xaafff8b7, 0xaafff8b7,
             0xaafff8b7, 0xaafff8b7, 0xaafff8b7,
             0xaafff8b7, 0x88fff8b7, 0x00000000,
             0x00000000, 0x0000001b, 0x00000000,

             0x4473c3ff, 0x4473c3ff, 0xffffffff,
             0xffffffff, 0xffffffff, 0x4473c3ff,
             0xaafff8b7, 0xffffffff, 0xddffffff,
             0xffffffff, 0x4473c3ff, 0x55ffffff,
             0x4473c3ff, 0xffffffff};

    /**
     * Positions 24, 25, 31, 34 and 36 repeat position 0. Unlike the dark table, 12 to 18 are not
     * all equal: 17 and 18 differ from the value shared by 12 to 16.
     */
    public static final int[] APPWIDGET_THEME_MOTHERNATURE =
            {0xaa003e2d, 0xccceffef, 0xccffffff,
             0xccceffef, 0xffffffff, 0xccceffef,
             0xccceffef, 0x88ceffef, 0xccceffef,
             0x80000000, 0x00000000, 0x00000001,
             0xccffffff, 0xccffffff, 0xccffffff,
             0xccffffff, 0xccffffff, 0xddffffff,
             0xffffffff, 0x90ffffff, 0x00000000,
             0x00000000, 0x00000043, 0x00000000,

             0xaa003e2d, 0xaa003e2d, 0xccceffef,
             0xccceffef, 0xccceffef, 0xccffffff,
             0xccffffff, 0xaa003e2d, 0xff003e2d,
             0xff003e2d, 0xaa003e2d, 0xccceffef,
             0xaa003e2d, 0xccceffef};

    /**
     * Positions 12 to 16 share one value and 17 and 18 differ from it. Position 30 repeats 17,
     * while 24, 25, 29, 34 and 36 repeat position 0.
     */
    public static final int[] APPWIDGET_THEME_NIGHTSKY =
            {0xaa001750, 0xffefe9a2, 0xffefe9a2,
             0x80efe9a2, 0xffffffff, 0xffefe9a2,
             0x80efe9a2, 0xfffff7c7, 0x80ffffff,
             0x80ffffff, 0x00000001, 0x00000001,
             0xee001750, 0xee001750, 0xee001750,
             0xee001750, 0xee001750, 0xff000c2a,
             0xff000000, 0x88001750, 0x00000000,
             0x00000000, 0x00000043, 0x00000000,

             0xaa001750, 0xaa001750, 0xffefe9a2,
             0xffefe9a2, 0xffefe9a2, 0xaa001750,
             0xff000c2a, 0xddffffff, 0x80ffffff,
             0xffffffff, 0xaa001750, 0x80ffffff,
             0xaa001750, 0xffefe9a2};

    /**
     * Positions 12 to 18, 29 and 30 share one value. Positions 24, 25, 34 and 36 repeat position
     * 0.
     */
    public static final int[] APPWIDGET_THEME_VIOLETBLOOM =
            {0x4477008c, 0xffffffff, 0xffffffff,
             0x80ffffff, 0xff000000, 0xffffffff,
             0x80ffffff, 0xaa77008c, 0x80ffffff,
             0x80000000, 0x00000000, 0x00000001,
             0xddf8ceff, 0xddf8ceff, 0xddf8ceff,
             0xddf8ceff, 0xddf8ceff, 0xddf8ceff,
             0xddf8ceff, 0xbbf8ceff, 0x00000000,
             0x00000000, 0x0000001b, 0x00000000,

             0x4477008c, 0x4477008c, 0xffffffff,
             0xffffffff, 0xffffffff, 0xddf8ceff,
             0xddf8ceff, 0xffffffff, 0xddffffff,
             0xff5a006a, 0x4477008c, 0x80ffffff,
             0x4477008c, 0xffffffff};

    /**
     * Unlike the dark and light tables, position 24 does not equal position 0 here. Position 22 is
     * 0x64.
     */
    public static final int[] APPWIDGET_THEME_BLACK_ON_WHITE =
            {0xff000000, 0xffffffff, 0xff000000,
             0xff999999, 0xff000000, 0xffffffff,
             0xff000000, 0xff999999, 0xffffffff,
             0xff000000, 0x00000000, 0x00000001,
             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xff000000,
             0x00000000, 0x00000064, 0x00000000,

             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xff000000, 0xff000000,
             0xff000000, 0xff000000, 0xffffffff,
             0xff000000, 0xffffffff};

    /**
     * Outside positions 3, 7, 10, 11 and 21 to 23, each entry here holds the other value of the
     * pair that the black-on-white table uses at the same position. For example, position 0 is
     * 0xffffffff here and 0xff000000 there.
     */
    public static final int[] APPWIDGET_THEME_WHITE_ON_BLACK =
            {0xffffffff, 0xff000000, 0xffffffff,
             0xff666666, 0xffffffff, 0xff000000,
             0xffffffff, 0xff444444, 0xff000000,
             0xffffffff, 0x00000000, 0x00000001,
             0xff000000, 0xff000000, 0xff000000,
             0xff000000, 0xff000000, 0xff000000,
             0xff000000, 0xff000000, 0xffffffff,
             0x00000000, 0x00000064, 0x00000000,

             0xff000000, 0xff000000, 0xff000000,
             0xff000000, 0xff000000, 0xff000000,
             0xff000000, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xff000000,
             0xffffffff, 0xff000000};

    /**
     * In both phantom tables, position 22 is 0 and position 23 is 1. Every other theme has a
     * nonzero 22 and a 0 at 23.
     */
    public static final int[] APPWIDGET_THEME_PHANTOM_DARK =
            {0x00000000, 0xffffffff, 0xffffffff,
             0x80ffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0x00000000, 0xffffffff,
             0xffffffff, 0x00000000, 0x00000000,
             0x00000000, 0x00000000, 0x00000000,
             0x00000000, 0x00000000, 0x00000000,
             0x00000000, 0x00000000, 0x00000000,
             0x00000000, 0x00000000, 0x00000001,

             0x00000000, 0x00000000, 0xffffffff,
             0xffffffff, 0xffffffff, 0x00000000,
             0x00000000, 0xffffffff, 0xffffffff,
             0xffffffff, 0x00000000, 0xffffffff,
             0x00000000, 0xffffffff};

    /**
     * Matches the phantom-dark table at positions 10, 11 and 21 to 23. Position 33 differs from 31
     * here, while the two are equal in phantom dark.
     */
    public static final int[] APPWIDGET_THEME_PHANTOM_LIGHT =
            {0x00ffffff, 0xbb000000, 0xbb000000,
             0x80000000, 0xbb000000, 0xbb000000,
             0xbb000000, 0x00ffffff, 0xbb000000,
             0xbb000000, 0x00000000, 0x00000000,
             0x00ffffff, 0x00ffffff, 0x00ffffff,
             0x00ffffff, 0x00ffffff, 0x00ffffff,
             0x00ffffff, 0x00ffffff, 0x00ffffff,
             0x00000000, 0x00000000, 0x00000001,

             0x00ffffff, 0x00ffffff, 0xbb000000,
             0xbb000000, 0xbb000000, 0x00ffffff,
             0x00ffffff, 0xbb000000, 0xbb000000,
             0xff000000, 0x00ffffff, 0xbb000000,
             0x00ffffff, 0xbb000000};

    /**
     * Position 0 recurs at 6, 9, 32, 34 and 36. Positions 12 to 19 and 30 share one value, and 24
     * to 29 share another.
     */
    public static final int[] APPWIDGET_THEME_RED_HORIZON =
            {0xff590700, 0xffffffff, 0xff000000,
             0xff999999, 0xff000000, 0xffffffff,
             0xff590700, 0x77590700, 0xffffffff,
             0xff590700, 0x00000001, 0x00000001,
             0xccffffff, 0xccffffff, 0xccffffff,
             0xccffffff, 0xccffffff, 0xccffffff,
             0xccffffff, 0xccffffff, 0x77ffffff,
             0x00000000, 0x0000004d, 0x00000000,

             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xffffffff,
             0xccffffff, 0xdd000000, 0xff590700,
             0xff000000, 0xff590700, 0xffffffff,
             0xff590700, 0xffffffff};

    /**
     * Position 0 recurs at 3, 4, 6, 9, 29, 31, 34 and 36. Positions 12 to 16, 19, 24 and 25 share
     * one value.
     */
    public static final int[] APPWIDGET_THEME_WARM_SUNRISE =
            {0xffb3360e, 0xff000000, 0xff000000,
             0xffb3360e, 0xffb3360e, 0xff000000,
             0xffb3360e, 0xffffc517, 0xffff9a15,
             0xffb3360e, 0x00000000, 0x00000001,
             0xc4ffc517, 0xc4ffc517, 0xc4ffc517,
             0xc4ffc517, 0xc4ffc517, 0xc4ff9a15,
             0xe3ff9b15, 0xc4ffc517, 0xff000000,
             0x00000000, 0x0000004d, 0x00000000,

             0xc4ffc517, 0xc4ffc517, 0xff000000,
             0xff000000, 0xff000000, 0xffb3360e,
             0xffffc517, 0xffb3360e, 0xff000000,
             0xffffc517, 0xffb3360e, 0xffff9a15,
             0xffb3360e, 0xff000000};

    /**
     * Position 0 recurs at 3, 9, 20, 34 and 36. Positions 12 to 16, 19 and 24 to 30 share one
     * value.
     */
    public static final int[] APPWIDGET_THEME_BLUE_DIAMOND =
            {0x7d0041cb, 0xffffffff, 0xff002759,
             0x7d0041cb, 0xff002759, 0xffffffff,
             0xff002759, 0xb098bbff, 0xffffffff,
             0x7d0041cb, 0x00000001, 0x00000001,
             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xb8c2dbff,
             0x7d98bbff, 0xffffffff, 0x7d0041cb,
             0x00000000, 0x00000064, 0x00000000,

             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xffffffff, 0xffffffff,
             0xffffffff, 0xff002759, 0xff002759,
             0xff002759, 0x7d0041cb, 0xffffffff,
             0x7d0041cb, 0xffffffff};

    /**
     * Positions 12 to 20 hold nine distinct values. Position 20 equals position 0, and the Irish
     * Coffee dialog palette lists 12 to 20 in reverse.
     */
    public static final int[] APPWIDGET_THEME_IRISH_COFFEE =
            {0xff451506, 0xffbf9647, 0xffffcc69,
             0xff895921, 0xffffcc69, 0xffbf9647,
             0xff895921, 0xff4d1d09, 0xffbf9647,
             0xffffcc69, 0x00000000, 0x00000001,
             0xffa2722a, 0xff956526, 0xff895921,
             0xff7d4d1c, 0xff714117, 0xff653513,
             0xff59290e, 0xff4d1d09, 0xff451506,
             0x00000000, 0x00000064, 0x00000000,

             0xff59290e, 0xff59290e, 0xffbf9647,
             0xffbf9647, 0xffbf9647, 0xff59290e,
             0xff956526, 0xffbf9647, 0xffbf9647,
             0xffffcc69, 0xff451506, 0xffbf9647,
             0xff451506, 0xffbf9647};

    /**
     * The order here, not the order of the declarations above, fixes each theme's index:
     * black-on-white is 2 and the Caribbean table is 6. The other three grouped arrays follow this
     * order. The entries are the same objects as the tables above.
     */
    public static final int[][] APPWIDGET_THEMES = {
            APPWIDGET_THEME_DARK,
            APPWIDGET_THEME_LIGHT,
            APPWIDGET_THEME_BLACK_ON_WHITE,
            APPWIDGET_THEME_WHITE_ON_BLACK,
            APPWIDGET_THEME_PHANTOM_DARK,
            APPWIDGET_THEME_PHANTOM_LIGHT,
            APPWIDGET_THEME_CARRIBEANFLAIR,
            APPWIDGET_THEME_MOTHERNATURE,
            APPWIDGET_THEME_NIGHTSKY,
            APPWIDGET_THEME_VIOLETBLOOM,
            APPWIDGET_THEME_RED_HORIZON,
            APPWIDGET_THEME_WARM_SUNRISE,
            APPWIDGET_THEME_BLUE_DIAMOND,
            APPWIDGET_THEME_IRISH_COFFEE
    };

    /**
     * Dialog palettes have 18 entries each. This one serves theme indices 0, 2, 5 and 10, and the
     * warm-sunrise palette repeats its first 12 entries.
     */
    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_DARK =
            {0xff1c1c1c, 0xff333333, 0xff4d4d4d,
            0xff666666, 0xff808080, 0xff999999,
            0xff000000, 0xdd000000, 0xbb000000,
            0x77ffffff, 0x88ffffff, 0xffffffff,
            0xff595000, 0xff593600, 0xff590700,
            0xff3d0059, 0xff002759, 0xff395900};

    /**
     * Serves theme indices 1, 3 and 4. The blue-diamond palette repeats its first 12 entries, and
     * the Irish Coffee palette repeats its first 6.
     */
    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_LIGHT =
             {0xffececec, 0xffcccccc, 0xffb3b3b3,
            0xff999999, 0xff808080, 0xff5f5f5f,
            0xffffffff, 0xeeffffff, 0xccffffff,
            0x55000000, 0xbb000000, 0xff000000,
            0xfffff7c7, 0xffffebcc, 0xffffcfcc,
            0xffefcbff, 0xffcce2ff, 0xffebffcc};

    /**
     * Shares positions 6 to 11 and 15 to 17 with the Mother Nature palette.
     */
    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_CARRIBEANFLAIR =
            {0x4473c3ff, 0x8873c3ff, 0xffb3deff,
            0xff73c3ff, 0xff0092ff, 0xff006fc2,
            0x88fff8b7, 0xaafff8b7, 0xfffffcdc,
            0xfffff8b7, 0xfffff16e, 0xdd2d2900,
            0x55ffffff, 0x90ffffff, 0xddffffff,
            0xffffffff, 0xffa6a6a6, 0xff000000};

    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_MOTHERNATURE =
            {0xffd8fff2, 0x88ceffef, 0xccceffef,
            0xaa003e2d, 0xff007454, 0xff003e2d,
            0x88fff8b7, 0xaafff8b7, 0xfffffcdc,
            0xfffff8b7, 0xfffff16e, 0xdd2d2900,
            0x90ffffff, 0xccffffff, 0xddffffff,
            0xffffffff, 0xffa6a6a6, 0xff000000};

    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_NIGHTSKY =
            {0x88001750, 0xaa001750, 0xee001750,
            0xcc000c2a, 0xff000c2a, 0xff000000,
            0x60efe9a2, 0x80efe9a2, 0xbbefe9a2,
            0xffefe9a2, 0xfffff7c7, 0xfffff3ae,
            0x55ffffff, 0x80ffffff, 0xddffffff,
            0xffffffff, 0xffc1d4ff, 0xff9ebbff};

    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_VIOLETBLOOM =
            {0xbbf8ceff, 0xddf8ceff, 0x4477008c,
            0xaa77008c, 0xcc77008c, 0xff77008c,
            0xfffadeff, 0xfff4b9ff, 0xffec80ff,
            0xff5a006a, 0xff300039, 0xff000000,
            0x55ffffff, 0x66ffffff, 0x80ffffff,
            0xaaffffff, 0xddffffff, 0xffffffff};

    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_WARM_SUNRISE =
            {0xff1c1c1c, 0xff333333, 0xff4d4d4d,
            0xff666666, 0xff808080, 0xff999999,
            0xff000000, 0xdd000000, 0xbb000000,
            0x77ffffff, 0x88ffffff, 0xffffffff,
            0xffb3360e, 0xffff9a15, 0xe3ff9b15,
            0xc4ff9a15, 0xc4ffc517, 0xffffc517};

    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_BLUE_DIAMOND =
            {0xffececec, 0xffcccccc, 0xffb3b3b3,
            0xff999999, 0xff808080, 0xff5f5f5f,
            0xffffffff, 0xeeffffff, 0xccffffff,
            0x55000000, 0xbb000000, 0xff000000,
            0xff002759, 0x7d0041cb, 0xb098bbff,
            0x7d98bbff, 0xb8c2dbff, 0xdcdeedff};

    /**
     * Positions 7 to 15 are the Irish Coffee theme table's positions 20 down to 12. For example,
     * position 7 equals table position 20 and position 15 equals table position 12.
     */
    public static final int[] APPWIDGET_THEME_DIALOG_COLORS_IRISH_COFFEE =
            {0xffececec, 0xffcccccc, 0xffb3b3b3,
            0xff999999, 0xff808080, 0xff5f5f5f,
            0xff000000, 0xff451506, 0xff4d1d09,
            0xff59290e, 0xff653513, 0xff714117,
            0xff7d4d1c, 0xff895921, 0xff956526,
            0xffa2722a, 0xffbf9647, 0xffffcc69};

    /**
     * Not one palette per theme: dark is reused for indices 0, 2, 5 and 10, and light for 1, 3 and
     * 4, while 6 to 9 and 11 to 13 have their own. Repeated entries share one array, so an edit to
     * dark changes four themes.
     */
    public static final int[][] APPWIDGET_THEME_DIALOG_COLORS = {
            APPWIDGET_THEME_DIALOG_COLORS_DARK,
            APPWIDGET_THEME_DIALOG_COLORS_LIGHT,
            APPWIDGET_THEME_DIALOG_COLORS_DARK,
            APPWIDGET_THEME_DIALOG_COLORS_LIGHT,
            APPWIDGET_THEME_DIALOG_COLORS_LIGHT,
            APPWIDGET_THEME_DIALOG_COLORS_DARK,
            APPWIDGET_THEME_DIALOG_COLORS_CARRIBEANFLAIR,
            APPWIDGET_THEME_DIALOG_COLORS_MOTHERNATURE,
            APPWIDGET_THEME_DIALOG_COLORS_NIGHTSKY,
            APPWIDGET_THEME_DIALOG_COLORS_VIOLETBLOOM,
            APPWIDGET_THEME_DIALOG_COLORS_DARK,
            APPWIDGET_THEME_DIALOG_COLORS_WARM_SUNRISE,
            APPWIDGET_THEME_DIALOG_COLORS_BLUE_DIAMOND,
            APPWIDGET_THEME_DIALOG_COLORS_IRISH_COFFEE,
    };

    /**
     * Thirteen entries copy position 0 of the matching theme table as values, so later writes to a
     * table don't reach them. The last entry is a literal that equals position 19 of the Irish
     * Coffee table, not its position 0. These initializers read fields declared above by simple
     * name, so moving this array above them is a compile-time illegal forward reference.
     */
    public static final int[] APPWIDGET_THEME_PREVIEW_COLORS = {
            //preview background color
            APPWIDGET_THEME_DARK[0],
            APPWIDGET_THEME_LIGHT[0],
            APPWIDGET_THEME_BLACK_ON_WHITE[0],
            APPWIDGET_THEME_WHITE_ON_BLACK[0],
            APPWIDGET_THEME_PHANTOM_DARK[0],
            APPWIDGET_THEME_PHANTOM_LIGHT[0],
            APPWIDGET_THEME_CARRIBEANFLAIR[0],
            APPWIDGET_THEME_MOTHERNATURE[0],
            APPWIDGET_THEME_NIGHTSKY[0],
            APPWIDGET_THEME_VIOLETBLOOM[0],
            APPWIDGET_THEME_RED_HORIZON[0],
            APPWIDGET_THEME_WARM_SUNRISE[0],
            APPWIDGET_THEME_BLUE_DIAMOND[0],
            0xff4d1d09
    };

    /**
     * Parallel by index to APPWIDGET_THEMES. Only indices 0 and 1 are false, and every other theme
     * is true.
     */
    public static final boolean[] APPWIDGET_THEMING_PRO_FEATURE = {
            false,      //Dark
            false,      //Light
            true,       //Black on white
            true,       //White on black
            true,       //Phantom Dark
            true,       //Phantom Light
            true,       //Caribbean Flair
            true,       //Mother Nature
            true,       //Night Sky
            true,       //Violet Bloom
            true,       //Red Horizon
            true,       //Warm Sunrise
            true,       //Blue Diamond
            true,       //Irish Coffee
    };
}
