/*
 * Tests the four order screens, ride, package, shop and food, up to the intent each one starts for
 * the next screen. Points are picked either by touch events on the map fragment's view or by
 * calling onMapClick with set coordinates. The order is then sent through getCall, and the intent
 * it starts is read back from the shadow. Fares, payment choice and refusals are checked through
 * the shown texts and the latest toast, which press clears first. The food screen's destination
 * comes from a location fed to the LocationManager shadow.
 */
package com.dalvabex.kijek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** KI-RIDE, KI-PAKET, KI-SHOP and KI-FOOD, from their screens to the intent they start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Ui.Places.class)
public class OrderScreensTest {
    /**
     * The first tap at the map's centre must land on this point, to within 1e-6 degrees.
     */
    static final LatLng KANTOR = new LatLng(2.98535799999, 99.6294764);

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent may be null for screens that need no extras.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Ui.settle(100);
        return activity;
    }

    /**
     * A down and an up at the same point and time make one tap, in the view's own coordinates.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the pick-up point at the map's centre, then the destination 300 dp east (about 2.9 km), and presses the order button. */
    static Intent order(MapsActivity screen) {
        // The taps go to the map fragment's view, whose size follows the w360dp-h640dp qualifier.
        View map = screen.getFragmentManager().findFragmentById(R.id.mapFragment).getView();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        tap(map, map.getWidth() / 2f + 300, map.getHeight() / 2f);
        return press(screen);
    }

    static Intent press(MapsActivity screen) {
        // Cleared first so that any toast read afterwards belongs to this press.
        ShadowToast.reset();
        screen.getCall(null);
        // Null when the screen refuses to order.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aRideIsOrderedWithTwoTapsOnTheMap() throws Exception {
        // Balance 0, so only cash applies here.
        Ui.newCustomer(0);
        MapsActivity ride = open(MapsActivity.class, null);
        assertEquals("KI-RIDE", ride.getActionBar().getTitle());
        // The 300-dp step used by order is measured at this zoom.
        assertEquals(14f, ride.mGoogleMap.getCameraPosition().zoom, 0);
        Ui.type(ride.getWindow().getDecorView(), R.id.des1, "depan masjid");
        Ui.type(ride.getWindow().getDecorView(), R.id.des2, "pagar hijau");
        Intent next = order(ride);

        assertEquals(MapsprogressActivity.class.getName(), next.getComponent().getClassName());
        // The first marker is the pick-up point with aim, the second the destination with aim_2.
        assertEquals(R.drawable.aim, ride.mGoogleMap.getMarkers().get(0).getIconResource());
        assertEquals(R.drawable.aim_2, ride.mGoogleMap.getMarkers().get(1).getIconResource());
        LatLng pickUp = ride.mGoogleMap.getMarkers().get(0).getPosition(), to = ride.mGoogleMap.getMarkers().get(1).getPosition();
        assertEquals(KANTOR.latitude, pickUp.latitude, 1e-6);
        assertEquals(KANTOR.longitude, pickUp.longitude, 1e-6);
        String from = pickUp.latitude + "," + pickUp.longitude;
        assertEquals(from, next.getStringExtra("from"));
        assertEquals(to.latitude + "," + to.longitude, next.getStringExtra("to"));
        assertEquals("Rp. 6000", next.getStringExtra("ongkos"));
        assertEquals("Tunai", next.getStringExtra("pembayaran"));
        assertEquals("depan masjid|pagar hijau", next.getStringExtra("des1") + "|" + next.getStringExtra("des2"));
        // datalintasan joins from and to with A99 and ends with A993.
        assertEquals(from + "A99" + next.getStringExtra("to") + "A993", next.getStringExtra("datalintasan"));
        // A new ride carries empty order and driver ids.
        assertEquals("kiride||", next.getStringExtra("jenis") + "|" + next.getStringExtra("idpesanan") + "|" + next.getStringExtra("iddriver"));
    }

    @Test
    public void theRideScreenChargesEachStartedKilometreAndRefusesWhatItCannotOrder() throws Exception {
        // Balance 5000: enough for a Rp. 2000 ride but not for Rp. 6000.
        Ui.newCustomer(5000);
        MapsActivity ride = open(MapsActivity.class, null);
        // With no points chosen, the press gives a toast and no intent.
        press(ride);
        assertEquals("Tentukan titik jemput dan tujuan", ShadowToast.getTextOfLatestToast());

        // Both points lie outside the service area, so the press gives no intent.
        LatLng far = new LatLng(3.5, 99.0);
        ride.onMapClick(far);
        ride.onMapClick(new LatLng(3.6, 99.0));
        assertNull(press(ride));
        assertEquals("Di luar area layanan", ShadowToast.getTextOfLatestToast());

        MapsActivity near = open(MapsActivity.class, null);
        near.onMapClick(KANTOR);
        // 0.0089 degrees of latitude is about 0.99 km, one started kilometre, so the fare is Rp.
        // 2000.
        near.onMapClick(new LatLng(KANTOR.latitude + 0.0089, KANTOR.longitude));
        assertEquals("Rp. 2000", Ui.text(near, R.id.textOngkos));
        near.findViewById(R.id.radioKipai).performClick();
        assertEquals("Kipay", press(near).getStringExtra("pembayaran"));

        // A third tap moves the destination to 0.025 degrees, about 2.78 km. That is three started
        // kilometres, so Rp. 6000.
        near.onMapClick(new LatLng(KANTOR.latitude + 0.025, KANTOR.longitude));
        assertEquals("Rp. 6000", Ui.text(near, R.id.textOngkos));
        // Kipay is refused for Rp. 6000 on a balance of 5000, and the cash button stays checked.
        near.findViewById(R.id.radioKipai).performClick();
        assertEquals("Saldo Tidak Cukup", ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) near.findViewById(R.id.radioTunai)).isChecked());
        assertEquals("Tunai", press(near).getStringExtra("pembayaran"));
    }

    @Test
    public void aPackageGoesOnThroughItsDetailsToTheProgressScreen() throws Exception {
        String[] me = Ui.newCustomer(0);
        paketActivity paket = open(paketActivity.class, null);
        assertEquals("KI-PAKET", paket.getActionBar().getTitle());
        // paketActivity is passed to order, which takes a MapsActivity, so it uses the ride
        // screen's map taps and getCall.
        Intent details = order(paket);
        assertEquals(nextPaketActivity.class.getName(), details.getComponent().getClassName());

        nextPaketActivity form = open(nextPaketActivity.class, details);
        assertEquals("Rp. 6000 / Tunai", Ui.text(form, R.id.textOngkos));
        View root = form.getWindow().getDecorView();
        // A single letter is not accepted, and the form answers with the incomplete-data toast.
        Ui.type(root, R.id.ciriBarang, "x");
        form.getCall(null);
        assertEquals("Data belum Lengkap", ShadowToast.getTextOfLatestToast());

        Ui.type(root, R.id.ciriBarang, "dokumen");
        // A longer value shows the clear cross. Pressing it empties the field and hides the cross
        // again.
        Ui.type(root, R.id.ciriBarang, "dokumen penting");
        assertEquals(View.VISIBLE, form.findViewById(R.id.crosCiri).getVisibility());
        form.findViewById(R.id.crosCiri).performClick();
        assertEquals("", Ui.text(form, R.id.ciriBarang));
        assertEquals(View.GONE, form.findViewById(R.id.crosCiri).getVisibility());

        Ui.type(root, R.id.ciriBarang, "dokumen");
        // autoFull fills the sender, and the intent later carries me[0] and me[2] as the sender's
        // name and phone.
        form.autoFull(null);
        Ui.type(root, R.id.namaPenerima, "Siti");
        Ui.type(root, R.id.noTelpPenerima, "0812999");
        form.getCall(null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(MapsprogressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kipaket", next.getStringExtra("jenis"));
        assertEquals("dokumen|" + me[0] + "|" + me[2] + "|Siti|0812999", next.getStringExtra("deskripsibarang") + "|"
                + next.getStringExtra("namapengirim") + "|" + next.getStringExtra("notelppengirim") + "|"
                + next.getStringExtra("namapenerima") + "|" + next.getStringExtra("notelppenerima"));
        // The route string passes through unchanged from the map screen.
        assertEquals(details.getStringExtra("datalintasan"), next.getStringExtra("datalintasan"));
        // autoFill puts the customer's own name in the receiver field.
        form.autoFill(null);
        assertEquals(me[0], Ui.text(form, R.id.namaPenerima));
    }

    @Test
    public void shoppingAddsTheEstimateAndGivesKipayItsRoundedDiscount() throws Exception {
        // Balance 17000: enough for a Kipay price of 16500 but not for 17500.
        Ui.newCustomer(17000);
        Ui.places("Jl. Diponegoro 9", "Kisaran");
        // Reached through the same two taps, so the base fare is Rp. 6000.
        Intent details = order(open(shopActivity.class, null));
        assertEquals(nextshopActivity.class.getName(), details.getComponent().getClassName());

        nextshopActivity form = open(nextshopActivity.class, details);
        assertEquals("Jl. Diponegoro 9", Ui.text(form, R.id.titikJemput));
        // Without an estimate, cash is Rp. 6000 and Kipay Rp. 5500.
        assertEquals(": Rp. 6000|: Rp. 5500", Ui.text(form, R.id.textTunai) + "|" + Ui.text(form, R.id.textKipay));
        Ui.type(form.getWindow().getDecorView(), R.id.estimasiHarga, "10000");
        // An estimate of 10000 makes the total 18000, and Kipay becomes 16500, 1500 below it.
        assertEquals("Rp. 18000", Ui.text(form, R.id.textTotal));
        assertEquals(": Rp. 16500", Ui.text(form, R.id.textKipay));
        form.removeEstimasi(null);
        assertEquals("Rp. 6000|Rp. 0 + PPN", Ui.text(form, R.id.textTotal) + "|" + Ui.text(form, R.id.textEstimasi));
        Ui.type(form.getWindow().getDecorView(), R.id.estimasiHarga, "10900");
        // At 10900, cash is 19080 while Kipay is the round 17500, which is above the 17000
        // balance.
        assertEquals(": Rp. 19080|: Rp. 17500", Ui.text(form, R.id.textTunai) + "|" + Ui.text(form, R.id.textKipay));
        form.radioKip(null);
        assertEquals("Saldo Tidak Cukup", ShadowToast.getTextOfLatestToast());
        Ui.type(form.getWindow().getDecorView(), R.id.estimasiHarga, "10001");
        // At 10001, cash moves by one rupiah to 18001, but Kipay stays at 16500 because of the
        // rounding.
        assertEquals(": Rp. 18001|: Rp. 16500", Ui.text(form, R.id.textTunai) + "|" + Ui.text(form, R.id.textKipay));

        Ui.type(form.getWindow().getDecorView(), R.id.estimasiHarga, "10000");
        Ui.type(form.getWindow().getDecorView(), R.id.listBarang, "gula 1 kg");
        form.radioKip(null);
        form.getCall(null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals("kishop|Kipay|Rp. 16500|Rp. 10000|gula 1 kg", next.getStringExtra("jenis") + "|" + next.getStringExtra("pembayaran") + "|"
                + next.getStringExtra("ongkos") + "|" + next.getStringExtra("estimasiharga") + "|" + next.getStringExtra("deskripsibarang"));

        // With no address found, the pick-up text falls back to the from coordinates.
        Ui.Places.places = java.util.Collections.emptyList();
        assertEquals(details.getStringExtra("from"), Ui.text(open(nextshopActivity.class, details), R.id.titikJemput));
    }

    /**
     * Feeds one GPS fix, stamped with the current time, to the LocationManager shadow, which
     * passes it to registered listeners.
     */
    static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void foodIsPickedFromTheEngineListAndOrderedToTheDevice() throws Exception {
        Ui.newCustomer(0);
        foodActivity food = open(foodActivity.class, null);
        ListView list = (ListView) food.findViewById(R.id.listFood);
        // The engine's list has three dishes, and the first row's picture must end up as a Picasso
        // drawable.
        assertTrue(Ui.settle(() -> list.getAdapter() != null && list.getChildCount() == 3));
        assertTrue(Ui.settle(() -> {
            Drawable picture = ((ImageView) list.getChildAt(0).findViewById(R.id.imgFood)).getDrawable();
            return picture != null && picture.getClass().getSimpleName().equals("PicassoDrawable");
        }));
        food.getCall(null);
        // With no dish picked, the incomplete-data toast appears.
        assertEquals("Data belum Lengkap", ShadowToast.getTextOfLatestToast());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Ui.type(food.getWindow().getDecorView(), R.id.jumlahPorsi, "2");
        food.getCall(null);
        // A dish and portions are set, but there is no device location yet.
        assertEquals("Lokasi Anda tidak ditemukan", ShadowToast.getTextOfLatestToast());

        deviceAt(2.987, 99.639);
        // Balance 0, so Kipay is refused and cash stays selected.
        food.radioKip(null);
        assertEquals("Saldo Tidak Cukup", ShadowToast.getTextOfLatestToast());
        food.getCall(null);
        Intent next = shadowOf(food).getNextStartedActivity();
        assertEquals(MapsprogressActivity.class.getName(), next.getComponent().getClassName());
        // from is the first dish's point and to the simulated device location. F01 is the first
        // row's code.
        assertEquals("kifood|2.987,99.631|2.987,99.639|F01|2", next.getStringExtra("jenis") + "|" + next.getStringExtra("from") + "|"
                + next.getStringExtra("to") + "|" + next.getStringExtra("kodemakanan") + "|" + next.getStringExtra("jumlahporsi"));
        // Two portions make the 30000 estimate. The fare of 32000 adds Rp. 2000 for the roughly
        // 0.89 km between the points, one started kilometre.
        assertEquals("Rp. 30000|Rp. 32000|Tunai", next.getStringExtra("estimasiharga") + "|" + next.getStringExtra("ongkos") + "|"
                + next.getStringExtra("pembayaran"));
        // The route joins from and to with A99, as for the ride, and ends with A991 here.
        assertEquals("2.987,99.631A992.987,99.639A991", next.getStringExtra("datalintasan"));
    }
}
