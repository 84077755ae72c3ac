/*
 * Checks the app's start under Robolectric: with no stored record the login screen stays on its
 * login and registration pages, and with one it opens the main screen and finishes.
 */
package com.dalvabex.kijek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutARecordTheLauncherPagesLoginAndRegistration() {
        loginActivity activity = Robolectric.buildActivity(loginActivity.class).setup().get();
        // Runs the main looper for about 100 ms in 10 ms steps, so the pager's pages exist before
        // they are looked up.
        Ui.settle(100);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("MASUK", pager.getAdapter().getPageTitle(0));
        assertEquals("DAFTAR", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.btnMasuk));
        assertNotNull(activity.findViewById(R.id.btnDaftar));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStoredRecordOpensTheMainScreenWithItsThreePages() {
        Ui.saveRecord("budiA99rahasia123A99081234A99budi@gmail.comA992.98,99.62A9950000");
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Robolectric only records the started intent, so the main screen is built here from that
        // same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Ui.settle(100);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("AKUN", pager.getAdapter().getPageTitle(2));
        assertNotNull(main.findViewById(R.id.btnKIRIDE));
        assertNotNull(main.findViewById(R.id.listViewOrder));
    }
}
