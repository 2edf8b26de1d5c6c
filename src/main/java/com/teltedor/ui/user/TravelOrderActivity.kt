/*
 * Shows the travel order history in two lists, one of unfinished orders and one of finished orders
 * that grows page by page through load more. Both adapters handle a tapped row the same way: they
 * call business with that row's businessId and five openers, each given this activity and the row.
 * initialize wires the adapters and a refresh layout that can only load more. needRefreshData and
 * load more both ask MainViewModel.orderList for a page number. observerData merges each reply
 * into the finished list using that same page counter, so page must always match the last page
 * asked for.
 */
package com.teltedor.ui.user

import android.os.Bundle
import android.view.View
import com.teltedor.R
import com.teltedor.app.business
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.delay
import com.teltedor.databinding.ActivityTravelOrderBinding
import com.teltedor.ext.initMenuToolbar
import com.teltedor.ui.adapter.TravelOrderAdapter
import com.teltedor.ui.invoice.InvoiceOrderActivity
import com.teltedor.viewmodel.MainViewModel
import org.jetbrains.anko.startActivity

class TravelOrderActivity : AppActivity<ActivityTravelOrderBinding, MainViewModel>() {
    /**
     * Last page requested from orderList, starting at 1; load more raises it before asking, and a
     * failed load lowers it again but never below 1.
     */
    private var page = 1
    /**
     * Rows of unfinished orders; it has no empty view, so its header tvUnfinished is hidden
     * instead when the result is empty.
     */
    private val unFinishOrderAdapter by lazy {
        TravelOrderAdapter(ArrayList()).apply {

            //添加item点击事件
            setOnItemClickListener { _, _, position ->
                data[position].apply {
                    // Five handlers are given to business along with businessId.
                    business(businessId,
                        {
                            openHitchOrder(this@TravelOrderActivity, this)
                        }, {
                            openIntercityOrder(this@TravelOrderActivity, this)
                        }, {
                            openExpressOrder(this@TravelOrderActivity, this)
                        }, {
                            // The fourth handler opens the same express order screen as the third.
                            openExpressOrder(this@TravelOrderActivity, this)
                        }, {
                            openCharterOrder(this@TravelOrderActivity, this)
                        }
                    )
                }
            }
        }
    }
    private val travelOrderAdapter by lazy {
        TravelOrderAdapter(ArrayList()).apply {
            // The finished list shows item_empty_all when it holds no rows.
            setEmptyView(R.layout.item_empty_all)
            //添加item点击事件
            setOnItemClickListener { _, _, position ->
                data[position].apply {
                    business(businessId,
                        {
                            openHitchOrder(this@TravelOrderActivity, this)
                        }, {
                            openIntercityOrder(this@TravelOrderActivity, this)
                        }, {
                            openExpressOrder(this@TravelOrderActivity, this)
                        }, {
                            openExpressOrder(this@TravelOrderActivity, this)
                        }, {
                            openCharterOrder(this@TravelOrderActivity, this)
                        }
                    )
                }
            }
        }
    }


    override fun initialize(savedInstanceState: Bundle?) {
        initMenuToolbar(
            toolbar = binding.layoutToolbar.toolbar,
            activity = this,
            title = "行程记录",
            menuTitle = "开发票",
            onMenuClick = {
                startActivity<InvoiceOrderActivity>()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        )
        binding.rvFinishedOrders.adapter = travelOrderAdapter
        binding.rvUnfinishedOrders.adapter = unFinishOrderAdapter

        binding.refreshLayout.apply {
            // Pull to refresh is off, so scrolling to the end is the only way to fetch more
            // finished orders.
            setEnableRefresh(false)
            setEnableLoadMore(true)
            setEnableAutoLoadMore(true)
            setOnLoadMoreListener { //加载更多
                viewModel.orderList(++page)
            }
        }
    }

    override fun needRefreshData() {
        // After 200 ms this asks again for the current page, not page 1; with page 3 the reply
        // keeps the first 20 rows and replaces everything from index 20 on.
        delay(200) {
            viewModel.orderList(page)
        }
    }

    override fun observerData() {
        viewModel.orderListInfo.observe(this@TravelOrderActivity) {
            parseState(it, {
                // The page replaces its own rows (pages of 10, orderList's size), whether loaded
                // more or asked again on return.
                travelOrderAdapter.setList(travelOrderAdapter.data.take((page - 1) * 10) + it)
                binding.refreshLayout.finishLoadMore()
            }, {
                // A failed page is asked for again by the next load more.
                if (page > 1) page--
                binding.refreshLayout.finishLoadMore(false)
            })
        }

        viewModel.expressUnFinishOrder.observe(this@TravelOrderActivity) {
            parseState(it, {
                //处理数据
                binding.tvUnfinished.visibility = if (it != null && it.size == 0) View.GONE else View.VISIBLE
                unFinishOrderAdapter.setList(it)
            })
        }

    }
}
