/*
 * Shows three swipeable pages in a ViewPager. The adapter builds menuFragment, orderFragment or
 * saldoFragment by position and labels each tab from judul.
 */
package com.dalvabex.kijek;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalvabex.kijek.fragment.menuFragment;
import com.dalvabex.kijek.fragment.orderFragment;
import com.dalvabex.kijek.fragment.saldoFragment;

public class MainActivity extends FragmentActivity {
    ViewPager viewPager;
    /**
     * Tab titles by page index. Its length is the page count, so a fourth title would add a fourth
     * page, and getItem would fill it with another saldoFragment.
     */
    final String[] judul = {"MENU", "ORDER", "AKUN"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new menuFragment() : position == 1 ? new orderFragment() : new saldoFragment();
            }

            @Override
            public int getCount() {
                return judul.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return judul[position];
            }
        });
    }
}
