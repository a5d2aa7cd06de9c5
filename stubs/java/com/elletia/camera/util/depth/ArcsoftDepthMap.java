// Stand-in for the Arcsoft depth-map helper of the camera vendor (an SDK that is not served): the
// HAL's depth block is kept as the depth map, and the XMP header that tells a reader where the
// blocks appended after the JPEG lie is written here.
package com.elletia.camera.util.depth;

import java.nio.charset.StandardCharsets;

public class ArcsoftDepthMap {

    private final byte[] depthData;

    public ArcsoftDepthMap(byte[] depthData) {
        this.depthData = depthData;
    }

    public byte[] getDepthMapData() {
        return depthData;
    }

    /**
     * The JPEG with an XMP segment (APP1) right after its start marker. It names the lengths of the
     * beauty, raw and depth blocks that the caller appends after the JPEG, and their total.
     */
    public byte[] writeXMP(int version, byte[] jpeg, int rawLength, int depthLength, int beautyLength, int totalLength) {
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) {
            throw new IllegalArgumentException("Not a JPEG");
        }
        String xmp = "http://ns.adobe.com/xap/1.0/\0"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:DepthMap=\"http://ns.elletia.com/camera/depthmap/\""
                + " DepthMap:Version=\"" + version + "\""
                + " DepthMap:BeautyLength=\"" + beautyLength + "\""
                + " DepthMap:RawLength=\"" + rawLength + "\""
                + " DepthMap:DepthLength=\"" + depthLength + "\""
                + " DepthMap:TotalLength=\"" + totalLength + "\"/>"
                + "</rdf:RDF></x:xmpmeta>";
        byte[] payload = xmp.getBytes(StandardCharsets.UTF_8);
        // The segment length counts its own two bytes.
        int segmentLength = payload.length + 2;
        byte[] out = new byte[jpeg.length + 2 + segmentLength];
        out[0] = jpeg[0];
        out[1] = jpeg[1];
        out[2] = (byte) 0xFF;
        out[3] = (byte) 0xE1;
        out[4] = (byte) (segmentLength >> 8);
        out[5] = (byte) segmentLength;
        System.arraycopy(payload, 0, out, 6, payload.length);
        System.arraycopy(jpeg, 2, out, 6 + payload.length, jpeg.length - 2);
        return out;
    }
}
