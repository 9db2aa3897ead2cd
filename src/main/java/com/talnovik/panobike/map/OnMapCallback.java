/*
 * Callbacks from a map to its host: a map tap and a finished snapshot bitmap.
 */
package com.talnovik.panobike.map;

import android.graphics.Bitmap;

public interface OnMapCallback {
    public void onMapClick();
    public void onSnapshotReady(Bitmap bmpSnap);
}
