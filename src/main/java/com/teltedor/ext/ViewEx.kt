/*
 * Independent UI helpers that share no state. They cover toolbar setup (the menu variant builds on
 * initToolbar), blocking touches, tinting, grid spacing, HTML with callback links, and a
 * MagicIndicator tab bar that reports the selected index.
 */
package com.teltedor.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MenuItem
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.R
import com.teltedor.widget.MyLinePagerIndicator
import com.teltedor.widget.ScaleTransitionPagerTitleView
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

/**
 * By default the toolbar gets a white background, the back icon and a dark grey title, and a
 * navigation click runs the activity's back press.
 */
fun Toolbar.initToolbar(
    activity: AppCompatActivity,
    title: String,
    @ColorRes bgColor: Int = android.R.color.white,
    @DrawableRes navIcon: Int = R.mipmap.ic_back,
    @ColorInt titleColor: Int = Color.parseColor("#333333"),
    backAction: () -> Unit = { activity.onBackPressed() }
) {
    this.title = title
    setTitleTextColor(titleColor)
    // bgColor is a resource id resolved through the activity, while titleColor must already be a
    // color int.
    setBackgroundColor(ContextCompat.getColor(activity, bgColor))
    setNavigationIcon(navIcon)
    setNavigationOnClickListener { backAction() }
}

/** A toolbar with one text menu item on the right. */
fun Toolbar.initMenuToolbar(activity: AppCompatActivity, title: String, menuTitle: String, onMenuClick: () -> Unit) {
    // All of initToolbar's defaults are used here, so this variant can't change the colors, the
    // icon or the back action.
    initToolbar(activity, title)
    // Clearing first keeps repeated calls from stacking extra items.
    menu.clear()
    menu.add(menuTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    // Any item click runs onMenuClick, and after the clear only one item exists. Returning true
    // marks the click as handled.
    setOnMenuItemClickListener {
        onMenuClick()
        true
    }
}

/**
 * A plain-function form under a distinct JVM name, so Java callers can pass the toolbar as an
 * argument.
 */
@JvmName("initMenuToolbarOf")
fun initMenuToolbar(toolbar: Toolbar, activity: AppCompatActivity, title: String, menuTitle: String, onMenuClick: () -> Unit) =
    toolbar.initMenuToolbar(activity, title, menuTitle, onMenuClick)

/** Keeps touches from passing through to the views (the map) below. */
@SuppressLint("ClickableViewAccessibility")
fun View.forbidTouch() = setOnTouchListener { _, _ -> true }

/**
 * Only opens the system location settings; nothing is read back when the user returns.
 */
fun Activity.openGPSSettings() = startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

/**
 * mutate() gives this drawable its own state, so the tint doesn't spread to other drawables loaded
 * from the same resource.
 */
fun Drawable.tint(@ColorInt color: Int) = DrawableCompat.setTint(mutate(), color)

/** Spacing between grid items: [h] across, [v] down. */
fun RecyclerView.setSpacing(h: Int, v: Int) = addItemDecoration(object : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Each side gets half the gap, so two neighbouring items add up to the full gap. For
        // example, h = 20 gives 10 on each side and 20 between items, but only 10 at the list's
        // outer edges.
        outRect.set(h / 2, v / 2, h / 2, v / 2)
    }
})

/** Html text whose links call [onLink] with their address. */
fun String.getClickableHtml(onLink: (String) -> Unit): CharSequence {
    // Html.fromHtml turns the markup into spans; each <a> tag becomes a URLSpan.
    val text = SpannableStringBuilder(Html.fromHtml(this))
    // Each URLSpan is removed and replaced over the same range, so the default link action no
    // longer runs and onLink receives the raw href instead.
    text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        text.removeSpan(span)
        // Flag 0 sets no explicit inclusive or exclusive span mode.
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onLink(span.url)
        }, start, end, 0)
    }
    return text
}

/** Tabs with [titles]; [onSelect] gets the chosen index, first 0. */
fun MagicIndicator.createNavigator(titles: List<String>, onSelect: (Int) -> Unit) {
    // The helper moves the indicator's highlight to the selected tab, which is kept apart from the
    // caller's page switching.
    val helper = FragmentContainerHelper(this)
    navigator = CommonNavigator(context).apply {
        adapter = object : CommonNavigatorAdapter() {
            // titles is held by reference, so its size and entries are read each time the
            // navigator asks.
            override fun getCount() = titles.size

            override fun getTitleView(context: Context, index: Int): IPagerTitleView =
                ScaleTransitionPagerTitleView(context, 0.7f).apply {
                    setText(titles[index])
                    textSize = 15f
                    normalColor = Color.parseColor("#666666")
                    selectedColor = Color.parseColor("#000000")
                    // A tab click updates the indicator first, then tells the caller the index.
                    setOnClickListener {
                        helper.handlePageSelected(index)
                        onSelect(index)
                    }
                }

            override fun getIndicator(context: Context): IPagerIndicator = MyLinePagerIndicator(context)
        }
    }
    // onSelect(0) fires once during setup with no click, so the caller shows the first page. This
    // happens even when titles is empty.
    onSelect(0)
}
