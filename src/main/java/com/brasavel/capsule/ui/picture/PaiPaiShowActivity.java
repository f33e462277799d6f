/*
 * Shows the Paipai pictures the server returns for the signed-in user in a grid, each as an image
 * with its description. The list is fetched in onCreate and again whenever the delete broadcast
 * arrives; SWHttpApi delivers the reply to onApiResult, which hands it to showList. showList
 * refills pictureList, the one list that both the adapter and the tap handler read, so each reply
 * swaps the whole list rather than adding to it. Tapping a cell opens the single-picture screen
 * with the full list and the tapped index.
 */
package com.brasavel.capsule.ui.picture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍拍: the pictures shared to Paipai for the user, newest first as the server lists them. A tap
 * opens CenterSinglePictureActivity, whose deletes come back as the shortened list.
 */
public class PaiPaiShowActivity extends BaseActivity {

    /**
     * Request code of the single-picture screen; onActivityResult tests only the result code, not
     * this value.
     */
    private static final int REQUEST_SHOW = 1;

    @ViewInject(R.id.gv_paipai)
    private GridView gvPaipai;
    @ViewInject(R.id.tv_paipai_empty)
    private TextView tvEmpty;

    /**
     * Read by the adapter and the tap handler, so its order is the grid's order; it is cleared and
     * refilled in place and never replaced, so the adapter always reads the current list.
     */
    private ArrayList<BabyZonePictureBean> pictureList = new ArrayList<BabyZonePictureBean>();
    private PictureAdapter adapter;

    // CenterSinglePictureActivity sends it on every delete; the list is asked for again.
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_paipai_show, R.string.baby_pic_show, true);
        ViewUtils.inject(this);
        adapter = new PictureAdapter();
        gvPaipai.setAdapter(adapter);
        gvPaipai.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PaiPaiShowActivity.this, CenterSinglePictureActivity.class);
                // The whole list goes along with the tapped index, so the viewer gets every
                // picture plus which one was tapped.
                intent.putExtra("pictureList", pictureList);
                intent.putExtra("position", position);
                startActivityForResult(intent, REQUEST_SHOW);
            }
        });
        // Registered before the first load and removed in onDestroy, so deletes are heard for the
        // whole life of the screen.
        registerReceiver(deleteReceiver, new IntentFilter("delete_paipai_frist"));
        loadList();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(deleteReceiver);
        super.onDestroy();
    }

    private void loadList() {
        SWHttpApi.getPaipaiList(this, App.getUser(this).getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only DELETE_CODE with data counts; a plain back press leaves the grid as it was.
        if (resultCode == BabyPictureActivity.DELETE_CODE && data != null) {
            showList((List<BabyZonePictureBean>) data
                    .getSerializableExtra(CenterSinglePictureActivity.DEL_LIST));
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result,
            Object tag) {
        if (apiEnum == ApiEnum.GET_PAIPAI_LIST) {
            if (success) {
                // The reply object is cast unchecked; a null list empties the grid and shows the
                // empty text.
                showList((List<BabyZonePictureBean>) result.getObject());
            } else {
                ToastUtil.show(this, R.string.unknown_network_error);
            }
        }
    }

    private void showList(List<BabyZonePictureBean> list) {
        pictureList.clear();
        if (list != null) {
            pictureList.addAll(list);
        }
        adapter.notifyDataSetChanged();
        // The empty text shows only when no pictures remain, for example after the last one is
        // deleted.
        tvEmpty.setVisibility(pictureList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pictureList.size();
        }

        @Override
        public BabyZonePictureBean getItem(int position) {
            return pictureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cell is inflated once and then reused; the image and text are set on every call so
            // a reused cell shows its new picture.
            if (convertView == null) {
                convertView = LayoutInflater.from(PaiPaiShowActivity.this).inflate(
                        R.layout.listitem_paipai_show, parent, false);
            }
            BabyZonePictureBean bean = getItem(position);
            GlideUtil.showImage(PaiPaiShowActivity.this, bean.getUrl(),
                    (ImageView) convertView.findViewById(R.id.iv_paipai_picture));
            ((TextView) convertView.findViewById(R.id.tv_paipai_desc)).setText(bean.getDesc());
            return convertView;
        }
    }
}
