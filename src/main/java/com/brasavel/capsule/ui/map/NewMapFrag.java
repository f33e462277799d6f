package com.brasavel.capsule.ui.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainContentFrag;

/**
 * A map (BaiduMapView) with a cover image over it. The cover shows a still of the map while
 * something is drawn above it (the holder popup of the main screen).
 * <p>
 * The two flags of newInstance: isMainPage is true for the small maps of the home tab, whose
 * taps go to the MapOnClickListener (full-screen maps keep their taps). showHolderPosition is
 * true when the map follows the holder: it starts on the holder's last stored position and shows
 * "locating" until a fresh one comes. A map made with a fixed position (a message) has it false.
 */
public class NewMapFrag extends Fragment implements MainContentFrag.IRefresh {

    private static final String ARG_HOLDER = "current_holder";
    private static final String ARG_USER = "current_user";
    private static final String ARG_MAIN_PAGE = "is_main_page";
    private static final String ARG_SHOW_HOLDER_POSITION = "show_holder_position";
    private static final String ARG_POSITION = "position";

    private HolderBean mHolder;
    private boolean isMainPage;
    private boolean showHolderPosition;
    private HolderPositionDto mPosition;
    private boolean mLocating;
    private boolean mPaused = false;
    private int mMapVisibility = View.VISIBLE;
    private int mCoverVisibility = View.GONE;
    private BaiduMapView.MapOnClickListener mMapOnClickListener;

    private BaiduMapView mMapView;
    private ImageView mCoverView;

    /**
     * The position object is kept as it is, so later changes to its fields (such as an address
     * found afterwards) are the ones the map shows.
     */
    public static NewMapFrag newInstance(HolderBean holder, User user, boolean isMainPage,
            boolean showHolderPosition, HolderPositionDto position) {
        NewMapFrag fragment = new NewMapFrag();
        Bundle args = new Bundle();
        args.putSerializable(ARG_HOLDER, holder);
        args.putSerializable(ARG_USER, user);
        args.putBoolean(ARG_MAIN_PAGE, isMainPage);
        args.putBoolean(ARG_SHOW_HOLDER_POSITION, showHolderPosition);
        args.putSerializable(ARG_POSITION, position);
        fragment.setArguments(args);
        fragment.mHolder = holder;
        fragment.isMainPage = isMainPage;
        fragment.showHolderPosition = showHolderPosition;
        fragment.mPosition = position;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Rebuilt by the system: only the arguments survive.
            Bundle args = getArguments();
            mHolder = (HolderBean) args.getSerializable(ARG_HOLDER);
            isMainPage = args.getBoolean(ARG_MAIN_PAGE);
            showHolderPosition = args.getBoolean(ARG_SHOW_HOLDER_POSITION);
            mPosition = (HolderPositionDto) args.getSerializable(ARG_POSITION);
        }
        if (showHolderPosition && mPosition == null) {
            loadHolderPosition();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_new_map, container, false);
        mMapView = (BaiduMapView) root.findViewById(R.id.new_map_view);
        mCoverView = (ImageView) root.findViewById(R.id.new_map_cover);
        mMapView.setHolder(mHolder);
        mMapView.setPosition(mPosition);
        mMapView.setLocating(mLocating);
        mMapView.setVisibility(mMapVisibility);
        mCoverView.setVisibility(mCoverVisibility);
        if (mPaused) {
            mMapView.onPause();
        }
        mMapView.setMapOnClickListener(new BaiduMapView.MapOnClickListener() {
            @Override
            public void onMapClick() {
                if (isMainPage && mMapOnClickListener != null) {
                    mMapOnClickListener.onMapClick();
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
        mCoverView = null;
    }

    /**
     * The holder's last stored position, with "locating" shown until a fresh one arrives.
     */
    private void loadHolderPosition() {
        if (mHolder != null && getActivity() != null) {
            mPosition = DBAdapter.getLastPosition(getActivity(), mHolder.getHolderId());
        } else {
            mPosition = null;
        }
        mLocating = mHolder != null;
    }

    @Override
    public void refreshPosition(HolderPositionDto currentPosition) {
        mPosition = currentPosition;
        mLocating = false;
        if (mMapView != null) {
            mMapView.setPosition(mPosition);
            mMapView.setLocating(false);
        }
    }

    @Override
    public void refreshHolderInfo(HolderBean holderBean) {
        mHolder = holderBean;
        if (showHolderPosition) {
            loadHolderPosition();
        }
        if (mMapView != null) {
            mMapView.setHolder(mHolder);
            mMapView.setPosition(mPosition);
            mMapView.setLocating(mLocating);
        }
    }

    /**
     * Ends the "locating" state.
     */
    public void stopLocAnimation() {
        mLocating = false;
        if (mMapView != null) {
            mMapView.setLocating(false);
        }
    }

    /**
     * A hidden map is paused; it draws what changed meanwhile when shown again.
     */
    public void setViewVisibleHint(boolean visible) {
        mPaused = !visible;
        if (mMapView != null) {
            if (visible) {
                mMapView.onResume();
            } else {
                mMapView.onPause();
            }
        }
    }

    public void setMapViewVisibility(int visibility) {
        mMapVisibility = visibility;
        if (mMapView != null) {
            mMapView.setVisibility(visibility);
        }
    }

    public void setCoverViewVisibility(int visibility) {
        mCoverVisibility = visibility;
        if (mCoverView != null) {
            mCoverView.setVisibility(visibility);
        }
    }

    /**
     * Takes a still of the map and puts it in the cover, which then stands in for the live map
     * until setMapViewVisibility(VISIBLE) and setCoverViewVisibility(GONE) bring it back. The
     * still is handed to the callback as well.
     */
    public void snapshot(final MapInterface.SnapshotCallback callback) {
        if (mMapView == null) {
            return;
        }
        mMapView.snapshot(new MapInterface.SnapshotCallback() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                if (mCoverView != null) {
                    mCoverView.setImageBitmap(bitmap);
                    setCoverViewVisibility(View.VISIBLE);
                    setMapViewVisibility(View.INVISIBLE);
                }
                if (callback != null) {
                    callback.onSnapshot(bitmap);
                }
            }
        });
    }

    public void setMapOnClickListener(BaiduMapView.MapOnClickListener listener) {
        mMapOnClickListener = listener;
    }
}
