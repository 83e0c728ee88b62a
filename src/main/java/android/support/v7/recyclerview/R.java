package android.support.v7.recyclerview;

public final class R {
    /**
     * Attribute indices and attribute ids for RecyclerView.
     */
    public static final class styleable {
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        /**
         * Each index constant above is a position in this array; for example
         * RecyclerView_layoutManager = 2 selects the third entry.
         */
        public static final int[] RecyclerView = new int[] {
            16842948,
            16842993,
            2130772100,
            2130772101,
            2130772102,
            2130772103
        };
    }
}
