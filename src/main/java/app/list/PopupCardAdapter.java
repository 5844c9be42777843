/*
 * Shows a list of strings as menu rows inflated from recycler_popup_card_item. Each bound row is
 * tagged with its position and given the one shared click listener, so the listener reads the tag
 * to find which item was tapped.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evritro.R;

import java.util.List;

/**
 * Адаптер для работы со списком меню
 */
public class PopupCardAdapter extends RecyclerView.Adapter<PopupCardAdapter.PopupViewHolder> {

    List<String> items;
    /**
     * Read at bind time, so it affects only rows bound after it is set.
     */
    public View.OnClickListener onItemClickListener;

    public PopupCardAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PopupViewHolder holder, int position) {

        holder.titleView.setText(items.get(position));
        // The tag carries the position to the shared listener, which gets only the View.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    @Override
    public PopupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.recycler_popup_card_item, parent, false);
        return new PopupViewHolder(itemView);
    }

    class PopupViewHolder extends RecyclerView.ViewHolder {

        TextView titleView; //название пункта меню

        PopupViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.tv_text);
        }
    }
}
