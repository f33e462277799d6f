/*
 * Binds each day group to a list row: the month and day come from the group's day string, the
 * title is a formatted upload line, and the load-more button and the favor icon follow the bean's
 * flags. Each row's pictures go into a new GridViewAdapter built on every bind with the current
 * choose flag. A click on load-more or favor creates a DataCallBack tied to that row's holder and
 * bean. The callback updates the bean and calls notifyDataSetChanged, so the rows are bound again
 * from the changed data.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Toast;

import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.MeasureGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BabyPictureAdapter extends CommonRecyclerAdapter<BabyPictureBean> {

    private Context mContext;
    private Typeface typeface;
    private HolderBean holderBean;
    private int itemWidth;
    private User user;
    /**
     * Handed to each GridViewAdapter built in convert; setChooseState only stores it, so rows
     * change once they are bound again.
     */
    private boolean isChooseState;

    public BabyPictureAdapter(
            Context context, int layoutId,
            List<BabyPictureBean> datas,
            Typeface typeface, HolderBean holderBean,
            User user, boolean isChooseState) {
        super(context, layoutId, datas);
        mContext = context;
        this.typeface = typeface;
        this.holderBean = holderBean;
        this.user = user;
        int screenWidth = ScreenUtils.getScreenWidth(mContext);
        // Same width rule as the activity: three columns after 85dp of margins, e.g. a 1080px
        // screen at density 3 gives 275px.
        itemWidth = (screenWidth - ScreenUtils.dpToPxInt(mContext, 85.0F))  / 3;
        this.isChooseState = isChooseState;
    }

    public BabyPictureAdapter(Context context, MultiTypeSupport<BabyPictureBean> multiTypeSupport,
                              List<BabyPictureBean> datas,
                              Typeface typeface, HolderBean holderBean,
                              User user, boolean isChooseState) {
        super(context, multiTypeSupport, datas);
        mContext = context;
        this.typeface = typeface;
        this.holderBean = holderBean;
        this.user = user;
        int screenWidth = ScreenUtils.getScreenWidth(mContext);
        itemWidth = (screenWidth - ScreenUtils.dpToPxInt(mContext, 85.0F))  / 3;
        this.isChooseState = isChooseState;
    }

    /**
     * Lets DataCallBack trigger a rebind after it changes a bean.
     */
    public void setNotify() {
        notifyDataSetChanged();
    }

    public void setChooseState(boolean chooseState) {
        isChooseState = chooseState;
    }

    @Override
    public void convert(final ViewHolder holder, final BabyPictureBean pictureBean, final int position, int itemViewType) {

        // The listener captures this bind's bean and holder, so a click acts on the day that was
        // shown when the row was bound.
        holder.setOnClickListener(new int[] {R.id.picture_load_more, R.id.picture_favor},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handlerViewOnClickLisenter(view, pictureBean, position, holder);
                    }
                });

        // The day is split on "-", and parts 1 and 2 become month and day; a day like Y-M-D shows
        // M and D, and a string with fewer than three parts throws here.
        String[] dateArr = pictureBean.getDay().split("-");
        holder.setTextTypeface(R.id.picture_date_month, typeface)
                .setTextTypeface(R.id.picture_date_day, typeface)
                .setText(R.id.picture_date_month, dateArr[1])
                .setText(R.id.picture_date_day, dateArr[2]);

        String uploadFormat = mContext.getString(R.string.baby_picture_upload_format);
        // Fills the format with the holder's name and the day's picture count turned into a
        // string.
        String uploadString = String.format(Locale.CHINA,
                uploadFormat, holderBean.getHolderName(),
                pictureBean.getDayNum()+"");

        holder.setText(R.id.picture_title, uploadString)
                .setViewVisibility(R.id.picture_load_more, (pictureBean.getDayMoreFlag() == 0 ? View.GONE : View.VISIBLE))
                .setBackgroundResource(R.id.picture_favor, pictureBean.isUpvote() ? R.drawable.icon_favor_pressed : R.drawable.icon_favor_normal);

        // A new grid adapter on every bind picks up the current file list and choose flag; it is
        // also stored as the holder's tag.
        GridViewAdapter adapter = new GridViewAdapter(pictureBean.getFileList(), mContext,
                R.layout.listitem_gridview_picture, itemWidth, isChooseState);

        holder.setTag(adapter);
        MeasureGridView view = (MeasureGridView) holder.getView(R.id.picture_gridview);
        view.setAdapter(adapter);
    }

    private void handlerViewOnClickLisenter(View v, BabyPictureBean pictureBean, int postion, ViewHolder holder) {
        DataCallBack callBack = new DataCallBack(holder, pictureBean, mContext);
        switch (v.getId()) {
            case R.id.picture_load_more:
                ArrayList<DayPictureBean> list = pictureBean.getFileList();
                int dayPictureSize = list.size();
                // The upload time of the last loaded file is the cursor for the next batch of that
                // day; this needs a non-empty file list.
                long time = list.get(dayPictureSize - 1).getUploadTime();
                SWHttpApi.getDayMorePicture(callBack, user.getId(), holderBean.getHolderId(), time);
                break;
            case R.id.picture_favor:
                // An already upvoted day only shows a toast, and no request is sent.
                boolean isFavor = pictureBean.isUpvote();
                if (isFavor) {
                    Toast.makeText(mContext, R.string.baby_picture_already_favor, Toast.LENGTH_SHORT).show();
                } else {
                    SWHttpApi.favorDayPicture(callBack, user.getId(), holderBean.getHolderId(), pictureBean.getDay());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the holder, the bean and the context of one click so that the response updates that
     * same day.
     */
    class DataCallBack extends BaseApi.SampleCallback {

        private ViewHolder holder;
        private BabyPictureBean data;
        private Context context;

        public DataCallBack(ViewHolder holder, BabyPictureBean data, Context context) {
            this.holder = holder;
            this.data = data;
            this.context = context;
        }

        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
            if (success) {
                switch (apiEnum) {
                    case GET_BABY_DAY_MORE_PICTURE:
                        BabyPictureBean bean = (BabyPictureBean) result.getObject();
                        if (bean != null) {
                            // New files are appended to the same bean the list holds and the more
                            // flag is updated. The button is hidden or shown on the holder at
                            // once, before the full rebind.
                            data.getFileList().addAll(bean.getFileList());
                            data.setDayMoreFlag(bean.getDayMoreFlag());
                            holder.setViewVisibility(R.id.picture_load_more, (bean.getDayMoreFlag() == 0 ? View.GONE : View.VISIBLE));
                            setNotify();
                        }
                        break;
                    case FAVOR_DAY_PICTURE:
                        // The bean is marked and the rows bound again, since the holder may show
                        // another day by now.
                        data.setUpvote(true);
                        setNotify();
                        break;
                    default:
                        break;
                }
            } else {
                // On failure nothing in the bean changes; only a toast explains the failed load or
                // the failed upvote.
                switch (apiEnum) {
                    case GET_BABY_DAY_MORE_PICTURE:
                        Toast.makeText(context, R.string.baby_picture_load_fail, Toast.LENGTH_SHORT).show();
                        break;
                    case FAVOR_DAY_PICTURE:
                        // "40602": the day was already upvoted
                        if (result.getCode().equals("40602")) {
                            Toast.makeText(context, R.string.baby_picture_already_favor, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.baby_picture_favor_fail, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
