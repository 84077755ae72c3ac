package com.dalvabex.kijek;

/** KI-PAKET: the ride's map screen, going on to the package details. */
public class paketActivity extends MapsActivity {
    @Override
    protected String judul() {
        return "KI-PAKET";
    }

    @Override
    protected Class<?> nextActivity() {
        // Receives the ride's extras, with jenis still "kiride".
        return nextPaketActivity.class;
    }
}
