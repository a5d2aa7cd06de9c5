/*
 * Receives picture bytes; PanoRenderer.setPanoCaptureCallback accepts an implementation.
 */
package com.elletia.pano;

public interface PanoTakenCallback {

    void onPictureTaken(byte[] data);
}
