/*
 * Draws over the list a copy of the header that owns the first visible row. It walks back from
 * that row's adapter position to the nearest header, and builds, binds and lays out a view holder
 * at the list's width only when that position changes. If the next visible header comes up closer
 * than the copy's height, it shifts the copy up by the overlap.
 */
package com.evritro.ui.widget;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the header of the rows at the top of a list pinned while they scroll; the next header
 * pushes it up. The adapter tells its headers apart by implementing HeaderListener.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {
    public interface HeaderListener {
        boolean isHeader(int viewType, int position);
    }

    private int headerPosition = RecyclerView.NO_POSITION;
    /**
     * The copy is cached by position alone, so after the data changes reset() must clear it;
     * otherwise an edited header at the same position is drawn with its old content.
     */
    private RecyclerView.ViewHolder header;

    /** Drops the header drawn last; to be called when the adapter's rows change. */
    public void reset() {
        headerPosition = RecyclerView.NO_POSITION;
        header = null;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (!(adapter instanceof HeaderListener) || parent.getChildCount() == 0) {
            return;
        }
        HeaderListener listener = (HeaderListener) adapter;
        // A first child without a position gives -1, which skips the loop and draws nothing.
        int position = parent.getChildAdapterPosition(parent.getChildAt(0));
        while (position >= 0 && !listener.isHeader(adapter.getItemViewType(position), position)) {
            position--;
        }
        if (position < 0) {
            return;
        }
        if (position != headerPosition) {
            header = adapter.createViewHolder(parent, adapter.getItemViewType(position));
            adapter.bindViewHolder(header, position);
            header.itemView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.itemView.layout(0, 0, header.itemView.getMeasuredWidth(), header.itemView.getMeasuredHeight());
            headerPosition = position;
        }
        int offset = 0;
        // Starts at 1, because child 0 is the row lying under the pinned copy.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int p = parent.getChildAdapterPosition(child);
            if (p != RecyclerView.NO_POSITION && listener.isHeader(adapter.getItemViewType(p), p)) {
                // For example, a 48 px copy with the next header's top at 30 gives an offset of
                // -18, which pushes the copy up. A top at 60 gives 0.
                offset = Math.min(0, child.getTop() - header.itemView.getHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(0, offset);
        header.itemView.draw(canvas);
        canvas.restore();
    }
}
