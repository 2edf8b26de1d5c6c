/*
 * Lets the user pick goods types and a goods size, then returns both choices to the caller. The
 * incoming extras fill two lists: goodsTypes goes into a three-column grid, and goodsSize decides
 * which of the two size entries in a two-column grid is checked. Pressing the next button packs
 * the current adapter data into a result intent and closes the screen.
 */
package com.teltedor.ui.intercity

import android.os.Bundle
import android.text.method.LinkMovementMethod
import androidx.recyclerview.widget.GridLayoutManager
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.databinding.ActivityGoodsTypeBinding
import com.teltedor.ext.getClickableHtml
import com.teltedor.ext.initToolbar
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.model.domain.Remarks
import com.teltedor.ui.adapter.ConditionalRadioSelectorAdapter
import com.teltedor.ui.adapter.ConditionalSelectorAdapter
import com.teltedor.viewmodel.IntercityViewModel
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 跨城模式 - 物品类型
 */
class GoodsTypeActivity : AppActivity<ActivityGoodsTypeBinding, IntercityViewModel>() {

    private val goodsTypes by lazy {
        intent.getParcelableArrayListExtra<Remarks>("goodsTypes")
    }
    private val goodsSize by lazy {
        // If the caller passes no size, this falls back to 1, the small entry.
        intent.getIntExtra("goodsSize", 1)
    }

    private lateinit var adapterGoodsSize: ConditionalRadioSelectorAdapter
    private lateinit var adapterGoodsRemarks: ConditionalSelectorAdapter

    private val goodsSizeList = mutableListOf(
        Remarks("小件", true),
        Remarks("大件", false)
    )

    /**
     * 初始化
     */
    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(activity = this, title = "物品类型")
        binding.tvClause.movementMethod = LinkMovementMethod.getInstance()
        binding.tvClause.text = getString(R.string.delivery_agreement).getClickableHtml(ClauseClickAction)
        // Both flags are set here, so any value other than 1, such as 2 or 0, leaves only the
        // large entry checked.
        if (goodsSize == 1) {
            goodsSizeList[0].isChecked = true
            goodsSizeList[1].isChecked = false
        } else {
            goodsSizeList[0].isChecked = false
            goodsSizeList[1].isChecked = true
        }

        binding.rvGoods.layoutManager = GridLayoutManager(this, 3)
        binding.rvSize.layoutManager = GridLayoutManager(this, 2)

        adapterGoodsSize = ConditionalRadioSelectorAdapter(goodsSizeList)
        binding.rvSize.adapter = adapterGoodsSize

        adapterGoodsRemarks = ConditionalSelectorAdapter(goodsTypes)
        binding.rvGoods.adapter = adapterGoodsRemarks

        binding.btnNext.notFastWithAuthClick {
            // Uses the same encoding the screen received: 1 if the first entry is checked,
            // otherwise 2.
            val sizeType = if (adapterGoodsSize.data[0].isChecked) 1 else 2
            val extras = arrayOf("goodsTypes" to ArrayList(adapterGoodsRemarks.data), "goodsSize" to sizeType)
            // The target class is Any, so this intent only carries the extras back through
            // setResult.
            setResult(RESULT_OK, AnkoInternals.createIntent(this, Any::class.java, extras))
            onBackPressed()
        }
    }
}
