/*
 * Describes a category of beauty items: its item list, id, name, selected icon and an optional
 * preselected item id.
 */
package com.elletia.camera.type

interface IBeautyTypeData {

    val modelArray: ArrayList<IBeautyModelData>

    val typeId: String

    val typeNameId: Int

    val drawableSelectedId: Int

    val defaultSelectModeId: String?

}
