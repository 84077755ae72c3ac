/*
 * On start, posts the stored name and password to getlistfood.php on its own Volley queue.
 * susunFood then splits the reply into foods and fills listFood, with a distance for each item.
 * Tapping an item sets pilihan, and hitungOngkir prices delivery from pilihan[4] to the device's
 * last known position. harga multiplies pilihan[5] by jumlahPorsi, and radioKip and getCall
 * compare ongkir plus harga with mydtb[5]. getCall re-reads the position, checks the order, and
 * passes every detail to MapsprogressActivity as string extras.
 */
package com.dalvabex.kijek;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.dalvabex.kijek.foodLibs.CustomAdapterFood;
import com.dalvabex.kijek.foodLibs.listItemFood;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * KI-FOOD: lists the foods of the warungs, and orders the picked one to the device's position; the
 * delivery costs Rp 2000 for each started kilometre from the warung.
 */
public class foodActivity extends AppCompatActivity {
    final String GrandURL = "https://transitapp.example/engine/";
    private static dtblibs dtb = new dtblibs();
    final String dtbKondisi = "myKondisi.txt";
    /**
     * foods keeps the raw items of the last reply, so a list position indexes the same item.
     * pilihan is the chosen item split on Q212Q: [0] is sent as kodemakanan, [1] and [2] are
     * shown, [4] is a location string and [5] the per-portion price.
     */
    String[] mydtb, foods, pilihan;
    ListView listFood;
    TextView textPilihan, textOngkos;
    EditText jumlahPorsi, des2;
    RadioButton radioTunai, radioKipay;
    int ongkir = 0, jarak = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food);
        getSupportActionBar().setTitle("KI-FOOD");
        mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, this));
        listFood = (ListView) findViewById(R.id.listFood);
        textPilihan = (TextView) findViewById(R.id.textPilihan);
        textOngkos = (TextView) findViewById(R.id.textOngkos);
        jumlahPorsi = (EditText) findViewById(R.id.jumlahPorsi);
        des2 = (EditText) findViewById(R.id.des2);
        radioTunai = (RadioButton) findViewById(R.id.radioTunai);
        radioKipay = (RadioButton) findViewById(R.id.radioKipai);
        radioTunai.setChecked(true);
        listFood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // foods[position] matches the tapped row because susunFood built the rows from
                // foods in the same order.
                pilihan = foods[position].split("Q212Q");
                textPilihan.setText(pilihan[2] + " - " + pilihan[1] + " (Rp. " + pilihan[5] + " /porsi)");
                // Delivery is recalculated for the new item. If no position is known, ongkir keeps
                // its previous value.
                hitungOngkir(lokasiSaya());
                radioTun(null);
            }
        });
        doTask();
    }

    /**
     * Returns the last known fix, trying GPS first and then the network provider, or null when
     * neither has one. Any Throwable, such as a SecurityException without location permission,
     * also yields null.
     */
    private LatLng lokasiSaya() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return loc == null ? null : new LatLng(loc.getLatitude(), loc.getLongitude());
        } catch (Throwable e) {
            return null;
        }
    }

    private void hitungOngkir(LatLng me) {
        if (me != null && pilihan != null) {
            // dtblibs turns pilihan[4] into a LatLng. 1450 m gives ceil(1.45) = 2, so ongkir =
            // 4000.
            jarak = (int) Math.ceil(jarakMeter(dtb.convertString2Latlng(pilihan[4]), me) / 1000);
            ongkir = 2000 * jarak;
        }
        textOngkos.setText("Ongkir Rp. " + ongkir);
    }

    private float jarakMeter(LatLng a, LatLng b) {
        float[] result = new float[5];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    private void doTask() {
        // Each call creates a fresh queue, which is stopped and whose cache is cleared once a
        // reply or an error arrives.
        final Cache cache1 = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1, network1);
        requestQueue1.start();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GrandURL + "getlistfood.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        susunFood(response);
                        requestQueue1.stop();
                        cache1.clear();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(foodActivity.this, "Internet Connection Failed", Toast.LENGTH_SHORT).show();
                cache1.clear();
                requestQueue1.stop();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("nama", mydtb[0]);
                Params.put("pass", mydtb[1]);
                return Params;
            }
        };
        requestQueue1.add(stringRequest);
    }

    private void susunFood(String response) {
        // An empty reply leaves foods null and the list empty, so no row can be tapped.
        if (response.equals("")) {
            return;
        }
        foods = response.split("SFRKUAT");
        listItemFood[] items = new listItemFood[foods.length];
        LatLng me = lokasiSaya();
        for (int i = 0; i < foods.length; i++) {
            String[] d = foods[i].split("Q212Q");
            // Shows the distance to one decimal, e.g. 1234 m shows 1.2 km. Without a position,
            // every row shows -.
            String km = me == null ? "-" : String.format("%.1f km", jarakMeter(dtb.convertString2Latlng(d[4]), me) / 1000);
            // Every item must split into at least six parts, or this throws
            // ArrayIndexOutOfBoundsException.
            items[i] = new listItemFood(d[0], d[1], d[2], d[3], km, d[5]);
        }
        listFood.setAdapter(new CustomAdapterFood(this, R.id.text, items));
    }

    private int harga() {
        String porsi = jumlahPorsi.getText().toString();
        // Unit price times portions, e.g. 12000 x 3 = 36000. Returns 0 with no item or an empty
        // field; a non-numeric entry throws NumberFormatException.
        return pilihan == null || porsi.equals("") ? 0 : Integer.parseInt(pilihan[5]) * Integer.parseInt(porsi);
    }

    public void radioTun(View view) {
        radioTunai.setChecked(true);
        radioKipay.setChecked(false);
    }

    private boolean saldoCukup() {
        // The balance in mydtb[5] must cover delivery plus food, e.g. 40000 exactly covers ongkir
        // 4000 plus harga 36000.
        return Double.parseDouble(mydtb[5]) >= ongkir + harga();
    }

    public void radioKip(View view) {
        if (!saldoCukup()) {
            radioTun(view);
            Toast.makeText(this, "Saldo Tidak Cukup", Toast.LENGTH_SHORT).show();
        } else {
            radioKipay.setChecked(true);
            radioTunai.setChecked(false);
        }
    }

    public void getCall(View view) {
        LatLng me = lokasiSaya();
        // Refreshes ongkir from the current position before any check, so the fee sent matches
        // this moment.
        hitungOngkir(me);
        // Checks run in order: an item with positive harga, then a known position, then the
        // balance, which is checked only when Kipay is chosen.
        if (pilihan == null || harga() <= 0) {
            Toast.makeText(this, "Data belum Lengkap", Toast.LENGTH_SHORT).show();
        } else if (me == null) {
            Toast.makeText(this, "Lokasi Anda tidak ditemukan", Toast.LENGTH_SHORT).show();
        } else if (radioKipay.isChecked() && !saldoCukup()) {
            radioTun(view);
            Toast.makeText(this, "Saldo Tidak Cukup", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, MapsprogressActivity.class);
            i.putExtra("jenis", "kifood");
            i.putExtra("from", pilihan[4]);
            i.putExtra("to", dtb.convertLatlng2String(me));
            i.putExtra("kodemakanan", pilihan[0]);
            i.putExtra("jumlahporsi", jumlahPorsi.getText().toString());
            i.putExtra("estimasiharga", "Rp. " + harga());
            i.putExtra("ongkos", "Rp. " + (ongkir + harga()));
            i.putExtra("pembayaran", radioKipay.isChecked() ? "Kipay" : "Tunai");
            i.putExtra("des2", des2.getText().toString());
            // Same layout as MapsActivity's datalintasan (start, end and jarak joined with A99),
            // here running from pilihan[4] to the device.
            i.putExtra("datalintasan", pilihan[4] + "A99" + dtb.convertLatlng2String(me) + "A99" + jarak);
            i.putExtra("idpesanan", "");
            i.putExtra("iddriver", "");
            startActivity(i);
        }
    }
}
