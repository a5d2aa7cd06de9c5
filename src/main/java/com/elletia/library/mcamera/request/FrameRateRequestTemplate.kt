package com.elletia.library.mcamera.request

/** The frame rate template under the name the photo modes import. */
typealias FrameRateRequestTemplate = com.elletia.library.mcamera.preview.FrameRateTemplate
