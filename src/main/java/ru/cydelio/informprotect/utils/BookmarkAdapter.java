/*
 * Feeds a bookmark list view, putting a fixed first entry ahead of the given bookmarks and showing
 * each row with its number and page. Tapping a row's delete icon removes that bookmark from the
 * list and from the database, then refreshes the view. Subclasses can change the page label
 * through getPagePrefix and getPagePostfix, and setTextColor tints the names.
 */
package ru.cydelio.informprotect.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cydelio.informprotect.App;
import ru.cydelio.informprotect.DataHolders;
import ru.cydelio.informprotect.R;

public class BookmarkAdapter extends BaseAdapter {
    protected List<DataHolders.Bookmark> data;
    protected Context context;
    protected Integer color = null;

    public BookmarkAdapter(Context context, List<DataHolders.Bookmark> data) {
        this.context = context;
        // The adapter keeps its own list, so adding and removing rows leaves the caller's list as
        // it was.
        this.data = new ArrayList<DataHolders.Bookmark>();
        // Fixed entry that always occupies row 0, built from the firsBookmark string; real
        // bookmarks therefore start at index 1.
        DataHolders.Bookmark bm = new DataHolders.Bookmark(-1, -1, 0, context.getResources().getString(R.string.firsBookmark));
        this.data.add(bm);
        this.data.addAll(data);
    }

    protected String getPagePrefix(){
        return context.getResources().getString(R.string.pageNumber);
    }

    protected String getPagePostfix(int position){
        // Stored positions are zero-based, so a bookmark at position 4 shows page "5".
        return String.valueOf(data.get(position).position + 1);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).id;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, parent, false);
        }
        TextView tvName = (TextView) v.findViewById(R.id.bookmark_item_name);
        TextView tvNum = (TextView) v.findViewById(R.id.bookmark_item_number);
        TextView tvPage = (TextView) v.findViewById(R.id.bookmark_item_page);
        ImageView delButton = (ImageView) v.findViewById(R.id.bookmark_item_del);
        tvName.setTypeface(App.regular);
        tvNum.setTypeface(App.regular);
        tvPage.setTypeface(App.regular);
        tvName.setText(data.get(position).name);
        // The row number is the list index, so the first real bookmark shows "1.".
        tvNum.setText(position + ".");
        tvPage.setText(getPagePrefix() + " " + getPagePostfix(position));
        // Both branches set visibility because recycled views may come from either kind of row;
        // row 0 cannot be deleted.
        if (position == 0){
            delButton.setVisibility(View.INVISIBLE);
            tvNum.setVisibility(View.INVISIBLE);
        } else {
            delButton.setVisibility(View.VISIBLE);
            tvNum.setVisibility(View.VISIBLE);
        }

        if (color != null) {
            tvName.setTextColor(color);
        }

        // The listener is bound anew each time, so a recycled view deletes the id of the row it
        // now shows.
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBookmarkById(data.get(position).id);
            }
        });

        return v;
    }

    public void addNewItem(DataHolders.Bookmark newBookmark) {
        data.add(newBookmark);
        notifyDataSetChanged();
    }

    /**
     * When no bookmark has the id, remove(null) leaves the list unchanged, but the database delete
     * still runs.
     */
    public void removeBookmarkById(int bookmarkId) {
        DataHolders.Bookmark bmForDel = getBookmarkItemToId(bookmarkId);
        data.remove(bmForDel);
        DbOperations dbOperations = new DbOperations();
        dbOperations.delBookmark(App.getDatabase(), bookmarkId);
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first match, or null.
     */
    public DataHolders.Bookmark getBookmarkItemToId(int id){
        for (DataHolders.Bookmark item : data) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public void setTextColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

}
