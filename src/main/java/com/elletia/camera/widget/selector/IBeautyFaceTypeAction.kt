/*
 * Passes a beauty selector the selected BeautyMode together with the full list of modes for its
 * type.
 */
package com.elletia.camera.widget.selector

import com.elletia.camera.widget.CameraBeautySelector

interface IBeautyFaceTypeAction {
    /**设置类型 当前选中&&类型里面的所有值**/
    fun setFaceType( selectedMode: CameraBeautySelector.BeautyMode,mode:ArrayList<CameraBeautySelector.BeautyMode>)
}
