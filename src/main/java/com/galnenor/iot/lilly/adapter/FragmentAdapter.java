/*
 * Supplies a pager with pages from a list of BaseFragment given at construction, serving each page
 * by its index in that list.
 */
package com.galnenor.iot.lilly.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galnenor.iot.lilly.fragment.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> fragments;

    public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so the pager requests none from getItem.
        return fragments!=null?fragments.size():0;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }
}
