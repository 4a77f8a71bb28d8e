/*
 * Keeps one piece of state, the selected page index, and reads the page count from the bound
 * pager's adapter on every measure and draw. Binding makes the view both the pager's page listener
 * and an observer on its adapter: count changes trigger a new layout, and selection changes
 * trigger a redraw. A pager that already has an adapter must be bound before setCurrentItem is
 * called.
 */
package com.belnonex.android.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound ViewPager in a centred row; the current page is filled,
 * the others are outlined. It listens to the pager itself and forwards every event to the
 * listener set through setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * Set once in the constructor to 4 dp converted to pixels, so measuring and drawing share the
     * same size.
     */
    private final float mRadius;
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    /**
     * Re-measures and redraws when the pager's adapter gains or loses pages.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2 the radius is 8 px and the outline is 2 px wide.
        mRadius = 4 * density;
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFFFFFFFF);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(0xFFFFFFFF);
    }

    private int getCount() {
        return mViewPager != null && mViewPager.getAdapter() != null
                ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero when unbound or without an adapter, which leaves only the padding plus one pixel.
        int count = getCount();
        // Example: radius 8 and 3 pages give 3*16 + 2*16 + 1 = 81 px before padding. That matches
        // the drawn row, whose outer edges lie 64 + 16 = 80 px apart; the extra pixel absorbs
        // rounding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(count - 1, 0) * mRadius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0)
            return;

        // Centres spaced by four radii, so the gap between circles is one diameter.
        float step = 4 * mRadius;
        float rowWidth = (count - 1) * step;
        // left is the centre of the first circle. Example: width 81 with no padding and rowWidth
        // 64 gives left 8.5, so the first circle spans 0.5 to 16.5.
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            // Only mCurrentPage picks the filled circle, so the fill jumps on selection and does
            // not follow a drag.
            canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager == view)
            return;
        // The adapter is checked before the old binding is released, so a failed bind leaves the
        // previous pager attached.
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");

        // The listener and observer are removed from the old pager first; otherwise its events
        // would keep moving this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            if (mViewPager.getAdapter() != null)
                mViewPager.getAdapter().unregisterDataSetObserver(mObserver);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        adapter.registerDataSetObserver(mObserver);
        mCurrentPage = mViewPager.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        mViewPager.setCurrentItem(item);
        // Set directly so the new selection is drawn at once.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // A layout pass is needed, not just a redraw, because the measured width depends on the
        // page count.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The selection is updated before the forwarded listener runs, so that listener sees the
        // indicator already current.
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }
}
