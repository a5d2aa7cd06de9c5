/*
 * Handles a tap on an entry in the selector's current mode list. A tap on the "Clear" entry only
 * opens a confirmation dialog. Any other entry is recorded as the selected mode and then pushed to
 * the adapter, the seek bar and the callbacks. The listener reads and writes the selector's shared
 * state directly: currentModeList, currentType, currentMode, the two cached clear dialogs and
 * isFaceChanged. Child modes of the FEATURE parent go to beautyFaceTypeAction, and every other
 * mode goes to beautyEventCallback.
 */
package com.elletia.camera.widget

import android.view.View
import com.ralvilia.cam.R
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.widget.CameraBeautySelector.BeautyChildMode
import com.elletia.camera.widget.CameraBeautySelector.BeautyMode
import com.elletia.library.util.Logger

class CameraBeautySelectorModeListener(
    private val selector: CameraBeautySelector
) : CameraBeautySelector.OnModeSelectListener {

    override fun onModeSelect(itemView: View, modePosition: Int, extra: Int) {
        val selector = selector
        // modePosition must index currentModeList and that entry must be a BeautyMode, otherwise
        // this cast throws before anything else runs.
        val modelId = (selector.currentModeList[modePosition] as BeautyMode).modelId
        Logger.d("CameraBeautySelector", "ModeListModeAdapter onModeSelect:$modelId")
        // The "Clear" entry asks for confirmation instead of being selected
        if (modelId == "Clear") {
            // The FACE type gets the face clear message; every other type gets the body clear
            // message and its own dialog.
            when (selector.currentType.typeId) {
                PhotoBeautyType.FACE.typeId -> {
                    // Each dialog is built on the first tap and cached on the selector, so later
                    // taps reuse it.
                    if (selector.beautyClearHintDialog == null) {
                        var cleanActionMessageTips =
                            selector.resources.getString(R.string.photo_beauty_clear_message)
                        selector.beautyClearHintDialog = selector.createCleanAlertDialog(
                            cleanActionMessageTips
                        )
                    }
                    selector.beautyClearHintDialog?.show()
                }
                else -> {
                    if (selector.bodyClearHintDialog == null) {
                        var cleanActionMessageTips =
                            selector.resources.getString(R.string.photo_beauty_body_clear_message)
                        selector.bodyClearHintDialog = selector.createCleanAlertDialog(
                            cleanActionMessageTips
                        )
                    }
                    selector.bodyClearHintDialog?.show()
                }
            }
            return
        }
        val currentMode = selector.currentModeList[modePosition] as BeautyMode
        // A child first records itself as its parent's selected child, whether or not it becomes
        // the selector's current mode below.
        val isChildMode = currentMode is BeautyChildMode
        (currentMode as? BeautyChildMode)?.parentMode?.selectChildModeId =
            currentMode.modelId
        // A child becomes currentMode only when its parent has isAloneMode false; a null parent
        // makes the comparison false, so currentMode then stays unchanged.
        if (!isChildMode || (currentMode as? BeautyChildMode)?.parentMode?.isAloneMode == false) {
            selector.currentMode = selector.currentModeList[modePosition] as BeautyMode
            selector.currentType.selectChildModeId = selector.currentMode.modelId
        }
        // FEATURE children flag a face change and hand the whole mode list to setFaceType; unlike
        // the other branch, they leave the seek bar untouched.
        if (isChildMode && (currentMode as? BeautyChildMode)?.parentMode?.modelId == PhotoBeautyFaceModel.FEATURE.modelId) {
            selector.isFaceChanged = true
            selector.beautyFaceTypeAction?.setFaceType(
                currentMode,
                selector.currentModeList
            )
            selector.modeListModeAdapter.notifyDataSetChanged()
        } else {
            selector.beautyEventCallback?.onBeautyModeSelect(
                currentMode,
                modePosition
            )
            selector.modeListModeAdapter.notifyDataSetChanged()
            selector.beautyModeSeekBar.progress = currentMode.currentValue
            selector.updateSeekBar(currentMode)
        }
        // Visibility is applied in a posted runnable, so it runs after this method returns.
        selector.post {
            selector.seekBarContainer.visibility =
                if (currentMode.isBarShow) View.VISIBLE else View.GONE
        }
        // This logs selector.currentMode, which for an alone-mode child is still the previously
        // selected mode.
        Logger.d(
            "CameraBeautySelector",
            "onModeClick currentMode:" + selector.currentMode.modeName
        )
    }
}
