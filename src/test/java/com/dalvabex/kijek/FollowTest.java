/*
 * Drives the screens that follow an order with Robolectric: MapsprogressActivity built from a ride
 * intent, chatActivity, taskActivity and the order list inside MainActivity. Before each test a
 * new customer is made. Each test then creates orders through the progress screen or by posting
 * makeorder.php directly. It moves them on by posting driver.php with a position, message, stage
 * or status. Order strings join their fields with A99, and an order's id is the first field of
 * makeorder.php's reply. Tests that leave an order open end it with status batal before they
 * return.
 */
package com.dalvabex.kijek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalvabex.kijek.chatsLibs.ListItemView;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Following an order: the progress map, the chat, the order's details and the order list, against the engine stand-in and its drivers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Ui.Places.class)
public class FollowTest {
    /**
     * Pick-up and destination as "lat,lng" strings. They differ only in longitude, and the details
     * test expects this ride to show 2.84 km.
     */
    static final String FROM = "2.98535799999,99.6294764", TO = "2.98535799999,99.6551";
    /**
     * Customer fields, refreshed before each test. The tests use index 0 as the name, 1 as the
     * password and 2 as the phone number.
     */
    String[] me;

    @Before
    public void customer() throws Exception {
        // Starting balance 50000. After the Kipay ride of Rp. 6000, the first test expects 44000
        // left.
        me = Ui.newCustomer(50000);
        // Granted up front so the location and call paths of the screens run without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        // Every media source reports a length of 1000 ms, so the chat alert can be prepared and
        // reach STARTED, which the first test checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first argument is the street the tests later expect as the pick-up point and as the
        // list destination.
        Ui.places("Jl. Cokroaminoto 12", "Kisaran");
    }

