/*
 * Gives every item of a RecyclerView grid the same pixel offset on all four sides, read once from
 * a dimension resource.
 */
package com.brarenor.witsandroidapp.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The same space, a dimension resource, around every item of a grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int offset;

    public GridSpacingItemDecoration(Context context, int offsetDimenId) {
        offset = context.getResources().getDimensionPixelSize(offsetDimenId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item gets the offset on every side, so two neighbouring items end up twice the
        // offset apart while the grid's outer edge gets it once.
        outRect.set(offset, offset, offset, offset);
    }
}
