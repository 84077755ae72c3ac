/*
 * Caches one food row's image and text views, so a recycled row skips its lookups.
 */
package com.dalvabex.kijek.foodLibs;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderFood {
    ImageView iV;
    TextView nmWarung;
    TextView namaMakanan;
    TextView alamat;
    TextView jarak;
    TextView harga;
}
