package com.dalvabex.kijek;

/** KI-SHOP: the ride's map screen, going on to the shopping list. */
public class shopActivity extends MapsActivity {
    @Override
    protected String judul() {
        return "KI-SHOP";
    }

    @Override
    protected Class<?> nextActivity() {
        // Receives the ride's extras, with jenis still "kiride".
        return nextshopActivity.class;
    }
}
