/*
 * Fills a grid with COUNT emoji images and a trailing delete key, and edits the given EditText
 * directly: an emoji tap inserts its bracketed code at the cursor, and the delete key removes the
 * code or single character before it. After either tap the optional listener is told. Codes come
 * from the position, and getArt maps a code back to its picture by scanning those same positions,
 * so ART must hold COUNT entries in code order. As the field's editor action listener it turns the
 * text into a type 4 message, hands it to AmrManager for upload and clears the field.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.Utility;

import java.util.Locale;

/**
 * The emoji page for Android watches: COUNT emoji, then a delete key at position COUNT (two
 * columns wide in ChatFragment's grid). A tap writes the emoji's code into the text field at the
 * cursor. As the field's editor action listener it sends the typed text as a text message.
 */
public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.EmojiHolder>
        implements TextView.OnEditorActionListener {

    private static final int MSG_TYPE_TEXT = 4;
    /**
     * Must equal ART.length, since getArt reads ART[i] for every i below COUNT; the grid shows
     * COUNT + 1 cells.
     */
    private static final int COUNT = 19;
    /**
     * Placeholder art of each emoji, in code order: "[e01]" first.
     */
    private static final int[] ART = {R.drawable.chat_emoji_01, R.drawable.chat_emoji_02,
            R.drawable.chat_emoji_03, R.drawable.chat_emoji_04, R.drawable.chat_emoji_05,
            R.drawable.chat_emoji_06, R.drawable.chat_emoji_07, R.drawable.chat_emoji_08,
            R.drawable.chat_emoji_09, R.drawable.chat_emoji_10, R.drawable.chat_emoji_11,
            R.drawable.chat_emoji_12, R.drawable.chat_emoji_13, R.drawable.chat_emoji_14,
            R.drawable.chat_emoji_15, R.drawable.chat_emoji_16, R.drawable.chat_emoji_17,
            R.drawable.chat_emoji_18, R.drawable.chat_emoji_19};

    public interface EmojiAdapterOnItemClickListener {
        void onEmojiItemClick();
    }

    private final Context mContext;
    private final User mUser;
    private final HolderBean mHolder;
    private final EditText mEdit;
    private EmojiAdapterOnItemClickListener mListener;

    public EmojiGridAdapter(Context context, User user, HolderBean holder, EditText edit) {
        mContext = context;
        mUser = user;
        mHolder = holder;
        mEdit = edit;
    }

    public void setOnItemClickListener(EmojiAdapterOnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Emoji codes run "[e01]" to "[e19]".
     */
    private static String getCode(int position) {
        // Position 0 gives "[e01]" and position 18 gives "[e19]"; %02d pads to two digits.
        return String.format(Locale.US, "[e%02d]", position + 1);
    }

    /**
     * The art of an emoji code; an unknown code gets the plain chat_emoji.
     */
    static int getArt(String code) {
        // A code must match exactly, so "[e1]" or "[E01]" find nothing and get the plain
        // chat_emoji.
        for (int i = 0; i < COUNT; i++) {
            if (getCode(i).equals(code)) {
                return ART[i];
            }
        }
        return R.drawable.chat_emoji;
    }

    @Override
    public EmojiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Utility.dip2px(mContext, 44)));
        int padding = Utility.dip2px(mContext, 6);
        view.setPadding(padding, padding, padding, padding);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new EmojiHolder(view);
    }

    @Override
    public void onBindViewHolder(EmojiHolder holder, final int position) {
        ImageView view = (ImageView) holder.itemView;
        // Positions below COUNT go through their code to find the art; position COUNT shows the
        // platform delete icon.
        view.setImageResource(position < COUNT ? getArt(getCode(position)) : android.R.drawable.ic_input_delete);
        // A new listener is set on every bind, so a recycled view acts on its current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < COUNT) {
                    insertEmoji(getCode(position));
                } else {
                    deleteBack();
                }
                if (mListener != null) {
                    mListener.onEmojiItemClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return COUNT + 1;
    }

    private void insertEmoji(String code) {
        Editable text = mEdit.getText();
        // getSelectionStart is -1 when the field has no cursor, and the code is then appended.
        // With a selected range the code goes in at its start and the selection stays.
        int start = mEdit.getSelectionStart();
        if (start < 0) {
            start = text.length();
        }
        text.insert(start, code);
    }

    /**
     * Deletes what is before the cursor: a whole emoji code, or one character.
     */
    private void deleteBack() {
        Editable text = mEdit.getText();
        int end = mEdit.getSelectionStart();
        if (end < 0) {
            end = text.length();
        }
        // Nothing lies before the cursor, so there is nothing to delete.
        if (end == 0) {
            return;
        }
        // Defaults to one character. With "hi[e03]" and the cursor at 7, the text ends with
        // "[e03]", so start becomes 7 - 5 = 2 and the whole code goes. With "hi" and the cursor at
        // 2, only "i" goes.
        int start = end - 1;
        String before = text.subSequence(0, end).toString();
        for (int i = 0; i < COUNT; i++) {
            if (before.endsWith(getCode(i))) {
                start = end - getCode(i).length();
                break;
            }
        }
        text.delete(start, end);
    }

    /**
     * The send action (or Enter) sends the field's text as a text message and empties the field.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the IME send action or a hardware Enter key-down counts. An Enter key-up does
        // not.
        boolean send = actionId == EditorInfo.IME_ACTION_SEND
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN);
        if (!send) {
            // Other actions are not consumed, so the default handling goes on.
            return false;
        }
        String text = v.getText().toString();
        // Text that is only whitespace is neither sent nor cleared, yet the action is still
        // consumed. Other text is sent untrimmed.
        if (!TextUtils.isEmpty(text.trim())) {
            ChatMsgBean bean = new ChatMsgBean();
            bean.setFrom(String.valueOf(mUser.getId()));
            bean.setTo(String.valueOf(mHolder.getHolderId()));
            bean.setMsg(text);
            bean.setMsgTime(System.currentTimeMillis());
            bean.setMsgType(MSG_TYPE_TEXT);
            // The holder's device type picks the flag passed with the message.
            AmrManager.getManager(mContext).uploadAmr(bean, App.isAndroidDevice(mHolder.getDevicetype()), false);
            v.setText("");
        }
        return true;
    }

    static class EmojiHolder extends RecyclerView.ViewHolder {
        EmojiHolder(View itemView) {
            super(itemView);
        }
    }
}
