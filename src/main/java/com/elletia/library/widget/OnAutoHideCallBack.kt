/*
 * Callback that the auto-hide layouts call once their idle timeout has passed.
 */
package com.elletia.library.widget

/**
 * 自动隐藏回调
 */
interface OnAutoHideCallBack {
    fun autoHide()

    companion object
}
