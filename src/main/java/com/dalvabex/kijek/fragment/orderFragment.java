/*
 * Shows the signed-in user's orders as a list fetched from the server and opens a map screen for a
 * tapped order. The view reads the stored name and password, then a Handler posts a one-off fetch
 * 5 s later, and again 1 s after each time the fragment becomes visible. Each fetch builds its own
 * Volley queue and POSTs the credentials. susunOrder splits the reply into records, rebuilds the
 * rows and keeps each raw record in dataOrderNext. The click listener reads that record back by
 * list position.
 */
package com.dalvabex.kijek.fragment;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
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
import com.dalvabex.kijek.MapsprogressActivity;
import com.dalvabex.kijek.R;
import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.dalvabex.kijek.foodLibs.orderListItemView;
import com.dalvabex.kijek.orderLibs.orderAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class orderFragment extends Fragment {
    /**
     * Row views handed to orderAdapter, rebuilt whole on each reply that holds records.
     */
    orderListItemView [] orderlist;
    ListView listvieworder;
    View view;
    TimerTask doThis;
    /**
     * Raw record strings, one per row, read by the click listener by list position.
     */
    String [] dataOrderNext;
    FrameLayout frameloading;
    final String GrandURL="https://ordersvc.example/engine/";
    /**
     * Sent as the nama form parameter on every fetch; set once when the view is made.
     */
    String namaCost="";
    String password="";
    Timer myTimer;
    final String dtbKondisi="myKondisi.txt";
    /**
     * Static, so every instance of this fragment shares one helper.
     */
    private static  dtblibs dtb=new dtblibs();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_order,container,false);
        frameloading=(FrameLayout)view.findViewById(R.id.frameLoading);
        listvieworder=(ListView)view.findViewById(R.id.listViewOrder);
        listvieworder.setDivider(null);

        // Needs at least five parts here: indexes 4, 0 and 1 are read with no length check, so a
        // shorter result throws before the list is set up.
        String [] mydtb=dtb.divedeString(dtb.loadDtb(dtbKondisi,getActivity()));
        dtb.fitBackData(mydtb[4],mydtb[0],mydtb[1],getActivity());
        namaCost=mydtb[0];
        password=mydtb[1];

        listvieworder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // A record needs at least 11 fields. Fields 0 to 3 fill the row and 4 to 10
                    // become extras. A shorter record throws inside this try and shows as a toast
                    // instead of opening the screen.
                    String []nextData=dataOrderNext[position].split("Q212Q");

                    Intent intent=new Intent(getActivity(),MapsprogressActivity.class);
                    intent.putExtra("idpesanan",nextData[4]);
                    intent.putExtra("iddriver",nextData[5]);
                    intent.putExtra("jenis","next");
                    intent.putExtra("from",nextData[6]);
                    intent.putExtra("to",nextData[7]);
                    intent.putExtra("datalintasan",nextData[8]);
                    intent.putExtra("ongkos",nextData[9]);
                    intent.putExtra("pembayaran",nextData[10]);

                    startActivity(intent);
                }catch (Throwable e){
                    Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_SHORT).show();
                }

            }
        });

        // First fetch runs 5 s after the view is built.
        startTimer(5000,view);
        return view;
    }


    /**
     * Despite the name, this posts a single delayed run and does not repeat. Handler() binds to
     * the calling thread's Looper, so doTask runs on the main thread. Overlapping calls post
     * separate fetches.
     */
    private void startTimer(int priod, final View view){


        try {
            Handler handler=new Handler();

            // This method will be executed once the timer is over
            handler.postDelayed(new Runnable() {
                public void run() {
                    doTask(view);
                }
            },priod);
        }catch (Throwable e){
            e.printStackTrace();
        }

    }
    private void doTask(View view){
        // the delayed load may come before the view is made or after the screen is left
        if(getActivity()==null||frameloading==null){
            return;
        }
        // the password may have been changed on the account page since the view was made
        String [] mydtb=dtb.divedeString(dtb.loadDtb(dtbKondisi,getActivity()));
        // The length check keeps the earlier password when the stored data has fewer than two
        // parts.
        if(mydtb.length>1){
            password=mydtb[1];
        }
        frameloading.setVisibility(View.VISIBLE);
        // A fresh queue with a 1 MB disk cache in the app cache dir is made per fetch. Both
        // listeners stop it and clear the cache once the request ends.
        Cache cache1 = new DiskBasedCache(getActivity().getCacheDir(), 1024*1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1,network1);
        requestQueue1.start();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, GrandURL+"getlistorder.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers this on the main thread, so the list, including its geocoding,
                // is rebuilt before the loading frame is hidden.
                susunOrder(response);

                frameloading.setVisibility(View.GONE);
                requestQueue1.stop();
                cache1.clear();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                frameloading.setVisibility(View.GONE);
                cache1.clear();
                requestQueue1.stop();
                error.printStackTrace();

            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> Params=new HashMap<String, String>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                return Params;
            }
        };
        requestQueue1.add(stringRequest);

    }
    /**
     * Asks the platform Geocoder for at most one address. Any exception from the lookup is
     * swallowed, leaving list null.
     */
    private String getNamaLokasiLengkap(LatLng cordinate) throws IOException{
        Geocoder gc = new Geocoder(getActivity());
        List<Address> list = null;
        try {
            list = gc.getFromLocation(cordinate.latitude, cordinate.longitude,1);
        }catch (Throwable e){

        }
        // without an address (no network, or none known) the point itself is shown
        if(list==null||list.isEmpty()){
            return dtb.convertLatlng2String(cordinate);
        }

        // Only the first line of the first address is shown.
        return list.get(0).getAddressLine(0);
    }
    /**
     * Records are separated by "SFRKUAT" and fields by "Q212Q". Field 0 is the order type, 1 the
     * status, 2 "lat,lng" of the destination and 3 the last row text. A reply with no "Q212Q" at
     * all changes nothing.
     */
    private void susunOrder(String response){
        try {
            // an answer without orders (none, or a refusal word) leaves the list as it is
            if (response.contains("Q212Q")){
                String[]getdata=response.split("SFRKUAT");
                // Both arrays get the same length so row i and record i stay paired for the click
                // listener.
                orderlist=new orderListItemView[getdata.length];
                dataOrderNext=new String[getdata.length];
                for(int i=0;i<getdata.length;i++)
                {
                    String []devideData=getdata[i].split("Q212Q");
                    dataOrderNext[i]=getdata[i];

                    // The four types differ only in the icon drawable. Everything else is built
                    // the same way.
                    if(devideData[0].equals("kiride"))
                    {
                        String[] tujuan=devideData[2].split(",");
                        // For example, "-6.2,106.8" splits into latitude -6.2 and longitude 106.8.
                        // A non-numeric part throws NumberFormatException, caught below.
                        LatLng tujuanll=new LatLng(Double.parseDouble(tujuan[0]),Double.parseDouble(tujuan[1]));
                        orderlist[i]=new orderListItemView(R.drawable.bike,Perbaiki(devideData[1]),getNamaLokasiLengkap(tujuanll),devideData[3]);
                    }
                    else if(devideData[0].equals("kifood"))
                    {
                        String[] tujuan=devideData[2].split(",");
                        LatLng tujuanll=new LatLng(Double.parseDouble(tujuan[0]),Double.parseDouble(tujuan[1]));
                        orderlist[i]=new orderListItemView(R.drawable.food,Perbaiki(devideData[1]),getNamaLokasiLengkap(tujuanll),devideData[3]);

                    }
                    else if(devideData[0].equals("kipaket"))
                    {
                        String[] tujuan=devideData[2].split(",");
                        LatLng tujuanll=new LatLng(Double.parseDouble(tujuan[0]),Double.parseDouble(tujuan[1]));
                        orderlist[i]=new orderListItemView(R.drawable.briefcase,Perbaiki(devideData[1]),getNamaLokasiLengkap(tujuanll),devideData[3]);

                    }
                    else if(devideData[0].equals("kishop"))
                    {
                        String[] tujuan=devideData[2].split(",");
                        LatLng tujuanll=new LatLng(Double.parseDouble(tujuan[0]),Double.parseDouble(tujuan[1]));
                        orderlist[i]=new orderListItemView(R.drawable.cart,Perbaiki(devideData[1]),getNamaLokasiLengkap(tujuanll),devideData[3]);

                    }

                }
                // The adapter is replaced only after every record has been built.
                orderAdapter ordAdapter=new orderAdapter(getActivity(),R.id.text,orderlist);
                listvieworder.setAdapter(ordAdapter);
            }


            myTimer.cancel();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Maps a status word to its label: "batal" gives "Dibatalkan" and "sukses" gives "Sukses". Any
     * other value, including an empty one, gives "Sedang Proses". Matching is exact and
     * case-sensitive.
     */
    public String Perbaiki(String data){

        return (data.equals("batal")?"Dibatalkan":data.equals("sukses")?"Sukses": "Sedang Proses");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView, when view and frameloading are still null.
        // doTask's null check then makes the posted run do nothing.
        if(isVisibleToUser)
        {
            startTimer(1000,view);
        }
    }
}
