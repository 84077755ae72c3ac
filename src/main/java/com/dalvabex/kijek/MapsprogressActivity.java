/*
 * Shows one customer order on a map and follows it by polling a server until the order ends.
 * onCreate reads the order details from the intent extras, builds the A99-joined Tugas string and
 * creates a Volley queue. onMapReady draws the pickup and destination markers and the route, then
 * starts a 3000 ms timer. Each tick calls doTask, which picks the endpoint from the shared fields
 * idpesanan and iddriver: makeorder.php while idpesanan is empty, getiddriver.php or
 * regetiddriver.php while iddriver is empty, and costumerdata.php after that. Answers fill those
 * fields, move the driver marker, update the labels and chat badge, and cancel the timer once the
 * order is over, while the buttons post cancel, reorder and finish actions through their own
 * queues.
 */
package com.dalvabex.kijek;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.cunoraz.gifview.library.GifView;
import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the map callback through initMap, so onMapReady runs once the map is ready
 * and begins the polling.
 */
public class MapsprogressActivity extends AppCompatActivity implements OnMapReadyCallback {

    protected GoogleApiClient mGoogleApiClient;
    /**
     * Set in onMapReady; every marker, camera and polyline call goes through it, so those methods
     * must run only after that callback.
     */
    protected GoogleMap mGoogleMap;
    /**
     * Static, so one object serves every instance of this activity; it is used only in onCreate to
     * read the stored file named by dtbKondisi.
     */
    private static dtblibs dtb=new dtblibs();
    final String dtbKondisi="myKondisi.txt";
    TextView txtHarga,txtModel,namaDriver,noOrder,noPlat,kondisi,textnotif,textaction;
    String jarak="";
    String durasi="";
    String idpesanan="";
    String iddriver="";
    String pembayaran="";
    String ongkos="";
    String jenis="";
    String des1="";
    String des2="";
    /**
     * Route points as 'lat,lng' entries joined by A99; makePath draws them and every doTask
     * request sends them as the datalintasan parameter.
     */
    String dataLintasan="";
    String namaPenerima="";
    String noTelpPenerima="";
    String namaPengirim="";
    String kodeMakanan="";
    String jumlahPorsi="";
    String noTelpPengirim="";
    String deskripsiBarang="";
    String estimasiHarga="";
    /**
     * Body of the makeorder.php request, built in onCreate; inside doTask the parameter of the
     * same name hides this field.
     */
    String Tugas="";
    String namaCost="";
    String password="";
    /**
     * Filled from index 5 of each costumerdata.php answer; callCustomer dials it and shows a toast
     * instead while it is empty.
     */
    String noHapeDriver="";
    FrameLayout frameCallloading,frameactivity,frametask,framechat,framecall,framenotif,frameAction,frameGrade;
    Timer myTimer;
    TimerTask doThis;
    /**
     * Counts empty getiddriver.php answers; once it is above 20, the next tick calls
     * regetiddriver.php and resets it to 0.
     */
    int timerTogetDriver=0;
    /**
     * True while a makeorder.php request is in flight; both Volley listeners clear it.
     */
    boolean ordering=false;
    /**
     * Starts at 12 so the first driver update zooms to 15; later updates keep the camera's current
     * zoom.
     */
    int intZoom=12;
    final String GrandURL = "https://kijek-server.example/engine/";
    ImageView imageViewAction;
    /**
     * toLoc and fromLoc hold the 'lat,lng' extras split on the comma; mydtb holds the parts of the
     * stored file: indices 0 and 1 go with every request and index 2 goes to taskActivity.
     */
    String[] toLoc,fromLoc,mydtb;
    LatLng toLocation =new LatLng(0,0);
    LatLng fromLocation =new LatLng(0,0);
    /**
     * Driver position from the previous status answer; (0,0) means there is none yet, so the first
     * answer only records a position and shows no speed.
     */
    LatLng speedControl=new LatLng(0,0);
    Marker markerFrom,markerTo,driverMarker;
    /**
     * Markers from the makeorder.php answer, removed on every driver update; for the 'next' type
     * it is set to an empty array because no makeorder answer fills it.
     */
    Marker[] markerTemp;
    /**
     * cache, network and requestQueue belong to doTask alone; URLaction and doFinish each build
     * their own.
     */
    Cache cache;
    Network network;
    RequestQueue requestQueue;
    TextView speedText;
    /**
     * Previous and current driver points used for the marker bearing; both are created on the
     * first driver update.
     */
    Location oldLoc,newLoc;
    /**
     * Loaded once in onCreate, played when the unread chat count rises, and released in onDestroy.
     */
    MediaPlayer alertChat;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapsprogress);
        getSupportActionBar().hide();
        // The first two parts returned through dtb become the name and password sent with every
        // request, so the array must have at least two entries or indexing it throws.
        mydtb=dtb.divedeString(dtb.loadDtb(dtbKondisi,this));
        namaCost=mydtb[0];
        password=mydtb[1];
        // setStatusBarColor exists only from API 21, hence the version check before painting the
        // status bar black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor("#000000"));
        }

        GifView gifView1 = (GifView) findViewById(R.id.gif1);
        gifView1.play();

        txtHarga=(TextView)findViewById(R.id.txtHarga);
        txtModel=(TextView)findViewById(R.id.txtModel);
        namaDriver=(TextView)findViewById(R.id.namaDriver);
        noOrder=(TextView)findViewById(R.id.nopesanan);
        noPlat=(TextView)findViewById(R.id.noplat);
        kondisi=(TextView)findViewById(R.id.kondisi);
        textnotif=(TextView)findViewById(R.id.textnotif);
        textaction=(TextView)findViewById(R.id.textaction);
        speedText=(TextView)findViewById(R.id.speedText);
        frameCallloading=(FrameLayout)findViewById(R.id.frameSearch);
        frameactivity=(FrameLayout)findViewById(R.id.frameactivity);
        frametask=(FrameLayout)findViewById(R.id.frametask);
        framechat=(FrameLayout)findViewById(R.id.framechat);
        framecall=(FrameLayout)findViewById(R.id.framecall);
        framenotif=(FrameLayout)findViewById(R.id.framenotif);
        frameAction=(FrameLayout)findViewById(R.id.frameaction);
        frameGrade=(FrameLayout)findViewById(R.id.frameGrade);
        imageViewAction=(ImageView)findViewById(R.id.imageviewaction);

        alertChat=MediaPlayer.create(this,R.raw.chat);

        // Without Play services no map is set up, so onMapReady never runs and polling never
        // starts; the extras are not read either.
        if (googleServicesAvailable()){
            initMap();
            Intent in = getIntent();
            Bundle b = in.getExtras();
            // The searching overlay shows from the start and is hidden by the first
            // costumerdata.php answer or by a cancellation.
            frameCallloading.setVisibility(View.VISIBLE);
            // Each branch reads its extras with get(...).toString(), so a missing key throws;
            // 'from' and 'to' must be 'lat,lng' text, for example '-6.2,106.8' splits into -6.2
            // and 106.8.
            if(b!=null) {
                idpesanan = b.get("idpesanan").toString();
                iddriver = b.get("iddriver").toString();
                jenis=b.get("jenis").toString();

                if(jenis.equals("kiride")) {
                    des1=b.get("des1").toString();
                    des2=b.get("des2").toString();
                    pembayaran=b.get("pembayaran").toString();
                    ongkos = b.get("ongkos").toString();
                    toLoc = b.get("to").toString().split(",");
                    fromLoc = b.get("from").toString().split(",");
                    dataLintasan=b.get("datalintasan").toString();
                    toLocation = new LatLng(Double.parseDouble(toLoc[0]), Double.parseDouble(toLoc[1]));
                    fromLocation = new LatLng(Double.parseDouble(fromLoc[0]), Double.parseDouble(fromLoc[1]));
                    txtHarga.setText("Ongkos " + ongkos);
                    txtModel.setText("Model " + pembayaran);

                    // Fields are joined by A99 in fixed order: kiride from -6.2,106.8 to
                    // -6.3,106.9 gives 'kirideA99-6.2,106.8A99-6.3,106.9A99', followed by des1,
                    // des2, pembayaran and ongkos, each separated by A99.
                    Tugas=jenis+"A99"+fromLoc[0]+","+fromLoc[1]+"A99"+
                            toLoc[0]+","+toLoc[1]+"A99"+
                            des1+"A99"+des2+"A99"+pembayaran+"A99"+
                            ongkos;
                }else if(jenis.equals("kipaket")){
                    des1=b.get("des1").toString();
                    des2=b.get("des2").toString();
                    pembayaran=b.get("pembayaran").toString();
                    ongkos = b.get("ongkos").toString();
                    namaPengirim=b.get("namapengirim").toString();
                    namaPenerima=b.get("namapenerima").toString();
                    noTelpPengirim=b.get("notelppengirim").toString();
                    noTelpPenerima=b.get("notelppenerima").toString();
                    deskripsiBarang=b.get("deskripsibarang").toString();
                    toLoc = b.get("to").toString().split(",");
                    fromLoc = b.get("from").toString().split(",");
                    dataLintasan=b.get("datalintasan").toString();
                    toLocation = new LatLng(Double.parseDouble(toLoc[0]), Double.parseDouble(toLoc[1]));
                    fromLocation = new LatLng(Double.parseDouble(fromLoc[0]), Double.parseDouble(fromLoc[1]));
                    txtHarga.setText("Ongkos " + ongkos);
                    txtModel.setText("Model " + pembayaran);

                    // Same head as kiride, followed by the item description, the sender's name and
                    // phone, and then the receiver's name and phone.
                    Tugas=jenis+"A99"+fromLoc[0]+","+fromLoc[1]+"A99"+
                            toLoc[0]+","+toLoc[1]+"A99"+
                            des1+"A99"+des2+"A99"+pembayaran+"A99"+
                            ongkos+"A99"+deskripsiBarang+"A99"+
                            namaPengirim+"A99"+noTelpPengirim+"A99"+
                            namaPenerima+"A99"+noTelpPenerima;

                }else if(jenis.equals("kishop")){
                    des1=b.get("des1").toString();
                    des2=b.get("des2").toString();
                    pembayaran=b.get("pembayaran").toString();
                    ongkos = b.get("ongkos").toString();
                    deskripsiBarang=b.get("deskripsibarang").toString();
                    estimasiHarga=b.get("estimasiharga").toString();
                    toLoc = b.get("to").toString().split(",");
                    fromLoc = b.get("from").toString().split(",");
                    toLocation = new LatLng(Double.parseDouble(toLoc[0]), Double.parseDouble(toLoc[1]));
                    fromLocation = new LatLng(Double.parseDouble(fromLoc[0]), Double.parseDouble(fromLoc[1]));
                    dataLintasan=b.get("datalintasan").toString();
                    txtHarga.setText("Biaya Akumulasi " + ongkos);
                    txtModel.setText("Model " + pembayaran);

                    // Same head as kiride, followed by deskripsiBarang and estimasiHarga.
                    Tugas=jenis+"A99"+fromLoc[0]+","+fromLoc[1]+"A99"+
                            toLoc[0]+","+toLoc[1]+"A99"+
                            des1+"A99"+des2+"A99"+pembayaran+"A99"+
                            ongkos+"A99"+deskripsiBarang+"A99"+
                            estimasiHarga;

                }else if(jenis.equals("kifood")){
                    // des1 stays empty for this type but still takes its slot in Tugas
                    // ('...A99A99' before des2), so every later field keeps its position.
                    des1="";
                    des2=b.get("des2").toString();
                    pembayaran=b.get("pembayaran").toString();
                    ongkos = b.get("ongkos").toString();
                    kodeMakanan=b.get("kodemakanan").toString();
                    jumlahPorsi=b.get("jumlahporsi").toString();
                    estimasiHarga=b.get("estimasiharga").toString();
                    toLoc = b.get("to").toString().split(",");
                    fromLoc = b.get("from").toString().split(",");
                    toLocation = new LatLng(Double.parseDouble(toLoc[0]), Double.parseDouble(toLoc[1]));
                    fromLocation = new LatLng(Double.parseDouble(fromLoc[0]), Double.parseDouble(fromLoc[1]));
                    dataLintasan=b.get("datalintasan").toString();
                    txtHarga.setText("Ongkos " + ongkos);
                    txtModel.setText("Model " + pembayaran);

                    // Same head as kiride, followed by kodeMakanan, jumlahPorsi and estimasiHarga.
                    Tugas=jenis+"A99"+fromLoc[0]+","+fromLoc[1]+"A99"+
                            toLoc[0]+","+toLoc[1]+"A99"+
                            des1+"A99"+des2+"A99"+pembayaran+"A99"+
                            ongkos+"A99"+kodeMakanan+"A99"+
                            jumlahPorsi+"A99"+estimasiHarga;

                }else if(jenis.equals("next")){
                    // This type arrives with an order id already set and leaves Tugas empty, so
                    // the timer skips makeorder.php; if the iddriver extra is non-empty, polling
                    // goes straight to costumerdata.php.
                    toLoc = b.get("to").toString().split(",");
                    fromLoc = b.get("from").toString().split(",");
                    toLocation = new LatLng(Double.parseDouble(toLoc[0]), Double.parseDouble(toLoc[1]));
                    fromLocation = new LatLng(Double.parseDouble(fromLoc[0]), Double.parseDouble(fromLoc[1]));
                    dataLintasan=b.get("datalintasan").toString();
                    pembayaran=b.get("pembayaran").toString();
                    ongkos = b.get("ongkos").toString();
                    noOrder.setText("No Pesanan "+idpesanan);
                    markerTemp=new Marker[0];
                    txtHarga.setText("Ongkos " + ongkos);
                    txtModel.setText("Model " + pembayaran);
                }
            }
        }

        // doTask starts this shared queue before each request, and its listeners stop it again
        // after each answer or error.
        cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
    }


    /**
     * Creates a new Timer on each call and runs the task at a fixed rate after delay ms; the body
     * moves to the UI thread because it reads and writes views and fields that the Volley
     * listeners also change there.
     */
    private void startTimer(int delay,int priod){
        myTimer = new Timer();
        doThis= new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The phase comes from which ids are still empty: no order id means the
                        // order is not placed yet, no driver id means a driver is awaited, and
                        // otherwise the trip is tracked.
                        if(idpesanan.equals("")){
                            // the order is posted again only when its answer has come
                            if(!ordering){
                                ordering=true;
                                String URL=GrandURL+"makeorder.php";
                                doTask(URL,Tugas);
                            }
                        }else if(iddriver.equals("")){
                            // After 21 empty driver answers, about 63 s at one tick per 3000 ms,
                            // the next tick asks regetiddriver.php instead and the count starts
                            // over.
                            if(timerTogetDriver>20){
                                    String URL=GrandURL+"regetiddriver.php";
                                    // Body is the order id and the pickup point, e.g.
                                    // '57A99-6.2,106.8' for order 57.
                                    String TugasBaru=idpesanan+"A99"+fromLocation.latitude+","+fromLocation.longitude;
                                    doTask(URL,TugasBaru);
                                    timerTogetDriver=0;
                            }else{
                                String URL=GrandURL+"getiddriver.php";
                                String TugasBaru=idpesanan+"A99"+fromLocation.latitude+","+fromLocation.longitude;
                                doTask(URL,TugasBaru);
                            }
                        }else{
                            String URL=GrandURL+"costumerdata.php";
                            // Body is the order id and the driver id joined by A99, e.g.
                            // '57A9912'.
                            String TugasBaru=idpesanan+"A99"+iddriver;
                            doTask(URL,TugasBaru);
                        }

                    }
                });
            }
        };
        // onMapReady and URLaction are the only callers, both with 0 and 3000, so the first tick
        // runs at once and the next ones every 3 s.
        myTimer.scheduleAtFixedRate(doThis,delay,priod);
    }

    /**
     * Posts one form request with the stored name and password, the given body and the route data.
     * The answer handler repeats the timer's phase test, using the ids as they are when the answer
     * arrives, not when the request was sent.
     */
    private void doTask(String URL,final String Tugas){
        requestQueue.start();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared for every answer, so if this one gives no usable id the next
                        // tick may post makeorder.php again.
                        ordering=false;
                        if(idpesanan.equals("")){
                            try {
                                // The answer is the new order id followed by 'lat,lng' points, all
                                // joined by A99: '57A99-6.2,106.8A99-6.3,106.9' gives order 57 and
                                // two markers at indices 0 and 1. An empty answer splits into one
                                // empty string, which leaves idpesanan empty, and a bad point
                                // throws before the id is set; either way the next tick posts the
                                // order again.
                                String[] getResponse=response.split("A99");
                                markerTemp=new Marker[getResponse.length-1];
                                for(int i=1;i<getResponse.length;i++) {
                                    setMarkerTemp(getResponse[i],i);
                                }
                                idpesanan = getResponse[0];
                                noOrder.setText("No Pesanan " + getResponse[0]);
                                speedText.setText("");
                                // The trip frames stay hidden until a status answer calls
                                // showActivity.
                                hideActivity();
                            }catch (Throwable t){
                            }
                        }else if (iddriver.equals("")){
                            try{
                                // The cancel action is offered while a driver is awaited;
                                // getAction reads this label text to decide what to post.
                                textaction.setText("Batalkan Pesanan");
                                imageViewAction.setBackground(getResources().getDrawable(R.drawable.batal));
                                frameAction.setVisibility(View.VISIBLE);
                                // An empty answer means no driver yet and counts toward the switch
                                // to regetiddriver.php; 'batal' ends polling and offers to order
                                // again.
                                if (response.equals("")) {
                                    timerTogetDriver++;
                                    hideActivity();
                                } else if(response.equals("batal")){
                                    // Polling stops here for good; only onMapReady and URLaction's
                                    // 'proses' answer create a timer again.
                                    textaction.setText("Pesan Kembali");
                                    imageViewAction.setBackground(getResources().getDrawable(R.drawable.ulang));
                                    frameAction.setVisibility(View.VISIBLE);
                                    myTimer.cancel();
                                    frameCallloading.setVisibility(View.GONE);
                                    namaDriver.setText("order dibatalkan");
                                    speedText.setText("");
                                    hideActivity();
                                } else {
                                    // Any other text becomes the driver id, e.g. '12', so the next
                                    // tick polls costumerdata.php with '57A9912'.
                                    iddriver=response;
                                }
                            }catch (Throwable t){
                            }

                        }else{
                            try {
                                frameCallloading.setVisibility(View.GONE);
                                // Status fields by index: 0 is checked for 'batal' or 'sukses', 1
                                // online code, 2 unread chat count, 3 driver name, 4 plate, 5
                                // phone, 6 'lat,lng', 7 stage code, and 8 is read only on
                                // 'sukses'.
                                final String[] getdataperjalanan = response.split("A99");

                                if (getdataperjalanan[0].equals("batal")||
                                        getdataperjalanan[0].equals("sukses")) {
                                    // Both end states cancel polling and hide the trip frames
                                    // before the end-specific labels are set.
                                    myTimer.cancel();
                                    hideActivity();
                                    if(getdataperjalanan[0].equals("batal")){
                                        textaction.setText("Pesan Kembali");
                                        imageViewAction.setBackground(getResources().getDrawable(R.drawable.ulang));
                                        frameAction.setVisibility(View.VISIBLE);
                                        myTimer.cancel();
                                        speedText.setText("");
                                    }
                                    else {
                                        namaDriver.setText("Pesanan Telah Berhasil");
                                        // On 'sukses', index 8 equal to '-1' shows frameGrade; an
                                        // answer with fewer than nine fields throws here and the
                                        // outer catch drops the rest of the update.
                                        if (getdataperjalanan[8].equals("-1")) {
                                            frameGrade.setVisibility(View.VISIBLE);
                                            textaction.setText("Orderan Telah Sukses");
                                        }else{
                                            frameGrade.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    final String kondisionline = getdataperjalanan[1];
                                    final String kondisinewchat = getdataperjalanan[2];
                                    final String namadriver = getdataperjalanan[3];
                                    final String noBKdriver = getdataperjalanan[4];
                                    noHapeDriver=getdataperjalanan[5];
                                    final String[] posisiDriver = getdataperjalanan[6].split(",");

                                    namaDriver.setText(namadriver);
                                    noPlat.setText("No Plat " + noBKdriver);

                                    try {
                                        // A malformed position shows the exception text as a
                                        // toast, while the online and chat updates below still
                                        // run.
                                        LatLng posisiDriv = new LatLng(Double.parseDouble(posisiDriver[0]), Double.parseDouble(posisiDriver[1]));
                                        getDriverLocationFromCordinate(posisiDriv);
                                        Location driverLoc = new Location("");
                                        driverLoc.setLatitude(posisiDriv.latitude);
                                        driverLoc.setLongitude(posisiDriv.longitude);
                                        // Speed needs a previous point, so it appears from the
                                        // second position on. distanceBetween puts metres in
                                        // result[0]; with one answer per 3000 ms tick, metres
                                        // times 1.2 is km/h because (m / 3 s) × 3.6 = 1.2 m, so 25
                                        // m gives 30 km/h. This local jarak hides the field of the
                                        // same name.
                                        if(speedControl.latitude!=0 && speedControl.longitude!=0) {
                                            float[] result = new float[5];
                                            Location.distanceBetween(driverLoc.getLatitude(), driverLoc.getLongitude(),
                                                    speedControl.latitude, speedControl.longitude, result);
                                            double jarak = result[0] * 1.2;
                                            // Long decimals are cut to five characters, so
                                            // 33.12345 shows as '33.12'.
                                            if (String.valueOf(jarak).length() > 5) {
                                                speedText.setText("| " + String.valueOf(jarak).substring(0, 5) + " km/jam ");
                                            } else {
                                                speedText.setText("| " + jarak + " km/jam ");
                                            }
                                            // Kept after each reading so the next answer measures
                                            // from this point.
                                            speedControl = new LatLng(driverLoc.getLatitude(), driverLoc.getLongitude());

                                            // The stage code is read only on this path, so the
                                            // action button follows it from the second position
                                            // on; '2' also shows frameGrade, and each label set
                                            // here decides what getAction posts.
                                            if(getdataperjalanan[7].equals("2")) {
                                                frameGrade.setVisibility(View.VISIBLE);
                                                textaction.setText("Driver sudah sampai");
                                                imageViewAction.setBackground(getResources().getDrawable(R.drawable.sampai));
                                                frameAction.setVisibility(View.VISIBLE);
                                            }else if(getdataperjalanan[7].equals("1")){
                                                textaction.setText("Driver sudah PICK-UP");
                                                imageViewAction.setBackground(getResources().getDrawable(R.drawable.jemput));
                                                frameAction.setVisibility(View.VISIBLE);
                                            }else if(getdataperjalanan[7].equals("0")) {
                                                textaction.setText("Batalkan Pesanan");
                                                imageViewAction.setBackground(getResources().getDrawable(R.drawable.batal));
                                                frameAction.setVisibility(View.VISIBLE);
                                            }
                                        }else{
                                            speedControl = new LatLng(driverLoc.getLatitude(), driverLoc.getLongitude());
                                        }
                                    } catch (Throwable t) {
                                        Toast.makeText(MapsprogressActivity.this,t.toString(),Toast.LENGTH_SHORT).show();

                                    }

                                    // The codes '1', '2' and '0' pick the three labels; any other
                                    // code leaves the previous text in place.
                                    if (kondisionline.equals("1")) {
                                        kondisi.setText("driver online");
                                    } else if (kondisionline.equals("2")) {
                                        kondisi.setText("driver is typing");
                                    } else if (kondisionline.equals("0")) {
                                        kondisi.setText("driver offline");
                                    }
                                    // '0' hides the chat badge but keeps its number. Otherwise the
                                    // sound plays only if the count rose: shown 2 with incoming 3
                                    // plays it, incoming 2 does not. The badge text must parse as
                                    // an integer, or the outer catch skips showActivity.
                                    if (kondisinewchat.equals("0")) {
                                        framenotif.setVisibility(View.GONE);
                                    } else {
                                        framenotif.setVisibility(View.VISIBLE);
                                        int beforeChat = Integer.parseInt(textnotif.getText().toString());
                                        int incomingChat = Integer.parseInt(kondisinewchat);
                                        if(incomingChat>beforeChat){
                                            alertChat.start();
                                        }
                                        textnotif.setText(kondisinewchat);
                                    }
                                    showActivity();
                                }
                            }catch (Throwable t){}
                        }
                        // Stops the shared queue after every answer; doTask starts it again on the
                        // next tick.
                        requestQueue.stop();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing ordering lets the next tick retry makeorder.php; the disk cache
                        // is emptied on every error.
                        ordering=false;
                        error.printStackTrace();
                        cache.clear();
                        requestQueue.stop();

                    }
                }){

            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> Params=new HashMap<String, String>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                Params.put("Tugas",Tugas);
                Params.put("datalintasan",dataLintasan);
                return Params;
            }
        };
        // Only makeorder.php requests, sent while idpesanan is empty, get a 30000 ms timeout with
        // no retry; the others keep Volley's default policy.
        if(idpesanan.equals("")){
            // an order is sent once: a repeated post would make a second order
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the four trip frames together; hideActivity hides the same four whenever there is no
     * live trip data to act on.
     */
    private void showActivity(){
        frameactivity.setVisibility(View.VISIBLE);
        frametask.setVisibility(View.VISIBLE);
        framechat.setVisibility(View.VISIBLE);
        framecall.setVisibility(View.VISIBLE);
    }
    private void hideActivity(){
        frameactivity.setVisibility(View.GONE);
        frametask.setVisibility(View.GONE);
        framechat.setVisibility(View.GONE);
        framecall.setVisibility(View.GONE);
    }


    /**
     * Asks the fragment for the map asynchronously; onMapReady receives it.
     */
    private void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment3);
        mapFragment.getMapAsync(this);
    }

    /**
     * Returns true only for SUCCESS; a user-resolvable problem shows the Play services dialog, any
     * other shows a toast, and both return false.
     */
    public boolean googleServicesAvailable(){
        GoogleApiAvailability api=GoogleApiAvailability.getInstance();
        int isAvailable=api.isGooglePlayServicesAvailable(this);
        if(isAvailable== ConnectionResult.SUCCESS){
            return true;
        }else if(api.isUserResolvableError(isAvailable)){
            Dialog dialog=api.getErrorDialog(this,isAvailable,0);
            dialog.show();
        }else{
            Toast.makeText(this,"cant connect to Google Service",Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // On API 23 and up the method returns early only if both fine and coarse location are
        // denied; then no markers, route or timer are set up, so the screen never polls.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        mGoogleMap.setMyLocationEnabled(true);
        // getLocalityFromCoor already turns its own failures into an empty title, so this toast
        // covers errors from the marker calls.
        try{
            String locality1 = getLocalityFromCoor(fromLocation);
            String locality2 = getLocalityFromCoor(toLocation);
            setMarkerFrom(locality1, fromLocation.latitude, fromLocation.longitude);
            setMarkerTo(locality2, toLocation.latitude, toLocation.longitude);
        }catch(Throwable t){
            Toast.makeText(MapsprogressActivity.this,"Internet Connection Failed",Toast.LENGTH_SHORT).show();
        }
        // Zooms to 14 on the pickup point; intZoom stays 12, so the first driver update still
        // zooms to 15.
        goToLocationZoom(fromLocation.latitude, fromLocation.longitude, 14);
        // makePath runs before startTimer and outside the try, so an exception from a malformed
        // route leaves this method before polling starts.
        makePath(dataLintasan);
        startTimer(0,3000);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; any exception
     * gives false.
     */
    private boolean chekInternetConnection(){
        boolean isConnect=false;
        try{
            ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo=cm.getActiveNetworkInfo();
            if (networkInfo!=null&&networkInfo.isConnected()){
                isConnect=true;
            }
        }catch(Throwable t){}
        return isConnect;
    }

    private void goToLocationZoom(double lat, double lng,float zoom){
        LatLng ll =new LatLng(lat,lng);
        CameraUpdate update=CameraUpdateFactory.newLatLngZoom(ll,zoom);
        mGoogleMap.animateCamera(update);
    }

    /**
     * Removes the makeorder.php markers, centres the camera on the driver and updates the driver
     * marker with a bearing from the previous point. markerTemp must not be null here: the
     * makeorder answer fills it, or the 'next' type sets it empty.
     */
    private void getDriverLocationFromCordinate(final LatLng cordinate) throws IOException {
        if(markerTemp.length!=0){
            for(int i=0;i<markerTemp.length;i++){
                if(markerTemp[i]!=null){
                    markerTemp[i].remove();
                }
            }
        }
        final double lat=cordinate.latitude;
        final double lng=cordinate.longitude;
        // The first call jumps to zoom 15; later calls keep whatever zoom the camera has, so a
        // user's pinch zoom survives each 3 s update.
        if(intZoom!=15){
            goToLocationZoom(lat,lng,15);
            intZoom=15;
        }else {
            goToLocationZoom(lat, lng, mGoogleMap.getCameraPosition().zoom);
        }

        try{
            // On the first update both points are created at the same coordinate; afterwards
            // newLoc takes the new point and oldLoc holds the last one set by setDriverMarker, so
            // bearingTo gives the heading from the previous answer to this one.
            if(oldLoc==null){
                oldLoc=new Location("");
                oldLoc.setLatitude(cordinate.latitude);
                oldLoc.setLongitude(cordinate.longitude);
            }
            if(newLoc==null){
                newLoc=new Location("");
                newLoc.setLatitude(cordinate.latitude);
                newLoc.setLongitude(cordinate.longitude);
            }
            if(newLoc!=null&&oldLoc!=null){
                newLoc.setLatitude(cordinate.latitude);
                newLoc.setLongitude(cordinate.longitude);
                float bearing = oldLoc.bearingTo(newLoc);
                updatePositionDriver(newLoc,oldLoc,new LatLng(lat,lng),bearing);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Passes the point and bearing on to setDriverMarker.
     */
    private void updatePositionDriver(Location newloc,Location oldloc,LatLng ll,float bearing){
        setDriverMarker(bearing,ll);

    }

    /**
     * Moves and rotates a single flat driver marker and creates it on first use; the test compares
     * references, and the two fields are separate objects. oldLoc is then moved to this point,
     * which the next bearing calculation needs.
     */
    private void setDriverMarker(float bearingstep,LatLng ll){
        if(newLoc!=oldLoc) {
            if(driverMarker!=null) {
                driverMarker.setPosition(ll);
                driverMarker.setRotation(bearingstep);
            }else{
                driverMarker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(ll)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.lurus))
                        .anchor(0.4f, 0.4f)
                        .rotation(bearingstep)
                        .flat(true));
            }
        }

        oldLoc.setLatitude(ll.latitude);
        oldLoc.setLongitude(ll.longitude);
    }

    /**
     * Returns the locality of the first geocoder match, or an empty string when the lookup fails
     * or finds nothing, because get(0) on an empty list throws into the catch.
     */
    private String getLocalityFromCoor(LatLng latlng){
        Geocoder gc=new Geocoder(this);
        String result="";
        try{
            List<Address> locateList=gc.getFromLocation(latlng.latitude,latlng.longitude,1);
            result=locateList.get(0).getLocality();
        }catch(Throwable t){}
        return result;
    }

    /**
     * Entries are 'lat,lng' joined by A99 and the loop stops before the last one, so
     * 'a,bA99c,dA99e,f' draws a line from a,b to c,d. An empty string splits into one entry and
     * adds an empty polyline; a non-number throws out of this method.
     */
    private void makePath(String LintasanData){
        String[] dataLatlng =LintasanData.split("A99");
        ArrayList<LatLng> points =new ArrayList<LatLng>();
        PolylineOptions lineOptions=new PolylineOptions();
        for(int j=0;j<dataLatlng.length-1;j++){
            String[] llstr=dataLatlng[j].split(",");
            double lat=Double.parseDouble(llstr[0]);
            double lng=Double.parseDouble(llstr[1]);
            LatLng position=new LatLng(lat,lng);
            points.add(position);
        }
        lineOptions.addAll(points);
        lineOptions.width(4);
        lineOptions.color(Color.BLUE);
        mGoogleMap.addPolyline(lineOptions);
    }

    /**
     * index counts from 1 because entry 0 of the answer is the order id, so point i is stored at
     * i-1.
     */
    private void setMarkerTemp(String s,int index){
        String[] latlng=s.split(",");
        double lat=Double.parseDouble(latlng[0]);
        double lng=Double.parseDouble(latlng[1]);
        MarkerOptions opstions=new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher))
                .anchor(0.2f,0.2f)
                .position(new LatLng(lat,lng));
        markerTemp[index-1]=mGoogleMap.addMarker(opstions);
    }

    /**
     * Removes any earlier pickup marker first so only one exists; setMarkerTo does the same for
     * the destination.
     */
    private void setMarkerFrom(String locality,double lat,double lng){
        if(markerFrom!=null){
            markerFrom.remove();
        }
        MarkerOptions opstions=new MarkerOptions()
                .title(locality)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.aim))
                .position(new LatLng(lat,lng))
                .snippet("lokasi Penjemputan");
        markerFrom=mGoogleMap.addMarker(opstions);
    }
    private void setMarkerTo(String locality,double lat,double lng){
        if(markerTo!=null){
            markerTo.remove();
        }
        MarkerOptions opstions=new MarkerOptions()
                .title(locality)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.aim_2))
                .position(new LatLng(lat,lng))
                .snippet("lokasi tujuan");
        markerTo=mGoogleMap.addMarker(opstions);
    }

    /**
     * The action comes from the button's current label, set by the status handlers. 'Batalkan
     * Pesanan' posts id, batal and driver id joined by A99, so order 57 with no driver yet gives
     * '57A99batalA99'; 'Pesan Kembali' posts the same with proses; any other label only shows a
     * toast.
     */
    public void getAction(View view){
        String URL;
        String kondisiAction=textaction.getText().toString();
        if(kondisiAction.equals("Batalkan Pesanan")){
            URL=GrandURL+"actionorder.php";
            String tugas=idpesanan+"A99batalA99"+iddriver;
            URLaction(URL,tugas);
        }else if(kondisiAction.equals("Pesan Kembali")){
            URL=GrandURL+"actionorder.php";
            String tugas=idpesanan+"A99prosesA99"+iddriver;
            URLaction(URL,tugas);
        }else {
            Toast.makeText(this,"Order sudah tidak bisa dibatalkan",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses its own cache and queue, which are stopped and cleared after the answer. A 'proses'
     * answer restarts polling with the searching overlay; every answer clears iddriver, so a
     * running timer goes back to the driver lookup phase.
     */
    private void URLaction(String url,final String tugasku){
        final Cache cache=new DiskBasedCache(getCacheDir(),1024*1024);
        Network network=new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue=new RequestQueue(cache,network);
        requestQueue.start();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response.equals("proses")) {
                            startTimer(0, 3000);
                            frameCallloading.setVisibility(View.VISIBLE);
                            namaDriver.setText("sedang mencari driver....");
                            noPlat.setText("No Plat ...");
                        }
                        iddriver="";
                        hideActivity();
                        requestQueue.stop();
                        cache.clear();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MapsprogressActivity.this,"Internet Lambat",Toast.LENGTH_SHORT).show();
                        cache.clear();
                        requestQueue.stop();

                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> Params=new HashMap<String, String>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                Params.put("Tugas",tugasku);
                return Params;
            }
        };
        requestQueue.add(stringRequest);
    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // the timer only exists once the map has started polling
        if (myTimer != null) {
            myTimer.cancel();
        }

    }

    @Override
    protected void onDestroy() {
        // a screen turned or closed by the system stops polling and lets the chat sound go
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (alertChat != null) {
            alertChat.release();
        }
        super.onDestroy();
    }

    /**
     * Five view handlers, each posting its own letter, A to E, through doFinish.
     */
    public void finishA(View view){
        doFinish("A");
    }
    public void finishB(View view){
        doFinish("B");
    }

    public void finishC(View view){
        doFinish("C");
    }

    public void finishD(View view){
        doFinish("D");
    }

    public void finishE(View view){
        doFinish("E");
    }
    /**
     * Posts the letter with the order and driver ids to finishorder.php on its own queue, under
     * the lower-case key 'tugas'. Any successful answer, whatever its text, hides frameGrade and
     * leaves through onBackPressed, which also cancels the timer.
     */
    private void doFinish(final String finishValue){
        String url=GrandURL+"finishorder.php";
        final Cache cache=new DiskBasedCache(getCacheDir(),1024*1024);
        Network network=new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue=new RequestQueue(cache,network);
        requestQueue.start();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(MapsprogressActivity.this,"Orderan Sukses",Toast.LENGTH_SHORT).show();
                        frameGrade.setVisibility(View.GONE);
                        onBackPressed();
                        requestQueue.stop();
                        cache.clear();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MapsprogressActivity.this,"Jaringan Lambat",Toast.LENGTH_SHORT).show();
                        cache.clear();
                        requestQueue.stop();

                    }
                }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> Params=new HashMap<String, String>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                Params.put("tugas",finishValue);
                Params.put("idorder",idpesanan);
                Params.put("iddriver",iddriver);
                return Params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Passes the driver name and online text as currently shown, so chatActivity gets whatever the
     * last status answer set.
     */
    public void openChat(View view){
        try{
            Intent chatIntent=new Intent(this,chatActivity.class);
            chatIntent.putExtra("namadriver", namaDriver.getText().toString());
            chatIntent.putExtra("idorder", idpesanan);
            chatIntent.putExtra("kondisi",kondisi.getText().toString());
            startActivity(chatIntent);
        }catch(Throwable t){
            Toast.makeText(MapsprogressActivity.this,"Internet Connection Failed",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dials the driver directly when CALL_PHONE is granted; without that permission the tap does
     * nothing.
     */
    public void callCustomer(View view){
        if(!noHapeDriver.equals("")){
            try{
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + noHapeDriver));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    this.startActivity(intent);
                }
            }catch (Throwable t){
                Toast.makeText(this,"Memory Handphone Penuh",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this,"No Hape Kosong",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the order id and the first three stored parts to taskActivity; a stored file with
     * fewer than three parts throws on mydtb[2], and the catch turns that into a toast.
     */
    public void openTask(View view){
        try {
            Intent taskIntent = new Intent(this, taskActivity.class);
            taskIntent.putExtra("idorder", idpesanan);
            taskIntent.putExtra("nama", mydtb[0]);
            taskIntent.putExtra("pass", mydtb[1]);
            taskIntent.putExtra("notelp", mydtb[2]);
            startActivity(taskIntent);
        }catch(Throwable t){
            Toast.makeText(this,"Internet COnnection Failed",Toast.LENGTH_SHORT).show();
        }
    }

}
