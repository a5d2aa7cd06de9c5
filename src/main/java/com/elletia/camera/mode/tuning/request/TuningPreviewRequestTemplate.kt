/*
 * This preview template only delegates to the wrapped template and adds no keys of its own.
 */
package com.elletia.camera.mode.tuning.request

import com.elletia.library.mcamera.Request
import com.elletia.library.mcamera.RequestTemplate

class TuningPreviewRequestTemplate(requestTemplate: RequestTemplate) :
    RequestTemplate(requestTemplate) {

    /**
     * 配置预览模块信息
     */
    override fun onConfigTemplate(builder: Request.Builder) {
        super.onConfigTemplate(builder)

    }
}
