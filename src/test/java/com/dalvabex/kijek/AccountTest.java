/*
 * Robolectric tests that drive loginActivity and MainActivity through real clicks. They then check
 * the toast, the next started activity, the stored record read by Ui.record, and the users held in
 * Engine.users. Customers are seeded with Ui.newCustomer, whose argument becomes the balance. The
 * record is reset with Ui.saveRecord, and Ui.post sends requests directly to the engine. Several
 * tests also assert that Engine.plain does not contain the endpoint the screen used.
 */
package com.dalvabex.kijek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.dalvabex.kijek.databaseLibs.dtblibs;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/** Register, log in, the menu and the account page, through the fragments as the app's activities host them, against the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AccountTest {
    /**
     * Sets each (view id, text) pair in idsAndTexts on the page, clicks the button, and waits
     * until a toast or a started activity appears. Resetting the toast first stops a stale toast
     * from ending the wait early. idsAndTexts must alternate an Integer id and a String, or the
     * casts or indexing throw.
     */
    private static View press(Activity activity, View page, int button, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) page.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        ShadowToast.reset();
        page.findViewById(button).performClick();
        Ui.settle(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        return page;
    }

    private static final int NAME = R.id.username, PASS = R.id.password, EMAIL = R.id.email, PHONE = R.id.phone;

    /**
     * Moves the login pager to page 1 and returns the view Ui.page finds for btnDaftar.
     */
    private static View registerPage(loginActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        Ui.settle(100);
        return Ui.page(activity, R.id.btnDaftar);
    }

    /**
     * Builds a fresh MainActivity from whatever record is stored at the time, and shows page 2,
     * the saldoFragment tab.
     */
    private static MainActivity account() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        Ui.settle(200);
        return main;
    }

    @Test
    public void registerSavesTheNewRecordAndOpensTheMainScreen() throws Exception {
        Engine.start();
        loginActivity activity = Robolectric.buildActivity(loginActivity.class).setup().get();
        // A time-based suffix keeps the name, email and phone apart from customers made by earlier
        // tests.
        String name = "rina" + System.nanoTime() % 100000;
        press(activity, registerPage(activity), R.id.btnDaftar, NAME, name, PASS, "rahasia1", EMAIL, name + "@yahoo.com", PHONE, "0877" + name);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String[] record = Ui.record().split("A99");
        // Only name, password, phone and email are compared by position. record[5], the entry
        // MapsActivity compares with ongkos, must start at "0".
        assertArrayEquals(new String[] {name, "rahasia1", "0877" + name, name + "@yahoo.com"}, java.util.Arrays.copyOf(record, 4));
        assertEquals("0", record[5]);
        assertFalse(Engine.plain.contains("daftarcustomer.php"));
    }

    @Test
    public void registrationChecksEachFieldAndTheEngineRefusesWhatIsTaken() throws Exception {
        String[] taken = Ui.newCustomer(0);
        // An empty record keeps loginActivity on its own pages instead of jumping to MainActivity.
        Ui.saveRecord("");
        loginActivity activity = Robolectric.buildActivity(loginActivity.class).setup().get();
        View page = registerPage(activity);
        // Each row holds name, password, email, phone and the expected toast. The first six fail
        // checks on the page. The last three reuse one of taken's fields and prefix the others
        // with x, so only that field collides.
        String[][] cases = {
                {"", "rahasia123", "a@gmail.com", "0811", "Username kosong"},
                {"ani", "rahasia", "a@gmail.com", "0811", "Password harus lebih dari 7 karakter"},
                {"ani", "rahasia123", "", "0811", "Email kosong"},
                {"ani", "rahasia123", "ani@hotmail.com", "0811", "Email tidak valid hotmail.com"},
                {"ani", "rahasia123", "ani", "0811", "Email tidak valid"},
                {"ani", "rahasia123", "ani@gmail.com", "", "Nomor Handphone kosong"},
                {taken[0], "rahasia123", "x" + taken[3], "x" + taken[2], "Username sudah terdaftar"},
                {"x" + taken[0], "rahasia123", taken[3], "x" + taken[2], "Email sudah terdaftar"},
                {"x" + taken[0], "rahasia123", "x" + taken[3], taken[2], "Nomor Handphone sudah terdaftar"}};
        // The same page is reused, so each press overwrites all four fields before clicking.
        for (String[] c : cases) {
            press(activity, page, R.id.btnDaftar, NAME, c[0], PASS, c[1], EMAIL, c[2], PHONE, c[3]);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No failed attempt may write a record.
        assertEquals("", Ui.record());
    }

    @Test
    public void logInSavesTheEngineRecordAndOpensTheMainScreen() throws Exception {
        String[] customer = Ui.newCustomer(0);
        // newCustomer leaves the customer logged in, so the test logs out first; otherwise the
        // engine would refuse, as the last row in logInToastsEmptyFieldsAndEachRefusal shows.
        Ui.post("logoutcustomer.php", "nama", customer[0], "pass", customer[1]);
        Ui.saveRecord("");
        loginActivity activity = Robolectric.buildActivity(loginActivity.class).setup().get();
        press(activity, Ui.page(activity, R.id.btnMasuk), R.id.btnMasuk, NAME, customer[0], PASS, customer[1]);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved record equals the customer array joined with A99, in the field order the
        // screens split it back into.
        assertEquals(String.join("A99", customer), Ui.record());
        assertFalse(Engine.plain.contains("logincustomer.php"));

        // the customer leaves the screen before the engine answers: the login still holds
        Ui.post("logoutcustomer.php", "nama", customer[0], "pass", customer[1]);
        Ui.saveRecord("");
        ActivityController<loginActivity> left = Robolectric.buildActivity(loginActivity.class).setup();
        View page = Ui.page(left.get(), R.id.btnMasuk);
        Ui.type(page, NAME, customer[0]);
        Ui.type(page, PASS, customer[1]);
        page.findViewById(R.id.btnMasuk).performClick();
        left.pause().stop().destroy();
        assertTrue(Ui.settle(() -> Ui.record().equals(String.join("A99", customer))));
    }

    @Test
    public void logInToastsEmptyFieldsAndEachRefusal() throws Exception {
        String[] customer = Ui.newCustomer(0);
        Ui.saveRecord("");
        loginActivity activity = Robolectric.buildActivity(loginActivity.class).setup().get();
        View page = Ui.page(activity, R.id.btnMasuk);
        // The empty password is refused on the page. The other rows are engine refusals, the last
        // one because newCustomer left this customer logged in.
        String[][] cases = {
                {customer[0], "", "Data Kosong"},
                {"x" + customer[0], customer[1], "Anda Belum Mendaftar"},
                {customer[0], "salah12345", "Password Salah"},
                {customer[0], customer[1], "Username sedang login diperangkat lain"}};
        for (String[] c : cases) {
            press(activity, page, R.id.btnMasuk, NAME, c[0], PASS, c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theMenuShowsTheSlidesAndEachButtonRefreshesTheRecordAndOpensItsScreen() throws Exception {
        String[] c = Ui.newCustomer(0);
        // A hand-built record: the fifth field is a location string, which the menu sends to the
        // engine as mylokasi, and the sixth is a balance of 0.
        Ui.saveRecord(c[0] + "A99" + c[1] + "A99" + c[2] + "A99" + c[3] + "A993.01,99.64A990");
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shown.get();
        ImageView slide = (ImageView) main.findViewById(R.id.imageView);
        View loading = Ui.page(main, R.id.btnKIRIDE).findViewById(R.id.frameLoading);
        Drawable placeholder = slide.getDrawable();
        // Waits for the slide image to change from the first one shown and for the menu's loading
        // frame to hide.
        assertTrue(Ui.settle(() -> slide.getDrawable() != placeholder && loading.getVisibility() == View.GONE));
        assertEquals("3.01,99.64", Engine.users.get(c[0]).mylokasi);
        assertFalse(Engine.plain.contains("sendmydata.php"));
        shown.pause().stop().restart().resume();
        Drawable first = slide.getDrawable();
        assertTrue("the slide show goes on when the screen comes back", Ui.settle(() -> slide.getDrawable() != first));

        // Clearing mylokasi lets the final assertion show that pressing the buttons sends the
        // location again.
        Engine.users.get(c[0]).mylokasi = "";
        int[] buttons = {R.id.btnKIRIDE, R.id.btnKIFOOD, R.id.btnKISHOP, R.id.btnKIPAKET};
        // Button i must open screens[i]. getNextStartedActivity also removes each intent, so the
        // loop sees them one at a time.
        Class<?>[] screens = {MapsActivity.class, foodActivity.class, shopActivity.class, paketActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(Ui.settle(() -> "3.01,99.64".equals(Engine.users.get(c[0]).mylokasi)));
    }

    @Test
    public void theAccountShowsTheCustomerAndSendsATransferProofAsJpeg() throws Exception {
        // 25000 becomes the balance the account page shows as Rp. 25000.
        String[] c = Ui.newCustomer(25000);
        MainActivity main = account();
        assertEquals(c[0], Ui.text(main, R.id.username));
        assertEquals("Rp. 25000", Ui.text(main, R.id.saldo));
        assertEquals(c[3], Ui.text(main, R.id.email));
        assertEquals(c[2], Ui.text(main, R.id.nope));
        TextView send = (TextView) main.findViewById(R.id.btnAcrivity);
        // Forcing the send label before any picture is chosen checks that sending with no image
        // only raises a toast.
        send.setText("KIRIM BUKTI TRANSFER");
        send.performClick();
        assertEquals("Gambar kosong", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.addSaldo).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameSaldo).getVisibility());
        assertEquals("TRANSFER KE SALAH SATU BANK :", Ui.text(main, R.id.judulSaldo));
        // With the frame open, the same button first asks for a picture through ACTION_PICK.
        send.performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 PNG is served for the picked Uri. The engine must receive JPEG bytes, which
        // begin FF D8, so the screen has to re-encode the picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick result, which must change the heading and leave the send label on the
        // button.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals("KIRIM BUKTI TRANSFER", send.getText().toString());
        assertEquals("FOTO BUKTI TRANSFER", Ui.text(main, R.id.judulSaldo));

        send.performClick();
        assertTrue(Ui.toastSays("Bukti transfer terkirim, saldo akan diperiksa"));
        byte[] stored = Engine.users.get(c[0]).transfers.get(0);
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        assertEquals(View.GONE, main.findViewById(R.id.frameSaldo).getVisibility());
        assertFalse(Engine.plain.contains("sendmytransfer.php"));
    }

    @Test
    public void changingTheAccountDataChecksEachFieldThenTheEngineSavesIt() throws Exception {
        String[] c = Ui.newCustomer(0);
        MainActivity main = account();
        View page = Ui.page(main, R.id.btnPass);
        int em = R.id.email, no = R.id.nope, old = R.id.oldpass, np = R.id.newpass, re = R.id.renew;
        // Each row holds email, phone, old password, new password, repeat and the expected toast.
        // Only the last row passes every check and changes the stored user.
        String[][] cases = {
                {"", "0899", c[1], "barubaru1", "barubaru1", "Data ada yang kosong"},
                {"b@gmail.com", "0899", c[1], "pendek", "pendek", "Password harus lebih dari 7 karakter"},
                {"b@gmail.com", "0899", "salah1234", "barubaru1", "barubaru1", "Password Lama tidak sama"},
                {"b@gmail.com", "0899", c[1], "barubaru1", "barubaru2", "Password Baru tidak sama"},
                {"b@hotmail.com", "0899", c[1], "barubaru1", "barubaru1", "Email tidak valid hotmail.com"},
                {"new" + c[3], "0899" + c[0], c[1], "barubaru1", "barubaru1", "Data berhasil diubah"}};
        for (String[] k : cases) {
            press(main, page, R.id.btnPass, em, k[0], no, k[1], old, k[2], np, k[3], re, k[4]);
            assertEquals(k[5], ShadowToast.getTextOfLatestToast());
        }
        Engine.User user = Engine.users.get(c[0]);
        // All three fields change in one save.
        assertEquals("new" + c[3] + " 0899" + c[0] + " barubaru1", user.email + " " + user.notelp + " " + user.pass);
        assertEquals(View.GONE, page.findViewById(R.id.frameLoading).getVisibility());
        assertFalse(Engine.plain.contains("changemydata.php"));

        // the new password is the one the page, the record and the engine go on with
        assertTrue(Ui.settle(() -> Ui.record().split("A99")[1].equals("barubaru1")));
        // The second change must use barubaru1 as the old password, which proves the page now
        // compares against the updated value.
        press(main, page, R.id.btnPass, em, "new" + c[3], no, "0899" + c[0], old, "barubaru1", np, "barubaru2", re, "barubaru2");
        assertEquals("Data berhasil diubah", ShadowToast.getTextOfLatestToast());
        assertEquals("barubaru2", user.pass);
        // An order made with the new password must appear as the single row in the order tab.
        Ui.post("makeorder.php", "nama", c[0], "pass", "barubaru2", "Tugas", "kirideA992.98,99.62A992.99,99.63A99A99A99TunaiA99Rp. 2000");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(Ui.settle(() -> ((ListView) main.findViewById(R.id.listViewOrder)).getChildCount() == 1));
    }

    /**
     * Live Volley dispatcher threads, picked out by type from all threads of the JVM.
     */
    private static Set<Thread> volleyThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !(t instanceof NetworkDispatcher || t instanceof CacheDispatcher));
        return threads;
    }

    @Test
    public void aRefreshTheEngineRefusesKeepsTheRecordAndStopsItsQueue() throws Exception {
        String[] c = Ui.newCustomer(0);
        String stored = Ui.record();
        // Dispatchers already running from other queues serve as a baseline.
        Set<Thread> before = volleyThreads();
        // The settle passes only once no dispatcher started after the baseline is still alive, so
        // the refused refresh must stop its own queue.
        new dtblibs().fitBackData(c[4], c[0], "lama12345", RuntimeEnvironment.getApplication());
        assertTrue(Ui.settle(() -> {
            Set<Thread> started = volleyThreads();
            started.removeAll(before);
            return started.isEmpty();
        }));
        // The refusal must leave the stored record unchanged.
        assertEquals(stored, Ui.record());
    }

    @Test
    public void logOutEmptiesTheRecordAndTheNextStartShowsTheLogin() throws Exception {
        String[] c = Ui.newCustomer(0);
        MainActivity main = account();
        main.findViewById(R.id.btnOUT).performClick();
        assertTrue(Ui.toastSays("Anda telah keluar"));
        assertEquals("", Ui.record());
        assertTrue(main.isFinishing());
        assertEquals("2", Ui.post("logincustomer.php", "nama", c[0], "pass", "salah1234"));
        assertFalse(Engine.plain.contains("logoutcustomer.php"));

        // With the record empty, a new loginActivity starts nothing and stays open.
        loginActivity next = Robolectric.buildActivity(loginActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
        assertFalse(next.isFinishing());
    }
}
