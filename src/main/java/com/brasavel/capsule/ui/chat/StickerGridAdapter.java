/*
 * Each instance serves one sticker set, mSet, with mCount cells. getItem builds a cell's code from
 * the set and position, and both getView and onItemClick work from that code, so the picture shown
 * and the text sent come from the same string. getArt parses a code back into set and index and
 * falls back to per-set art. mCount is never checked against the set's ART row, so cells past it
 * show the set's SET_ART picture.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.Utility;

/**
 * One page of stickers: set N with count stickers. A tap sends that sticker to the watch as a
 * sticker message (type 2) whose text is the sticker's code, "sticker_<set>_<index>".
 */
public class StickerGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Matches the sticker type named in the class comment.
     */
    private static final int MSG_TYPE_STICKER = 2;
    /**
     * Placeholder art, one picture per sticker: ART[set][index].
     */
    private static final int[][] ART = {
            {R.drawable.chat_sticker_0_0, R.drawable.chat_sticker_0_1, R.drawable.chat_sticker_0_2,
                    R.drawable.chat_sticker_0_3, R.drawable.chat_sticker_0_4, R.drawable.chat_sticker_0_5,
                    R.drawable.chat_sticker_0_6, R.drawable.chat_sticker_0_7},
            {R.drawable.chat_sticker_1_0, R.drawable.chat_sticker_1_1, R.drawable.chat_sticker_1_2,
                    R.drawable.chat_sticker_1_3, R.drawable.chat_sticker_1_4, R.drawable.chat_sticker_1_5,
                    R.drawable.chat_sticker_1_6, R.drawable.chat_sticker_1_7},
            {R.drawable.chat_sticker_2_0, R.drawable.chat_sticker_2_1, R.drawable.chat_sticker_2_2,
                    R.drawable.chat_sticker_2_3}};
    /**
     * Placeholder art of a code of a known set whose index is none of the set's: one per set.
     */
    private static final int[] SET_ART = {R.drawable.chat_sticker_0, R.drawable.chat_sticker_1,
            R.drawable.chat_sticker_2};

    public interface StickerAdapterOnItemClickListener {
        void onStickerItemClick();
    }

    private final Context mContext;
    private final User mUser;
    private final HolderBean mHolder;
    private final int mSet;
    /**
     * Independent of ART[mSet].length; getArt covers positions the art row lacks.
     */
    private final int mCount;
    private StickerAdapterOnItemClickListener mListener;

    public StickerGridAdapter(Context context, User user, HolderBean holder, int set, int count) {
        mContext = context;
        mUser = user;
        mHolder = holder;
        mSet = set;
        mCount = count;
    }

    public void setOnItemClickListener(StickerAdapterOnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The art of a sticker code: the sticker's own; another index of a known set gets the set's
     * SET_ART, and a code of no known set gets set 0's.
     */
    static int getArt(String code) {
        if (code != null) {
            // "sticker_1_5" splits into "sticker", "1" and "5". A code with extra underscores
            // fails the length test.
            String[] parts = code.split("_");
            if (parts.length == 3 && "sticker".equals(parts[0])) {
                try {
                    // parseInt accepts "01", so "sticker_01_3" reads as set 1. The index is then
                    // compared as a string, so "03" would match no index.
                    int set = Integer.parseInt(parts[1]);
                    // A negative set or one past the last row falls through to SET_ART[0].
                    if (set >= 0 && set < ART.length) {
                        for (int i = 0; i < ART[set].length; i++) {
                            if (String.valueOf(i).equals(parts[2])) {
                                return ART[set][i];
                            }
                        }
                        return SET_ART[set];
                    }
                } catch (NumberFormatException e) {
                    // not a sticker of ours
                }
            }
        }
        // Null, malformed, unparsable and out-of-range codes all end here.
        return SET_ART[0];
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        return "sticker_" + mSet + "_" + position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its size and padding, and only its image is set again.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Utility.dip2px(mContext, 70)));
            int padding = Utility.dip2px(mContext, 8);
            view.setPadding(padding, padding, padding, padding);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Set 2 at position 4 gives "sticker_2_4". ART[2] holds indexes 0 to 3, so that cell shows
        // SET_ART[2].
        view.setImageResource(getArt((String) getItem(position)));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each tap sends a message at once, with no confirmation step.
        ChatMsgBean bean = new ChatMsgBean();
        bean.setFrom(String.valueOf(mUser.getId()));
        bean.setTo(String.valueOf(mHolder.getHolderId()));
        bean.setMsg((String) getItem(position));
        bean.setMsgTime(System.currentTimeMillis());
        bean.setMsgType(MSG_TYPE_STICKER);
        AmrManager.getManager(mContext).uploadAmr(bean, App.isAndroidDevice(mHolder.getDevicetype()), false);
        // The listener is called after the upload has been handed off.
        if (mListener != null) {
            mListener.onStickerItemClick();
        }
    }
}
