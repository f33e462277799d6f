package com.brasavel.capsule.ui;

import android.content.Context;
import android.os.Looper;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.BaseApi;

import java.io.IOException;

import stubserver.WatchServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server stand-in with its seed, and the seed's member (1001, mobile 13800000000) signed in.
 * The seed's watches of that member: Tom 2001 (K7), Lily 2002 (Android), Max 2003 (Gen1), Amy
 * 2004 (Gen2).
 */
public final class UiTestSupport {

    private UiTestSupport() {
    }

    public static WatchServer startServerSignedIn(Context context) throws IOException {
        WatchServer server = WatchServer.start(0, "stubs/server/seed.json");
        BaseApi.setServerUrl(server.getUrl());
        User user = new User();
        user.setId(1001);
        user.setMobile("13800000000");
        App.setUser(context, user);
        App.Authorization = "seed-token-1001";
        return server;
    }

    /**
     * Runs the main looper until the condition holds; the server's answers come from other
     * threads.
     */
    public abstract static class Until {
        public abstract boolean done();

        public void await() throws InterruptedException {
            for (int i = 0; i < 1500 && !done(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", done());
        }
    }
}
