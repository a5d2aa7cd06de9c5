/*
 * Message-style holder for a render callback: an int code, two int arguments and an object
 * payload.
 */
package com.elletia.feature.render;

public class RenderCallBackInfo {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    public static final int RENDER_CB_TYPE_BODY_TIPS = 0;
    public static final int RENDER_CB_TYPE_BODY_LENGTH = 1;
}
