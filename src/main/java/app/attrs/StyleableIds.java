/*
 * Two id arrays paired with integer positions into them, so code can read an entry by a named
 * index instead of a bare number.
 */
package app.attrs;

/** Styleable attribute id arrays and the indexes of their entries. */
public final class StyleableIds {
    public static final int[] attrIds = { 16842927, 16842948, 2130968765, 2130968902, 2130968927, 2130968936,
            2130968959, 2130969155, 2130969158 };
    /**
     * Positions in attrIds; only indexes 0, 1, 2, 5 and 8 of its nine entries have a constant.
     */
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;
    public static final int fifthIndex = 5;
    public static final int eighthIndex = 8;
    public static final int[] groupAttrIds = { 16842931, 2130968950, 2130968956 };
    /**
     * Positions in groupAttrIds, one for each of its three entries.
     */
    public static final int firstGroupIndex = 0;
    public static final int secondGroupIndex = 1;
    public static final int thirdGroupIndex = 2;
}
