package com.brasavel.capsule.ui.map;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.LocationActivity;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.UiTestSupport;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map fragment as LocationActivity, PushMsgDetailMapActivity and the home tab use it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMapFragTest {

    private Application app;
    private HolderBean tom;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tom = new Gson().fromJson("{\"holderId\":2001,\"devicetype\":\"18\",\"holderName\":\"Tom\"}",
                HolderBean.class);
        List<HolderBean> holders = new ArrayList<HolderBean>();
        holders.add(tom);
        DBAdapter.saveHolders(app, holders);
        DBAdapter.setCurrentHolder(app, 2001);
    }

    private static HolderPositionDto position(String address, String mode, String date) {
        HolderPositionDto dto = new HolderPositionDto();
        dto.setHolderID(2001);
        dto.setLatitude(22.54);
        dto.setLongitude(113.94);
        dto.setAddress(address);
        dto.setLocationMode(mode);
        dto.setDate(date);
        return dto;
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void theLocationScreenShowsTheLastStoredPositionAndFollowsNewOnes() {
        List<HolderPositionDto> list = new ArrayList<HolderPositionDto>();
        list.add(position("Shenzhen Bay Park", "0", "2024-05-01 08:00:00"));
        list.add(position("Houhai Road (LBS)", "1", "2024-05-01 09:00:00"));
        DBAdapter.addPositions(app, list);

        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class,
                new Intent(app, LocationActivity.class).putExtra("current_holder", tom)).setup().get();
        View root = activity.getWindow().getDecorView();
        String info = text(root, R.id.map_standin_info);
        assertTrue(info, info.contains("Houhai Road (LBS)"));
        assertTrue(info, info.contains("2024-05-01 09:00:00"));
        assertTrue(info, info.contains(app.getString(R.string.map_mode_lbs)));
        assertEquals("Tom", text(root, R.id.map_standin_name));
        assertEquals(app.getString(R.string.map_locating), text(root, R.id.map_standin_state));

        // "refresh_position" ends the locating state.
        app.sendBroadcast(new Intent("refresh_position").addCategory("com.brasavel.capsule"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(root, R.id.map_standin_state));

        // A stored position shows at once.
        DBAdapter.addHolderPosition(app, position("Nanshan Primary School", "0", "2024-05-01 10:00:00"));
        shadowOf(Looper.getMainLooper()).idle();
        info = text(root, R.id.map_standin_info);
        assertTrue(info, info.contains("Nanshan Primary School"));
        assertTrue(info, info.contains(app.getString(R.string.map_mode_gps)));
    }

    @Test
    public void aMessagesPositionIsShownAsItIs() {
        PushMessageData data = new Gson().fromJson("{\"messageId\":5,\"holderId\":2001,\"type\":14,"
                + "\"date\":\"2024-05-01 10:00:00\",\"latitude\":\"22.5\",\"longitude\":\"113.9\","
                + "\"address\":\"\"}", PushMessageData.class);
        PushMsgDetailMapActivity activity = Robolectric.buildActivity(PushMsgDetailMapActivity.class,
                new Intent(app, PushMsgDetailMapActivity.class).putExtra("messagedata", data)).setup().get();
        View root = activity.getWindow().getDecorView();

        String info = text(root, R.id.map_standin_info);
        // No address: the coordinates stand for it.
        assertTrue(info, info.contains(app.getString(R.string.map_coordinates, 22.5, 113.9)));
        assertTrue(info, info.contains("2024-05-01 10:00:00"));
        assertEquals("", text(root, R.id.map_standin_state));
        assertEquals(app.getString(R.string.sos_help), activity.getTitle().toString());
    }

    @Test
    public void aTapOnTheHomeMapOpensTheLocationScreen() throws Exception {
        WatchServer server = UiTestSupport.startServerSignedIn(app);
        try {
            final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class,
                    new Intent(app, MainTabActivity.class)).setup().get();
            new UiTestSupport.Until() {
                public boolean done() {
                    return activity.getSupportFragmentManager().findFragmentByTag("main_tab_0") != null;
                }
            }.await();
            View home = activity.getSupportFragmentManager().findFragmentByTag("main_tab_0").getView();
            // Tom is a K7: its map is the small one.
            home.findViewById(R.id.smallMapFrame).findViewById(R.id.new_map_view).performClick();

            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(2001, ((HolderBean) started.getSerializableExtra("current_holder")).getHolderId());
        } finally {
            server.stop();
        }
    }
}
