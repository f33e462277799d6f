package com.brasavel.capsule.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.utils.PushPublicUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * Takes the push service's messages (JPushInterface.ACTION_MESSAGE_RECEIVED, the JSON in
 * EXTRA_MESSAGE). {"chat": {...}} is a chat message from a watch and goes to the chat, which
 * stores it and marks the chat tab; anything else is a PushMessageData alert for PushPublicUtils.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
        LogUtils.e(TAG + "->" + message);
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("chat")) {
                AmrManager.getManager(context).receiveMessage(json.getJSONObject("chat").toString());
            } else {
                PushPublicUtils.onPushMessage(context, new Gson().fromJson(message, PushMessageData.class));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG + "->not a JSON message: " + message);
        }
    }
}
