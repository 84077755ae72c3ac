/*
 * Shows four service buttons, each opening its own activity, and a banner that cycles through six
 * remote slide images on a timer. When the view is created, and again before each button opens its
 * screen, the stored record is read from myKondisi.txt and split on A99. Its fields 4, 0 and 1
 * then go to fitBackData, which may replace the record with the server's reply. The timer starts
 * in onCreateView, is cancelled in onStop and is rebuilt in onStart, and doThis marks whether a
 * timer is running.
 */
package com.dalvabex.kijek.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvabex.kijek.MapsActivity;
import com.dalvabex.kijek.R;
import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.dalvabex.kijek.foodActivity;
import com.dalvabex.kijek.paketActivity;
import com.dalvabex.kijek.shopActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class menuFragment extends Fragment implements View.OnClickListener {
    ImageView btnKIRIDE;
    ImageView btnKIFOOD;
    ImageView btnKIPAKET;
    ImageView btnKISHOP;
    ImageView iV;
    FrameLayout frameLoading;
    int slidingInt = 0;
    TimerTask doThis;
    Timer myTimer;
    /**
     * Refilled on each button tap; onCreateView uses a local array with the same name instead.
     */
    String mydtb[];
    private static dtblibs dtb = new dtblibs();
    final String dtbKondisi = "myKondisi.txt";
    public menuFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_menu, container,
                false);
        btnKIRIDE = (ImageView) view.findViewById(R.id.btnKIRIDE);
        btnKIFOOD = (ImageView) view.findViewById(R.id.btnKIFOOD);
        btnKIPAKET = (ImageView) view.findViewById(R.id.btnKIPAKET);
        btnKISHOP = (ImageView) view.findViewById(R.id.btnKISHOP);
        frameLoading = (FrameLayout) view.findViewById(R.id.frameLoading);
        iV = (ImageView) view.findViewById(R.id.imageView);
        btnKIRIDE.setOnClickListener(this);
        btnKIFOOD.setOnClickListener(this);
        btnKIPAKET.setOnClickListener(this);
        btnKISHOP.setOnClickListener(this);
        // The first slide changes 5 s after creation, then every 10 s. Because doThis is set here,
        // the following onStart sees it is not null and does not start a second timer.
        startTimer(5000,10000,view);
        // The record saved at login needs at least five A99 fields, because indexes 4, 0 and 1 are
        // read.
        String[] mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, getActivity()));
        dtb.fitBackData(mydtb[4], mydtb[0], mydtb[1], getActivity());
        return view;
    }
    private void startTimer(int delay, int period, final View view) {
        // A new Timer is made on each call because a cancelled Timer cannot schedule tasks again.
        myTimer = new Timer();
        doThis = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's background thread, so the view changes are
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slidingInt++;
                        // The counter stays in 0..5 and the slide number is the counter plus 1.
                        // Starting from 0, the ticks show slide2 through slide6, then slide1, and
                        // repeat.
                        slidingInt = slidingInt % 6;
                        frameLoading.setVisibility(View.VISIBLE);
                        setSlidingBitmap(slidingInt+1,view);
                    }
                });
            }
        };
        myTimer.scheduleAtFixedRate(doThis, delay, period);
    }
    private void setSlidingBitmap(int slidingInt,View view) {
        try {
            String url = "http://transitapp.example/engine/slide/slide"+slidingInt+".jpg";
            // The image is sized to the banner's current width and height. Only onSuccess hides
            // the overlay, so after a failed load it stays visible until a later slide succeeds.
            Picasso.with(getActivity()).load(url).resize(iV.getWidth(), iV.getHeight()).placeholder(R.drawable.slide1).error(R.drawable.slide2).into(iV, new Callback() {
                @Override
                public void onSuccess() {
                    frameLoading.setVisibility(View.GONE);
                }
                @Override
                public void onError() {

                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnKIRIDE:
                // The refresh reply arrives asynchronously, so the new activity can start before
                // any updated record is saved.
                mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, getActivity()));
                dtb.fitBackData(mydtb[4], mydtb[0], mydtb[1], getActivity());
                Intent intent = new Intent(getActivity(),
                        MapsActivity.class);
                startActivity(intent);
                break;
            case R.id.btnKIFOOD:
                mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, getActivity()));
                dtb.fitBackData(mydtb[4], mydtb[0], mydtb[1], getActivity());
                intent = new Intent(getActivity(),
                        foodActivity.class);
                startActivity(intent);
                break;
            case R.id.btnKISHOP:
                mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, getActivity()));
                dtb.fitBackData(mydtb[4], mydtb[0], mydtb[1], getActivity());
                intent = new Intent(getActivity(),
                        shopActivity.class);
                startActivity(intent);
                break;
            case R.id.btnKIPAKET:
                mydtb = dtb.divedeString(dtb.loadDtb(dtbKondisi, getActivity()));
                dtb.fitBackData(mydtb[4], mydtb[0], mydtb[1], getActivity());
                intent = new Intent(getActivity(),
                        paketActivity.class);
                startActivity(intent);
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // the slide show stopped with the screen goes on when it comes back
        if(doThis==null) {
            startTimer(5000,10000,getView());
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // Cancelling alone would leave doThis set; clearing it lets the next onStart build a new
        // timer.
        if(doThis!=null) {
            myTimer.cancel();
            doThis=null;
        }
    }
}
