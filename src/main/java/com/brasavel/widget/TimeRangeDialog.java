/*
 * Dialog with two wheels over the same list of time labels for picking a start and an end. Each
 * wheel's change listener moves the other wheel when a scroll would put the start after the end.
 * show() requires a listener and preselects the wheels from a "start-end" string. The add button
 * reports both indices and labels to that listener, and either button then dismisses the dialog
 * and drops the listener.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

public class TimeRangeDialog extends Dialog implements View.OnClickListener {

    private String[] mTimeArray;

    public interface OnTimeRangeChooseListener {
        void onTimeRangeChoose(int startIndex, String startTime, int endIndex, String endTime);
    }

    private WheelView start_time, end_time;
    private OnTimeRangeChooseListener mListener;

    /**
     * title is a string resource id; 0 or less keeps the layout's own title text.
     */
    public TimeRangeDialog(Context context, final int title, String[] timeArray) {
        super(context, R.style.dw_dialog);
        setContentView(R.layout.dialog_add_dtime);
        mTimeArray = timeArray;
        start_time = (WheelView) findViewById(R.id.start_time);
        end_time = (WheelView) findViewById(R.id.end_time);
        if (title > 0) {
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(title);
        }
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);

        int defcur = ScreenUtils.getfontsize(getContext(), 40);
        int defitem = ScreenUtils.getfontsize(getContext(), 35);

        start_time.setTextSize(defcur, defitem);
        start_time.setVisibleItems(5);
        start_time
                .setAdapter(new ArrayWheelAdapter<CharSequence>(mTimeArray));
        start_time.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // When start is scrolled past end, end moves to the next entry. If start is
                // already on the last entry, the pair is set to the last two entries instead: with
                // five entries, start 4 becomes 3 and end becomes 4.
                if (newValue > end_time.getCurrentItem()) {
                    if (newValue < mTimeArray.length - 1) {
                        end_time.setCurrentItem(newValue + 1);
                    } else {
                        wheel.setCurrentItem(mTimeArray.length - 2);
                        end_time.setCurrentItem(mTimeArray.length - 1);
                    }
                }

            }
        });

        end_time.setTextSize(defcur, defitem);
        end_time.setVisibleItems(5);
        end_time.setAdapter(new ArrayWheelAdapter<CharSequence>(mTimeArray));
        end_time.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // This is the mirror case for the end wheel: start moves to the entry before it,
                // and at entry 0 the pair becomes 0 and 1. Both listeners leave equal indices
                // alone.
                if (newValue < start_time.getCurrentItem()) {
                    if (newValue > 0) {
                        start_time.setCurrentItem(newValue - 1);
                    } else {
                        start_time.setCurrentItem(0);
                        wheel.setCurrentItem(1);
                    }
                }

            }
        });

    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            int s = start_time.getCurrentItem();
            int e = end_time.getCurrentItem();
            String sTime = start_time.getAdapter().getItem(s);
            String eTime = end_time.getAdapter().getItem(e);
            if (mListener != null) {
                mListener.onTimeRangeChoose(s, sTime, e, eTime);
            }
        }
        // Runs for cancel and add alike. The listener is cleared after dismissing, so each show()
        // must supply a new one.
        dismiss();
        mListener = null;

    }

    public void show(String timeRange, OnTimeRangeChooseListener listener) {
        if (listener != null) {
            mListener = listener;
        } else {
            throw new NullPointerException(
                    "OnTimeRangeChooseListener cannot be null");
        }
        if (timeRange != null) {
            // Expects exactly one dash, as in "08:00-09:00". Other shapes, or labels not found in
            // the array, leave the wheels where they were.
            String[] timeArray = timeRange.split("-");
            if (timeArray.length == 2) {
                String sTime = timeArray[0];
                String eTime = timeArray[1];
                for (int i = 0; i < mTimeArray.length; i++) {
                    if (sTime.equals(mTimeArray[i])) {
                        start_time.setCurrentItem(i);
                    }
                    if (eTime.equals(mTimeArray[i])) {
                        end_time.setCurrentItem(i);
                    }
                }
            }
        }
        super.show();
    }
}
