package com.brasavel.capsule.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.utils.StringUtil;

import java.io.IOException;
import java.util.List;

/**
 * STAND-IN for the map view. The map renderer is not rebuilt in this project: this view is a
 * blank map area that shows the holder's marker with its name, and the position's address (or its
 * coordinates), time and location mode. Reverse geocoding goes through Android's Geocoder.
 */
public class BaiduMapView extends FrameLayout implements MapInterface {

    /**
     * Hears a tap on the map.
     */
    public interface MapOnClickListener {
        void onMapClick();
    }

    private ImageView mMarker;
    private TextView mMarkerName;
    private TextView mStateText;
    private TextView mInfoText;

    private HolderBean mHolder;
    private HolderPositionDto mPosition;
    private boolean mLocating = false;
    /**
     * While paused, changes are kept and drawn on resume.
     */
    private boolean mPaused = false;
    private MapOnClickListener mMapOnClickListener;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BaiduMapView(Context context) {
        this(context, null);
    }

    public BaiduMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE9E5DC);
        inflate(context, R.layout.view_map_standin, this);
        mMarker = (ImageView) findViewById(R.id.map_standin_marker);
        mMarkerName = (TextView) findViewById(R.id.map_standin_name);
        mStateText = (TextView) findViewById(R.id.map_standin_state);
        mInfoText = (TextView) findViewById(R.id.map_standin_info);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMapOnClickListener != null) {
                    mMapOnClickListener.onMapClick();
                }
            }
        });
        refreshViews();
    }

    public void setMapOnClickListener(MapOnClickListener listener) {
        mMapOnClickListener = listener;
    }

    public void setHolder(HolderBean holder) {
        mHolder = holder;
        refreshViews();
    }

    /**
     * The object is kept, not copied, so later changes to its fields show on the next refresh.
     */
    public void setPosition(HolderPositionDto position) {
        mPosition = position;
        refreshViews();
    }

    public void setLocating(boolean locating) {
        mLocating = locating;
        refreshViews();
    }

    public void onResume() {
        mPaused = false;
        refreshViews();
    }

    public void onPause() {
        mPaused = true;
    }

    private void refreshViews() {
        if (mPaused) {
            return;
        }
        // The marker stands at the centre, where the map is centred on the position.
        if (mPosition != null) {
            mMarker.setVisibility(View.VISIBLE);
            mMarkerName.setVisibility(View.VISIBLE);
            if (mHolder != null) {
                mHolder.showHeadOnImageView(getContext(), mMarker);
                mMarkerName.setText(mHolder.getHolderName());
            } else {
                mMarker.setImageResource(R.drawable.avatar_2_def);
                mMarkerName.setText("");
            }
            mInfoText.setVisibility(View.VISIBLE);
            mInfoText.setText(getPositionText(mPosition));
        } else {
            mMarker.setVisibility(View.GONE);
            mMarkerName.setVisibility(View.GONE);
            mInfoText.setVisibility(View.GONE);
        }
        if (mLocating) {
            mStateText.setVisibility(View.VISIBLE);
            mStateText.setText(R.string.map_locating);
        } else if (mPosition == null) {
            mStateText.setVisibility(View.VISIBLE);
            mStateText.setText(R.string.map_no_position);
        } else {
            mStateText.setVisibility(View.GONE);
        }
    }

    /**
     * Address (or coordinates when it is empty), time and location mode, one per line.
     */
    private String getPositionText(HolderPositionDto position) {
        StringBuilder text = new StringBuilder();
        if (!StringUtil.isEmpty(position.getAddress())) {
            text.append(position.getAddress());
        } else {
            text.append(getContext().getString(R.string.map_coordinates,
                    position.getLatitude(), position.getLongitude()));
        }
        if (!StringUtil.isEmpty(position.getDate())) {
            text.append('\n').append(position.getDate());
        }
        // "1" is a cell-tower (LBS) fix, anything else satellite.
        text.append('\n').append(getContext().getString("1".equals(position.getLocationMode())
                ? R.string.map_mode_lbs : R.string.map_mode_gps));
        return text.toString();
    }

    /**
     * The bitmap is drawn at once. A view without a size has nothing to show, and the callback is
     * not called.
     */
    @Override
    public void snapshot(SnapshotCallback callback) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        callback.onSnapshot(bitmap);
    }

    /**
     * The Geocoder runs on a worker thread; its answer comes back on the main thread. No address
     * (no geocoder, no network, nothing found or a coordinate out of range) is a failure.
     */
    @Override
    public void getAddressAsync(final double lat, final double lng, final AddressCallback callback) {
        callback.onGetAddressStart(lat, lng);
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> list = new Geocoder(context).getFromLocation(lat, lng, 1);
                        if (list != null && !list.isEmpty()) {
                            address = toText(list.get(0));
                        }
                    } catch (IOException e) {
                        address = null;
                    } catch (IllegalArgumentException e) {
                        address = null;
                    }
                }
                final String result = address;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGetAddress(lat, lng, !StringUtil.isEmpty(result), result);
                    }
                });
            }
        }).start();
    }

    private static String toText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }
}
