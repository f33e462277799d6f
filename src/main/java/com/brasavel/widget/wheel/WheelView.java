package com.brasavel.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items. The current item sits in the middle band, in the larger text size,
 * with visibleItems rows shown in all. Dragging moves the items with the finger, a fling keeps them
 * turning until they slow down, and the wheel always comes to rest on an item. The current item
 * never goes past the first or the last one, and each change is reported to the listeners.
 */
public class WheelView extends View {

    private static final int CURRENT_TEXT_COLOR = 0xFF333333;
    private static final int ITEM_TEXT_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFDDDDDD;
    /** Frame interval of the fling and settle animation, in ms. */
    private static final int FRAME_DELAY = 16;
    private static final int JUSTIFY_DURATION = 200;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private int currentTextSize;
    private int itemTextSize;
    /** How far, in pixels, the items are moved down from their resting place. */
    private int scrollingOffset = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private int lastTouchY;
    private int lastScrollY;
    private boolean justifying;

    /** One frame of a fling or of the settle onto an item. */
    private final Runnable scrollFrame = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (more && !scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            } else if (justifying) {
                justifying = false;
            } else {
                justify();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        currentTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics());
        itemTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Text sizes in pixels: currentSize for the item in the middle, itemSize for the others.
     */
    public void setTextSize(int currentSize, int itemSize) {
        currentTextSize = currentSize;
        itemTextSize = itemSize;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index current, held between the first and the last item, and reports the change to
     * the listeners. Setting the item already current reports nothing.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            invalidate();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /** Height of one row: the view's height shared by the visible rows. */
    private int getItemHeight() {
        if (getHeight() > 0) {
            return Math.max(1, getHeight() / visibleItems);
        }
        return Math.max(1, Math.max(currentTextSize, itemTextSize) * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        if (adapter != null) {
            textPaint.setTextSize(Math.max(currentTextSize, itemTextSize));
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                maxWidth = Math.max(maxWidth, (int) Math.ceil(textPaint.measureText(adapter.getItem(i))));
            }
        }
        int width = maxWidth + currentTextSize * 2 + getPaddingLeft() + getPaddingRight();
        int height = Math.max(currentTextSize, itemTextSize) * 2 * visibleItems
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        if (adapter != null) {
            // One row more on each side, so rows slide in while scrolling.
            int half = visibleItems / 2 + 1;
            for (int i = -half; i <= half; i++) {
                int index = currentItem + i;
                if (index < 0 || index >= adapter.getItemsCount()) {
                    continue;
                }
                float y = centerY + i * itemHeight + scrollingOffset;
                boolean inBand = Math.abs(y - centerY) < itemHeight / 2f;
                textPaint.setTextSize(inBand ? currentTextSize : itemTextSize);
                textPaint.setColor(inBand ? CURRENT_TEXT_COLOR : ITEM_TEXT_COLOR);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                canvas.drawText(adapter.getItem(index), centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
            }
        }
        // The middle band.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any turning in progress.
                removeCallbacks(scrollFrame);
                scroller.forceFinished(true);
                justifying = false;
                lastTouchY = (int) event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) event.getY();
                doScroll(y - lastTouchY);
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minFlingVelocity) {
                    lastScrollY = 0;
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    postDelayed(scrollFrame, FRAME_DELAY);
                } else {
                    justify();
                }
                break;
        }
        return true;
    }

    /**
     * Moves the items by delta pixels (down is positive, towards earlier items). Each whole row
     * passed changes the current item; at the first or last item the wheel stops.
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int last = adapter.getItemsCount() - 1;
        scrollingOffset += delta;
        int count = scrollingOffset / itemHeight;
        int pos = currentItem - count;
        if (pos < 0) {
            count = currentItem;
            pos = 0;
        } else if (pos > last) {
            count = currentItem - last;
            pos = last;
        }
        scrollingOffset -= count * itemHeight;
        setCurrentItem(pos);
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == last && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    /**
     * Settles onto the nearest item: past half a row it turns on to the next one.
     */
    private void justify() {
        if (scrollingOffset == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        int distance;
        if (scrollingOffset > itemHeight / 2) {
            distance = itemHeight - scrollingOffset;
        } else if (scrollingOffset < -itemHeight / 2) {
            distance = -itemHeight - scrollingOffset;
        } else {
            distance = -scrollingOffset;
        }
        lastScrollY = 0;
        justifying = true;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        postDelayed(scrollFrame, FRAME_DELAY);
    }
}
