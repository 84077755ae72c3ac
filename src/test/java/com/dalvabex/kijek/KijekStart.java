/*
 * Runs the app once for a manual look: it starts the engine, opens the launcher activity, then
 * keeps opening each activity that the current one starts. System properties pick the steps,
 * always in the order register, logout, login. Each step types into a page and presses its button
 * through send. The window at the end is drawn to a PNG, and its visible texts are printed, with
 * hints in parentheses for empty fields.
 */
package com.dalvabex.kijek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the engine stand-in and opens the launcher activity as Android would, following
 * the activities it starts. -Dregister=name,password,email,phone fills in and sends the
 * registration page, -Dlogin=name,password the login page (after a registration, log out first
 * with -Dlogout=true). The last screen is written to target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class KijekStart {
    /**
     * The activity in front. open replaces it, and every later step reads views from it.
     */
    private Activity activity;

    @Test
    public void start() throws Exception {
        // Started before any activity is built.
        engine.Engine.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String register = System.getProperty("register", "");
        if (!register.isEmpty()) {
            // Fields in the order name, password, email, phone. With fewer than four entries the
            // indexes below fail.
            String[] f = register.split(",");
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
            Ui.settle(200);
            View page = Ui.page(activity, R.id.btnDaftar);
            Ui.type(page, R.id.username, f[0]);
            Ui.type(page, R.id.password, f[1]);
            Ui.type(page, R.id.email, f[2]);
            Ui.type(page, R.id.phone, f[3]);
            send(page.findViewById(R.id.btnDaftar));
        }
        if (Boolean.getBoolean("logout")) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
            Ui.settle(200);
            send(activity.findViewById(R.id.btnOUT));
            // After logout the launcher is opened again, as a fresh start.
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            String[] f = login.split(",");
            View page = Ui.page(activity, R.id.btnMasuk);
            Ui.type(page, R.id.username, f[0]);
            Ui.type(page, R.id.password, f[1]);
            send(page.findViewById(R.id.btnMasuk));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so target/ must exist under the working directory.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (target/start.png)");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        print(decor);
    }

    private void open(Intent intent) throws Exception {
        // The class is taken from the intent's component, so only explicit intents can be
        // followed.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        Ui.settle(300);
        // open and follow call each other, so a chain of started activities is walked until one
        // starts nothing.
        follow();
    }

    /** Presses a button, waits for the engine, and goes on to the activity it started, if any. */
    private void send(View button) throws Exception {
        // Cleared so that an earlier toast cannot end the wait at once.
        ShadowToast.reset();
        Activity before = activity;
        button.performClick();
        // peekNextStartedActivity looks without removing, so follow can still take the same intent
        // afterwards.
        Ui.settle(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(before).peekNextStartedActivity() != null
                || before.isFinishing());
        follow();
    }

    private void follow() throws Exception {
        // getNextStartedActivity removes the intent, so each start is followed only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            open(next);
        }
    }

    private static void print(View view) {
        // Views that are hidden or have no area on screen are skipped, along with their whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses. With no hint this gives (null), which
            // is not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            if (!shown.equals("(null)")) {
                System.out.println(shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
