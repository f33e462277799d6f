/*
 * Hosts a map fragment that shows one holder's position and keeps it current from the content
 * provider. initView reads the holder and user from the intent, adds the fragment once and
 * registers a receiver that stops the locating animation; later intents only push the new holder.
 * Two content observers post messages to mHander, whose handler reloads the last position or the
 * current holder from DBAdapter and passes it to the fragment. onPostResume and onPause toggle the
 * fragment's visibility hint. onDestroy unregisters the observers and the receiver and drops
 * pending messages.
 */
package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.lidroid.xutils.ViewUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.ContentUri;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.NewMapFrag;

public class LocationActivity extends BaseActivity {
    /**
     * Message codes for mHander: position data changed, and holder data changed.
     */
    public static final int MSG_REFRESH_LOC = 0;
    public static final int MSG_REFRESH_PAGER = 1;
    private static final String TAG = LocationActivity.class.getSimpleName();
    private HolderBean currentHolder;
    private User currentUser;
    private NewMapFrag mapFrag;

    /**
     * Declared before the observers because their field initialisers pass it in, and field
     * initialisers run in textual order.
     */
    public Handler mHander = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_LOC) {
                refreshPosition();
            } else if (msg.what == MSG_REFRESH_PAGER) {
                refreshHolderInfo();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_location, R.string.location, true);
        ViewUtils.inject(this);
        initView();
        registerContentObserver();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initView();
    }

    /**
     * A "refresh_position" broadcast in category com.brasavel.capsule only stops the map's locating
     * animation.
     */
    private BroadcastReceiver newReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mapFrag.stopLocAnimation();
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("com.brasavel.capsule");
        intentFilter.addAction("refresh_position");
        registerReceiver(newReceiver, intentFilter);
    }

    /**
     * Runs from onCreate and onNewIntent. The fragment is added and the receiver registered once;
     * later intents push the new holder into the fragment.
     */
    private void initView() {
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // mapFrag is null only on the first call, so the receiver is registered once, matching the
        // single unregister in onDestroy.
        if (mapFrag == null) {
            mapFrag = NewMapFrag.newInstance(currentHolder, currentUser, false, true, null);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Goes into the R.id.act_location container; commit is asynchronous, so the fragment
            // may not be attached yet when this returns.
            fragmentTransaction.add(R.id.act_location, mapFrag).commit();
            registerReceiver();
        } else {
            mapFrag.refreshHolderInfo(currentHolder);
        }
    }

    private void registerContentObserver() {
        // Unregistering first keeps a repeated call from leaving duplicate registrations.
        unregisterContentObserver();
        // Passing true also reports changes to descendant URIs, so an update to any row under
        // these URIs triggers a refresh.
        getContentResolver().registerContentObserver(ContentUri.POSITION_CONTENT_URI, true, mLocObserver);
        getContentResolver().registerContentObserver(ContentUri.HOLDER_CONTENT_URI, true, mHolderObserver);

    }

    private void unregisterContentObserver() {
        getContentResolver().unregisterContentObserver(mLocObserver);
        getContentResolver().unregisterContentObserver(mHolderObserver);

    }

    /**
     * onChange runs on mHander's thread and only sends a message, so every refresh goes through
     * handleMessage.
     */
    ContentObserver mLocObserver = new ContentObserver(mHander) {

        public void onChange(boolean selfChange) {
            mHander.sendEmptyMessage(MSG_REFRESH_LOC);
        }

    };

    ContentObserver mHolderObserver = new ContentObserver(mHander) {

        public void onChange(boolean selfChange) {
            mHander.sendEmptyMessage(MSG_REFRESH_PAGER);
        }

    };

    private void refreshPosition() {
        if (currentHolder != null && mapFrag != null) {
            // Only the latest stored position for the holder is used; when there is none, the map
            // is left as it is.
            HolderPositionDto dto = DBAdapter.getLastPosition(this, currentHolder.getHolderId());
            if (dto != null) {
                mapFrag.refreshPosition(dto);
            }
        }

    }

    private void refreshHolderInfo() {
        if (currentHolder != null && mapFrag != null) {
            // Reloads whatever DBAdapter reports as the current holder, so after a change the
            // shown holder follows the database rather than the intent.
            currentHolder = DBAdapter.getCurrentHolder(this);
            mapFrag.refreshHolderInfo(currentHolder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after resume completes and tells the fragment it is visible; onPause clears the
        // hint.
        mapFrag.setViewVisibleHint(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapFrag.setViewVisibleHint(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterContentObserver();
        unregisterReceiver(newReceiver);
        // Passing null removes every pending message, so no refresh reaches the fragment after
        // destruction.
        mHander.removeCallbacksAndMessages(null);
    }
}
