/*
 * Holds the attribute id array for the recycler view's styled attributes, along with the index of
 * each attribute within that array.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Each index constant above selects an entry in this array; for example
     * RecyclerView_layoutManager = 8 selects the ninth id, and the three android attributes take
     * indices 0 to 2.
     */
    public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130837505, 2130837506, 2130837507, 2130837508, 2130837509, 2130837523, 2130837527, 2130837549, 2130837550};
}
