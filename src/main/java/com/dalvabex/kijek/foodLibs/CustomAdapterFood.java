package com.dalvabex.kijek.foodLibs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvabex.kijek.R;
import com.squareup.picasso.Picasso;

/**
 * Rows come straight from the array given to the constructor, so getView indexes objects by
 * position.
 */
public class CustomAdapterFood extends ArrayAdapter<listItemFood> {
    private listItemFood objects[];
    /**
     * The context.
     */
    private Context ctx;

    /**
     * Instantiates a new custom adapter.
     * @param context the context
     * @param textViewResourceId the text view resource id
     * @param objects the objects
     */
    public CustomAdapterFood(Context context, int textViewResourceId, listItemFood[] objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        ctx=context;
    }
    public static final int TYPE_KANAN  = 0;
    public static final int TYPE_KIRI = 1;
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    /**
     * Gets the view.
     * @param position the position
     * @param convertView the convert view
     * @param parent the parent
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderFood holder = null;
        // getText index 0 is the image key, and 1 to 5 are the text fields in constructor order.
        listItemFood listItemfood = objects[position];
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.food_layout, null);
            holder = new ViewHolderFood();
            holder.iV = (ImageView) convertView.findViewById(R.id.imgFood);
            holder.nmWarung = (TextView) convertView.findViewById(R.id.nmWarung);
            holder.namaMakanan = (TextView) convertView.findViewById(R.id.nmMakanan);
            holder.alamat = (TextView) convertView.findViewById(R.id.alamatMakanan);
            holder.jarak = (TextView) convertView.findViewById(R.id.jarakMakanan);
            holder.harga = (TextView) convertView.findViewById(R.id.hargaMakanan);

            // The else branch relies on every recycled view having got its holder tag here.
            // Without it, getTag returns null and the setText calls fail.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderFood) convertView.getTag();
        }
        holder.nmWarung.setText(listItemfood.getText(1));
        holder.namaMakanan.setText(listItemfood.getText(2));
        holder.alamat.setText(listItemfood.getText(3));
        holder.jarak.setText(listItemfood.getText(4));
        // For example, a price of "15000" is shown as "Rp. 15000 /porsi".
        holder.harga.setText("Rp. "+listItemfood.getText(5)+" /porsi");
        // The image file name is the item's index-0 value plus ".jpg".
        String url = "http://transitapp.example/engine/food/"+listItemfood.getText(0)+".jpg";
        try {
            // a new row is not laid out yet: fit() waits for the view's size
            Picasso.with(ctx).load(url).fit().into(holder.iV);
        }
        catch (Throwable e){
            e.printStackTrace();
        }
        return convertView;
    }
}
