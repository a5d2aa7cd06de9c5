/*
 * Hands panorama engine status callbacks over to the owner view's Handler so that the UI work runs
 * as posted tasks. Stop events (100, 105, 106) clear the Handler queue, post a task that ends
 * recording, and reset owner.detection to -1. Progress events (102) record msg1 in owner.detection
 * and schedule one delayed hint message, 102 or 103. Arrival events (104) read detection back to
 * resend that hint at once. The Handler queue and owner.detection are the state shared between
 * events.
 */
package com.elletia.camera.mode.photo.party.partyPanorama

import android.view.View
import com.elletia.library.util.Logger
import com.elletia.pano.PanoCallback

private const val TAG = "PartyPanoramaView"

/**
 * 全景回调实现类
 *
 * 接收全景拍摄的各种状态回调，并通过Handler分发以更新UI
 */
internal class PanoramaCallback(private val owner: PartyPanoramaView) : PanoCallback {
    /**
     * msgType selects the event; msg1 is read only for 102, 103 and 104 (logging), and msg2 is
     * only logged at the end.
     */
    override fun onProcessed(msgType: Int, msg1: Int, msg2: Int) {
            when (msgType) {
                100 -> {
                    Logger.d(TAG, "PartyPanoramaMode.PANO_STOPED")
                    // Clearing the whole queue first means no pending hint message or older post
                    // can run after the stop task posted next.
                    owner.mHandler.removeCallbacksAndMessages(null)

                    owner. mHandler.post {
                        // Shutter state is changed only if it is still recording;
                        // onStopPanoramaRecording runs either way.
                        if (owner.partyView?.shutterButton?.isRecording == true) {
                            //取消正在录制状态
                            owner.partyView?.shutterButton?.stopRecord()
                            owner.onShutterButtonStateChange(false)
                        }
                        //结束录制状态
                        owner.onStopPanoramaRecording()
                    }
                    // Set right away, before the posted task runs, so a later 104 sends neither
                    // 102 nor 103.
                    owner.detection = -1
                }

                105 -> {
                    Logger.d(TAG, "PartyPanoramaMode.PANO_STOPED_ERROR")
                    owner.mHandler.removeCallbacksAndMessages(null)

                    owner. mHandler.post {
                        val speedErrorHint = owner.panoramaSpeedErrorHint
                        val distanceHint = owner.panoramaDistanceHint
                        val stopErrorHint = owner.panoramaStopErrorHint

                        if (owner.partyView?.shutterButton?.isRecording == true) {
                            // Exactly one of the three hints ends up visible, and only when
                            // recording was still active.
                            stopErrorHint?.visibility = View.VISIBLE
                            distanceHint?.visibility = View.INVISIBLE
                            speedErrorHint?.visibility = View.INVISIBLE
                            owner.partyView?.shutterButton?.stopRecord()
                            owner.onShutterButtonStateChange(false)
                        }
                        owner.onStopPanoramaRecording()
                    }
                    // Queued after the queue was cleared, so it survives; it is delivered 2000 ms
                    // later.
                    owner.mHandler.sendEmptyMessageDelayed(107, 2000)
                    owner.detection = -1
                }

                106 -> {
                    Logger.d(TAG, "PartyPanoramaMode.PANO_STOPED_SPEED_ERROR")
                    owner.mHandler.removeCallbacksAndMessages(null)

                    owner. mHandler.post {
                        val speedErrorHint = owner.panoramaSpeedErrorHint
                        val distanceHint = owner.panoramaDistanceHint
                        val stopErrorHint = owner.panoramaStopErrorHint

                        if (owner.partyView?.shutterButton?.isRecording == true) {
                            // Same flow as 105 but shows the speed hint instead, and no delayed
                            // 107 is queued.
                            speedErrorHint?.visibility = View.VISIBLE
                            distanceHint?.visibility = View.INVISIBLE
                            stopErrorHint?.visibility = View.INVISIBLE
                            owner.partyView?.shutterButton?.stopRecord()
                            owner.onShutterButtonStateChange(false)
                        }
                        owner.onStopPanoramaRecording()
                    }
                    owner.detection = -1
                }

                101 -> {
                    owner. mHandler.post { owner.onStartPanoramaRecording() }
                }

                102 -> {
                    // 已有待处理的提示消息时忽略本次回调
                    if ((owner.mHandler.hasMessages(102) || owner.mHandler.hasMessages(103)
                            ) == true
                    ) {
                        // This early return also skips the final log line.
                        return
                    }
                    // Stored even when msg1 is neither 0 nor 1; then nothing is queued and a later
                    // 104 sends nothing.
                    owner.detection = msg1
                    if (msg1 == 0) {
                        owner. mHandler.sendEmptyMessageDelayed(102, 200)
                    } else if (msg1 == 1) {
                        owner. mHandler.sendEmptyMessageDelayed(103, 200)
                    }
                }

                // Unlike 102, this posts the alert directly with msg1, without the 200 ms delay.
                103 -> { owner.mHandler.post { owner.doDisposePanoramaAlert(msg1) }
                }

                104 -> { Logger.d(TAG, "onProcessed msgType:$msgType msg1:$msg1")
                    owner.mHandler.post {
                        owner.doPanoramaArrived()
                        // Pending delayed hints are replaced by an immediate one, so the hint
                        // refreshes without waiting 200 ms.
                        owner.mHandler.removeMessages(102)
                        owner.mHandler.removeMessages(103)
                        // Read when the posted task runs, so a stop event that arrived in between
                        // (detection -1) suppresses the hint.
                        if (owner.detection == 0) {
                            owner.mHandler.sendEmptyMessage(102)
                        } else if (owner.detection == 1) {
                            owner.mHandler.sendEmptyMessage(103)
                        }
                    }
                }
            }

            // Runs for every msgType, unknown ones included, except when the 102 branch returns
            // early.
            Logger.d(TAG, "onProcessed msgType:$msgType msg1:$msg1 msg2:$msg2")
    }

}
