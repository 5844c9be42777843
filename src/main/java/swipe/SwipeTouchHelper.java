package swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An ItemTouchHelper whose swiped row stays open, showing its actions, until resetSwipe closes
 * it again.
 */
public class SwipeTouchHelper extends ItemTouchHelper {
    private final SwipeCallback callback;
    private RecyclerView recyclerView;

    public SwipeTouchHelper(SwipeCallback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            this.recyclerView = recyclerView;
        }
    }

    /** Closes the row left open by the last swipe, if any. */
    public void resetSwipe() {
        RecyclerView.ViewHolder holder = callback.swiped;
        callback.swiped = null;
        if (recyclerView == null || holder == null) {
            return;
        }
        // detaching drops the finished swipe, so the row is no longer drawn open
        RecyclerView view = recyclerView;
        attachToRecyclerView(null);
        callback.onChildDraw(new Canvas(), view, holder, 0, 0, ACTION_STATE_SWIPE, false);
        callback.clearView(view, holder);
        attachToRecyclerView(view);
    }

    /** The callback of a SwipeTouchHelper: it remembers the row being swiped. */
    public abstract static class SwipeCallback extends ItemTouchHelper.Callback {
        RecyclerView.ViewHolder swiped;

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ACTION_STATE_SWIPE) {
                swiped = viewHolder;
            }
        }
    }
}
