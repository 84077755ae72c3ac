/*
 * Shows a username and password form and, when both fields are filled, posts them to the login
 * endpoint with Volley, with a loading panel shown until the reply. The replies "1", "2" and "3"
 * each show a toast and leave the user on the form. Any other reply is saved as the record in
 * myKondisi.txt through dtblibs, and the app opens MainActivity and finishes the current activity.
 * Each attempt builds its own request queue, and whichever listener runs tears it down.
 */
package com.dalvabex.kijek.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.dalvabex.kijek.MainActivity;
import com.dalvabex.kijek.R;
import com.dalvabex.kijek.databaseLibs.dtblibs;

import java.util.HashMap;
import java.util.Map;

public class loginFragment extends Fragment implements View.OnClickListener {
    EditText username, password;
    Button btnMasuk;
    LinearLayout loading;
    private dtblibs dtb = new dtblibs();
    /**
     * menuFragment reads the same file name, so the two names must match for it to find the saved
     * login reply.
     */
    private static final String dtbKondisi = "myKondisi.txt";
    final String GrandURL = "https://transitapp.example/engine/";
    public loginFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are kept in fields because onClick and the Volley listeners use them after
        // this method returns.
        View view = inflater.inflate(R.layout.fragment_login, container,
                false);
        username = (EditText) view.findViewById(R.id.username);
        password = (EditText) view.findViewById(R.id.password);
        btnMasuk = (Button) view.findViewById(R.id.btnMasuk);
        loading = (LinearLayout) view.findViewById(R.id.linearloading);
        btnMasuk.setOnClickListener(this);
        return view;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMasuk:
                // Only empty text is rejected; input of spaces alone still goes to the server.
                if (!username.getText().toString().equals("")
                        && !password.getText().toString().equals("")) {

                    // Whichever listener handles the reply hides the loading panel again.
                    loading.setVisibility(View.VISIBLE);
                    doTask(username.getText().toString(), password
                            .getText().toString());
                } else {
                    Toast.makeText(getActivity(), "Data Kosong",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void doTask(final String user, final String pass) {
        // the answer may come after the screen is left or turned, when getActivity() is null
        final FragmentActivity activity = getActivity();
        // The fragment must be attached when the tap happens. The activity is taken once here, and
        // the listeners later use that captured activity.
        final Cache cache1 = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1,network1);
        requestQueue1.start();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                GrandURL + "logincustomer.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loading.setVisibility(View.GONE);
                        // These are exact matches, so any other text counts as a successful login.
                        if (response.equals("1")) {
                            Toast.makeText(activity,
                                    "Anda Belum Mendaftar",
                                    Toast.LENGTH_SHORT).show();
                        } else if (response.equals("2")) {
                            Toast.makeText(activity, "Password Salah",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else if (response.equals("3")) {
                            Toast.makeText(activity, "Username sedang login diperangkat lain",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The whole reply is stored unchanged. menuFragment later splits it on
                            // A99 and reads fields 0, 1 and 4, so a successful reply needs at
                            // least five fields.
                            dtb.saveTodtb(response,dtbKondisi,activity);
                            Intent intent = new Intent(activity,
                                    MainActivity.class);
                            activity.startActivity(intent);
                            // Finishing the hosting activity removes it from the back stack, so
                            // Back does not return to the form.
                            activity.finish();
                        }
                        // The queue was built for this request only, so it is stopped and its disk
                        // cache cleared once the reply is handled.
                        requestQueue1.stop();
                        cache1.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley sends every error here, including timeouts and HTTP error
                        // statuses, and each one gets the same toast.
                        Toast.makeText(activity,
                                "Internet Connection Failed", Toast.LENGTH_SHORT)
                                .show();
                        loading.setVisibility(View.GONE);
                        cache1.clear();
                        requestQueue1.stop();
                    }
                }) {
            // Volley sends this map as form-encoded POST body fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating Map String Params.
                Map<String, String> Params = new HashMap<String, String>();
                //Adding All values to Params.
                Params.put("nama", user);
                Params.put("pass", pass);
                return Params;
            }
        };
        // Adding the string request to the queue
        requestQueue1.add(stringRequest);
    }
}
