/*
 * Collects the package description and the recipient's and sender's names and phones for a
 * delivery order, then sends them with the route data from the launching intent on to
 * MapsprogressActivity. onCreate first reads the stored account record. Then, only when the intent
 * has extras, it binds the views, copies the route extras into fields and attaches a watcher to
 * each of the five inputs. Each watcher shows or hides the clear row beside its input, the
 * removeCiriBarang handlers empty one input each, and autoFill and autoFull copy the stored name
 * and phone into the recipient or sender pair. getCall reads the five inputs and the copied
 * extras, so it relies on onCreate having run with extras.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvabex.kijek.databaseLibs.dtblibs;

public class nextPaketActivity extends AppCompatActivity {
    LinearLayout linearCiri, linearnama1, lineartelp1,linearnama2, lineartelp2;
    /**
     * Route and price values copied from the launching intent's extras in onCreate and forwarded
     * unchanged by getCall; toLoc and fromLoc stay null until then.
     */
    String des1="",des2="",pembayaran="",ongkos="",toLoc,fromLoc,dataLintasan = "";
    /**
     * Stored record split by dtb.divedeString; onCreate reads indexes 0, 1, 2 and 4, so the record
     * must split into at least five parts.
     */
    String[] mydtb;
    EditText ciriBarang, namaPen, noTelpPen, namaPeng,noTelpPeng;
    TextView textOngkos;
    /**
     * Static, so one dtblibs instance is shared by every instance of this activity.
     */
    private static dtblibs dtb=new dtblibs();
    final String dtbKondisi="myKondisi.txt";
    /**
     * Stored name, password and phone from record indexes 0, 1 and 2; the name and phone feed
     * autoFill and autoFull.
     */
    String namaCost = "",password="",notelpCost="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_paket);
        // The record is loaded and split before anything else, because fitBackData and the index
        // reads below depend on it.
        mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi,this));
        dtb.fitBackData(mydtb[4],mydtb[0],mydtb[1],this);
        namaCost = mydtb[0];
        password =  mydtb[1];
        notelpCost = mydtb[2];
        Intent in = getIntent();
        Bundle b = in.getExtras();
        // Without extras nothing below runs, so the inputs stay unbound and the route fields keep
        // their defaults.
        if (b != null) {
            getSupportActionBar().setTitle("DESKRIPSI KI-PAKET");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.parseColor("#000000"));
            }

            ciriBarang = (EditText) findViewById(R.id.ciriBarang);
            namaPen=(EditText)findViewById(R.id.namaPenerima);
            noTelpPen=(EditText)findViewById(R.id.noTelpPenerima);
            namaPeng = (EditText)findViewById(R.id.namaPengirim);
            noTelpPeng = (EditText)findViewById(R.id.noTelpPengirim);
            textOngkos = (TextView)findViewById(R.id.textOngkos);
            linearCiri = (LinearLayout)findViewById(R.id.crosCiri);
            linearnama1 = (LinearLayout)findViewById(R.id.crospen);
            lineartelp1 = (LinearLayout)findViewById(R.id.crosnopen);
            linearnama2 = (LinearLayout)findViewById(R.id.crospeng);
            lineartelp2 = (LinearLayout)findViewById(R.id.crosnopeng);

            // Each key is read with get(...).toString(), so a missing key throws a
            // NullPointerException here and the screen does not start.
            des1 = b.get("des1").toString();
            des2 = b.get("des2").toString();
            pembayaran = b.get("pembayaran").toString();
            ongkos = b.get("ongkos").toString();
            dataLintasan = b.get("datalintasan").toString();
            toLoc = b.get("to").toString();
            fromLoc = b.get("from").toString();
            // Shows cost and payment method together, e.g. ongkos "15000" and pembayaran "Tunai"
            // appear as "15000 / Tunai".
            textOngkos.setText(ongkos+" / "+pembayaran);
            // The visibility is decided from the length the text has after the edit: the clear
            // button shows from 2 characters on, the length that getCall asks for.
            ciriBarang.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        linearCiri.setVisibility(View.VISIBLE);
                    }
                    else{
                        linearCiri.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Same rule as the item-description watcher, toggling the recipient-name clear row:
            // one character hides it, two or more show it.
            namaPen.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        linearnama1.setVisibility(View.VISIBLE);

                    }
                    else{
                        linearnama1.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Same rule for the sender name, toggling linearnama2.
            namaPeng.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        linearnama2.setVisibility(View.VISIBLE);

                    }
                    else{
                        linearnama2.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Same rule for the recipient phone, toggling lineartelp1.
            noTelpPen.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        lineartelp1.setVisibility(View.VISIBLE);

                    }
                    else{
                        lineartelp1.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Same rule for the sender phone, toggling lineartelp2.
            noTelpPeng.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        lineartelp2.setVisibility(View.VISIBLE);

                    }
                    else{
                        lineartelp2.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The action-bar up arrow closes this screen, and the event still goes on to the
        // superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Proceeds only when each of the five inputs has at least two characters; e.g. a one-digit
     * phone number stops it with the toast and nothing is sent.
     */
    public void getCall(View view) {
        if(ciriBarang.getText().toString().length()>= 2 && namaPen.getText().toString().length()>=2 &&
                noTelpPen.getText().toString().length()>=2 && namaPeng.getText().toString().length()>=2
                && noTelpPeng.getText().toString().length()>=2){
            // Forwards the route extras untouched plus the entered details; jenis marks the order
            // type, and idpesanan and iddriver go as empty strings.
            Intent i=new Intent(nextPaketActivity.this,MapsprogressActivity.class);
            i.putExtra("from", fromLoc);
            i.putExtra("to", toLoc);
            i.putExtra("pembayaran",pembayaran);
            i.putExtra("ongkos", ongkos);
            i.putExtra("des1", des1);
            i.putExtra("des2", des2);
            i.putExtra("datalintasan", dataLintasan);
            i.putExtra("deskripsibarang", ciriBarang.getText().toString());
            i.putExtra("namapengirim", namaPeng.getText().toString());
            i.putExtra("namapenerima", namaPen.getText().toString());
            i.putExtra("notelppengirim", noTelpPeng.getText().toString());
            i.putExtra("notelppenerima", noTelpPen.getText().toString());
            i.putExtra("jenis","kipaket");
            i.putExtra("idpesanan","");
            i.putExtra("iddriver","");
            startActivity(i);
            // finish takes this form off the back stack, so going back from the next screen skips
            // it.
            finish();
        }
        else{
            Toast.makeText(this, "Data belum Lengkap", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The clear handlers do not follow field order: 4 empties the sender name, 1 the item
     * description, 2 the recipient name, 3 the recipient phone and 5 the sender phone; each also
     * hides its row directly.
     */
    public void removeCiriBarang4(View view) {
        namaPeng.setText("");
        linearnama2.setVisibility(View.GONE);
    }

    public void removeCiriBarang1(View view) {
        ciriBarang.setText("");
        linearCiri.setVisibility(View.GONE);
    }

    public void removeCiriBarang2(View view) {
        namaPen.setText("");
        linearnama1.setVisibility(View.GONE);
    }

    public void removeCiriBarang3(View view) {
        noTelpPen.setText("");
        lineartelp1.setVisibility(View.GONE);
    }

    public void removeCiriBarang5(View view) {
        noTelpPeng.setText("");
        lineartelp2.setVisibility(View.GONE);
    }

    /**
     * Fills the recipient pair with the stored account name and phone; setText fires the watchers,
     * so a clear row appears when its value has two or more characters.
     */
    public void autoFill(View view) {
        namaPen.setText(namaCost);
        noTelpPen.setText(notelpCost);
    }

    /**
     * Same as autoFill, but for the sender pair.
     */
    public void autoFull(View view) {
        namaPeng.setText(namaCost);
        noTelpPeng.setText(notelpCost);
    }
}
