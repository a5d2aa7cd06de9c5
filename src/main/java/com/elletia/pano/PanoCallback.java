/*
 * Receives x, y and orientation values; PanoRenderer.setPanoCallback accepts an implementation.
 */
package com.elletia.pano;

public interface PanoCallback {

    void onProcessed(int x,int y,int orientation);
}
