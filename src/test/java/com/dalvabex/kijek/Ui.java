package com.dalvabex.kijek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvabex.kijek.databaseLibs.dtblibs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** What the tests and the start share: letting the app's threads, timers and the engine answer, typing, and the stored record. */
final class Ui {
    static final String RECORD_FILE = "myKondisi.txt";

    /** Runs the main looper in 10 ms steps, while the network and timer threads go on, until done holds (at most 20 s). */
    static boolean settle(BooleanSupplier done) {
        // idleFor moves only the looper's clock, and the sleep gives the real network and timer
        // threads wall-clock time, so both are needed. After 1000 rounds this gives up and returns
        // false rather than throwing, so callers must check the result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    static void settle(int millis) {
        // The wait is measured in wall-clock time, and the result is ignored because the condition
        // only waits for time to pass.
        long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() > end);
    }

    static boolean toastSays(String text) {
        return settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The pager page of a fragment, found by a view that only that fragment has. */
    static View page(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The view must lie inside the pager. Otherwise the walk reaches a null parent and throws.
        while (view.getParent() != activity.findViewById(R.id.pager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void saveRecord(String record) {
        new dtblibs().saveTodtb(record, RECORD_FILE, RuntimeEnvironment.getApplication());
    }

    static String record() {
        return new dtblibs().loadDtb(RECORD_FILE, RuntimeEnvironment.getApplication());
    }

    /** Posts a form to the engine stand-in, as the app or, with driver.php, the drivers' app would. */
    static String post(String php, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Arguments alternate key, value. An odd count throws
                // ArrayIndexOutOfBoundsException, and only the values are URL-encoded.
                form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("https://transitapp.example/engine/" + php).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // "\A" makes the whole body one token, and an empty body gives "".
                return in.useDelimiter("\\A").hasNext() ? in.next() : "";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int users;

    /** A new customer, registered on the engine and stored as the app's logged-in record. */
    static String[] newCustomer(long saldo) throws Exception {
        engine.Engine.start();
        // The name stays unique within a run through nanoTime mod 10^8 plus a counter; for example
        // 12345678 and 0 give "user123456780". The phone, "08" plus the digits after "user", and
        // the email are just as unique, because the engine refuses a repeated email or phone.
        String name = "user" + System.nanoTime() % 100000000 + users++;
        String record = post("daftarcustomer.php", "nama", name, "pass", "rahasia123", "email", name + "@gmail.com", "phone", "08" + name.substring(4));
        // Sets the balance on the engine side so that it matches the stored record. If the
        // registration was refused, there is no user here and this throws.
        engine.Engine.users.get(name).saldo = saldo;
        // Swaps the last field for saldo, for example "...A990" becomes "...A9950000".
        saveRecord(record.substring(0, record.lastIndexOf("A99")) + "A99" + saldo);
        // These are the registration answer's fields, so the last one is the balance the engine
        // had then, not saldo.
        return record.split("A99");
    }

    /** The device's geocoder for the tests: every new Geocoder the app makes answers with these places. */
    @Implements(Geocoder.class)
    public static class Places {
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Every lookup gives the same list, whatever the position or maxResults.
            return places;
        }
    }

    static void places(String line, String locality) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLocality(locality);
        // One immutable place answers every later lookup until this is called again.
        Places.places = Collections.singletonList(address);
    }

    private Ui() {
    }
}
