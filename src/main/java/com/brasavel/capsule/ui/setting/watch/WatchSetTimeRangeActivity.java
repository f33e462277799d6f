/*
 * Lists, adds and edits one watch's time ranges. onCreate reads the type and holder, builds 49
 * half-hour labels for the picker dialog and asks the server for the current ranges. A row tap or
 * the add button goes through editRange, which sends a changed copy of the list and keeps it in
 * pendingRanges. onApiResult shows either the fetched list or, after a save succeeds, the pending
 * one. Every display change goes through showRanges on the single ranges list the adapter holds.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.TimeRangeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The watch's time ranges of one "type": 0 class mode, 1 focus time. Each range is "HH:mm-HH:mm";
 * adding or editing one sends the whole changed list to the server, and the list shows it once
 * the server has kept it.
 */
public class WatchSetTimeRangeActivity extends BaseActivity {

    @ViewInject(R.id.lv_time_range)
    private ListView lvTimeRange;

    private HolderBean holder;
    private int type;
    /**
     * The adapter is built on this exact list object, so it is only ever cleared and refilled,
     * never replaced.
     */
    private List<String> ranges = new ArrayList<String>();
    /** The list last sent to the server, shown once the server answers. */
    private List<String> pendingRanges;
    private ArrayAdapter<String> adapter;
    private TimeRangeDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, so the screen falls back to the class-mode title.
        type = getIntent().getIntExtra("type", 0);
        int titleRes = type == 0 ? R.string.disbale_when_in_class : R.string.focus_time;
        setContentView(R.layout.act_time_range, titleRes, true);
        ViewUtils.inject(this);
        // Must be present, because its id is read just below and again on every save.
        holder = (HolderBean) getIntent().getSerializableExtra("current_holder");

        // Half-hour steps from 00:00 to 24:00, 49 entries.
        String[] times = new String[49];
        for (int i = 0; i < times.length; i++) {
            // i / 2 gives the hour and i % 2 the half, so i = 3 gives "01:30" and i = 48 gives
            // "24:00".
            times[i] = String.format(Locale.US, "%02d:%02d", i / 2, i % 2 * 30);
        }
        dialog = new TimeRangeDialog(this, titleRes, times);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ranges);
        lvTimeRange.setAdapter(adapter);
        lvTimeRange.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editRange(position);
            }
        });
        SWHttpApi.getTimeRanges(this, holder.getHolderId(), type);
    }

    @OnClick(R.id.btn_add_time_range)
    public void onClick(View v) {
        // -1 tells editRange to open an empty dialog and append the chosen range.
        editRange(-1);
    }

    /**
     * Opens the dialog on the range at position, or on nothing for -1 (a new range appended).
     */
    private void editRange(final int position) {
        dialog.show(position < 0 ? null : ranges.get(position),
                new TimeRangeDialog.OnTimeRangeChooseListener() {
                    @Override
                    public void onTimeRangeChoose(int startIndex, String startTime, int endIndex,
                            String endTime) {
                        // Edits a copy, so the list on screen stays as the server last confirmed
                        // it until the save succeeds.
                        List<String> changed = new ArrayList<String>(ranges);
                        String range = startTime + "-" + endTime;
                        if (position < 0) {
                            changed.add(range);
                        } else {
                            changed.set(position, range);
                        }
                        SWHttpApi.saveTimeRanges(WatchSetTimeRangeActivity.this,
                                holder.getHolderId(), type, changed);
                        // Only the latest changed list is kept, so a second choice made before the
                        // answer arrives replaces the first.
                        pendingRanges = changed;
                    }
                });
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result,
            Object tag) {
        if (success) {
            switch (apiEnum) {
            case GET_TIME_RANGE:
                // The result object is taken to be the list of range strings; null shows an empty
                // list.
                showRanges((List<String>) result.getObject());
                break;
            case SAVE_TIME_RANGE:
                // A successful save shows the list that was sent, without fetching it again.
                showRanges(pendingRanges);
                break;
            }
        } else {
            // A failed fetch or save shows the same toast and leaves the displayed list as it was.
            ToastUtil.show(this, R.string.unknown_network_error);
        }
    }

    private void showRanges(List<String> list) {
        ranges.clear();
        // A null list simply leaves the ranges empty.
        if (list != null) {
            ranges.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }
}
