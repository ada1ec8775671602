/*
 * Shows the guide pictures in a ViewPager with one extra blank page at the end. Selecting that
 * page starts MainTabActivity and finishes the guide, so the user moves on by swiping past the
 * last picture.
 */
package com.dorvonor.mmeeting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 首次启动的引导页: welcome1 to welcome4. Paging on from the last one opens the main tabs.
 */
public class FirstGuideActivity extends BaseActivity {

	/**
	 * Shown in this order; their count also decides the index of the blank exit page.
	 */
	private static final int[] PAGES = { R.drawable.welcome1, R.drawable.welcome2,
			R.drawable.welcome3, R.drawable.welcome4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_first_guide);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The page after the last picture is blank; reaching it leaves the guide.
				if (position == PAGES.length) {
					gotoMainTabActivity();
				}
			}
		});
	}

	/**
	 * finish removes the guide from the back stack, so Back from the main tabs does not return to
	 * it.
	 */
	private void gotoMainTabActivity() {
		startActivity(new Intent(this, MainTabActivity.class));
		finish();
	}

	private class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// One more than the number of pictures: index PAGES.length is the blank page that
			// leaves the guide, so with four pictures it is page 4.
			return PAGES.length + 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Every page, the blank one included, gets the background; only indices below
			// PAGES.length also get a picture.
			ImageView page = new ImageView(FirstGuideActivity.this);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setBackgroundResource(R.drawable.guide_bg_color);
			if (position < PAGES.length) {
				page.setImageResource(PAGES[position]);
			}
			// The view itself is returned as the page key, which matches the identity test in
			// isViewFromObject.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
