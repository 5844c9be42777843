/*
 * Serves cursor rows to a RecyclerView with section header rows interleaved among them, plus a
 * single loader row for loading, error and empty states. Subclasses read each row's section
 * (readSection, createSection) and supply item holders; buildSections turns that into a sorted map
 * from adapter position to header, and toCursorPosition maps the other positions back to cursor
 * rows. A DataSetObserver on the cursor and an AdapterDataObserver on the adapter itself route
 * change notifications into onDataChanged, which recomputes the empty flag and rebuilds the
 * headers. Every read moves the one shared cursor, so callers get it already positioned.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The base holder type is RecyclerView.ViewHolder rather than VH so the same adapter can also
 * return LoaderViewHolder for the loader row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * False when there is no cursor or it was invalidated; getItemCount then reports only the
     * loader row and onBindViewHolder refuses item rows.
     */
    private boolean cursorValid;

    private DataSetObserver cursorObserver;

    /**
     * Column read by getItemId; -1 while no cursor is set.
     */
    private int idColumnIndex;

    private Cursor cursor;
    /**
     * Optional custom empty view placed in the loader row's container; when null, emptyMessage is
     * shown as text instead.
     */
    View emptyView;
    String emptyMessage;

    public interface OnItemClickListener<T> {

        void onItemClick(int position);
    }

    private OnItemClickListener itemClickListener;
    private boolean loadError;
    private boolean loading;
    private boolean empty;
    /**
     * Keys are the adapter positions of header rows; the TreeMap keeps them ascending, which
     * countSectionsBefore and isBeforeFirstSection depend on.
     */
    protected SortedMap<Integer, Section> sections;
    ArrayList<Integer> sectionPositions = new ArrayList<>();
    /**
     * Registered on this adapter, so notifyDataSetChanged and range-change calls rebuild the
     * headers; insert, remove and move notifications are not overridden and do not.
     */
    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
            super.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onDataChanged();
            super.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onDataChanged();
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }
    };

    /**
     * Unlike swapCursor, a cursor without an "id" column leaves idColumnIndex at -1 here instead
     * of throwing.
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        this.sections = new TreeMap();
        this.cursor = cursor;
        this.cursorValid = cursor != null;
        this.idColumnIndex = (cursorValid ? cursor.getColumnIndex("id") : -1);
        cursorObserver = new CursorObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(cursorObserver);
        }
        registerAdapterDataObserver(dataObserver);
        rebuildSections();
    }

    /**
     * True for a row lying before the first header with no header counted before it, so its
     * adapter position is already its cursor position; with the first header at 3, position 1
     * qualifies.
     */
    private boolean isBeforeFirstSection(int position, int sectionCount) {
        boolean hasSections = sections != null && sections.size() > 0;
        return sectionCount == 0 && hasSections && position < sections.firstKey();
    }

    /**
     * Visibilities are reset first and then error, empty and loading are applied in that order, so
     * a later state overrides an earlier one, e.g. loading shows the bar and text even over an
     * error.
     */
    private void bindLoaderViewHolder(RecyclerView.ViewHolder holder) {

        LoaderViewHolder vh = (LoaderViewHolder) holder;
        vh.messageView.setVisibility(View.GONE);
        vh.retryButton.setVisibility(View.GONE);
        // With no rows the loader fills the whole list; otherwise it only wraps its content.
        if (cursor == null || cursor.getCount() <= 0) {
            vh.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            vh.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (loadError) {
            vh.loadingBar.setVisibility(View.GONE);
            vh.messageView.setVisibility(View.VISIBLE);
            vh.messageView.setText(R.string.error_data_while_loading);
            vh.retryButton.setVisibility(View.VISIBLE);
            vh.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The notify goes through dataObserver, so onDataChanged runs again with the
                    // error cleared.
                    loadError = false;
                    notifyDataSetChanged();
                }
            });
            vh.emptyContainer.setVisibility(View.GONE);
        }
        if (empty) {
            vh.loadingBar.setVisibility(View.GONE);
            vh.retryButton.setVisibility(View.GONE);
            if (emptyView == null) {
                vh.messageView.setText(emptyMessage);
                vh.messageView.setVisibility(View.VISIBLE);
            } else {
                vh.messageView.setVisibility(View.GONE);
                vh.emptyContainer.setVisibility(View.VISIBLE);
                // A View can have only one parent, so it is added only while detached.
                if (emptyView.getParent() == null) {
                    vh.emptyContainer.addView(emptyView);
                }
            }
        }
        if (loading) {
            vh.loadingBar.setVisibility(View.VISIBLE);
            vh.messageView.setVisibility(View.VISIBLE);
            vh.messageView.setText("Загрузка...");
        }
    }

    private RecyclerView.ViewHolder createLoaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_loader, parent, false);
        return new LoaderViewHolder(v);
    }

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position);

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Assuming createSection returns the row's own section, sections A,A,B give keys 0 and 3:
     * header A, row 0, row 1, header B, row 2; a key is the cursor position plus the headers
     * already placed before it.
     */
    private SortedMap<Integer, Section> buildSections(Cursor cursor) {
        SortedMap<Integer, Section> result = new TreeMap<>();
        Section previousSection = null;
        // loop through all the rows in the table
        for (int cursorPosition = 0; isCursorUsable() && cursor.moveToNext(); cursorPosition++) {
            Section previousCursorSection = readSection(cursor);
            Section currentSection = createSection(cursor, previousCursorSection, previousSection);
            // for the first entry, previousSection is null
            if (previousSection == null) {
                previousSection = currentSection;
            }
            // only create a new section if the previous is different
            if (!currentSection.equals(previousSection)) {
                result.put(cursorPosition + result.size(), currentSection);
                previousSection = currentSection;
            } else if (result.size() != 0) {
                // update the counts in the section to reflect the number of rows it contains
                previousSection.count += currentSection.count;
            }

            // add the row's own section if it is not in the map yet
            if (!result.containsValue(previousCursorSection)) {
                result.put(cursorPosition + result.size(), previousCursorSection);
            }
            // when dealing with many entries, this unavoidably adds the last section to a section marker
            if (cursor.getCount() > 1 && cursorPosition == cursor.getCount() - 1) {
                currentSection = createSection(cursor, previousCursorSection, previousSection);
                result.put(cursorPosition + result.size() + 1, currentSection);
            }

            // readSection and createSection must leave the cursor where it was, since the loop
            // counts positions on its own.
            if (cursor.getPosition() != cursorPosition) {
                throw new IllegalStateException("Do no move the cursor's position in getSectionFromCursor.");
            }
        }
        return result;
    }

    /**
     * Called for every change notification; loading ends as soon as the list is known to be empty
     * or has failed.
     */
    public void onDataChanged() {
        empty = cursor == null || cursor.getCount() == 0;
        if (loading) {
            loading = !(empty || loadError);
        }
        if (isCursorUsable()) {
            rebuildSections();
            sectionPositions.clear();
        }
    }

    protected abstract Section createSection(Cursor cursor, Section readSection, Section previousSection);

    protected abstract Section readSection(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Header positions map to -99, where moveToPosition fails, so headers yield null just like an
     * invalid cursor.
     */
    public Cursor getCursorItem(int position) {
        return cursorValid && cursor != null && cursor.moveToPosition(toCursorPosition(position)) ? cursor : null;
    }

    // returns -99 for section header positions
    public int toCursorPosition(int position) {
        // Headers at 0 and 3: position 4 has two earlier headers, countSectionsBefore gives 1, and
        // 4 - 1 - 1 = row 2; position 1 gives 1 - 0 - 1 = row 0.
        if (sections.size() == 0) {
            return position;
        }
        if (isSectionPosition(position)) {
            return -99;
        }
        int sectionsToPosition = countSectionsBefore(position);
        if (isBeforeFirstSection(position, sectionsToPosition)) {
            return position;
        }

        return position - sectionsToPosition - 1;
    }

    /**
     * For a non-header position the result is the number of smaller keys minus one, floored at 0,
     * and toCursorPosition subtracts one more; for a header position it is the exact number of
     * smaller keys.
     */
    public int countSectionsBefore(int position) {
        int sectionsToPosition = 0;
        boolean positionIsSection = false;
        for (int keyPosition : sections.keySet()) {
            if (position > keyPosition) {
                sectionsToPosition++;
            } else if (position == keyPosition) {
                positionIsSection = true;
                break;
            } else {
                break;
            }
        }
        if (!positionIsSection) {
            sectionsToPosition--;
            if (sectionsToPosition < 0) {
                sectionsToPosition = 0;
            }
        }

        return sectionsToPosition;
    }

    /**
     * Returns the Section for header positions, otherwise the shared cursor positioned on the row,
     * or null.
     */
    public Object getItem(int position) {
        if (isSectionPosition(position)) {
            return sections.get(position);
        } else {
            return getCursorItem(position);
        }
    }

    /**
     * Has a side effect: a null or closed cursor is swapped out, which clears the headers and
     * notifies the adapter.
     */
    protected boolean isCursorUsable() {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            swapCursor(null);
            return false;
        }
        return true;
    }

    public boolean isSectionPosition(int position) {
        return sections.containsKey(position);
    }

    /**
     * onChanged marks the cursor usable again; onInvalidated drops the count to the single loader
     * row until it is.
     */
    private class CursorObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorValid = false;
            notifyDataSetChanged();
        }
    }

    public void setEmptyMessage(String emptyText) {
        this.emptyMessage = emptyText;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Returns null both when the same cursor is passed and when there was none; the old cursor is
     * handed back, not closed. Headers are not rebuilt here but through notifyDataSetChanged
     * reaching dataObserver and onDataChanged.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && cursorObserver != null) {
            oldCursor.unregisterDataSetObserver(cursorObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (cursorObserver != null) {
                newCursor.registerDataSetObserver(cursorObserver);
            }
            // Throws IllegalArgumentException when the new cursor has no "id" column.
            idColumnIndex = newCursor.getColumnIndexOrThrow("id");
            cursorValid = true;
            notifyDataSetChanged();
        } else {
            idColumnIndex = -1;
            cursorValid = false;
            sections.clear();
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // Rows plus header entries, e.g. 3 rows and 3 header keys give 6.
        int itemsToGet = (cursorValid && cursor != null ? cursor.getCount() + sections.size() : 0);
        // an empty list still shows one loader row
        return itemsToGet == 0 ? 1 : itemsToGet;
    }

    @Override
    public long getItemId(int position) {
        // Header rows use their adapter position as id.
        if (isSectionPosition(position)) {
            return position;
        }
        int cursorPosition = toCursorPosition(position);
        Cursor cursor = getCursor();

        // -99 marks a row whose cursor cannot be read or positioned.
        return cursorValid && this.cursor != null && isCursorUsable()
                && cursor.moveToPosition(cursorPosition) ? cursor.getLong(idColumnIndex) : -99;
    }

    // 3: section with count, 2: section, 1: loader row, 0: cursor row
    @Override
    public int getItemViewType(int position) {
        Section section = sections.get(position);
        if (section != null) {
            // Any positive accumulated count selects the counted header layout.
            return section.count > 0.0 ? 3 : 2;
        }
        // With no cursor and no headers, position 0 maps to 0, getCursorItem returns null, and the
        // single row becomes the loader.
        return getItem(toCursorPosition(position)) == null ? 1 : 0;
    }

    /**
     * bindItemViewHolder receives the adapter position, not the cursor position, together with the
     * shared cursor.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            bindLoaderViewHolder(holder);
        } else {
            if (cursorValid) {
                bindItemViewHolder(holder, cursor, position);
                if (itemClickListener != null) {
                    // The position is read when clicked, so it stays correct after items shift.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClick(holder.getAdapterPosition());
                        }
                    });
                }
            } else {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Tells RecyclerView to recycle the view even when it still has transient state.
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header types 2 and 3 also go to createItemViewHolder, which receives the view type to
        // tell them apart.
        if (viewType == 1) {
            return createLoaderViewHolder(parent);
        } else {
            final VH holder = createItemViewHolder(parent, viewType);
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(holder.getAdapterPosition());
                    }
                });
            }
            return holder;
        }
    }

    public void rebuildSections() {
        if (isCursorUsable()) {
            Cursor cursor = getCursor();
            // Rewinds before the first row so the moveToNext loop in buildSections starts at row
            // 0.
            cursor.moveToPosition(-1);
            sections = buildSections(cursor);
            if (sections == null) {
                sections = new TreeMap<>();
            }
        }
    }

    /**
     * Equality and hash use only id, so buildSections treats two sections with the same id as one
     * regardless of title or count; hashCode folds the long the same way Long.hashCode does.
     */
    public class Section implements Comparator<Section> {
        public long id;
        public String title;
        public double count;

        public Section(long id, String title) {
            this.id = id;
            this.title = title;
        }

        int compareIds(long a, long b) {
            if (a < b) {
                return -1;
            } else if (a == b) {
                return 0;
            }
            return 1;
        }

        @Override
        public int compare(Section o1, Section o2) {
            return compareIds(o1.id, o2.id);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Section.class != o.getClass()) return false;
            Section s2 = (Section) o;
            return this.id == s2.id;
        }

        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }
    }

    /**
     * Holds the loader row's views from item_loader; emptyContainer receives the custom empty
     * view.
     */
    private static class LoaderViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;
        Button retryButton;
        ProgressBar loadingBar;

        LoaderViewHolder(View v) {
            super(v);
            emptyContainer = v.findViewById(R.id.empty_view);
            messageView = v.findViewById(R.id.textView);
            retryButton = v.findViewById(R.id.buttonRetry);
            loadingBar = v.findViewById(R.id.progressBar);
        }

        ViewGroup emptyContainer;
    }
}
