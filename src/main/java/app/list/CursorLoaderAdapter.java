/*
 * Shows the rows of a database Cursor in a RecyclerView. When no row can be shown, it shows a
 * single footer row that carries the empty, error or loading state. Subclasses create and fill row
 * holders through createItemViewHolder and bindItem; rows have view type 0 and the footer type 1.
 * The cursor's DataSetObserver flips dataValid and forces a full refresh, and the adapter's own
 * data observer recomputes the empty flag. All reads share one cursor position, set by the last
 * moveToPosition.
 */
package app.list;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.R;

public abstract class CursorLoaderAdapter<VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private PositionClickListener clickListener;
  private Cursor cursor;
  private DataSetObserver cursorObserver;
  private boolean dataValid;
  private int idColumn;
  private boolean error;
  private boolean empty;
  private boolean loadingMore;
  String emptyMessage;
  View emptyView;
  /**
   * Registered on this adapter in the constructor, so the empty flag that bindFooter reads is
   * recomputed on changes, insertions and range updates.
   */
  RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged() {
      refreshEmptyState();
      super.onChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      refreshEmptyState();
      super.onItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
      refreshEmptyState();
      super.onItemRangeChanged(positionStart, itemCount, payload);
    }
  };

  /**
   * A null cursor starts out invalid with idColumn -1, so only the footer shows until swapCursor
   * supplies data.
   */
  public CursorLoaderAdapter(Cursor cursor) {
    this.cursor = cursor;
    dataValid = (cursor != null);
    idColumn = dataValid ? cursor.getColumnIndex("id") : -1;
    cursorObserver = new CursorObserver();
    if (this.cursor != null) {
      cursor.registerDataSetObserver(cursorObserver);
    }
    registerAdapterDataObserver(observer);
  }

  /**
   * Counts real rows only. getItemCount instead reports 1 for a missing, invalid or empty cursor
   * to make room for the footer.
   */
  public int getCursorCount() {
    if (dataValid && cursor != null) {
      return cursor.getCount();
    } else {
      return 0;
    }
  }

  /**
   * Returning true lets RecyclerView reuse a holder even while its view has transient state.
   */
  @Override
  public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
    return true;
  }

  public void setEmptyMessage(String emptyMessage) {
    this.emptyMessage = emptyMessage;
  }

  public void setClickListener(PositionClickListener clickListener) {
    this.clickListener = clickListener;
  }

  /**
   * Passing in the current cursor does nothing and returns null. Otherwise the observer moves to
   * the new cursor, the id column is looked up again, and the old cursor is returned unclosed for
   * the caller to handle. A null swap leaves only the footer.
   */
  public Cursor swapCursor(Cursor newCursor) {
    if (newCursor == cursor) {
      return null;
    }
    final Cursor oldCursor = cursor;
    if (oldCursor != null && cursorObserver != null) {
      oldCursor.unregisterDataSetObserver(cursorObserver);
    }
    cursor = newCursor;
    if (newCursor != null) {
      if (cursorObserver != null) {
        newCursor.registerDataSetObserver(cursorObserver);
      }
      idColumn = newCursor.getColumnIndex("id");
      dataValid = true;
      notifyDataSetChanged();
    } else {
      idColumn = -1;
      dataValid = false;
      notifyDataSetChanged();
    }
    return oldCursor;
  }

  /**
   * A 7-row cursor gives 7, with no footer. An empty, invalid or missing cursor gives 1, the
   * footer alone.
   */
  @Override
  public int getItemCount() {
    if (dataValid && cursor != null) {
      int count = cursor.getCount();
      return count == 0 ? 1 : count;
    } else {
      return 1;
    }
  }

  @Override
  public long getItemId(int position) {
    if (dataValid && cursor != null && cursor.moveToPosition(position)) {
      return cursor.getLong(idColumn);
    }
    return 0;
  }

  /**
   * With valid rows, every counted position maps to a row, so type 1 arises only for a missing,
   * invalid or empty cursor.
   */
  @Override
  public int getItemViewType(int position) {
    return getCursorAt(position) == null ? 1 : 0;
  }

  /**
   * The explicit move pins the shared cursor to this row before bindItem reads it. The listener
   * set here replaces the one set at creation and also covers a listener set later. It reads the
   * adapter position at click time, so a shifted row reports where it now is.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (getItemViewType(position) == 1) {
      bindFooter(holder);
      return;
    }
    if (!dataValid) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    cursor.moveToPosition(position);
    bindItem(holder, cursor);
    if (clickListener != null) {
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          clickListener.onItemClick(holder.getAdapterPosition());
        }
      });
    }
  }

  /**
   * Holders are reused, so the text and retry button start hidden. The footer fills the list when
   * there are no rows. The error, empty and loading blocks run in that order, and each overrides
   * the one before. For example, with error and loadingMore both set, the progress bar and loading
   * text come back while the retry button stays visible.
   */
  private void bindFooter(final RecyclerView.ViewHolder holder) {
    CursorLoaderViewHolder cursorViewHolder = (CursorLoaderViewHolder) holder;
    cursorViewHolder.textView.setVisibility(View.GONE);
    cursorViewHolder.retryButton.setVisibility(View.GONE);
    if (cursor != null && cursor.getCount() > 0) {
      cursorViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      cursorViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    if (error) {
      cursorViewHolder.progressBar.setVisibility(View.GONE);
      cursorViewHolder.textView.setVisibility(View.VISIBLE);
      cursorViewHolder.textView.setText(R.string.error_data_while_loading);
      cursorViewHolder.retryButton.setVisibility(View.VISIBLE);
      cursorViewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Clearing the flag and refreshing redraws the footer without the error state.
          error = false;
          notifyDataSetChanged();
        }
      });
      cursorViewHolder.container.setVisibility(View.GONE);
    }
    if (empty) {
      cursorViewHolder.progressBar.setVisibility(View.GONE);
      cursorViewHolder.retryButton.setVisibility(View.GONE);
      if (emptyView == null) {
        cursorViewHolder.textView.setText(emptyMessage);
        cursorViewHolder.textView.setTextSize(14);
        cursorViewHolder.textView.setAlpha(0.75f);
        cursorViewHolder.textView.setVisibility(View.VISIBLE);
      } else {
        cursorViewHolder.textView.setVisibility(View.GONE);
        cursorViewHolder.container.setVisibility(View.VISIBLE);
        // A View takes only one parent, so the shared emptyView is added only while it is
        // detached.
        if (emptyView.getParent() == null) {
          cursorViewHolder.container.addView(emptyView);
        }
      }
    }
    if (loadingMore) {
      cursorViewHolder.progressBar.setVisibility(View.VISIBLE);
      cursorViewHolder.textView.setVisibility(View.VISIBLE);
      cursorViewHolder.textView.setText("Загрузка...");
    }
  }

  public abstract void bindItem(RecyclerView.ViewHolder holder, Cursor cursor);

  /**
   * The listener is captured when the holder is created. Holders created before setClickListener
   * get a listener only at bind time.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 1) {
      return createFooter(parent);
    }
    final VH viewHolder = createItemViewHolder(parent, viewType);
    if (clickListener != null) {
      viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          clickListener.onItemClick(viewHolder.getAdapterPosition());
        }
      });
    }
    return viewHolder;
  }

  private RecyclerView.ViewHolder createFooter(ViewGroup parent) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);
    return new CursorLoaderViewHolder(v);
  }

  /**
   * This is the only place loadingMore changes. It survives only when rows exist and there is no
   * error, so a cursor that drops to 0 rows ends the loading state on the next refresh.
   */
  public void refreshEmptyState() {
    empty = cursor == null || cursor.getCount() == 0;
    if (loadingMore) {
      loadingMore = !empty && !error;
    }
  }

  public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

  /**
   * Returns the shared cursor moved to that row, not a copy, so read it before anything else moves
   * it. Null marks a footer position.
   */
  public Cursor getCursorAt(int position) {
    if (dataValid && cursor != null && cursor.moveToPosition(position)) {
      return cursor;
    } else {
      return null;
    }
  }

  public interface PositionClickListener<T> {
    void onItemClick(int position);
  }

  private static class CursorLoaderViewHolder extends RecyclerView.ViewHolder {
    ViewGroup container;
    ProgressBar progressBar;
    TextView textView;
    Button retryButton;

    CursorLoaderViewHolder(View itemView) {
      super(itemView);
      container = itemView.findViewById(R.id.empty_view);
      textView = itemView.findViewById(R.id.textView);
      retryButton = itemView.findViewById(R.id.buttonRetry);
      progressBar = itemView.findViewById(R.id.progressBar);
    }
  }

  /**
   * A change marks the data valid again. An invalidation makes getItemCount fall back to the
   * footer alone. Both force a full rebind.
   */
  private class CursorObserver extends DataSetObserver {

    CursorObserver() {
      super();
    }

    @Override
    public void onChanged() {
      super.onChanged();
      dataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      dataValid = false;
      notifyDataSetChanged();
    }
  }

}
