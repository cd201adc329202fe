/*
 * Gives each grid item left and right offsets that split the spacing according to the item's
 * column, plus a bottom offset equal to the spacing.
 */
package com.calvelin.radiofrance;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int spanCount;

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view); // item position
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        // Dividing by the span size treats a wide item as one column in a coarser grid, e.g. 4
        // spans with span size 2 gives 2 columns and index 0 or 1.
        float spanSize = layoutManager.getSpanSizeLookup().getSpanSize(position);
        float spanCount = layoutManager.getSpanCount() / spanSize;
        float spanIndex = params.getSpanIndex() / spanSize;

        // With spacing 16 and 3 columns, index 0 gets left 16 and right 5, index 1 gets 10 and 10,
        // and index 2 gets 5 and 16, after truncation to int.
        float left = spacing * ((spanCount - spanIndex) / spanCount);
        float right = spacing * ((spanIndex + 1) / spanCount);

        rect.left = (int) left;
        rect.right = (int) right;
        rect.bottom = spacing;
    }
}
