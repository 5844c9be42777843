/*
 * Shows a List of items in a RecyclerView with an optional header row (type -1), item rows (type
 * 0), and a footer row (type 1). The footer carries the empty, error or loading state when no item
 * is held. Each bound item is stored as its view's tag, and the click listener attached at
 * creation reads that tag back, so clicks follow whichever item the holder last showed. An adapter
 * data observer recomputes the empty flag on changes.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.R;

import java.util.List;

public abstract class ListLoaderAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private List<T> items;

  private ItemClickListener<T> clickListener;
  private boolean loadingMore;
  private boolean error;
  private boolean empty;
  String emptyMessage;
  View emptyView;
  private boolean hasHeader;

  private RetryListener retryListener;
  RecyclerView.AdapterDataObserver observer;

  public ListLoaderAdapter() {
    observer = new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        updateEmptyState();
        super.onChanged();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        updateEmptyState();
        super.onItemRangeInserted(positionStart, itemCount);
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        updateEmptyState();
        super.onItemRangeChanged(positionStart, itemCount, payload);
      }
    };
    registerAdapterDataObserver(observer);
  }

  /**
   * Returns null for a missing or empty list. With a header, positions shift down by one: position
   * 3 reads items.get(2), and position 0 would index -1.
   */
  public T getItem(int position) {
    if (items == null) {
      return null;
    }
    if (items.size() == 0) {
      return null;
    }
    return hasHeader ? items.get(position - 1) : items.get(position);
  }

  public List<T> getItems() {
    return items;
  }

  /**
   * Keeps the caller's list itself and sends no notification, so callers must notify for the rows
   * and the empty flag to update.
   */
  public void setItems(List<T> items) {
    this.items = items;
  }

  public void setEmptyMessage(String emptyMessage) {
    this.emptyMessage = emptyMessage;
  }

  /**
   * Returns null by default. A subclass that shows a header overrides this and bindHeader.
   */
  public RecyclerView.ViewHolder createHeader(ViewGroup parent) {
    return null;
  }

  @Override
  public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
    return true;
  }

  /**
   * An empty or missing list still counts one footer row, and a header adds one more. For example,
   * 3 items with a header give 4, and none with a header give 2.
   */
  @Override
  public int getItemCount() {
    int position = items == null ? 0 : items.size();
    if (position == 0) {
      position++;
    }
    return hasHeader ? position + 1 : position;
  }

  /**
   * The header test comes first, so getItem never receives position 0 with the header offset. With
   * a header and an empty list, position 1 is the footer because getItem(1) is null.
   */
  @Override
  public int getItemViewType(int position) {
    if (hasHeader) {
      if (position == 0) {
        return -1;
      } else if (getItem(1) == null && position == 1) {
        return 1;
      }
    }
    return getItem(position) == null ? 1 : 0;
  }

  /**
   * The tag is set before binding so that the click listener created in onCreateViewHolder can
   * read the item.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int type = getItemViewType(position);
    switch (type) {
      case 1:
        bindFooter(holder);
        return;
      case -1:
        bindHeader(holder);
        return;
    }
    T entry = getItem(position);
    if (entry == null) {
      return;
    }
    holder.itemView.setTag(entry);
    bindItemViewHolder((VH) holder, entry);
  }

  public void bindHeader(RecyclerView.ViewHolder holder) {

  }

  /**
   * Holders are reused, so the text and retry button start hidden. The footer fills the list
   * unless more than one item is held. The error, empty and loading blocks run in that order, and
   * each overrides the visibility set before it.
   */
  private void bindFooter(final RecyclerView.ViewHolder holder) {
    ListLoaderViewHolder listViewHolder = (ListLoaderViewHolder) holder;
    listViewHolder.textView.setVisibility(View.GONE);
    listViewHolder.retryButton.setVisibility(View.GONE);
    if (getItems() != null && getItems().size() > 1) {
      listViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      listViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    if (error) {
      listViewHolder.progressBar.setVisibility(View.GONE);
      listViewHolder.textView.setVisibility(View.VISIBLE);
      listViewHolder.textView.setText(R.string.error_data_while_loading);
      listViewHolder.retryButton.setVisibility(View.VISIBLE);
      listViewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Clears the error, reports the footer's current position to the retry listener, and
          // rebinds so the footer drops its error state.
          error = false;
          if (retryListener != null) {
            retryListener.onRetry(holder.getAdapterPosition(), true);
          }
          notifyDataSetChanged();
        }
      });
      listViewHolder.container.setVisibility(View.GONE);
    }
    if (empty) {
      listViewHolder.progressBar.setVisibility(View.GONE);
      listViewHolder.retryButton.setVisibility(View.GONE);
      if (emptyView == null) {
        listViewHolder.textView.setText(emptyMessage);
        listViewHolder.textView.setVisibility(View.VISIBLE);
      } else {
        listViewHolder.textView.setVisibility(View.GONE);
        listViewHolder.container.setVisibility(View.VISIBLE);
        // A View takes only one parent, so emptyView is added only while it is detached.
        if (emptyView.getParent() == null) {
          listViewHolder.container.addView(emptyView);
        }
      }
    }
    if (loadingMore) {
      listViewHolder.progressBar.setVisibility(View.VISIBLE);
      listViewHolder.textView.setVisibility(View.VISIBLE);
      listViewHolder.textView.setText("Загрузка...");
    }
  }

  private RecyclerView.ViewHolder createFooter(ViewGroup parent) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader, parent, false);
    return new ListLoaderViewHolder(v);
  }

  public abstract void bindItemViewHolder(VH viewHolder, T item);

  public abstract VH createItemViewHolder(ViewGroup viewGroup);

  /**
   * This is the only place loadingMore changes. It survives only when items are present and there
   * is no error.
   */
  private void updateEmptyState() {
    empty = items == null || items.isEmpty();
    if (loadingMore) {
      loadingMore = !empty && !error;
    }
  }

  /**
   * Click handling is attached once per holder and reads the view's tag, so it stays correct after
   * the holder is rebound to another item.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 1) {
      return createFooter(parent);
    }
    if (viewType == -1) {
      return createHeader(parent);
    }
    final VH viewHolder = createItemViewHolder(parent);
    if (clickListener != null) {
      viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The bound item is stored as the view's tag in onBindViewHolder
          clickListener.onItemClick((T) view.getTag());
        }
      });
    }
    return viewHolder;
  }

  public interface ItemClickListener<T> {
    void onItemClick(T model);
  }

  public interface RetryListener {
    void onRetry(int position, boolean isFirstAttempt);
  }

  private static class ListLoaderViewHolder extends RecyclerView.ViewHolder {
    ViewGroup container;
    ProgressBar progressBar;
    TextView textView;
    Button retryButton;

    ListLoaderViewHolder(View itemView) {
      super(itemView);
      container = itemView.findViewById(R.id.empty_view);
      textView = itemView.findViewById(R.id.textView);
      retryButton = itemView.findViewById(R.id.buttonRetry);
      progressBar = itemView.findViewById(R.id.progressBar);
    }
  }

}
