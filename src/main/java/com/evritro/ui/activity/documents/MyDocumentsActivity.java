/*
 * Shows the user's stored documents in a list and sends taps to the add or edit screen. On each
 * resume a cursor is fetched on App.dbQueue and posted back to the main thread. There it replaces
 * the adapter's cursor, and a settings counter decides whether a full-screen hint covers the list.
 * DocumentsAdapter turns each row into a DocumentData and fills an icon, a title, a
 * series-and-number line and a prefixed, reformatted date. Without the pro flag, tapping add with
 * five or more listed documents opens the upgrade dialog instead of the type picker.
 */
package com.evritro.ui.activity.documents;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.UserDocs;
import app.list.CursorLoaderAdapter;
import app.network.ApiClient;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;

import app.model.DocumentData;

import dialog.DialogBuilder;

import app.util.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class MyDocumentsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView closeButton;
    private RecyclerView listView;
    private TextView addButton;
    private TextView hintView;

    private UserDocs documentsRepo;
    private DocumentsAdapter documentsAdapter;

    /**
     * Must run after setContentView, because every lookup targets the activity_my_documents
     * layout. The hint view gets a click listener so that tapping it dismisses it, as Back does.
     */
    private void initViews() {
        this.closeButton = this.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(this);
        listView = findViewById(R.id.list);
        hintView = findViewById(R.id.hint_view);
        hintView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // While the hint covers the list, Back only swaps it for the list and keeps the activity
        // open; a second Back then leaves normally.
        if (hintView.getVisibility() == View.VISIBLE) {
            hintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_btn) {
            finish();
        } else if (view.getId() == R.id.add) {

            // The limit counts rows in the cursor last swapped in by onResume. Example: a non-pro
            // user with five listed documents gets the upgrade dialog (5 >= 5), while one with
            // four goes on to the type picker.
            if (!App.getSettings().getBoolean("IS_PRO_VERSION") && documentsAdapter.getCursorCount() >= 5) {
                ActivityUtils.showProDialog(this, getString(R.string.fullVer_needProDocs), 0, 0);
                return;
            }


            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_add_document_menu);
            dialog.setFullWidth(true);
            View v = dialog.getContentView();
            dialog.show();
            // Only the six ids passed after the listener receive it, so docType is always one of
            // the six type strings before startNewDocument runs. Each choice dismisses the menu
            // first.
            ViewUtils.setClickListeners(v, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String docType = null;
                    if (view.getId() == R.id.pts) docType = "pts";
                    else if (view.getId() == R.id.sts) docType = "sts";
                    else if (view.getId() == R.id.osago) docType = "osago";
                    else if (view.getId() == R.id.kasko) docType = "kasko";
                    else if (view.getId() == R.id.license) docType = "license";
                    else if (view.getId() == R.id.other) docType = "other";
                    AddMyDocumentActivity.startNewDocument(MyDocumentsActivity.this, docType);
                }
            }, R.id.pts, R.id.sts, R.id.osago, R.id.kasko, R.id.license, R.id.other);
        } else if (view.getId() == R.id.hint_view) {
            hintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_my_documents);
        initViews();
        documentsRepo = new UserDocs();
        // Starts with no cursor; rows arrive only when onResume's query is posted back.
        documentsAdapter = new DocumentsAdapter(null);
        documentsAdapter.setEmptyMessage(getString(R.string.docList_haveNoDocsTip));
        listView.setAdapter(documentsAdapter);

        documentsAdapter.setClickListener(new CursorLoaderAdapter.PositionClickListener() {
            @Override
            public void onItemClick(int position) {
                // Adapter positions map straight onto cursor rows, so the tapped row's type and
                // uid identify the document to open for editing.
                Cursor c = documentsAdapter.getCursorAt(position);
                String type = c.getString(c.getColumnIndex("type"));
                String uid = c.getString(c.getColumnIndex("uid"));
                AddMyDocumentActivity.startEditDocument(MyDocumentsActivity.this, type, uid);
            }
        });

        hintView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The query runs on the database queue, off the UI thread. Its result is posted to
        // App.mainHandler because the adapter and views must be touched on the main thread.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = documentsRepo.selectUnsynced();

                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is bumped on every resume, whether or not a cursor comes
                        // back.
                        int showCount = App.getSettings().getInt("MY_DOCUMENTS_SHOW_COUNTER");
                        App.getSettings().putInt("MY_DOCUMENTS_SHOW_COUNTER", showCount + 1);

                        if (cursor != null) {
                            documentsAdapter.swapCursor(cursor);
                            // the hint is shown on the first visit and again once the counter reaches 50
                            if (showCount == -1 || showCount == 50) {
                                if (showCount == 50) {
                                    // Removing the key after the increment above overrides that
                                    // write of 51. The next read then starts again from whatever
                                    // getInt returns for a missing key. Example: reads of 0
                                    // through 49 show the list; a read of 50 clears the key and
                                    // shows the hint.
                                    App.getSettings().remove("MY_DOCUMENTS_SHOW_COUNTER");
                                }
                                hintView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            } else {
                                hintView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With no cursor, the old cursor stays in place and the adapter only
                            // redraws it; hint visibility is left as it was.
                            documentsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    private static class DocumentsAdapter extends CursorLoaderAdapter<DocumentsAdapter.DocumentViewHolder> {

        /**
         * Prints the day number, full month name and four-digit year in the default locale; one
         * instance is shared by all rows.
         */
        private static final DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");

        DocumentsAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder rHolder, Cursor cursor) {
            // Columns are looked up by name on every bind, so the query behind the cursor must
            // supply each of them.
            DocumentData data = new DocumentData();
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            long userID = cursor.getLong(cursor.getColumnIndex("user_id"));
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            data.type = cursor.getString(cursor.getColumnIndex("type"));
            data.name = cursor.getString(cursor.getColumnIndex("name"));
            data.seria = cursor.getString(cursor.getColumnIndex("doc_seria"));
            data.docId = cursor.getString(cursor.getColumnIndex("doc_id"));
            data.firstName = cursor.getString(cursor.getColumnIndex("fname"));
            data.lastName = cursor.getString(cursor.getColumnIndex("lname"));
            data.middleName = cursor.getString(cursor.getColumnIndex("mname"));
            data.date = cursor.getString(cursor.getColumnIndex("date"));
            data.comment = cursor.getString(cursor.getColumnIndex("comment"));
            data.autoUid = cursor.getString(cursor.getColumnIndex("auto_uid"));
            int sync = cursor.getInt(cursor.getColumnIndex("sync"));

            DocumentViewHolder holder = (DocumentViewHolder) rHolder;

            // Stays 0 for a null or unrecognized type, which leaves the icon without an image.
            int imageResource = 0;
            if (data.type != null) {
                if (data.type.equals("pts")) imageResource = R.drawable.ic_i50_doc_pts;
                else if (data.type.equals("sts")) imageResource = R.drawable.ic_i50_doc_sts;
                else if (data.type.equals("osago")) imageResource = R.drawable.ic_i50_doc_osago;
                else if (data.type.equals("kasko")) imageResource = R.drawable.ic_i50_doc_kasko;
                else if (data.type.equals("license"))
                    imageResource = R.drawable.ic_i50_doc_license;
                else if (data.type.equals("other")) imageResource = R.drawable.ic_i50_doc_other;
            }
            holder.imageIcon.setImageResource(imageResource);

            holder.titleView.setText(data.name);
            holder.descView.setText(data.seria + " " + data.docId);

            try {
                String prefix;
                // pts and sts documents show an issue date and all other types an expiry date, so
                // the one date column is labelled according to type.
                if (data.type != null && (data.type.equals("pts") || data.type.equals("sts")))
                    prefix = App.getInstance().getString(R.string.docList_issued);
                else
                    prefix = App.getInstance().getString(R.string.docList_expires);
                if (data.date != null) {
                    // The stored date is parsed with ApiClient's server format and reprinted in
                    // the display format. If parsing fails, the catch below shows the raw stored
                    // string without a prefix.
                    holder.dateView.setText(prefix + " " + dateFormat.format(ApiClient.dateFormat.parse(data.date)));
                } else {
                    holder.dateView.setText(null);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                holder.dateView.setText(data.date);
            }
        }

        @Override
        public DocumentViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc, parent, false);
            DocumentViewHolder holder = new DocumentViewHolder(v);
            return holder;
        }

        /**
         * Looks up the four row views once per inflated item_doc, so bindItem does no lookups.
         */
        static class DocumentViewHolder extends RecyclerView.ViewHolder {

            ImageView imageIcon;
            TextView titleView;
            TextView descView;
            TextView dateView;

            DocumentViewHolder(View itemView) {
                super(itemView);
                imageIcon = itemView.findViewById(R.id.img);
                titleView = itemView.findViewById(R.id.title);
                descView = itemView.findViewById(R.id.desc);
                dateView = itemView.findViewById(R.id.date_issued);
            }
        }
    }
}
