/*
 * Shows on a map the position carried by a push message. onCreate inflates the layout and binds
 * the annotated views. initView then reads a PushMessageData from the "messagedata" intent extra
 * and finishes at once if it is absent. Otherwise it loads the holder from the database, picks a
 * title from the message type, copies the address, coordinates and date into a HolderPositionDto,
 * and adds a NewMapFrag built from them. The fragment's visibility hint follows the activity's
 * pause and post-resume callbacks, and addresses that reach onGetAddress are written into the same
 * positionDto.
 */
package com.brasavel.capsule.ui.map;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.StringUtil;

public class PushMsgDetailMapActivity extends BaseActivity implements MapInterface.AddressCallback {

    @ViewInject(R.id.ll_mapview)
    private RelativeLayout mapContent;
    @ViewInject(R.id.tv_timer_info)
    private TextView tvTime;
    @ViewInject(R.id.tv_remind_Info)
    private TextView tvRemid;
    private PushMessageData messageData;
    /**
     * Stays null when the activity finishes for lack of a message, which is why onGetAddress
     * checks it before writing.
     */
    private HolderPositionDto positionDto;
    private MapInterface mMapView;
    /**
     * onPause and onPostResume use this without a null check; when onCreate calls finish, Android
     * goes straight to onDestroy, so those callbacks are not reached while it is null.
     */
    private NewMapFrag mapFrag;
    private HolderBean holderBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_push_msg_detail_map, R.string.position_info, true);
        // Injection must follow setContentView, because the @ViewInject fields are looked up in
        // the layout it inflates; done earlier they would stay null.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {

        // The key must match the one used by whatever starts this activity with the message.
        messageData = (PushMessageData) getIntent().getSerializableExtra("messagedata");
        // Without a message nothing else is set up: holderBean, positionDto and mapFrag stay null
        // and the activity closes.
        if (messageData == null) {
            finish();
        } else {
            holderBean = DBAdapter.getHolderById(this, messageData.getHolderId());
            // Types 12 and 15 share the location-update title; any type not listed keeps the title
            // passed to setContentView.
            switch (messageData.getType()) {
                case 12:
                case 15:
                    setTitle(getResources().getString(R.string.location_update));
                    break;
                case 14:
                    setTitle(getResources().getString(R.string.sos_help));
                    break;
                case 17:
                    setTitle(getResources().getString(R.string.message_type_elect));
                    break;
                case 20:
                    setTitle(getResources().getString(R.string.notification_static_switch));
                    break;
                case 24:
                    setTitle(getResources().getString(R.string.set_frag_motor_pattern));
                    break;
                case 25:
                    setTitle(getResources().getString(R.string.call_location_title));
                    break;
                case 26:
                    setTitle(getResources().getString(R.string.power_off_location_title));
                    break;
                default:
                    break;
            }
            positionDto = new HolderPositionDto();
            positionDto.setAddress(messageData.getAddress());
            positionDto.setLatitude(StringUtil.toDouble(messageData.getLatitude(), 0.0));
            positionDto.setLongitude(StringUtil.toDouble(messageData.getLongitude(), 0.0));
            // Addresses resolved via cell towers carry an "(LBS)" suffix
            if (messageData.getAddress() != null && messageData.getAddress().endsWith("(LBS)")) {
                // Mode "1" marks a cell-tower fix, e.g. an address "Main St(LBS)"; a null address
                // or any other ending gives "0".
                positionDto.setLocationMode("1");
            } else {
                positionDto.setLocationMode("0");
            }
            positionDto.setDate(messageData.getDate());
            // The fragment receives the holder from the database, the current user from App, two
            // false flags and the position built above.
            mapFrag = NewMapFrag.newInstance(holderBean, App.getUser(this), false, false, positionDto);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The fragment goes into ll_mapview, the same container bound to mapContent.
            fragmentTransaction.add(R.id.ll_mapview, mapFrag).commit();
        }
    }

    /**
     * Builds the position as initView does, and also fills the time and remark text views
     * according to the message type.
     */
    private void initData() {
        messageData = (PushMessageData) getIntent().getSerializableExtra("messagedata");
        holderBean = DBAdapter.getHolderById(this, messageData.getHolderId());
        if (messageData == null) {
            finish();
        } else {
            positionDto = new HolderPositionDto();
            positionDto.setAddress(messageData.getAddress());
            positionDto.setLatitude(StringUtil.toDouble(messageData.getLatitude(), 0.0));
            positionDto.setLongitude(StringUtil.toDouble(messageData.getLongitude(), 0.0));
            if (messageData.getAddress() != null && messageData.getAddress().endsWith("(LBS)")) {
                positionDto.setLocationMode("1");
            } else {
                positionDto.setLocationMode("0");
            }
            if (StringUtil.isEmpty(positionDto.getAddress())) {
                mMapView.getAddressAsync(positionDto.getLatitude(), positionDto.getLongitude(), this);
            }
            FileLogger.e("data:" + messageData);
            switch (messageData.getType()) {
                case 12:
                case 15:
                    setTitle(getResources().getString(R.string.location_update));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                case 14:
                    setTitle(getResources().getString(R.string.sos_help));
                    tvTime.setText(messageData.getDate());
                    // For SOS messages the remark is the sos_remide resource parsed as HTML, then
                    // a newline, then the address.
                    tvRemid.setText(Html.fromHtml(getString(R.string.sos_remide)) + "\n" + messageData.getAddress());

                    break;
                case 17:
                    setTitle(getResources().getString(R.string.message_type_elect));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                case 20:
                    setTitle(getResources().getString(R.string.notification_static_switch));
                    tvTime.setText(messageData.getDate());
                    // Types 20 and 24 show the message text followed by a location suffix instead
                    // of the address.
                    tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
                    break;
                case 24:
                    setTitle(getResources().getString(R.string.set_frag_motor_pattern));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
                    break;
                case 25:
                    setTitle(getResources().getString(R.string.call_location_title));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                case 26:
                    setTitle(getResources().getString(R.string.power_off_location_title));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the map fragment it is not visible while the activity is paused.
        mapFrag.setViewVisibleHint(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The hint is restored in onPostResume, which runs after the activity's fragments have
        // resumed.
        mapFrag.setViewVisibleHint(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGetAddressStart(double lat, double lng) {

    }

    @Override
    public void onGetAddress(double lat, double lng, boolean isSuccess, String addr) {
        // The address lookup is asynchronous and may complete while the activity is closing; such
        // late results are dropped.
        if (!isFinishing()) {
            if (positionDto != null) {
                // The address is stored whether isSuccess is true or false.
                positionDto.setAddress(addr);
            }
        }
    }
}
