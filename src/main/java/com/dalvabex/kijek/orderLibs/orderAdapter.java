package com.dalvabex.kijek.orderLibs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvabex.kijek.R;
import com.dalvabex.kijek.foodLibs.orderListItemView;

public class orderAdapter extends ArrayAdapter<orderListItemView>
{
    // declaring our array of items
    private orderListItemView[] objects;

    /* here we pass the arguments on to the ArrayAdapter constructor
    * the only variable we care about now is orderListItemView[] objects,
    * because it is the array of objects we want to display.
    */
    public orderAdapter(Context context, int textViewResourceId, orderListItemView[] objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
    }

    /**
     * Reads the array kept by this adapter, not the adapter's own item list, so it goes out of
     * step with getItem after add, remove or sort; a position outside the array throws.
     */
    public int getItemJenis(int position){
        return objects[position].getJenis();
    }

    /*
     * we are overriding the getView method here - this is what defines how each
     * list item will look.
     */
    public View getView(int position, View convertView, ViewGroup parent){

        // assign the view we are converting to a local variable
        View v = convertView;

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater i = LayoutInflater.from(getContext());
            // A null parent means the layout's root layout parameters are dropped; recycled views
            // are reused as they come, so every field below must be set on each call.
            v = i.inflate(R.layout.order_layout, null);
        }

        /*
        * Recall that the variable position is sent in as an argument to this method.
        * The variable simply refers to the position of the current object in the list.
        *
        * Therefore, objects[position] returns the item at the current position in our array.
        *
        * We then set the image and the values of our TextViews from the current item
        */
        orderListItemView listorder = objects[position];
        int listjenis = getItemJenis(position);

        ImageView imgfood = (ImageView) v.findViewById(R.id.imgFood);
        TextView statusOrder = (TextView) v.findViewById(R.id.statusOrder);
        TextView tujuanOrder = (TextView) v.findViewById(R.id.tujuanOrder);
        TextView durasiOrder = (TextView) v.findViewById(R.id.durasiOrder);

        // The value returned by getJenis is used directly as a drawable resource id, so it must be
        // a valid resource id or zero, which clears the background.
        imgfood.setBackgroundResource(listjenis);

        // Slots 1 to 3 of the item fill status, destination and duration in that order.
        statusOrder.setText(listorder.getText(1));
        tujuanOrder.setText(listorder.getText(2));
        durasiOrder.setText(listorder.getText(3));

        // the view must be returned to the list
        return v;
    }

}
