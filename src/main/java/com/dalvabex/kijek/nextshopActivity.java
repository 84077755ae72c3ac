/*
 * Collects a shopping list and an estimated goods price for a shop-and-deliver order, works out
 * cash and Kipay prices and hands everything to MapsprogressActivity. onCreate reads the stored
 * account record. When extras are present, it also copies the route data, shows the
 * reverse-geocoded pickup and drop-off addresses and fills the price labels from ongkos. The price
 * labels carry the state: the estimate watcher and removeEstimasi rewrite textTotal, textTunai and
 * textKipai, radioKip parses textKipai and saldo back out of their text, and getCall forwards the
 * text of whichever price TunaiAct selects. A positive new estimate resets the choice to cash, so
 * the Kipay balance check must pass again.
 */
package com.dalvabex.kijek;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class nextshopActivity extends AppCompatActivity {
    TextView titikAntar, titikJemput,ciri1, ciri2, textOngkos, textEstimasi, textTotal,textKipai,textTunai,saldo;
    String des1="",des2="",pembayaran="",ongkos="",toLoc,fromLoc,dataLintasan = "";
    LinearLayout linearList, linearEstimasi;
    EditText listBarang, estimasiHarga;
    RadioButton radioTunai,radioKipay;
    /**
     * Stored record split by dtb.divedeString; indexes 0, 1, 2, 4 and 5 are read, so the record
     * must split into at least six parts.
     */
    String[] mydtb;
    /**
     * Static, so one dtblibs instance is shared by every instance of this activity.
     */
    private static dtblibs dtb=new dtblibs();
    final String dtbKondisi="myKondisi.txt";
    String namaCost = "",password="",notelpCost="";
    /**
     * True for cash, false for Kipay; only radioKip sets it false, after its balance check passes,
     * and getCall reads it to pick the payment name and price.
     */
    boolean TunaiAct = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nextshop);
        // The record is loaded and split first, because fitBackData, the stored name and phone,
        // and the balance label all index into it.
        mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi,this));
        dtb.fitBackData(mydtb[4],mydtb[0],mydtb[1],this);
        namaCost = mydtb[0];
        password =  mydtb[1];
        notelpCost = mydtb[2];
        Intent in = getIntent();
        Bundle b = in.getExtras();
        if (b != null) {
            getSupportActionBar().setTitle("DESKRIPSI KI-SHOP");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.parseColor("#000000"));
            }
            listBarang = (EditText)findViewById(R.id.listBarang);
            estimasiHarga = (EditText)findViewById(R.id.estimasiHarga);
            titikJemput = (TextView) findViewById(R.id.titikJemput);
            titikAntar = (TextView) findViewById(R.id.titikAntar);
            ciri1 = (TextView) findViewById(R.id.ciri1);
            ciri2 = (TextView)findViewById(R.id.ciri2);
            textOngkos = (TextView)findViewById(R.id.textOngkos);
            textEstimasi = (TextView)findViewById(R.id.textEstimasi);
            textTotal = (TextView)findViewById(R.id.textTotal);
            textKipai = (TextView)findViewById(R.id.textKipay);
            saldo = (TextView)findViewById(R.id.saldo);
            textTunai = (TextView)findViewById(R.id.textTunai);
            linearList = (LinearLayout)findViewById(R.id.crosListBarang);
            linearEstimasi = (LinearLayout)findViewById(R.id.crosestimasi);
            radioTunai = (RadioButton)findViewById(R.id.radioTunai);
            radioKipay = (RadioButton)findViewById(R.id.radioKipai);

            // Each key is read with get(...).toString(), so a missing key throws a
            // NullPointerException here and the screen does not start.
            des1 = b.get("des1").toString();
            des2 = b.get("des2").toString();
            pembayaran = b.get("pembayaran").toString();
            ongkos = b.get("ongkos").toString();
            dataLintasan = b.get("datalintasan").toString();
            toLoc = b.get("to").toString();
            fromLoc = b.get("from").toString();
            // Reverse geocoding runs on the UI thread.
            try {
                // Resolves the "lat,lng" string to an address; a description is shown under it
                // only when non-empty, otherwise ciri1 keeps its layout text.
                titikJemput.setText(getNamaLokasiLengkap(convertStrtoLatlng(fromLoc)));
                if (!des1.equals("")){
                    ciri1.setText(des1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                titikAntar.setText(getNamaLokasiLengkap(convertStrtoLatlng(toLoc)));
                if (!des2.equals("")){
                    ciri2.setText(des2);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Until an estimate is entered the total equals ongkos, which must read "Rp. "
            // followed by a number for the parse below to work.
            textOngkos.setText(ongkos);
            textEstimasi.setText("Rp. 0"+" + PPN");

            textTotal.setText(ongkos);
            textTunai.setText(": "+textTotal.getText().toString());
            double biaya = Double.parseDouble(textTotal.getText().toString().replace("Rp. ",""));
            // Only the first biaya is cast, so the 10% cut keeps its fraction before rounding;
            // e.g. ongkos "Rp. 12000" gives 12000 - 1200 = 10800, which stabilizerHarga raises to
            // 11000.
            biaya = (int)biaya - 0.1*biaya;
            textKipai.setText(": Rp. "+stabilizerHarga(biaya));
            radioTunai.setChecked(true);
            // The balance is shown as stored at record index 5; radioKip later parses it back out
            // of this label.
            saldo.setText("Saldo Rp. "+mydtb[5]);
            // The list row shows once the text after the edit has at least two characters, the
            // same length getCall asks for.
            listBarang.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        linearList.setVisibility(View.VISIBLE);
                    }
                    else{
                        linearList.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            estimasiHarga.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (s.toString().length()-count+after>1){
                        linearEstimasi.setVisibility(View.VISIBLE);
                    }
                    else{
                        linearEstimasi.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text and values of zero or less leave the labels unchanged; clearing
                    // the estimate goes through removeEstimasi instead.
                    if(!s.toString().equals("")){
                        if(Double.parseDouble(s.toString())>0){
                            textEstimasi.setText("Rp. "+s.toString()+" + PPN");
                            // The total is ongkos plus the estimate with 20% added, truncated to
                            // int; e.g. ongkos "Rp. 15000" and estimate 20000 give 15000 + 24000 =
                            // 39000.
                            int total = (int)(Double.parseDouble(textOngkos.getText().toString().replace("Rp. ","")) + (Double.parseDouble(s.toString())+0.2*Double.parseDouble(s.toString())));
                            textTotal.setText("Rp. "+total);
                            textTunai.setText(": "+textTotal.getText().toString());
                            double biaya = Double.parseDouble(textTotal.getText().toString().replace("Rp. ",""));
                            // Continuing the example, 39000 - 3900 = 35100, which stabilizerHarga
                            // shows for Kipay as 35500.
                            biaya = (int)biaya - 0.1*biaya;
                            textKipai.setText(": Rp. "+stabilizerHarga(biaya));

                            // The new price may exceed the balance that radioKip checked, so the
                            // choice goes back to cash.
                            radioTunai.setChecked(true);
                            TunaiAct = true;
                            radioKipay.setChecked(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Emptying the input makes the watcher skip, so this method itself restores the estimate, the
     * total and both price labels to their ongkos-only values.
     */
    public void removeEstimasi(View view) {
        estimasiHarga.setText("");
        linearEstimasi.setVisibility(View.GONE);
        textEstimasi.setText("Rp. 0"+" + PPN");

        textTotal.setText(ongkos);
        textTunai.setText(": "+ongkos);
        double biaya = Double.parseDouble(textTotal.getText().toString().replace("Rp. ",""));
        biaya = (int)biaya - 0.1*biaya;
        textKipai.setText(": Rp. "+stabilizerHarga(biaya));
    }

    /**
     * Expects "lat,lng", e.g. "-6.2,106.8"; a string with no comma throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private LatLng convertStrtoLatlng(String s){
        String[] llstr = s.split(",");
        return new LatLng(Double.parseDouble(llstr[0]),Double.parseDouble(llstr[1]));
    }
    /**
     * Failures from the geocoder are swallowed. Without an address (no network, or none known)
     * the point itself is shown.
     */
    private String getNamaLokasiLengkap(LatLng cordinate) throws IOException {
        Geocoder gc = new Geocoder(this);
        List<Address> list = null;
        try {
            // Asks for at most one result; any failure leaves list null, which leads to the
            // fallback below.
            list = gc.getFromLocation(cordinate.latitude, cordinate.longitude, 1);
        } catch (Throwable e) {
        }
        if (list == null || list.isEmpty()) {
            return dtb.convertLatlng2String(cordinate);
        }
        return list.get(0).getAddressLine(0);
    }

    public void removeListBarang1(View view) {
        listBarang.setText("");
        linearList.setVisibility(View.GONE);
    }

    public void radioTun(View view) {
        radioTunai.setChecked(true);
        radioKipay.setChecked(false);
        TunaiAct = true;
    }

    /**
     * Kipay is accepted only when the parsed balance covers the parsed Kipay price; e.g. balance
     * 30000 against price 35500 reverts to cash with a toast.
     */
    public void radioKip(View view) {
        try {
            String strSaldo = saldo.getText().toString().replace("Saldo Rp. ", "");
            String hargaKipay = textKipai.getText().toString().replace(": Rp. ", "");
            double hargaKip = Double.parseDouble(hargaKipay);
            double saldo = Double.parseDouble(strSaldo);
            if (saldo - hargaKip < 0) {
                radioKipay.setChecked(false);
                TunaiAct = true;
                radioTunai.setChecked(true);
                Toast.makeText(nextshopActivity.this, "Saldo Tidak Cukup", Toast.LENGTH_SHORT).show();
            } else {
                // A price of 0 is what stabilizerHarga returns when it fails, so that label is
                // refused.
                if (textKipai.getText().equals(": Rp. 0")){
                    Toast.makeText(nextshopActivity.this, "KI-PAY SYSTEM ERROR", Toast.LENGTH_SHORT).show();
                    radioKipay.setChecked(false);
                    radioTunai.setChecked(true);
                }
                else {
                    radioKipay.setChecked(true);
                    radioTunai.setChecked(false);
                    TunaiAct = false;
                }
            }
        }
        catch (Throwable w){
            // A parse failure in either label lands here and only shows the exception text; the
            // radio state is left as it was.
            Toast.makeText(this, w.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Rounds a price to a step of 500 using its last three digits: 35100 becomes 35500, 35600
     * becomes 36000, 35500 stays, and 35000 also becomes 35500; below three digits the substring
     * throws and the result is 0.
     */
    private static int stabilizerHarga(double harga){
        int i=0;
        try{
            // raises the last three digits to 500, or up to the next thousand
            String strHarga = String.valueOf((int)harga);
            String str3Harga = strHarga.substring(strHarga.length()-3,strHarga.length());
            int ratusan = Integer.parseInt(str3Harga);
            int tambahan;
            if(ratusan<=500){
                tambahan = 500-ratusan;
            }
            else{
                tambahan = 1000-ratusan;
            }
            i = (int)harga + tambahan;
        }
        catch (Throwable w){

        }
        return i;
    }
    /**
     * Requires at least two characters in both the list and the estimate; the payment sent is
     * "Tunai" or "Kipay" from TunaiAct, replacing the incoming pembayaran extra.
     */
    public void getCall(View view) {
        if (listBarang.getText().toString().length() >= 2 && estimasiHarga.getText().toString().length() >= 2) {
            try {
                Intent i = new Intent(nextshopActivity.this, MapsprogressActivity.class);
                i.putExtra("from", fromLoc);
                i.putExtra("to", toLoc);
                if (TunaiAct) {
                    i.putExtra("pembayaran", "Tunai");
                    // The ": " prefix is stripped, so the price goes on as e.g. "Rp. 39000".
                    i.putExtra("ongkos", textTunai.getText().toString().replace(": ", ""));
                }else {
                    i.putExtra("pembayaran", "Kipay");
                    i.putExtra("ongkos", textKipai.getText().toString().replace(": ", ""));
                }
                i.putExtra("des1", des1);
                i.putExtra("des2", des2);
                i.putExtra("datalintasan", dataLintasan);
                i.putExtra("deskripsibarang", listBarang.getText().toString());
                // Forwards the estimate label without its suffix, e.g. "Rp. 20000".
                i.putExtra("estimasiharga", textEstimasi.getText().toString().replace(" + PPN",""));
                i.putExtra("jenis", "kishop");
                i.putExtra("idpesanan", "");
                i.putExtra("iddriver", "");
                startActivity(i);
                // finish takes this form off the back stack, so going back from the next screen
                // skips it.
                finish();
            }
            catch (Throwable e){
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Data belum Lengkap", Toast.LENGTH_SHORT).show();
        }
    }
}
