/*
 * Shows one order's details, fetched from a server by polling. onCreate reads the order id and
 * user credentials from the launching intent, binds the views and starts a timer that posts to the
 * server every five seconds. The first answered request cancels the timer and hands its text to
 * susunResponse, which splits it into fields, turns the two coordinate fields into addresses
 * through the Geocoder, measures the straight-line distance and reveals the section for the
 * order's type. Leaving the screen cancels the same timer, and the call handlers dial numbers read
 * back from the filled views.
 */
package com.dalvabex.kijek;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class taskActivity extends AppCompatActivity {
    /**
     * Filled from intent extras in onCreate; they stay empty strings when the activity starts
     * without extras.
     */
    String idorder = "", namaUser = "", passUser = "", notelpUser = "", namaDriver = "", pass = "";
    /**
     * Base address; each request appends a script name to it.
     */
    final String GrandURL = "https://ojek-server.example/engine/";
    /**
     * Static, so one instance is shared by every taskActivity; here it only formats a coordinate
     * when no address is found.
     */
    private static dtblibs dtb = new dtblibs();
    TextView namaPelanggan,noTelp1, noTelp2,noTelpPelanggan, titikJemput, ciri1, titikAntar, ciri2, nominalOngkos, jarakTempuh, deskripsiBarang, namaPen, namaPeng, itemShop, estimasiShop, namaToko, namaMakanan, estimasiFood,jumlahFood;
    FrameLayout frameloading;
    LinearLayout linearLintasan, linearBarang, linearShop, linearFood;

    /**
     * Both are created together in startTimer, so a non-null doThis means myTimer exists too.
     */
    Timer myTimer;
    TimerTask doThis;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        Intent in = this.getIntent();
        Bundle b = in.getExtras();
        // Views, title bar and polling are set up only when extras exist; otherwise no timer is
        // created and nothing is fetched.
        if (b != null) {
            idorder = b.get("idorder").toString();
            namaUser = b.get("nama").toString();
            notelpUser = b.get("notelp").toString();
            passUser = b.get("pass").toString();
            getSupportActionBar().setTitle("Orderan Anda");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            noTelpPelanggan = (TextView) findViewById(R.id.noTelpUser);
            noTelp1 = (TextView) findViewById(R.id.noTelp1);
            noTelp2 = (TextView) findViewById(R.id.noTelp2);
            namaPelanggan = (TextView) findViewById(R.id.namaUser);
            titikJemput = (TextView) findViewById(R.id.titikJemput);
            ciri1 = (TextView) findViewById(R.id.ciri1);
            titikAntar = (TextView) findViewById(R.id.titikAntar);
            ciri2 = (TextView) findViewById(R.id.ciri2);
            nominalOngkos = (TextView) findViewById(R.id.nominalOngkos);
            jarakTempuh = (TextView) findViewById(R.id.jarakTempuh);
            deskripsiBarang = (TextView) findViewById(R.id.ciriBarang);
            namaPen = (TextView) findViewById(R.id.namaPenerima);
            namaPeng = (TextView) findViewById(R.id.namaPengirim);
            itemShop = (TextView) findViewById(R.id.itemShop);
            estimasiShop = (TextView) findViewById(R.id.estimasiShop);
            namaPelanggan.setText(namaUser);
            noTelpPelanggan.setText(notelpUser);
            namaToko = (TextView) findViewById(R.id.namaToko);
            namaMakanan = (TextView) findViewById(R.id.namaMakanan);
            estimasiFood = (TextView) findViewById(R.id.estimasiFood);
            jumlahFood  = (TextView) findViewById(R.id.jumlahFood);
            frameloading = (FrameLayout) findViewById(R.id.frameLoadingtask);
            linearLintasan = (LinearLayout) findViewById(R.id.linearLintasan);
            linearBarang = (LinearLayout) findViewById(R.id.linearBarang);
            linearShop = (LinearLayout) findViewById(R.id.linearShop);
            linearFood = (LinearLayout) findViewById(R.id.linearFood);
            // First poll runs at once, then every 5000 ms until onResponse cancels the timer.
            startTimer(0, 5000);
        }

    }


    /**
     * Timer tasks run on the timer's background thread, so each tick posts to the UI thread, where
     * getDataFromServer and its callbacks touch views.
     */
    private void startTimer(int delay, int priod) {
        myTimer = new Timer();
        doThis = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDataFromServer(idorder);
                    }
                });

            }
        };
        myTimer.scheduleAtFixedRate(doThis, delay, priod);
    }

    /**
     * Every poll builds its own RequestQueue with a 1 MiB disk cache in the app cache directory.
     * The queue is started before the request is added, then stopped and its cache cleared in both
     * the success and the error callback.
     */
    private void getDataFromServer(final String idorders) {
        final Cache cache1 = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1, network1);
        requestQueue1.start();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                GrandURL + "taskloadercustom.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        susunResponse(response);
                        frameloading.setVisibility(View.GONE);
                        // Polling ends after the first answered request, even one without an A99
                        // separator that susunResponse ignores; an error leaves the timer running,
                        // so the next tick retries.
                        myTimer.cancel();
                        requestQueue1.stop();
                        cache1.clear();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cache1.clear();
                requestQueue1.stop();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("nama", namaUser);
                Params.put("pass", passUser);
                Params.put("idorder", idorders);
                return Params;
            }
        };
        requestQueue1.add(stringRequest);

    }

    // Response fields are separated by "A99"; field 0 is the order type
    private void susunResponse(String response) {
        // Fields 1 and 2 are "lat,lng" points, 3 and 4 optional notes, 5 and 6 the fare text shown
        // as "6 / 5", and fields 7 onward depend on the type in field 0. A missing field or
        // unparsable number throws, and the catch below keeps whatever was already set.
        try {
            String[] getdataServer = response.split("A99");
            // A single field means no order data; nothing is filled, although onResponse still
            // hides the loading frame.
            if (getdataServer.length > 1) {
                titikJemput.setText(getNamaLokasiLengkap(convertStrtoLatlng(getdataServer[1])));
                // An empty note leaves the layout's default text in place.
                if(!getdataServer[3].equals("")){
                    ciri1.setText(getdataServer[3]);
                }
                titikAntar.setText(getNamaLokasiLengkap(convertStrtoLatlng(getdataServer[2])));
                if(!getdataServer[4].equals("")){
                    ciri2.setText(getdataServer[4]);
                }
                nominalOngkos.setText(getdataServer[6] + " / " + getdataServer[5]);
                // distanceBetween writes the distance in metres to result[0]; slots 1 and 2
                // receive bearings, which are unused here.
                float[] result = new float[5];
                Location.distanceBetween(
                        convertStrtoLatlng(getdataServer[1]).latitude,
                        convertStrtoLatlng(getdataServer[1]).longitude,
                        convertStrtoLatlng(getdataServer[2]).latitude,
                        convertStrtoLatlng(getdataServer[2]).longitude, result);
                String jarak = String.valueOf(result[0] / 1000);
                // Cut to four characters, not rounded: 12345.6 m gives "12.3456", shown as "12.3
                // km"; 850 m gives "0.85 km".
                jarakTempuh.setText(jarak.substring(0, Math.min(4, jarak.length())) + " km");
                linearLintasan.setVisibility(View.VISIBLE);

                if (getdataServer[0].equals("kipaket")) {
                    deskripsiBarang.setText(getdataServer[7]);
                    namaPeng.setText(getdataServer[8]);
                    noTelp1.setText(getdataServer[9]);
                    namaPen.setText(getdataServer[10]);
                    noTelp2.setText(getdataServer[11]);
                    linearBarang.setVisibility(View.VISIBLE);

                } else if (getdataServer[0].equals("kishop")) {
                    itemShop.setText(getdataServer[7]);
                    estimasiShop.setText(getdataServer[8]);
                    // Fields 6 and 8 lose their "Rp. " prefix and the difference becomes the shown
                    // fare: "Rp. 30000" and "Rp. 20000" give "Rp. 10000 / " plus field 5. The int
                    // casts drop any decimals.
                    double ong = Double.parseDouble(getdataServer[6].replace("Rp. ",""));
                    double est = Double.parseDouble(getdataServer[8].replace("Rp. ",""));
                    double selisih = ong-est;
                    nominalOngkos.setText("Rp. " + (int)selisih + " / " + getdataServer[5]);
                    // Replaces the raw text set just above with the cleaned, truncated estimate.
                    estimasiShop.setText("Rp. " + (int)est);
                    linearShop.setVisibility(View.VISIBLE);

                } else if (getdataServer[0].equals("kifood")) {
                    // Fields 8 to 11 hold the portion count, estimate, store and dish name; the
                    // fare is adjusted the same way as for kishop, with field 9 as the estimate.
                    jumlahFood.setText(getdataServer[8] + " porsi");
                    namaToko.setText(getdataServer[10]);
                    namaMakanan.setText(getdataServer[11]);
                    linearFood.setVisibility(View.VISIBLE);
                    double ong = Double.parseDouble(getdataServer[6].replace("Rp. ",""));
                    double est = Double.parseDouble(getdataServer[9].replace("Rp. ",""));
                    double selisih = ong-est;
                    nominalOngkos.setText("Rp. " + (int)selisih + " / " + getdataServer[5]);
                    estimasiFood.setText("Rp. " + (int)est);
                    linearFood.setVisibility(View.VISIBLE);

                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "lat,lng"; without a comma llstr[1] throws, which reaches susunResponse's catch.
     */
    private LatLng convertStrtoLatlng(String s) {
        String[] llstr = s.split(",");
        return new LatLng(Double.parseDouble(llstr[0]), Double.parseDouble(llstr[1]));
    }

    /**
     * Asks for at most one result and uses its first address line; any failure of the lookup is
     * swallowed so the fallback below applies.
     */
    private String getNamaLokasiLengkap(LatLng cordinate) throws IOException {
        Geocoder gc = new Geocoder(this);
        List<Address> list = null;
        try {
            list = gc.getFromLocation(cordinate.latitude, cordinate.longitude, 1);
        } catch (Throwable e) {

        }
        // without an address (no network, or none known) the point itself is shown
        if (list == null || list.isEmpty()) {
            return dtb.convertLatlng2String(cordinate);
        }
        return list.get(0).getAddressLine(0);
    }

    /**
     * The up arrow stops polling before closing, so no tick fires against a finished activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            myTimer.cancel();
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty number is ignored. The call starts only if CALL_PHONE is already granted, otherwise
     * nothing happens; any exception is shown as a toast.
     */
    public void callThisNumber(String phoneNumber){
        if (!phoneNumber.equals("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent);
                }
            } catch (Throwable e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Takes a View so it matches the signature required of a layout onClick handler; the number is
     * read from the view filled in onCreate.
     */
    public void callUser(View view) {
        callThisNumber(noTelpPelanggan.getText().toString());
    }

    /**
     * noTelp1 and noTelp2 are filled only for kipaket orders, so otherwise they keep the layout's
     * text.
     */
    public void callTelp1(View view) {
        callThisNumber(noTelp1.getText().toString());
    }

    public void callTelp2(View view) {
        callThisNumber(noTelp2.getText().toString());
    }
    /**
     * Raises the value to the next multiple of 500 using its last three digits: 12300 gives 12500
     * and 12700 gives 13000, while 12000 (ending "000", at most 500) gives 12500. Values under
     * three digits make substring throw, and 0 is returned.
     */
    private static int stabilizerHarga(double harga) {
        int i = 0;
        try {
            String strHarga = String.valueOf((int) harga);
            String str3Harga = strHarga.substring(strHarga.length() - 3, strHarga.length());
            int tambahan = 0;

            int ratusan = Integer.parseInt(str3Harga);
            if (ratusan <= 500) {
                tambahan = 500 - ratusan;
            } else {
                tambahan = 1000 - ratusan;
            }
            i = (int) harga + tambahan;

        } catch (Throwable e) {

        }
        return i;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The check skips cancelling when startTimer never ran because the intent had no extras.
        if (doThis !=null){
            myTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // a screen turned or closed by the system stops polling too
        if (doThis != null) {
            myTimer.cancel();
        }
        super.onDestroy();
    }

}
