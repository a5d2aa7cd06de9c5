/*
 * Describes one selectable beauty item: its ids, a name resource, normal and checked icons, the
 * value restored by a one-tap clear, a helper weighting value and optional child items.
 */
package com.elletia.camera.type

interface IBeautyModelData {
    val modelId: String

    val modelNameId: Int

    val typeId: String

    val drawableNormalId: Int //没有选中状态下的图标

    val drawableChecked: Int //被选中状态下的图标

    val cleanValue: Int //一键清除时，应该回到该项模型的初始数值

    val assistValue: Int //辅助值，用于磨皮美型时，有的项复用强度的情况，不同模型可能需要在不同的值的基础上加权

    val displayValueDistance: Int //(-) right - left (+)

    val childModeData: ArrayList<IBeautyModelData>? //如果存在子模式，需要进行解析

}
