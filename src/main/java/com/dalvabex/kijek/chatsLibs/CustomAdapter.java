/*
 * Binds an array of ListItemView entries to a list as chat rows, using right_chat for entries of
 * TYPE_KANAN and left_chat for TYPE_KIRI. The view type comes straight from each entry, so a
 * recycled row passed back to getView already has the matching layout and only its two text views
 * are refilled.
 */
package com.dalvabex.kijek.chatsLibs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvabex.kijek.R;

public class CustomAdapter extends ArrayAdapter<ListItemView> {

    /**
     * Kept so getView and getItemViewType can read entries by position directly.
     */
    private ListItemView[] objects;

    public static final int TYPE_KANAN = 0;
    public static final int TYPE_KIRI = 1;

    /**
     * Must equal the number of distinct values getType returns here, TYPE_KANAN and TYPE_KIRI,
     * because the list keeps a separate pool of recycled rows for each type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return objects[position].getType();
    }

    public CustomAdapter(final Context context, final int resource, final ListItemView[] objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ListItemView listViewItem = objects[position];
        int listViewItemType = getItemViewType(position);
        // A recycled view is reused unchanged; because getItemViewType feeds the recycler, it
        // always comes from the same layout as this entry's type.
        if (convertView == null) {
            if (listViewItemType == TYPE_KANAN) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.right_chat, null);
            } else if (listViewItemType == TYPE_KIRI) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.left_chat, null);
            }
        }

        if (listViewItemType == TYPE_KANAN) {
            final TextView textContent = (TextView) convertView.findViewById(R.id.textRight);
            TextView textTime = (TextView) convertView.findViewById(R.id.rightTime);
            // Text index 0 fills the message view and index 1 the time view, the same in both
            // branches.
            textContent.setText(listViewItem.getText(0));
            textTime.setText(listViewItem.getText(1));
        } else if (listViewItemType == TYPE_KIRI) {
            final TextView textContent = (TextView) convertView.findViewById(R.id.textLeft);
            TextView textTime = (TextView) convertView.findViewById(R.id.leftTime);
            textContent.setText(listViewItem.getText(0));
            textTime.setText(listViewItem.getText(1));

        }

        return convertView;

    }
}
