// Working replacement for MagicIndicator (net.lucode.hackware.magicindicator, not served): the host view of a
// tab navigator, and the helper that selects a tab.
package net.lucode.hackware.magicindicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import net.lucode.hackware.magicindicator.abs.IPagerNavigator

class MagicIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var navigator: IPagerNavigator? = null
        set(value) {
            if (field === value) return
            // The old navigator gets no detach call here. The library calls
            // onDetachFromMagicIndicator on it first.
            removeAllViews()
            field = value
            if (value is View) addView(value, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            value?.onAttachToMagicIndicator()
        }

    fun onPageSelected(position: Int, smooth: Boolean) {
        navigator?.onPageSelected(position, smooth)
    }
}

class FragmentContainerHelper(private val magicIndicator: MagicIndicator) {
    fun handlePageSelected(selectedIndex: Int) = handlePageSelected(selectedIndex, true)

    fun handlePageSelected(selectedIndex: Int, smooth: Boolean) = magicIndicator.onPageSelected(selectedIndex, smooth)
}
