/*
 * Holds integer resource ids for the fast scroller's default thickness, margin and minimum range
 * dimensions.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static final int fastscroll_default_thickness = 2130968583;
    public static final int fastscroll_margin = 2130968584;
    public static final int fastscroll_minimum_range = 2130968585;
}