    /**
     * Builds the intent MapsprogressActivity gets for a new ride: idpesanan and iddriver start
     * empty and the tests wait for them to be filled, the fare is a fixed Rp. 6000, and the
     * payment method is the argument.
     */
    static Intent ride(String pembayaran) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsprogressActivity.class);
        // Keys and values side by side. datalintasan joins the two points with A99 and ends in
        // A993, the same shape the ride screen sends for its two-tap order.
        String[] extras = {"jenis", "kiride", "idpesanan", "", "iddriver", "", "from", FROM, "to", TO, "des1", "depan masjid", "des2", "",
                "pembayaran", pembayaran, "ongkos", "Rp. 6000", "datalintasan", FROM + "A99" + TO + "A993"};
        // Steps by two so that extras[i] is a key and extras[i + 1] its value, so the array must
        // have an even length.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Ends the activity's polling and the order, so that its driver is free again. */
    static void stop(MapsprogressActivity progress) {
        // Cancelling the timer stops further polls that would otherwise keep running into the next
        // test; the field is checked for null first.
        if (progress.myTimer != null) {
            progress.myTimer.cancel();
        }
        // Status batal is the same post the tests send directly for orders made without a progress
        // screen.
        Ui.post("driver.php", "idorder", progress.idpesanan, "status", "batal");
    }

    @Test
    public void anOrderGetsADriverWhoMovesWritesAndEndsItThenTheCustomerGradesIt() {
        MapsprogressActivity progress = Robolectric.buildActivity(MapsprogressActivity.class, ride("Kipay")).setup().get();
        // The order number appears once the order is placed, and only then is idpesanan read for
        // the driver posts.
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.nopesanan).matches("No Pesanan \\d+")));
        String id = progress.idpesanan;
        assertTrue(progress.mGoogleMap.getMarkers().size() >= 3);
        assertEquals("Ongkos Rp. 6000|Model Kipay", Ui.text(progress, R.id.txtHarga) + "|" + Ui.text(progress, R.id.txtModel));
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.kondisi).equals("driver online")));
        assertTrue(Ui.text(progress, R.id.noplat).startsWith("No Plat BK "));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.framechat).getVisibility());

        // A position and a message in one post: the message badge must read 1 and the speed text
        // must gain its unit.
        Ui.post("driver.php", "idorder", id, "posisi", "2.9860,99.6300", "pesan", "Saya OTW");
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.textnotif).equals("1") && Ui.text(progress, R.id.speedText).endsWith("km/jam ")));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.framenotif).getVisibility());
        // alertChat is a MediaPlayer whose shadow reaches STARTED only because customer() gave
        // every source media info.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(progress.alertChat).getState());
        // about 100 m north between two polls 3 s apart: 120 km/jam
        Ui.post("driver.php", "idorder", id, "posisi", "2.9869,99.6300");
        // Only the prefix is checked, so any decimals after 119 pass.
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.speedText).startsWith("| 119.")));

        // Each handler starts one activity. getNextStartedActivity reads them back in order and
        // removes each one, so the three checks below do not see each other's intents.
        progress.callCustomer(null);
        Intent call = shadowOf(progress).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().startsWith("tel:08121111000"));
        progress.openChat(null);
        assertEquals(id + "|driver online", shadowOf(progress).getNextStartedActivity().getStringExtra("idorder") + "|driver online");
        progress.openTask(null);
        // The details screen receives the customer's own phone number, me[2].
        assertEquals(me[2], shadowOf(progress).getNextStartedActivity().getStringExtra("notelp"));

        // Stages 1 and 2 change only the action text, and status sukses then ends the ride.
        Ui.post("driver.php", "idorder", id, "tahap", "1");
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.textaction).equals("Driver sudah PICK-UP")));
        Ui.post("driver.php", "idorder", id, "tahap", "2");
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.textaction).equals("Driver sudah sampai")));
        Ui.post("driver.php", "idorder", id, "status", "sukses");
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.namaDriver).equals("Pesanan Telah Berhasil")));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.frameGrade).getVisibility());
        // 50000 minus the Rp. 6000 Kipay fare gives 44000.
        assertEquals(44000, Engine.users.get(me[0]).saldo);

        // The order is already successful, so closing it gives the success toast and finishes the
        // activity.
        progress.finishB(null);
        assertTrue(Ui.toastSays("Orderan Sukses"));
        assertTrue(progress.isFinishing());
        // Asking for the order's state by order id and driver id must give a reply whose last
        // field is B.
        assertTrue(Ui.post("costumerdata.php", "nama", me[0], "pass", me[1], "Tugas", id + "A99" + progress.iddriver).endsWith("A99B"));
        // None of these three endpoints may appear in Engine.plain during the whole ride.
        assertFalse(Engine.plain.contains("makeorder.php") || Engine.plain.contains("costumerdata.php") || Engine.plain.contains("finishorder.php"));
    }

    @Test
    public void aSlowAnswerToTheOrderStillMakesOneOrder() {
        // Holds the engine's answer to the order for 3500 ms, and the activity must still end up
        // with exactly one order.
        Engine.orderDelay = 3500;
        MapsprogressActivity progress = Robolectric.buildActivity(MapsprogressActivity.class, ride("Tunai")).setup().get();
        // The finally resets the delay and waits out the pending answer before stopping, so a late
        // reply cannot reach the next test.
        try {
            assertTrue(Ui.settle(() -> !progress.idpesanan.equals("")));
        } finally {
            Engine.orderDelay = 0;
            Ui.settle(4000);
            stop(progress);
        }
        // Splitting the customer's order list on the SFRKUAT marker must give a single piece, so
        // no second order was made.
        assertEquals(1, Ui.post("getlistorder.php", "nama", me[0], "pass", me[1]).split("SFRKUAT").length);
    }

    @Test
    public void aCancelledOrderCanBeOrderedAgain() {
        MapsprogressActivity progress = Robolectric.buildActivity(MapsprogressActivity.class, ride("Tunai")).setup().get();
        // A driver must be assigned before the cancel action is offered.
        assertTrue(Ui.settle(() -> !progress.iddriver.equals("")));
        assertEquals("Batalkan Pesanan", Ui.text(progress, R.id.textaction));
        // getAction acts by state: here it cancels, and the second call below orders again.
        progress.getAction(null);
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.textaction).equals("Pesan Kembali")));
        assertEquals("order dibatalkan", Ui.text(progress, R.id.namaDriver));
        // Once the order is cancelled, the reply about its state starts with batal.
        assertTrue(Ui.post("costumerdata.php", "nama", me[0], "pass", me[1], "Tugas", progress.idpesanan + "A99").startsWith("batal"));

        // The reorder must reach a new online driver with the search frame hidden.
        progress.getAction(null);
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.kondisi).equals("driver online") && !progress.iddriver.equals("")));
        assertEquals(View.GONE, progress.findViewById(R.id.frameSearch).getVisibility());
        stop(progress);
    }

    @Test
    public void theChatShowsBothSidesWithReadMarksAndSendsNewMessages() {
        // Creates the order without the progress screen. Tugas holds jenis, from, to, two empty
        // descriptions, payment and fare, joined by A99.
        String id = Ui.post("makeorder.php", "nama", me[0], "pass", me[1], "Tugas", "kirideA99" + FROM + "A99" + TO + "A99A99A99TunaiA99Rp. 6000",
                "datalintasan", FROM + "A99" + TO + "A993").split("A99")[0];
        // Posts the order id and the pick-up point to getiddriver.php before any driver message is
        // sent.
        Ui.post("getiddriver.php", "nama", me[0], "pass", me[1], "Tugas", id + "A99" + FROM);
        Ui.post("driver.php", "idorder", id, "pesan", "Saya OTW");
        Intent intent = new Intent().putExtra("idorder", id).putExtra("namadriver", "Budi").putExtra("kondisi", "driver online");
        chatActivity chat = Robolectric.buildActivity(chatActivity.class, intent).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listView);
        // The driver's message is the only row so far, and it comes in as type 1.
        assertTrue(Ui.settle(() -> list.getCount() == 1));
        assertEquals("driver online", chat.getActionBar().getSubtitle());
        assertEquals(View.GONE, chat.findViewById(R.id.frameLoading).getVisibility());
        assertEquals(1, ((ListItemView) list.getItemAtPosition(0)).getType());

        Ui.type(chat.getWindow().getDecorView(), R.id.editChat, "Oke pak");
        chat.findViewById(R.id.btnChat).performClick();
        // Right after sending, the new row is marked "baru saja K". Once the engine has the
        // message its mark ends in B, and after the driver writes again it ends in R.
        assertEquals("baru saja K", ((ListItemView) list.getItemAtPosition(1)).getText(1));
        assertTrue(Ui.settle(() -> list.getCount() == 2 && ((ListItemView) list.getItemAtPosition(1)).getText(1).endsWith(" B")));
        assertEquals("Oke pak", ((ListItemView) list.getItemAtPosition(1)).getText(0));

        Ui.post("driver.php", "idorder", id, "pesan", "Sudah dekat");
        assertTrue(Ui.settle(() -> list.getCount() == 3));
        // A new driver message changes the mark of the customer's earlier row.
        assertTrue(((ListItemView) list.getItemAtPosition(1)).getText(1).endsWith(" R"));
        chat.onBackPressed();

        // a chat screen that is turned or closed by the system reads no more messages
        ActivityController<chatActivity> turned = Robolectric.buildActivity(chatActivity.class, intent).setup();
        // The second screen first loads all three messages before it is torn down.
        assertTrue(Ui.settle(() -> ((ListView) turned.get().findViewById(R.id.listView)).getCount() == 3));
        // Destroyed before the next driver message is posted.
        turned.pause().stop().destroy();
        Ui.post("driver.php", "idorder", id, "pesan", "Masih di sana?");
        Ui.settle(6000);
        // The third field of the order's reply must still be 1 after 6000 ms, so the message
        // posted after destroy was not read.
        assertEquals("1", Ui.post("costumerdata.php", "nama", me[0], "pass", me[1], "Tugas", id + "A99").split("A99")[2]);
        Ui.post("driver.php", "idorder", id, "status", "batal");
    }

    /**
     * Opens the order details for one id and waits until the loading frame is gone, so the fields
     * are filled before the caller reads them.
     */
    static taskActivity details(String id, String[] me) {
        Intent intent = new Intent().putExtra("idorder", id).putExtra("nama", me[0]).putExtra("pass", me[1]).putExtra("notelp", me[2]);
        taskActivity task = Robolectric.buildActivity(taskActivity.class, intent).setup().get();
        assertTrue(Ui.settle(() -> task.findViewById(R.id.frameLoadingtask).getVisibility() == View.GONE));
        return task;
    }

    @Test
    public void theDetailsShowEachOrderTypeAndCallItsNumbers() {
        // Fields shared by all four types after jenis: from, to, two descriptions and payment.
        String common = "A99" + FROM + "A99" + TO + "A99dekat tokoA99rumah biruA99TunaiA99";
        // Each row holds the Tugas string, the section that must be visible, and the expected
        // texts. The fare shown is the total minus the item estimate: 18000 - 10000 gives Rp. 8000
        // for shopping, and 38000 - 36000 gives Rp. 2000 for food.
        String[][] orders = {
                {"kipaket" + common + "Rp. 6000A99dokumenA99BudiA990811A99SitiA990822", "linearBarang", "dokumen|Budi|0811|Siti|0822|Rp. 6000 / Tunai"},
                {"kishop" + common + "Rp. 18000A99gula 1 kgA99Rp. 10000", "linearShop", "gula 1 kg|Rp. 10000|Rp. 8000 / Tunai"},
                {"kifood" + common + "Rp. 38000A99F02A992A99Rp. 36000", "linearFood", "Warung Pak Amat|Mie Aceh|2 porsi|Rp. 36000|Rp. 2000 / Tunai"},
                {"kiride" + common + "Rp. 6000", "linearLintasan", "Jl. Cokroaminoto 12|dekat toko|rumah biru|2.84 km"}};
        // Parallel to orders: row o lists the view ids read for order o, in the same order as its
        // expected text.
        int[][] fields = {{R.id.ciriBarang, R.id.namaPengirim, R.id.noTelp1, R.id.namaPenerima, R.id.noTelp2, R.id.nominalOngkos},
                {R.id.itemShop, R.id.estimasiShop, R.id.nominalOngkos}, {R.id.namaToko, R.id.namaMakanan, R.id.jumlahFood, R.id.estimasiFood, R.id.nominalOngkos},
                {R.id.titikJemput, R.id.ciri1, R.id.ciri2, R.id.jarakTempuh}};
        for (int o = 0; o < orders.length; o++) {
            // Every type is created with an empty datalintasan.
            String id = Ui.post("makeorder.php", "nama", me[0], "pass", me[1], "Tugas", orders[o][0], "datalintasan", "").split("A99")[0];
            taskActivity task = details(id, me);
            StringBuilder shown = new StringBuilder();
            for (int f : fields[o]) {
                // Puts | only between values, to match the expected string.
                shown.append(shown.length() == 0 ? "" : "|").append(Ui.text(task, f));
            }
            assertEquals(orders[o][2], shown.toString());
            // The section is looked up by the id name given in the table row.
            int section = task.getResources().getIdentifier(orders[o][1], "id", task.getPackageName());
            assertEquals(View.VISIBLE, task.findViewById(section).getVisibility());
            // The calls are checked only once, on the package order, the type that has a receiver
            // number.
            if (o == 0) {
                task.callTelp2(null);
                assertEquals("tel:0822", shadowOf(task).getNextStartedActivity().getData().toString());
                task.callUser(null);
                assertEquals("tel:" + me[2], shadowOf(task).getNextStartedActivity().getData().toString());
            }
        }
        // Engine.plain must not list taskloadercustom.php after all four details screens have
        // loaded.
        assertFalse(Engine.plain.contains("taskloadercustom.php"));
    }

    @Test
    public void withoutAnAddressTheOrderListAndTheDetailsShowThePoints() {
        // With no address results, the list and the details must fall back to the raw coordinates.
        Ui.Places.places = java.util.Collections.emptyList();
        String id = Ui.post("makeorder.php", "nama", me[0], "pass", me[1], "Tugas", "kirideA99" + FROM + "A99" + TO + "A99dekat tokoA99A99TunaiA99Rp. 6000",
                "datalintasan", FROM + "A99" + TO + "A993").split("A99")[0];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) main.findViewById(R.id.listViewOrder);
        // One row for the single order, with the TO coordinates as its destination.
        assertTrue(Ui.settle(() -> list.getChildCount() == 1));
        assertEquals(TO, Ui.text(main, R.id.tujuanOrder));

        taskActivity task = details(id, me);
        // Pick-up and drop-off points show as the raw lat,lng strings.
        assertEquals(FROM + "|dekat toko|" + TO + "|Rp. 6000 / Tunai", Ui.text(task, R.id.titikJemput) + "|" + Ui.text(task, R.id.ciri1) + "|"
                + Ui.text(task, R.id.titikAntar) + "|" + Ui.text(task, R.id.nominalOngkos));
        Ui.post("driver.php", "idorder", id, "status", "batal");
    }

    @Test
    public void theOrderListShowsTheOrdersAndATapFollowsOne() {
        // A Kipay shopping order with an estimate of Rp. 10000 and a fare of Rp. 16500, the
        // figures the shop screen gives for a Rp. 10000 estimate.
        String id = Ui.post("makeorder.php", "nama", me[0], "pass", me[1], "Tugas", "kishopA99" + FROM + "A99" + TO + "A99A99A99KipayA99Rp. 16500A99gulaA99Rp. 10000",
                "datalintasan", FROM + "A99" + TO + "A993").split("A99")[0];
        Ui.post("getiddriver.php", "nama", me[0], "pass", me[1], "Tugas", id + "A99" + FROM);
        // Made successful before the list loads, so its row shows Sukses.
        Ui.post("driver.php", "idorder", id, "status", "sukses");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) main.findViewById(R.id.listViewOrder);
        assertTrue(Ui.settle(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("Sukses|Jl. Cokroaminoto 12", Ui.text(main, R.id.statusOrder) + "|" + Ui.text(main, R.id.tujuanOrder));
        // Shopping rows show the cart drawable.
        assertEquals(R.drawable.cart, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgFood)).getBackground()).getCreatedFromResId());

        // The tap starts MapsprogressActivity with jenis next and the stored id, payment and fare,
        // so that screen follows the existing order rather than placing one.
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("next|" + id + "|Kipay|Rp. 16500", next.getStringExtra("jenis") + "|" + next.getStringExtra("idpesanan") + "|"
                + next.getStringExtra("pembayaran") + "|" + next.getStringExtra("ongkos"));
        MapsprogressActivity progress = Robolectric.buildActivity(MapsprogressActivity.class, next).setup().get();
        assertEquals("No Pesanan " + id, Ui.text(progress, R.id.nopesanan));
        // The order is already done, so the screen reaches the success text.
        assertTrue(Ui.settle(() -> Ui.text(progress, R.id.namaDriver).equals("Pesanan Telah Berhasil")));
        stop(progress);
        // Engine.plain must not list the order list's endpoint.
        assertFalse(Engine.plain.contains("getlistorder.php"));

        // the list's delayed load after the main screen is closed does nothing
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) closed.get().findViewById(R.id.pager)).setCurrentItem(1);
        // Destroyed while page 1 is shown. The wait lets any pending load run against the closed
        // screen, and it must not fail the test.
        closed.pause().stop().destroy();
        Ui.settle(1500);

        // a password the engine no longer takes leaves the list empty
        Ui.saveRecord(me[0] + "A99lama12345A99" + me[2] + "A99" + me[3] + "A99" + me[4] + "A99" + me[5]);
        MainActivity stale = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) stale.findViewById(R.id.pager)).setCurrentItem(1);
        Ui.settle(1500);
        // When the login is refused, the list stays empty.
        assertEquals(0, ((ListView) stale.findViewById(R.id.listViewOrder)).getCount());
    }
}
