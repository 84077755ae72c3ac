/*
 * Shows a customer's account screen with name, balance, email and phone read from a locally stored
 * record. It also offers controls to top up the balance by uploading a photo of a bank transfer,
 * to change the password and to log out. onCreateView loads the record once and keeps the name and
 * password in fields that every request later posts. All clicks go through one onClick switch. The
 * upload flow runs in order: open the addSaldo panel, pick from the gallery (handled in
 * onActivityResult), then doTask, with the action button's text marking the current step. logout,
 * changemydata and doTask each build, start and stop their own Volley queue and hide the loading
 * overlay when their request ends.
 */
package com.dalvabex.kijek.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.dalvabex.kijek.R;
import com.dalvabex.kijek.bitmpaLibs.bitmapConverter;
import com.dalvabex.kijek.bitmpaLibs.imageProcess;
import com.dalvabex.kijek.databaseLibs.dtblibs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own click listener, so a single onClick switch handles every registered view
 * by its id.
 */
public class saldoFragment extends Fragment implements View.OnClickListener
{

    View view;

    FrameLayout frameSaldo,frameLoading;
    Button btnActivity,btnPass,btnOut;

    TextView judulSaldo,username,saldo;

    ImageView display;
    Bitmap bmp;
    /**
     * Request code passed to startActivityForResult for the gallery pick and matched again in
     * onActivityResult.
     */
    private static final int Const_Gallery=1;
    /**
     * Static, so one instance of each helper is shared by all fragments: imp resizes images and
     * bmpConvert turns the picked bitmap into the upload string.
     */
    private static imageProcess imp =new imageProcess();
    private  static bitmapConverter bmpConvert = new bitmapConverter();
    /**
     * Holds the converted picked photo; empty means nothing has been picked, and the send step
     * refuses to run while it is empty.
     */
    String encodeBase64 ="";
    /**
     * Base address; each request appends its script name, for example GrandURL plus
     * logoutcustomer.php.
     */
    final String GrandURL = "https://transport-service.example/engine/";
    /**
     * Name and password taken from the stored record; all three requests post them as nama and
     * pass, and password is replaced after a password change gets a reply.
     */
    String namaCost ="";
    String password ="";
    LinearLayout btnAddSaldo;
    /**
     * Form fields filled from the record at start and read only by the btnPass case.
     */
    EditText email,notelp,oldpass,newpass,renewpass;
    /**
     * Name of the local record read in onCreateView, emptied on logout and rewritten after a
     * password change.
     */
    final String dtbKondisi = "myKondisi.txt";
    private static dtblibs dtb = new dtblibs();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        view =inflater.inflate(R.layout.fragment_saldo,container,false);

        btnAddSaldo =(LinearLayout)view.findViewById(R.id.addSaldo);
        frameSaldo =(FrameLayout)view.findViewById(R.id.frameSaldo);
        frameLoading =(FrameLayout)view.findViewById(R.id.frameLoading);
        btnActivity=(Button)view.findViewById(R.id.btnAcrivity);
        btnPass=(Button)view.findViewById(R.id.btnPass);
        btnOut=(Button)view.findViewById(R.id.btnOUT);

        judulSaldo =(TextView)view.findViewById(R.id.judulSaldo);
        display =(ImageView)view.findViewById(R.id.display);
        username =(TextView)view.findViewById(R.id.username);
        saldo =(TextView)view.findViewById(R.id.saldo);

        email =(EditText)view.findViewById(R.id.email);
        notelp =(EditText)view.findViewById(R.id.nope);
        oldpass =(EditText)view.findViewById(R.id.oldpass);
        newpass =(EditText)view.findViewById(R.id.newpass);
        renewpass =(EditText)view.findViewById(R.id.renew);
        // Every button and the top-up panel itself route to onClick.
        btnAddSaldo.setOnClickListener(this);
        frameSaldo.setOnClickListener(this);
        btnActivity.setOnClickListener(this);
        btnPass.setOnClickListener(this);
        btnOut.setOnClickListener(this);
        btnPass.setOnClickListener(this);

        // The record is split into fields by position: [0] name, [1] password, [2] phone, [3]
        // email, [5] balance, while [4] is only passed on to fitBackData; this code expects at
        // least six fields.
        String mydtb =dtb.loadDtb(dtbKondisi,getActivity());
        String[] mydata = dtb.divedeString(mydtb);
        dtb.fitBackData(mydata[4],mydata[0],mydata[1],getActivity());

        namaCost =mydata[0];
        password=mydata[1];

        username.setText(namaCost);
        // The balance is shown as stored with only a prefix added, so 50000 becomes Rp. 50000.
        saldo.setText("Rp. "+mydata[5]);
        email.setText(mydata[3]);
        notelp.setText(mydata[2]);

