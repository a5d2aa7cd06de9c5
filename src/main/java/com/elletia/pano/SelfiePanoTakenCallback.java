/*
 * Has the same x, y and orientation shape as PanoCallback, but no PanoRenderer setter accepts it.
 */
package com.elletia.pano;

public interface SelfiePanoTakenCallback {

    void onPictureTaken(int x,int y, int orientation);
}
