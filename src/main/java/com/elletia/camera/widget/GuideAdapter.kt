/*
 * Feeds a ViewPager with pages built on demand, one per listener in the list, in list order.
 * instantiateItem asks the listener at that index to create the view, lets it set the view up,
 * attaches it and returns the view itself as the page key. destroyItem tells the same listener
 * before detaching the view. Since getItemPosition always returns POSITION_NONE, a data-set change
 * rebuilds every page.
 */
package com.elletia.camera.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.elletia.library.util.Logger

class GuideAdapter(private val layouts: List<OnAdapterCreateViewListener>) : PagerAdapter() {

    /**
     * The adapter adds the returned view to the container itself, so onCreateView should return it
     * without a parent.
     */
    interface OnAdapterCreateViewListener {
        fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View
        fun onViewCreated(view: View) {}
        fun onDestroyView() {}
    }

    /**
     * Page keys are the views themselves, so identity is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun getItemPosition(obj: Any): Int {
        // 刷新所有view
        return POSITION_NONE
    }

    override fun getCount(): Int = layouts.size

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        Logger.d("GuideAdapter", "instantiateItem: position = $position")
        val listener = layouts[position]
        val inflater = LayoutInflater.from(container.context)
        val view = listener.onCreateView(inflater, container)
        listener.onViewCreated(view)
        // Inserted at index 0; the pager arranges pages itself.
        container.addView(view, 0)
        return view
    }

    /**
     * The listener hears onDestroyView before its view is detached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        Logger.d("GuideAdapter", "destroyItem: position = $position")
        layouts[position].onDestroyView()
        container.removeView(obj as View)
    }
}
