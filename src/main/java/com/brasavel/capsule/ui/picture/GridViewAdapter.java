/*
 * Binds day pictures to grid cells through CommonAdapter, drawing each thumbnail as a square and,
 * in choose mode, a selection mark. In choose mode a tap toggles the picture's selected flag and
 * mirrors it in BabyPictureActivity's static selection list, which is capped at nine. Outside
 * choose mode a tap opens BabySinglePictureActivity on the whole list at the tapped index and
 * waits for DELETE_CODE to come back.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.recyclerloadandrefresh.library.BaseViewHolder;
import com.recyclerloadandrefresh.library.CommonAdapter;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.utils.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends CommonAdapter<DayPictureBean> {
    /**
     * The same list object that is passed to the superclass; it is handed in full to the detail
     * screen, which needs it to be an ArrayList.
     */
    private List<DayPictureBean> dayPictureList;
    private Context mContext;
    /**
     * Side length in pixels for every cell, used for both width and height.
     */
    private int mWidth;
    /**
     * When true, cells show the choose mark and taps toggle selection instead of opening the
     * picture.
     */
    private boolean isChooseState;

    public GridViewAdapter(List<DayPictureBean> mLists, Context context,
                           int layoutId, int layoutWidth, boolean state) {
        super(mLists, context, layoutId);
        this.mContext = context;
        this.mWidth = layoutWidth;
        this.isChooseState = state;
        this.dayPictureList = mLists;
    }

    /**
     * 设置选择状态
     *
     * @param chooseState
     */
    public void setChooseState(boolean chooseState) {
        // Only stores the flag; cells already bound keep their look until convert runs for them
        // again.
        this.isChooseState = chooseState;
    }

    @Override
    public void convert(final BaseViewHolder holder, final DayPictureBean data,
                        final int postion) {
        // The listener is reattached on every bind so that it captures this cell's data and
        // position.
        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hanlerItemViewOnClickListener(holder, data, postion);
            }
        });

        // 设置图片宽高,保持宽高一样
        holder.setItemLayoutParams(mWidth, mWidth);

        // 显示图片
        holder.setImageByUrl(R.id.gridView_picture, new BaseViewHolder.HolderImageLoader(
                data.getThumbnailUrl()) {
            @Override
            public void displayImage(Context context, ImageView view, String path) {
                GlideUtil.showImage(mContext, path, view);
            }
        });

        // 显示点击的状态
        if (isChooseState) {
            holder.setViewVisibility(R.id.gridView_choose, View.VISIBLE);
            if (data.isSelected()) {
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_choose);
            } else {
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_normal);
            }
        } else {
            holder.setViewVisibility(R.id.gridView_choose, View.GONE);
        }
    }

    // 处理Item的点击事件
    private void hanlerItemViewOnClickListener(BaseViewHolder holder,
                                               DayPictureBean pictureBean, int position) {
        if (isChooseState) {
            // 把已经点中的从选中列表中移除，状态更新为未点中
            if (pictureBean.isSelected()) {
                // Clears the flag, the mark and the shared list entry together so that the three
                // stay in step.
                pictureBean.setSelected(false);
                holder.setBackgroundResource(R.id.gridView_choose,
                        R.drawable.icon_gridview_item_normal);
                BabyPictureActivity.removeFromSelectList(pictureBean);
            } else {
                // Allows up to nine selections: with eight selected, a tap adds a ninth; with nine
                // selected, it shows the limit toast and changes nothing.
                if (BabyPictureActivity.getSelectListSize() < 9) {
                    pictureBean.setSelected(true);
                    holder.setBackgroundResource(R.id.gridView_choose,
                            R.drawable.icon_gridview_item_choose);
                    BabyPictureActivity.addSelectPicture(pictureBean);
                } else {
                    Toast.makeText(mContext, R.string.baby_picture_select_limit,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, BabySinglePictureActivity.class);
            // The cast requires the adapter's list to be an ArrayList; the whole list is passed so
            // the detail pager can swipe through every picture.
            intent.putExtra("dayPictureList", (ArrayList<DayPictureBean>) dayPictureList);
            // Request code DELETE_CODE matches the result code the detail screen sets after a delete.
            // mContext must be a FragmentActivity for the cast below.
            intent.putExtra("position", position);
            ((FragmentActivity) mContext).startActivityForResult(intent, BabyPictureActivity.DELETE_CODE);
        }
    }
}
