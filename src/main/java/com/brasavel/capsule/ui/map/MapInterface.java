package com.brasavel.capsule.ui.map;

import android.graphics.Bitmap;

/**
 * What the app asks of a map view: a reverse geocode and a still image of the map.
 */
public interface MapInterface {

    /**
     * Looks up the address of a coordinate. The callback hears the start at once and the result
     * later on the main thread.
     */
    void getAddressAsync(double lat, double lng, AddressCallback callback);

    /**
     * Hands a Bitmap of the map as it is shown now to the callback.
     */
    void snapshot(SnapshotCallback callback);

    interface AddressCallback {
        void onGetAddressStart(double lat, double lon);

        /**
         * success is false when no address was found; address is then null.
         */
        void onGetAddress(double lat, double lon, boolean success, String address);
    }

    interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }
}
