package com.brarenor.witsandroidapp;

import android.view.View;
import android.widget.LinearLayout;

final class LinearLayoutTiles {
    static void tap(View root, int row, int tile) {
        LinearLayout rows = root.findViewById(R.id.topicsMainContainer);
        LinearLayout tiles = rows.getChildAt(row).findViewById(R.id.singleTopicContainer);
        tiles.getChildAt(tile).findViewById(R.id.topicImageContainer).performClick();
    }
}
