package swipe;

/** A list row that can be swiped open. */
public interface SwipeViewHolder {
    /** How far, in pixels, the row must be swiped before its actions show. */
    float getSwipeThreshold();
}
