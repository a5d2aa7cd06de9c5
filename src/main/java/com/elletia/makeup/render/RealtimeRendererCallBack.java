/*
 * Forwards a renderer-ready event, made of an object and a flag, to at most one listener; the
 * private arRendererReady has no caller in this class, and it drops the event while no listener is
 * set.
 */
package com.elletia.makeup.render;

public class RealtimeRendererCallBack
{
    private ListenerArReadyCallBack mArReadyCallback;

    public RealtimeRendererCallBack()
    {
    }

    public void setListenerRendererCallBack(ListenerArReadyCallBack callback)
    {
        this.mArReadyCallback = callback;
    }

    private void arRendererReady(Object state, boolean flag)
    {
        if (mArReadyCallback != null)
        {
            mArReadyCallback.arRendererReadyCallback(state, flag);
        }
    }

    public interface ListenerArReadyCallBack
    {
        public void arRendererReadyCallback(Object state, boolean flag);
    }
}
