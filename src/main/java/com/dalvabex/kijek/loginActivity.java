/*
 * Entry screen. When dtblibs finds a stored record, it opens MainActivity and finishes at once;
 * otherwise it shows a two-page pager with loginFragment and registFragment.
 */
package com.dalvabex.kijek;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalvabex.kijek.databaseLibs.dtblibs;
import com.dalvabex.kijek.fragment.loginFragment;
import com.dalvabex.kijek.fragment.registFragment;

public class loginActivity extends FragmentActivity {
    ViewPager viewPager;
    private static dtblibs dtb = new dtblibs();
    final String dtbKondisi = "myKondisi.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a stored record means the customer is still logged in
        if (!dtb.loadDtb(dtbKondisi, this).equals("")) {
            startActivity(new Intent(this, MainActivity.class));
            // finish drops this screen from the back stack. The return skips setContentView, so no
            // layout is ever built for it.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is loginFragment and any other position is registFragment. getCount
                // limits positions to 0 and 1.
                return position == 0 ? new loginFragment() : new registFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "MASUK" : "DAFTAR";
            }
        });
    }
}
