package com.brasavel.capsule.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderCache;
import com.brasavel.utils.ReservoirUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepCountActivityTest {

    private WatchServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private StepCountActivity start() {
        HolderCache cache = new HolderCache();
        cache.setTodayStepValue(1234);
        cache.setStepRank(3);
        ReservoirUtils.getInstance().refresh("key_cache_2001", cache);
        HolderBean tom = new Gson().fromJson("{\"holderId\":2001,\"devicetype\":\"18\",\"holderName\":\"Tom\"}",
                HolderBean.class);
        return Robolectric.buildActivity(StepCountActivity.class,
                new Intent(app, StepCountActivity.class).putExtra("current_holder", tom)
                        .putExtra("current_user", App.getUser(app))).setup().get();
    }

    @Test
    public void showsTheHomeTabsCachedStepsAndRank() throws Exception {
        server.stop();
        StepCountActivity activity = start();
        TextView rank = (TextView) activity.findViewById(R.id.step_count_rank);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.step_count_rank, 3), rank.getText().toString());
        server = UiTestSupport.startServerSignedIn(app);
    }

    @Test
    public void takesTheServersStepsAndRankWhenTheyCome() throws Exception {
        StepCountActivity activity = start();
        final TextView rank = (TextView) activity.findViewById(R.id.step_count_rank);
        // The seed's steps: Tom 5230 is second after Lily's 7410.
        new UiTestSupport.Until() {
            public boolean done() {
                return app.getString(R.string.step_count_rank, 2).equals(rank.getText().toString());
            }
        }.await();
    }
}
