/*
 * Shows a chat between the customer and a driver for one order by polling a web engine every five
 * seconds. onCreate reads the stored credentials and the order extras, then starts a Timer whose
 * task moves to the UI thread and posts the chat-load request. susunChat turns each reply into the
 * action bar subtitle and a fresh array of ListItemView rows. Sending a message and typing each
 * post their own request carrying the same nama and pass pair. The poll and the send button share
 * listItemView and kianChat: sending appends a local row, and a later poll rebuilds the whole
 * array when the server's message count exceeds kianChat.
 */
package com.dalvabex.kijek;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
import com.dalvabex.kijek.chatsLibs.CustomAdapter;
import com.dalvabex.kijek.chatsLibs.ListItemView;
import com.dalvabex.kijek.databaseLibs.dtblibs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class chatActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by every instance; only its load and split helpers are used here.
     */
    private static dtblibs dtb = new dtblibs();
    /**
     * Base for all three endpoints; each request appends a script name to it.
     */
    final String GrandURL = "https://ojek-service.example/engine/";
    ImageButton btnChat;
    EditText editChat;
    FrameLayout frameloading;
    ListView listView;
    /**
     * Filled from the stored file in onCreate; index 0 is sent as nama and index 1 as pass, so the
     * split result needs at least two entries.
     */
    String [] mydtb;
    /**
     * Rows behind the adapter. It starts empty so the typing scroll and the send button can read
     * its length before the first poll arrives.
     */
    ListItemView[]  listItemView;
    String namaCost = "";
    String password = "";
    String idorder ="";
    final String dtbKondisi = "myKondisi.txt";
    /**
     * Number of messages drawn from the last redraw; a poll redraws only when it returns more than
     * this.
     */
    int kianChat = 0;
    Timer myTimer;
    TimerTask doThis;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);

        listItemView = new ListItemView[0];
        editChat = (EditText) findViewById(R.id.editChat);

        btnChat = (ImageButton) findViewById(R.id.btnChat);
        frameloading = (FrameLayout) findViewById(R.id.frameLoading);


        Intent in = getIntent();
        Bundle b = in.getExtras();

        mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, chatActivity.this));
        namaCost = mydtb[0];
        password = mydtb[1];
        // Without extras, idorder stays empty and the bar keeps its defaults, but polling still
        // starts. With extras, idorder, namadriver and kondisi must all be present, since each
        // value is dereferenced with toString.
        if(b !=null)
        {
            idorder = b.get("idorder").toString();

            getSupportActionBar().setTitle(b.get("namadriver").toString());
            getSupportActionBar().setSubtitle(b.get("kondisi").toString());

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Setting the status bar colour needs API 21, so older devices keep the theme's bar.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.parseColor("#000000"));
            }
        }

        btnChat.setOnClickListener(this);

        editChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // beforeTextChanged sees the text before the edit, so a typing notice goes out
                // when the old length is 0, 3, 6 and so on, which is about one request per three
                // keystrokes.
                if( s.toString().length() % 3 == 0) {
                    imTypingNow();
                    // Scrolls to the last row only once there are at least two rows.
                    if(listItemView.length > 1)
                    {
                        listView.setSelection(listItemView.length-1);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first poll runs at once, then one follows every 5000 ms.
        startTimer(0, 5000);
    }

    private void imTypingNow()
    {

        // Each call builds its own queue and disk cache in the cache directory; both listeners
        // stop that queue and clear that cache once the single request ends.
        Cache cache1 = new DiskBasedCache(getCacheDir(), 1024*1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1, network1);
        requestQueue1.start();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, GrandURL+"typingcostumer.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue1.stop();
                        cache1.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cache1.clear();
                        requestQueue1.stop();
                        error.printStackTrace();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> Params = new HashMap<>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                Params.put("idorder",idorder);
                return Params;
            }
        };
        requestQueue1.add(stringRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {

            // Cancels polling before finishing; onDestroy cancels again, and Timer ignores a
            // second cancel.
            myTimer.cancel();
            this.finish(); // close this activity and return to preview activity (if there is any)
        }

        return super.onOptionsItemSelected(item);
    }

    private void startTimer(int delay, int priod){

        myTimer = new Timer();

        // Timer runs its task on a background thread, so runOnUiThread moves doTask to the main
        // thread, where the response listeners later change views.
        doThis= new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doTask(idorder);
                    }
                });
            }
        };
        // At a fixed rate, runs that fall behind are made up in quick succession rather than
        // shifting the later ones.
        myTimer.scheduleAtFixedRate(doThis,delay,priod);
    }

    /**
     * tugas carries the order id here, and the chat-load endpoint receives it under that key with
     * no separate idorder field.
     */
    private void doTask(final String tugas)
    {

        Cache cache1 = new DiskBasedCache(getCacheDir(), 1024*1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1, network1);
        requestQueue1.start();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, GrandURL+"chatloadcostumer.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        susunChat(response);
                        // The loading overlay is hidden after the first successful reply and is
                        // never shown again.
                        frameloading.setVisibility(View.GONE);
                        requestQueue1.stop();
                        cache1.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cache1.clear();
                        requestQueue1.stop();
                        error.printStackTrace();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> Params = new HashMap<>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                Params.put("tugas",tugas);

                return Params;
            }
        };
        requestQueue1.add(stringRequest);

    }

    private void susunChat(String response)
    {
        // The reply must split into at least three parts: the messages, a status code, and an
        // integer stored in notRead. Fewer parts or a non-numeric third part throw an exception.
        String[] getdata = response.split("SFRKUAT");
        int notRead = Integer.parseInt(getdata[2]);
        String online_typing = getdata[1];

        if( online_typing.equals("1"))
        {
            getSupportActionBar().setSubtitle("driver online");
        }
        else if( online_typing.equals("2"))
        {
            getSupportActionBar().setSubtitle("driver is typing");
        }
        else
        {
            getSupportActionBar().setSubtitle("driver offline");
        }

        // An empty message part leaves the list as it is.
        if( !getdata[0].equals("") )
        {

            String[]  chatDisplay = getdata[0].split("A99");
            // The list is redrawn only when it grows, so a reply with the same or fewer messages
            // keeps the current rows, including a row appended locally by onClick.
            if( chatDisplay.length > kianChat )
            {
                // Example: 5 messages and notRead 2 give notReadBegin 2, so the customer's own
                // messages at indices 3 and 4 get " B" and those at 0 to 2 get " R".
                int notReadBegin = chatDisplay.length - notRead - 1;

                listItemView = new ListItemView[chatDisplay.length ];

                for(int i = 0; i < chatDisplay.length; i++)
                {
                    // Each message splits into a sender code, then the two fields passed to
                    // ListItemView; for codes 1 and 2, both fields must be present.
                    String[] chatDivide = chatDisplay[i].split("Q212Q");

                    // Sender code "1" is shown on the right and gets a read marker, and "2" on
                    // the left; any other code leaves a null entry in the array.
                    if( chatDivide[0].equals("1"))
                    {
                        if( i > notReadBegin)
                        {
                            listItemView[i] = new ListItemView(chatDivide[1], chatDivide[2]+" B", CustomAdapter.TYPE_KANAN);
                        }
                        else {
                            listItemView[i] = new ListItemView(chatDivide[1], chatDivide[2]+" R", CustomAdapter.TYPE_KANAN);
                        }
                    }
                    else if( chatDivide[0].equals("2"))
                    {
                        listItemView[i] = new ListItemView(chatDivide[1], chatDivide[2], CustomAdapter.TYPE_KIRI);
                    }
                }
                // Kept so that later polls can tell whether new messages have arrived.
                kianChat = chatDisplay.length;

                // A new adapter replaces the old one on every redraw instead of being notified of
                // changes.
                CustomAdapter customAdapter = new CustomAdapter(this,R.id.text, listItemView);

                listView.setAdapter(customAdapter);

                listView.setSelection(kianChat-1);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnChat:

                String kandidat = editChat.getText().toString();

                if( !kandidat.equals(""))
                {
                    // The array grows by one so the message shows before the server has it.
                    // kianChat is left unchanged, so the next poll that reports one more message
                    // redraws the list from server data.
                    listItemView = Arrays.copyOf(listItemView, listItemView.length+1);
                    listItemView[listItemView.length-1] = new ListItemView(kandidat, "baru saja K", CustomAdapter.TYPE_KANAN);

                    CustomAdapter customAdapter = new CustomAdapter(this,R.id.text, listItemView);
                    listView.setAdapter(customAdapter);

                    // The text was captured in kandidat before the field is cleared, so both the
                    // request and the failure toast still have it.
                    sendMyData(kandidat);
                    editChat.setText("");
                }
                listView.setSelection(listItemView.length-1);
                break;
        }
    }

    private void sendMyData(final String kandidat)
    {

        Cache cache1 = new DiskBasedCache(getCacheDir(), 1024*1024); // 1MB cap
        Network network1 = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue1 = new RequestQueue(cache1, network1);
        requestQueue1.start();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, GrandURL+"addchatcostumer.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue1.stop();
                        cache1.clear();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cache1.clear();
                        requestQueue1.stop();
                        error.printStackTrace();
                        // On failure the local row stays in the list; only this toast, which
                        // repeats the text, reports it.
                        Toast.makeText(chatActivity.this, "Pesan gagal terkirim: " + kandidat, Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String,String> Params = new HashMap<>();
                Params.put("nama",namaCost);
                Params.put("pass",password);
                // The message text goes under tugas, sent alongside idorder.
                Params.put("tugas",kandidat);
                Params.put("idorder",idorder);
                return Params;
            }
        };
        requestQueue1.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // Back also stops polling before the activity closes.
        myTimer.cancel();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A screen turned or closed by the system stops polling too; the new one starts its own.
        myTimer.cancel();
        super.onDestroy();
    }
}
