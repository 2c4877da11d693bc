/*
 * Serves a fixed list of fragments to a ViewPager and doubles as its page-change listener: the
 * constructor installs this object as both adapter and listener, and each selection pauses the
 * page being left, resumes the new page if it is attached, then forwards the position to an
 * optional extra listener.
 */
package com.briberix.speed.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * ViewPager 的页面适配器，翻页时暂停原页面、恢复新页面，并转告 OnExtraPageChangeListener
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private List<Fragment> fragments;
	private OnExtraPageChangeListener onExtraPageChangeListener;
	/**
	 * Starts at 0 to match the pager's first page, because onPageSelected pauses whichever index
	 * is stored here.
	 */
	private int currentPageIndex = 0;

	public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		fragments.get(currentPageIndex).onPause();
		// Example: going from page 0 to page 2 pauses fragment 0, resumes fragment 2 only if it is
		// added, then stores 2.
		if (fragments.get(position).isAdded()) {
			fragments.get(position).onResume();
		}
		currentPageIndex = position;
		if (onExtraPageChangeListener != null) {
			onExtraPageChangeListener.onExtraPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
		this.onExtraPageChangeListener = onExtraPageChangeListener;
	}

	public interface OnExtraPageChangeListener {
		void onExtraPageSelected(int position);
	}
}
