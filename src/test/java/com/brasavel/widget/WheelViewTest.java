/*
 * Robolectric tests of WheelView. setUp hosts a wheel over ten strings, showing five at a time, in
 * a 300 by 500 px activity layout, so each row is 100 px. It records every change the listener
 * reports as an {old, new} pair. Tests either call setCurrentItem or feed synthetic touch gestures
 * through touch. settle then lets the wheel's queued scrolling finish before the asserts. JUnit
 * makes a new instance per test, so changes starts empty in each one.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * Expected row height, since the wheel gets 5 * ROW px and shows five items.
     */
    private static final int ROW = 100;

    private WheelView wheel;
    /** Each change as {old, new}. */
    private final List<int[]> changes = new ArrayList<int[]>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window to host
        // the wheel.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wheel = new WheelView(activity);
        wheel.setVisibleItems(5);
        String[] items = new String[10];
        for (int i = 0; i < items.length; i++) {
            items[i] = "item" + i;
        }
        wheel.setAdapter(new ArrayWheelAdapter<CharSequence>(items));
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(new int[]{oldValue, newValue});
            }
        });
        // Five rows of 100 px.
        activity.setContentView(wheel, new ViewGroup.LayoutParams(300, 5 * ROW));
        // Runs the layout pass queued on the paused main looper; without it the height assert
        // below would not see 500.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5 * ROW, wheel.getHeight());
    }

    private void touch(int action, long downTime, long time, float y) {
        // x 150 is the middle of the 300 px width. One gesture keeps one downTime, while time sets
        // the speed the wheel sees.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, 150, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }

    private void settle() {
        // Advances the main looper's clock 5 s, running the delayed tasks posted meanwhile so the
        // wheel's animation can end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void setCurrentItemReportsOldAndNewAndStaysInRange() {
        wheel.setCurrentItem(3);
        // Setting the same item again is expected to report nothing, so three changes are counted,
        // not four.
        wheel.setCurrentItem(3);
        // 42 is past the ten items and is expected to clamp to index 9; -1 below to 0.
        wheel.setCurrentItem(42);
        wheel.setCurrentItem(-1);

        assertEquals(0, wheel.getCurrentItem());
        assertEquals(3, changes.size());
        assertEquals(0, changes.get(0)[0]);
        assertEquals(3, changes.get(0)[1]);
        assertEquals(3, changes.get(1)[0]);
        assertEquals(9, changes.get(1)[1]);
        assertEquals(9, changes.get(2)[0]);
        assertEquals(0, changes.get(2)[1]);
    }

    @Test
    public void slowDragMovesRowByRowAndSettlesOnTheNearest() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, down, 400);
        // Up by 2.6 rows, slowly enough not to fling.
        touch(MotionEvent.ACTION_MOVE, down, down + 1000, 400 - 130);
        // 260 px up over 2 s is 2.6 rows at 130 px/s, too slow for a fling.
        touch(MotionEvent.ACTION_MOVE, down, down + 2000, 400 - 260);
        touch(MotionEvent.ACTION_UP, down, down + 3000, 400 - 260);
        // Two whole rows crossed so far; settle then carries the 0.6 row on to item 3. Each row
        // reports its own step, 0→1, 1→2, 2→3.
        assertEquals(2, wheel.getCurrentItem());
        settle();

        // Past half a row it turns on to the next item.
        assertEquals(3, wheel.getCurrentItem());
        assertEquals(3, changes.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, changes.get(i)[0]);
            assertEquals(i + 1, changes.get(i)[1]);
        }
    }

    @Test
    public void dragDownAtTheFirstItemStaysThere() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, down, 100);
        // Dragging 300 px down from the first item is expected neither to move it nor to report a
        // change.
        touch(MotionEvent.ACTION_MOVE, down, down + 1000, 400);
        touch(MotionEvent.ACTION_UP, down, down + 2000, 400);
        settle();

        assertEquals(0, wheel.getCurrentItem());
        assertTrue(changes.isEmpty());
    }

    @Test
    public void flingTurnsOnAndStopsAtTheLastItem() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, down, 450);
        for (int i = 1; i <= 4; i++) {
            // 100 px every 10 ms is 10,000 px/s. The 400 px dragged alone would reach item 4, so
            // reaching 9, the last index, needs the fling.
            touch(MotionEvent.ACTION_MOVE, down, down + i * 10, 450 - i * 100);
        }
        touch(MotionEvent.ACTION_UP, down, down + 50, 50);
        // The finger moved four rows; the fling carries it on.
        settle();

        assertEquals(9, wheel.getCurrentItem());
        assertEquals(9, changes.get(changes.size() - 1)[1]);
    }
}