        return view;
    }
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.addSaldo:

                try{
                    // Opens the top-up panel with the bank-account picture scaled to the image
                    // view's current size. It also resets the button text and encodeBase64, so the
                    // flow always starts again at the upload step. Any failure is printed and
                    // leaves the panel as far as it got.
                    frameSaldo.setVisibility(View.VISIBLE);
                    bmp = BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.norek);
                    bmp = imp.getResizedBitmap(bmp,display.getWidth(),display.getHeight());
                    display.setImageBitmap(bmp);
                    btnActivity.setText("UPLOAD BUKTI TRANSFER");
                    judulSaldo.setText("TRANSFER KE SALAH SATU BANK :");
                    encodeBase64="";
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
                break;

            case R.id.btnPass:
                // Checks run in a fixed order and stop at the first failure, each with its own
                // toast: an empty field, a new password that is too short, a wrong old password, a
                // confirmation that differs, then the mail domain.
                String em       =email.getText().toString();
                String no       =notelp.getText().toString();
                String oldp     =oldpass.getText().toString();
                String newp     =newpass.getText().toString();
                String rene     =renewpass.getText().toString();
                if(no.equals("")||oldp.equals("")||newp.equals("")||em.equals("")||rene.equals(""))
                {
                    Toast.makeText(getActivity(),
                            "Data ada yang kosong",
                            Toast.LENGTH_SHORT).show();
                }else
                {
                    // Needs at least 8 characters: abc1234 (7) is rejected and abc12345 (8)
                    // passes.
                    if(newpass.getText().toString().length()<=7)
                    {
                        Toast.makeText(getActivity(),
                                "Password harus lebih dari 7 karakter",
                                Toast.LENGTH_SHORT).show();
                    }else{
                        // When the stored password is empty, this check is skipped and any
                        // non-empty old password passes.
                        if(!oldp.equals(password)&&!password.equals(""))
                        {
                            Toast.makeText(getActivity(),
                                    "Password Lama tidak sama",
                                    Toast.LENGTH_SHORT).show();
                        }else
                        {
                            // rene is already known to be non-empty here, so only a confirmation
                            // that differs from the new password is rejected.
                            if(!rene.equals(newp)&&!rene.equals(""))
                            {
                                Toast.makeText(getActivity(),
                                        "Password Baru tidak sama",
                                        Toast.LENGTH_SHORT).show();
                            }else {
                                try{
                                    // only a fixed set of mail domains is accepted
                                    String[] strEmail=em.split("@");
                                    if(strEmail[1].equals("gmail.com")||
                                            strEmail[1].equals("yahoo.com")||
                                            strEmail[1].equals("rocketmail.com")||
                                            strEmail[1].equals("rocketmail.co.id")||
                                            strEmail[1].equals("yahoo.co.id")||
                                            strEmail[1].equals("gmail.co.id"))
                                    {
                                        // The overlay stays up until changemydata's response or
                                        // error listener hides it.
                                        frameLoading.setVisibility(View.VISIBLE);
                                        changemydata(namaCost, em, no, oldp, newp);

                                    }else

                                    {
                                        Toast.makeText(getActivity(),"Email tidak valid " + strEmail[1],Toast.LENGTH_SHORT).show();
                                    }

                                }catch (Throwable E)
                                {
                                    // Reached when the address has no @ or nothing after it,
                                    // because split then returns a single element and strEmail[1]
                                    // throws.
                                    Toast.makeText(getActivity(),"Email tidak valid",Toast.LENGTH_SHORT).show();
                                }




                            }
                        }
                    }
                }

                break;

            case R.id.frameSaldo:

                // A click on the panel itself hides it. The button text and picked image stay as
                // they are until addSaldo resets them.
                frameSaldo.setVisibility(View.GONE);
                break;

            case R.id.btnAcrivity:

                // The button text marks the step: the upload text opens the gallery, and the send
                // text posts the picked image.
                String kondisi =btnActivity.getText().toString();
                if(kondisi.equals("UPLOAD BUKTI TRANSFER"))
                {
                    Intent galleryIntent =new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The result comes back through onActivityResult with this request code.
                    startActivityForResult(galleryIntent, Const_Gallery);


                }
                else

                if(kondisi.equals("KIRIM BUKTI TRANSFER"))
                {
                    if(!encodeBase64.equals(""))
                    {
                        frameLoading.setVisibility(View.VISIBLE);
                        // This label matches neither step, so further taps do nothing while the
                        // upload runs.
                        btnActivity.setText("WAITING FOR 30 SECOND...!");
                        doTask();
                    }else
                    {
                        Toast.makeText(getActivity(),
                                "Gambar kosong",
                                Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.btnOUT:
                // The overlay is shown before the request starts; logout's listeners hide it
                // again.
                frameLoading.setVisibility(View.VISIBLE);
                logout();
                break;


        }
    }

    private void logout()
    {
        // the answer may come after the screen is left, when getActivity() is null
        final FragmentActivity activity = getActivity();
        // Each call gets its own queue with a 1 MiB disk cache in the app cache directory. The
        // queue is started here and stopped by whichever listener runs, so it ends with its single
        // request.
        Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        final String url = GrandURL +"logoutcustomer.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Toast.makeText(activity,
                                response,
                                Toast.LENGTH_SHORT).show();

                        frameLoading.setVisibility(View.GONE);
                        // The stored record is emptied and the activity is finished on any reply
                        // the listener receives; the reply text is only shown, never checked.
                        dtb.saveTodtb("",dtbKondisi,activity);
                        activity.finish();

                        queue.stop();
                        cache.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(activity,
                                "internet Connection Failed",
                                Toast.LENGTH_SHORT).show();
                        // On failure the record and the screen are kept, so the user can try to
                        // log out again.
                        frameLoading.setVisibility(View.GONE);
                        cache.clear();
                        queue.stop();



                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // These values are read when the queue sends the request, so the field values at
                // that moment are used.
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("nama",namaCost);
                Params.put("pass",password);


                return Params;
            }
        };
        // Adding the request to the queue sends it in the background, and the method returns right
        // away.
        queue.add(stringRequest);

    }

    /**
     * Posts the new email, phone and new password together with the current name and password; the
     * listeners report the outcome and update state.
     */
    private void changemydata(final String namaCost,final String em,final String no,final String oldp,final String newp)
    {
        // the answer may come after the screen is left, when getActivity() is null
        final FragmentActivity activity = getActivity();
        // Same per-call queue setup as logout, stopped again in both listeners.
        Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        final String url = GrandURL + "changemydata.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Toast.makeText(activity,
                                response,
                                Toast.LENGTH_SHORT).show();
                        frameLoading.setVisibility(View.GONE);
                        // later requests and the stored record take the new password
                        password = newp;
                        // Reloads the record to reuse its [4] field and stores the name with the
                        // new password. Like the field update above, this runs for any reply,
                        // whatever its text.
                        dtb.fitBackData(dtb.divedeString(dtb.loadDtb(dtbKondisi,activity))[4],namaCost,newp,activity);

                        queue.stop();
                        cache.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(activity,
                                "Internet connection Failed",
                                Toast.LENGTH_SHORT).show();
                        frameSaldo.setVisibility(View.GONE);
                        frameLoading.setVisibility(View.GONE);
                        cache.clear();
                        queue.stop();



                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();

                Params.put("nama",namaCost);
                // password still holds the old value when this runs, because the listener replaces
                // it only after the reply. The server therefore gets the old password as pass and
                // the new one as newp.
                Params.put("pass",password);
                Params.put("email",em);
                Params.put("nope",no);
                Params.put("newp",newp);

                return Params;
            }
        };
        queue.add(stringRequest);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick changes any state; a cancelled pick leaves the button at
        // the upload step.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case Const_Gallery:
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == Const_Gallery) {
                        Uri SelectedImage = data.getData();
                        try {
                            // The picked photo is scaled to the view's size before conversion, so
                            // the uploaded data matches what is shown rather than the full-size
                            // image.
                            bmp = MediaStore.Images.Media.getBitmap(
                                    getActivity().getContentResolver(), SelectedImage);
                            bmp = imp.getResizedBitmap(bmp, display.getWidth(), display.getHeight());
                            display.setImageBitmap(bmp);
                            encodeBase64 = bmpConvert.convert(bmp);
                            // Moves the button to the send step that onClick looks for.
                            btnActivity.setText("KIRIM BUKTI TRANSFER");
                            judulSaldo.setText("FOTO BUKTI TRANSFER");

                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the image cannot be read, the button text and encodeBase64 keep
                            // their previous values.
                            Toast.makeText(getActivity(),"Foto tidak bisa dibaca",Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                break;
        }
    }
    /**
     * Posts the converted image with the stored name and password, using the longer timeout set
     * below.
     */
    private void doTask(){
        // the answer may come after the screen is left, when getActivity() is null
        final FragmentActivity activity = getActivity();
        Cache cache = new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        final String url = GrandURL +"sendmytransfer.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Toast.makeText(activity,
                                response,
                                Toast.LENGTH_SHORT).show();
                        // Both panels close on a reply; the button keeps its waiting text until
                        // addSaldo is tapped again.
                        frameSaldo.setVisibility(View.GONE);
                        frameLoading.setVisibility(View.GONE);
                        queue.stop();
                        cache.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(activity,
                                "Gagal mengunggah foto",
                                Toast.LENGTH_SHORT).show();
                        frameSaldo.setVisibility(View.GONE);
                        frameLoading.setVisibility(View.GONE);
                        cache.clear();
                        queue.stop();



                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();

                Params.put("nama",namaCost);
                Params.put("pass",password);
                Params.put("encodebase64",encodeBase64);


                return Params;
            }
        };

        // upload may take long: 30 s timeout, no retries
        int  socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // A slow upload therefore reaches the error listener after a single 30-second attempt,
        // which closes both panels.
        stringRequest.setRetryPolicy(policy);

        queue.add(stringRequest);

    }
}
