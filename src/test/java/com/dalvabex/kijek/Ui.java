package com.dalvabex.kijek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvabex.kijek.databaseLibs.dtblibs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests and the start share: letting the app's threads, timers and the engine answer, typing, and the stored record. */
final class Ui {
    static final String RECORD_FILE = "myKondisi.txt";

    /** Runs the main looper in 10 ms steps, while the network and timer threads go on, until done holds (at most 20 s). */
    static boolean settle(BooleanSupplier done) {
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
        long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() > end);
    }

    static boolean toastSays(String text) {
        return settle(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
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

    private Ui() {
    }
}
