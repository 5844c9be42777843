package com.evritro.ui.widget;

import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;

/**
 * Leaves a gap below each section row (e.g. a month's total), so the next section stands apart.
 * The adapter tells its section rows apart by implementing SectionListener.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {
    public interface SectionListener {
        boolean isSection(int viewType, int position);
    }

    private final SparseBooleanArray sections = new SparseBooleanArray();

    /** Forgets which positions are sections; to be called when the adapter's rows change. */
    public void reset() {
        sections.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        if (!(adapter instanceof SectionListener) || position == RecyclerView.NO_POSITION) {
            return;
        }
        if (sections.indexOfKey(position) < 0) {
            sections.put(position, ((SectionListener) adapter).isSection(adapter.getItemViewType(position), position));
        }
        if (sections.get(position)) {
            outRect.bottom = ViewUtils.dpToPx(16);
        }
    }
}
