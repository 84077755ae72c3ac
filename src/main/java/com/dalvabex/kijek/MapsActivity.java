/*
 * A map screen for placing an order. onCreate loads the stored customer record through dtblibs and
 * requests the map asynchronously. onMapReady routes map taps into onMapClick, which fills the two
 * points and recomputes jarak and ongkos. radioKip compares mydtb[5] with ongkos before it allows
 * the Kipay choice. getCall checks both points and the service area, then passes every order
 * detail as string extras to nextActivity().
 */
package com.dalvabex.kijek;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * KI-RIDE: the first tap on the map sets the pick-up point, the next the destination; the fare is
 * Rp 2000 for each started kilometre of the straight distance. paketActivity and shopActivity
 * change only the title and the next screen.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    protected GoogleMap mGoogleMap;
    /**
     * Static, so one dtblibs instance is shared by every instance of this screen and of its
     * subclasses.
     */
    private static dtblibs dtb = new dtblibs();
    final String dtbKondisi = "myKondisi.txt";
    /**
     * Fields of the stored record as returned by dtb.divedeString. radioKip parses mydtb[5] as a
     * double and compares it with ongkos, so that entry must be numeric.
     */
    String[] mydtb;
    LatLng fromLocation, toLocation;
    Marker markerFrom, markerTo;
    EditText des1, des2;
    TextView textOngkos;
    RadioButton radioTunai, radioKipay;
    int ongkos = 0;
    int jarak = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        getSupportActionBar().setTitle(judul());
        mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, this));
        des1 = (EditText) findViewById(R.id.des1);
        des2 = (EditText) findViewById(R.id.des2);
        textOngkos = (TextView) findViewById(R.id.textOngkos);
        radioTunai = (RadioButton) findViewById(R.id.radioTunai);
        radioKipay = (RadioButton) findViewById(R.id.radioKipai);
        radioTunai.setChecked(true);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady runs later, so mGoogleMap stays null until then. Taps cannot arrive earlier,
        // because the click listener is only set there.
        mapFragment.getMapAsync(this);
    }

    protected String judul() {
        return "KI-RIDE";
    }

    protected Class<?> nextActivity() {
        return MapsprogressActivity.class;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setOnMapClickListener(this);
        // the service area around the office of dtblibs.checkArea
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(2.98535799999, 99.6294764), 14));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The pick-up point is set once and never moved; every later tap replaces only the
        // destination.
        if (fromLocation == null) {
            fromLocation = latLng;
            markerFrom = mGoogleMap.addMarker(new MarkerOptions().position(latLng).title("lokasi Penjemputan")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.aim)));
        } else {
            // Removes the previous destination marker so only one destination shows on the map.
            if (markerTo != null) {
                markerTo.remove();
            }
            toLocation = latLng;
            markerTo = mGoogleMap.addMarker(new MarkerOptions().position(latLng).title("lokasi tujuan")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.aim_2)));
            float[] result = new float[5];
            Location.distanceBetween(fromLocation.latitude, fromLocation.longitude, toLocation.latitude, toLocation.longitude, result);
            // Converts metres to whole kilometres, rounding up. 2300 m gives ceil(2.3) = 3, so
            // ongkos = 6000. Tapping the pick-up point itself gives 0 m, so jarak and ongkos are
            // 0.
            jarak = (int) Math.ceil(result[0] / 1000);
            ongkos = 2000 * jarak;
            textOngkos.setText("Rp. " + ongkos);
            // A new ongkos may exceed the balance checked earlier, so the choice falls back to
            // Tunai and radioKip has to be pressed again.
            radioTun(null);
        }
    }

    public void radioTun(View view) {
        radioTunai.setChecked(true);
        radioKipay.setChecked(false);
    }

    public void radioKip(View view) {
        // mydtb[5] must parse as a number or this throws NumberFormatException. While ongkos is
        // still 0, any balance of 0 or more passes.
        if (Double.parseDouble(mydtb[5]) < ongkos) {
            radioTun(view);
            Toast.makeText(this, "Saldo Tidak Cukup", Toast.LENGTH_SHORT).show();
        } else {
            radioKipay.setChecked(true);
            radioTunai.setChecked(false);
        }
    }

    public void getCall(View view) {
        if (fromLocation == null || toLocation == null) {
            Toast.makeText(this, "Tentukan titik jemput dan tujuan", Toast.LENGTH_SHORT).show();
        } else if (!dtb.checkArea(fromLocation, toLocation)) {
            Toast.makeText(this, "Di luar area layanan", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, nextActivity());
            i.putExtra("from", dtb.convertLatlng2String(fromLocation));
            i.putExtra("to", dtb.convertLatlng2String(toLocation));
            i.putExtra("des1", des1.getText().toString());
            i.putExtra("des2", des2.getText().toString());
            i.putExtra("pembayaran", radioKipay.isChecked() ? "Kipay" : "Tunai");
            i.putExtra("ongkos", "Rp. " + ongkos);
            // Pick-up, destination and jarak are joined with A99 into one string for the next
            // screen.
            i.putExtra("datalintasan", dtb.convertLatlng2String(fromLocation) + "A99" + dtb.convertLatlng2String(toLocation) + "A99" + jarak);
            i.putExtra("jenis", "kiride");
            i.putExtra("idpesanan", "");
            i.putExtra("iddriver", "");
            startActivity(i);
        }
    }
}
