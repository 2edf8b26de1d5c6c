/*
 * Shows a list of feedback entries in a RecyclerView. A refresh asks the view model for the
 * progress list, and ServiceScheduleListSuccess handles the result. Tapping a child view inside a
 * row requests that entry's details by its id, and ServiceScheduleInfoSuccess handles that result.
 * The toolbar's menu action opens FeedbackActivity with a slide transition.
 */
package com.teltedor.ui.help

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityServiceScheduleBinding
import com.teltedor.ext.initMenuToolbar
import com.teltedor.model.FeedbackInfo
import com.teltedor.ui.adapter.ServiceScheduleAdapter
import com.teltedor.viewmodel.HelpViewModel
import org.jetbrains.anko.startActivity

class ServiceScheduleActivity : AppActivity<ActivityServiceScheduleBinding,HelpViewModel>() {

    val serviceScheduleAdapter : ServiceScheduleAdapter by lazy {
            ServiceScheduleAdapter(arrayListOf()).apply {

                // Reacts to clicks on a row's child views, not on the row itself; position indexes
                // the adapter's current data list, so the entry's id comes from what was last set
                // there.
                setOnItemChildClickListener { adapter, view, position ->
                    val item : FeedbackInfo = data[position]
                    viewModel.feedbackInfo(item.id)
                }
            }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initMenuToolbar(this,"服务进度", "新增"){

            startActivity<FeedbackActivity>()
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left)
        }

        binding.rvAppeal.adapter = serviceScheduleAdapter

    }

    override fun needRefreshData() {
        viewModel.feedbackProgress()
    }


    override fun observerData() {
        viewModel.serviceScheduleListInfo.observe(this){

            parseState(it,ServiceScheduleListSuccess(this))
        }

        // Skips adding a second observer when serviceScheduleInfo already has one, for example if
        // observerData runs again, so a single detail result is not handled twice.
        if (viewModel.serviceScheduleInfo.hasObservers()) return

        viewModel.serviceScheduleInfo.observe(this){

            parseState(it,ServiceScheduleInfoSuccess(this))
        }

    }


}
