/*
 * Registration form that validates its four inputs, POSTs them to the server and, on success,
 * stores the reply and switches to MainActivity. A tap on the register button runs the checks in a
 * fixed order and stops at the first failure with a toast. Only when all pass does it show the
 * loading layout and call doTask. The reply "1", "2" or "3" reports a duplicate username, email or
 * phone. Any other reply is saved under the same file name orderFragment reads its credentials
 * from.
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

public class registFragment extends Fragment implements View.OnClickListener {
    LinearLayout linearloading;
    EditText username;
    EditText password;
    EditText emails;
    EditText phone;
    Button btnDaftar;
    View view;
    /**
     * Same file name as orderFragment's dtbKondisi, so this fragment's saved reply is what that
     * fragment later splits.
     */
    private static final String dtbKondisi="myKondisi.txt";
    final String GrandURL="https://ordersvc.example/engine/";
    private dtblibs dtb=new dtblibs();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_regist,container,false);

        username=(EditText)view.findViewById(R.id.username);
        password=(EditText)view.findViewById(R.id.password);
        emails=(EditText)view.findViewById(R.id.email);
        phone=(EditText)view.findViewById(R.id.phone);

        linearloading=(LinearLayout) view.findViewById(R.id.linearloading);
        btnDaftar=(Button)view.findViewById(R.id.btnDaftar);
        btnDaftar.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the register button is handled; other ids fall through with no action.
        switch (v.getId()){
            case R.id.btnDaftar:
                // Inputs are not trimmed, so a username of only spaces passes this check.
                if(!username.getText().toString().equals("")){
                // "More than 7" means at least 8 characters. "abcdefg" (7) is rejected, while
                // "abcdefgh" passes.
                if(password.getText().toString().length()>7){
                        if(!emails.getText().toString().equals("")){
                            if(!phone.getText().toString().equals("")){

                                try {
                                    String[] strEmail = emails.getText().toString().split("@");

                                    // Domains are compared exactly, so "Gmail.com" or a domain
                                    // outside this list is rejected.
                                    if (strEmail[1].equals("gmail.com") || strEmail[1].equals("yahoo.com") || strEmail[1].equals("rocketmail.com") || strEmail[1].equals("rocketmail.co.id") || strEmail[1].equals("yahoo.co.id") || strEmail[1].equals("gmail.co.id")) {
                            linearloading.setVisibility(View.VISIBLE);
                            doTask(username.getText().toString(),password.getText().toString(),emails.getText().toString(),phone.getText().toString());
                                }
                                else{
                                    Toast.makeText(getActivity(),"Email tidak valid "+strEmail[1],Toast.LENGTH_SHORT).show();
                                }
                                }catch (Throwable e){
                                    Toast.makeText(getActivity(),"Email tidak valid",Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            else{
                                Toast.makeText(getActivity(),"Nomor Handphone kosong",Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(getActivity(),"Email kosong",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(getActivity(),"Password harus lebih dari 7 karakter",Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getActivity(),"Username kosong",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void doTask(final String user, final String pass, final String email, final String phone) {
        // the answer may come after the screen is left or turned, when getActivity() is null
        final FragmentActivity activity = getActivity();
        // Needs an attached activity when the click runs; activity is captured here for the
        // listeners.
        Cache cache1 = new DiskBasedCache(activity.getCacheDir(), 1024*1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1,network1);
        requestQueue1.start();
        StringRequest stringRequest=new StringRequest(Request.Method.POST, GrandURL+"daftarcustomer.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                linearloading.setVisibility(View.GONE);
                // Replies are compared exactly. Anything other than these three codes, including
                // an empty reply, goes to the final branch.
                if(response.equals("1")) {
                    Toast.makeText(activity, "Username sudah terdaftar", Toast.LENGTH_SHORT).show();
                }
                else if(response.equals("2")) {
                    Toast.makeText(activity, "Email sudah terdaftar", Toast.LENGTH_SHORT).show();
                }
                else if(response.equals("3")) {
                    Toast.makeText(activity, "Nomor Handphone sudah terdaftar", Toast.LENGTH_SHORT).show();
                }
                else{
                    // Saved before MainActivity starts, under the file name orderFragment reads.
                    dtb.saveTodtb(response,dtbKondisi,activity);
                    Intent intent=new Intent(activity,MainActivity.class);
                    activity.startActivity(intent);
                    // Finishing removes this screen, so Back from MainActivity does not return to
                    // the form.
                    activity.finish();
                }
                // The per-request queue is stopped and its cache cleared once the reply is
                // handled.
                requestQueue1.stop();
                cache1.clear();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity,"Internet Connection Failed",Toast.LENGTH_SHORT).show();
                // No retry is made; hiding the loading layout lets the user tap register again.
                linearloading.setVisibility(View.GONE);
                cache1.clear();
                requestQueue1.stop();

            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> Params=new HashMap<String, String>();
                // The same nama and pass keys are sent by orderFragment's fetch, here with email
                // and phone added.
                Params.put("nama",user);
                Params.put("pass",pass);
                Params.put("email",email);
                Params.put("phone",phone);

                return Params;
            }
        };
        requestQueue1.add(stringRequest);

    }
}
