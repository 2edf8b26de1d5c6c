package com.teltedor.widget

import android.content.Context
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

/**
 * The tab indicator of the home bottom sheet: a line under the selected title (mode, sizes, colours and
 * interpolators are set by the caller).
 */
class MyLinePagerIndicator(context: Context) : LinePagerIndicator(context)
