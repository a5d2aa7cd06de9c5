package com.elletia.camera.mode.photo.party.partyFlash

/**
 * 派对闪光模式下的拍摄状态
 * */
enum class PartyFlashCaptureState {
    /** 未启动拍摄 */
    NONE,
    /** 等待闪光触发 */
    WAITING_FOR_FLASH_FIRED,
    /** 第一帧拍摄开始 */
    FIRST_FRAME_START,
    /** 第一帧拍摄结束 */
    FIRST_FRAME_FINISH,
    /** 等待[摇一摇]触发拍摄 */
    WAITING_FOR_SHAKE,
    /** 监测到[摇一摇]后，拍摄开始前的准备 */
    SHAKE_PREPARE,
    /** [摇一摇]触发的拍摄开始 */
    SHAKE_START,
    /** 第二帧拍摄开始 */
    SECOND_FRAME_START,
    /** 第二帧拍摄结束 */
    SECOND_FRAME_FINISH,
    /** 拍摄完成 */
    CAPTURE_FINISH,
    /** 拍摄取消 */
    CAPTURE_CANCEL,
}
