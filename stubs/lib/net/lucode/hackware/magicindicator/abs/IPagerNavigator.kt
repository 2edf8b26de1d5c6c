// Working replacement for MagicIndicator (not served): what a MagicIndicator drives.
package net.lucode.hackware.magicindicator.abs

interface IPagerNavigator {
    fun onAttachToMagicIndicator()
    fun onPageSelected(position: Int, smooth: Boolean)
    fun notifyDataSetChanged()
}
