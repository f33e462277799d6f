/*
 * Checks SWHttpApi and FileApi calls end to end against a WatchServer started with port 0 from the
 * seed file. setUp points BaseApi at that server and clears the authorization before each test.
 * Each call reports to an Answer, and await idles the main looper, where answers are posted, until
 * Answer records one. Tests cover a login that works and one that fails, an unreachable server, a
 * call made without a token, and a file download.
 */
package com.brasavel.capsule.http;

import android.os.Looper;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.utils.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SWHttpApi and FileApi against the server stand-in with its seed.
 */
@RunWith(RobolectricTestRunner.class)
public class SWHttpApiTest {

    private static final String MOBILE = "13800000000";

    private WatchServer server;

    /**
     * Records the one answer of a call.
     */
    static class Answer extends BaseApi.SampleCallback {
        /**
         * await polls this flag; onApiResult sets it together with the other fields.
         */
        boolean done;
        boolean success;
        String msg;
        ApiEnum apiEnum;
        ReturnBean<?> result;
        Object tag;
        Object raw;

        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum,
                ReturnBean<?> result, Object tag) {
            this.done = true;
            this.success = success;
            this.msg = msg;
            this.apiEnum = apiEnum;
            this.result = result;
            this.tag = tag;
        }

        /**
         * Keeps the untyped result before handing it to the superclass, so the download test can
         * compare it with the target File.
         */
        @Override
        public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
            raw = result;
            super.onSuccess(result, apiEnum, tag);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = WatchServer.start(0, "stubs/server/seed.json");
        BaseApi.setServerUrl(server.getUrl());
        // An empty token means calls go out unauthorized unless a test logs in first. The 40102
        // test relies on this.
        App.Authorization = "";
        BaseApi.setHttpData("android-1", "", "en-US", "GMT+08:00", App.client_id);
    }

    @After
    public void tearDown() {
        server.stop();
        // BaseApi's server URL is set through a static call, so it is reset here after the server
        // stops.
        BaseApi.setServerUrl(null);
    }

    /**
     * Runs the main looper until the answer came (answers are posted there), 10 s at most.
     */
    private static void await(Answer answer) throws InterruptedException {
        // Deadline of 10000 ms. Each round idles the main looper, then sleeps 10 ms so the HTTP
        // work can progress off the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!answer.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer within 10 s", answer.done);
    }

    private Answer login(String password) throws InterruptedException {
        Answer answer = new Answer();
        // The seeded account's password is "123456". The call is given its MD5 hash, so any other
        // password fails.
        SWHttpApi.oauth2TokenLogin(answer, App.client_id, App.client_secret, MOBILE,
                MD5.MD5Hash(password), "android-1", "en-US", "GMT+08:00", "");
        await(answer);
        return answer;
    }

    @Test
    public void loginWithSeededAccountGivesMember() throws Exception {
        Answer answer = login("123456");

        assertTrue(answer.success);
        assertEquals(ApiEnum.OAUTH2_LOGIN, answer.apiEnum);
        Oauth2LoginBean bean = (Oauth2LoginBean) answer.result.getObject();
        assertEquals(1001, bean.getMemberId());
        assertEquals(MOBILE, bean.getMobile());
        assertFalse(bean.getAccess_token().isEmpty());
        // The login answer gives the same server's URL as the file URL.
        assertEquals(server.getUrl(), bean.getFileUrl());
    }

    @Test
    public void wrongPasswordFailsWithServerCode() throws Exception {
        Answer answer = login("654321");

        assertFalse(answer.success);
        assertEquals(ApiEnum.OAUTH2_LOGIN, answer.apiEnum);
        assertNotNull(answer.result);
        // A rejected login still carries a ReturnBean holding the server's code and message; only
        // success is false.
        assertEquals("20003", answer.result.getCode());
        assertEquals("wrong mobile or password", answer.result.getMessage());
    }

    @Test
    public void noServerGivesNullResultWithCallersTag() throws Exception {
        // With the server stopped the call can't connect. The result is null, yet the caller's tag
        // still comes back as the same object.
        server.stop();
        Object tag = new Object();
        Answer answer = new Answer();
        SWHttpApi.getHolderPositionList(answer, MOBILE, 2003, "2020-01-01 00:00:00",
                "2020-01-02 00:00:00", tag);
        await(answer);

        assertFalse(answer.success);
        assertEquals(ApiEnum.GET_HOLDER_POSITION, answer.apiEnum);
        assertNull(answer.result);
        assertSame(tag, answer.tag);
    }

    @Test
    public void callWithoutTokenIsRejectedWith40102() throws Exception {
        Answer answer = new Answer();
        SWHttpApi.getPushMessageList(answer, 2001, true, 0, 20, MOBILE);
        await(answer);

        assertFalse(answer.success);
        // No token was set, so the server answers 40102. The holder id 2001 passed to the call
        // comes back boxed as the tag.
        assertEquals("40102", answer.result.getCode());
        // MessageFrag casts the tag back to the holder id
        assertEquals(2001L, (long) answer.tag);
    }

    @Test
    public void downloadSavesFileAndAnswersOnSuccess() throws Exception {
        // The Voice folder is not created here, and the final length check passes only if the
        // download wrote the file.
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "Voice/voice_3006.amr");
        Object tag = new Object();
        Answer answer = new Answer();
        FileApi.downloadFile(answer, server.getUrl() + "files/voice_3006.amr",
                target.getAbsolutePath(), tag);
        await(answer);

        assertTrue(answer.success);
        assertEquals(ApiEnum.DOWNLOAD_FILE, answer.apiEnum);
        assertEquals(target, answer.raw);
        assertSame(tag, answer.tag);
        assertTrue(target.length() > 6);
    }
}
