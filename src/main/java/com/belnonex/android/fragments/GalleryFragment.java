/*
 * Shows a business's images in a ViewPager with a page indicator and turns the pages
 * automatically. The business id and starting page come from the arguments or saved state, and the
 * current page is saved back. Auto-sliding is a self-rescheduling runnable on mRunHandler:
 * onResume starts it, onPause removes it, a drag stops it through mStopSliding, and lifting the
 * finger restarts it after a separate delay.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnonex.android.Config;
import com.belnonex.android.R;
import com.belnonex.android.adapters.GalleryAdapter;
import com.belnonex.android.components.PageIndicator;

public class GalleryFragment extends BaseFragment implements View.OnTouchListener
{

	private Handler mRunHandler;
	private Runnable mAnimateViewPager;
	/**
	 * Set during a drag; the slide step checks it and stops rescheduling while it is true.
	 */
	private boolean mStopSliding = false;
	private ViewPager mGallery;
	private long mBusinessId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.gallery, container, false);
		setRetainInstance(true);
		int position;

		if(savedInstanceState == null)
		{
			mBusinessId = getArguments().getLong(Config.BUNDLE_BUSINESS_ID);
			position = getArguments().getInt(Config.BUNDLE_POSITION);
		}
		else
		{
			mBusinessId = savedInstanceState.getLong(Config.BUNDLE_BUSINESS_ID);
			position = savedInstanceState.getInt(Config.BUNDLE_POSITION);
		}

		mType = Config.FTYPE_GALLERY;
		mGallery = (ViewPager)view.findViewById(R.id.gallery_slider);
		mGallery.setAdapter(new GalleryAdapter(getActivity(), mBusinessId, ImageView.ScaleType.FIT_CENTER));
		// Touches go to onTouch, which pauses and resumes the sliding.
		mGallery.setOnTouchListener(this);

		PageIndicator pageIndicator = (PageIndicator)view.findViewById(R.id.gallery_indicator);
		pageIndicator.setViewPager(mGallery);

		mGallery.setCurrentItem(position);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong(Config.BUNDLE_BUSINESS_ID, mBusinessId);
		outState.putInt(Config.BUNDLE_POSITION, mGallery.getCurrentItem());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		slide(Config.GALLERY_SLIDE_DELAY);
	}

	@Override
	public void onPause()
	{
		if(mRunHandler != null)
			mRunHandler.removeCallbacks(mAnimateViewPager);

		super.onPause();
	}

	public void createSlideStep(final int size)
	{
		if(mRunHandler == null)
			mRunHandler = new Handler();

		// Advances the pager one page (wrapping to the first) and reschedules itself
		mAnimateViewPager = new Runnable() {
			public void run()
			{
				if(!mStopSliding)
				{
					// Wraps after the last page, so with 3 images the pages go 0, 1, 2, 0; size is
					// the count when this step was created and is not read again.
					if(mGallery.getCurrentItem() == size - 1)
					{
						mGallery.setCurrentItem(0);
					}
					else
					{
						mGallery.setCurrentItem(mGallery.getCurrentItem() + 1, true);
					}

					mRunHandler.postDelayed(mAnimateViewPager, Config.GALLERY_SLIDE_DELAY);
				}
			}
		};

	}

	private void slide(int interval)
	{
		// removeCallbacks matches the runnable object, so the pending step must be removed before
		// createSlideStep replaces it, or the old loop would keep posting itself alongside the new
		// one.
		if(mAnimateViewPager != null)
			mRunHandler.removeCallbacks(mAnimateViewPager);

		createSlideStep(mGallery.getAdapter().getCount());
		mRunHandler.postDelayed(mAnimateViewPager, interval);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Stops parent views from taking over the gesture while the pager is swiped.
		v.getParent().requestDisallowInterceptTouchEvent(true);

		switch(event.getAction())
		{
			case MotionEvent.ACTION_UP:
				if(mGallery.getAdapter().getCount() != 0)
				{
					mStopSliding = false;
					// Restarts with the user-view delay, and only when there are pages to show.
					slide(Config.GALLERY_SLIDE_DELAY_USER_VIEW);
				}
			break;

			case MotionEvent.ACTION_MOVE:
				if(mRunHandler == null || !mStopSliding)
				{
					mStopSliding = true;
					mRunHandler.removeCallbacks(mAnimateViewPager);
				}
			break;
		}

		// Returning false leaves the touch to the ViewPager, so swiping still works.
		return false;
	}
}
