/*
 * Stores text in a private app file, reads it back as one string, splits it into fields on the A99
 * marker, and posts a refresh request whose matching reply replaces the stored record. It also
 * converts between LatLng and "lat,lng" text, and tests two points against distance limits from
 * one fixed point. fitBackData reuses saveTodtb in its response listener, so it writes the same
 * myKondisi.txt record that loginFragment writes first and menuFragment reads.
 */
package com.dalvabex.kijek.databaseLibs;

import android.content.Context;
import android.location.Location;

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
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class dtblibs {

    public void saveTodtb(String data, String dtb, Context ctx){
		/*
		 * saveTodtb akan menyimpan ke file bernama dtb
		 */
        try {
            // MODE_PRIVATE replaces any existing file of that name. Any failure is printed and
            // swallowed, so callers cannot tell whether the write happened.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(ctx
                    .openFileOutput(dtb, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    public String loadDtb(String dtb, Context ctx){
		/*
		 * loadDtb akan membaca ke file bernama dtb
		 */
        String result="";
        try {
            // A missing file throws here, and the catch returns "", the same result as an empty
            // file.
            InputStream inputStream = ctx.openFileInput(dtb);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks, so text stored as "a\nb" comes back as "ab".
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                result = stringBuilder.toString();
                return result;
            } else {
                return result;
            }
        } catch (Throwable e) {
            return "";
        }
    }
    /**
     * Splits on every "A99": "xA99yA99z" gives {"x","y","z"}, and "" gives a one-element array
     * holding "". Callers that read index 4 need a record with at least five fields.
     */
    public String[] divedeString(String inp){
        //		divide string
        return inp.split("A99");
    }
    /**
     * Builds a new request queue for this call only and posts user, pass and mylokasi. The reply
     * replaces the record only when its first A99 field equals user. Both listeners stop the queue
     * and clear its cache.
     */
    public void fitBackData(final String mylokasi, final String user, final String pass, final Context ctx) {
        final Cache cache1 = new DiskBasedCache(ctx.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1,network1);
        requestQueue1.start();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://transitapp.example/engine/sendmydata.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.split("A99")[0].equals(user)) {
                            saveTodtb(response,"myKondisi.txt",ctx);

                        }
                        requestQueue1.stop();
                        cache1.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        cache1.clear();
                        requestQueue1.stop();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating Map String Params.
                Map<String, String> Params = new HashMap<String, String>();
                //Adding All values to Params.
                Params.put("nama", user);
                Params.put("pass", pass);
                Params.put("mylokasi", mylokasi);
                return Params;
            }
        };
        // Adding the string request to the queue
        requestQueue1.add(stringRequest);
    }
    /**
     * Expects "lat,lng": "3.5,98.6" gives LatLng(3.5, 98.6). Text with no comma, or with a part
     * that is not a number, throws.
     */
    public LatLng convertString2Latlng(String llstr){
        String[] ll = llstr.split(",");
        return new LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
    }
    public String convertLatlng2String(LatLng ll){
        return ll.latitude+","+ll.longitude;
    }
    /**
     * distanceBetween puts the distance in metres into slot 0. The result is false only when
     * fromArea is more than 10 km and toArea is more than 25 km from ktr: 12 km and 20 km gives
     * true, while 12 km and 30 km gives false.
     */
    public boolean checkArea(LatLng fromArea, LatLng toArea){
        LatLng ktr = new LatLng(2.98535799999, 99.6294764);
        float[] result1 = new float[5];
        float[] result2 = new float[5];
        Location.distanceBetween(ktr.latitude, ktr.longitude, fromArea.latitude, fromArea.longitude,result1);
        Location.distanceBetween(ktr.latitude, ktr.longitude, toArea.latitude, toArea.longitude,result2);
        if (result1[0]>10000 && result2[0]>25000){
            return false;
        }
        else {
            return true;
        }
    }
}
