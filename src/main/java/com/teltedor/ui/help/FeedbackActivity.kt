/*
 * Runs the complaint feedback screen: the user picks a two-level problem category, types feedback
 * and a phone number, may attach photos, and the screen submits one shared FeedbackParams through
 * HelpViewModel. initialize asks for the category list, and observerData passes the result to
 * setTopTags. A top-tag click fills the bottom list, and a bottom-tag click sets bottomId, which
 * submission requires. Picked photos come back in onActivityResult, are shown in the adapter and
 * uploaded in a coroutine. Their URLs are kept by path in uploadedUrls so a removed photo drops
 * the matching URL. The feedbackInfo observer reports the submit result and closes the screen on
 * success.
 */
package com.teltedor.ui.help

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.github.dhaval2404.imagepicker.ImagePicker
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityFeedbackBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.stampToHour
import com.teltedor.ext.stampToMonthDay
import com.teltedor.manager.ObsManager
import com.teltedor.model.OrderInfo
import com.teltedor.model.ProblemType
import com.teltedor.model.params.FeedbackParams
import com.teltedor.ui.adapter.CharteredAddPhotoAdapter
import com.teltedor.ui.adapter.ReportTagBottomAdapter
import com.teltedor.ui.adapter.ReportTagTopAdapter
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.HelpViewModel
import com.tencent.bugly.Bugly
import unnamed.openPhotoPicker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 功能：投诉反馈
 */
class FeedbackActivity: AppActivity<ActivityFeedbackBinding, HelpViewModel>() {

    private val addPhotoAdapter: CharteredAddPhotoAdapter by lazy { CharteredAddPhotoAdapter() }

    /**
     * Top and bottom adapters are built on the first list they receive and only have their list
     * replaced afterwards.
     */
    private var topAdapter: ReportTagTopAdapter? = null

    private var bottomAdapter: ReportTagBottomAdapter? = null

    private lateinit var footView: View

    /**
     * Id of the chosen second-level tag; null means none is chosen, which blocks submission. Every
     * top-tag click clears it.
     */
    private var bottomId: String? = null

    var obsManager: ObsManager? = null

    /**
     * Order passed under the "order" extra; when present the trip section is shown and its id is
     * sent with the feedback.
     */
    private val orderInfo: OrderInfo? by lazy { intent.getParcelableExtra("order") }

    private val back: String? by lazy { intent.getStringExtra("back") }

    /**
     * Filled in stages: initialize sets the order id and an empty picture list, uploads append
     * URLs, and the confirm click sets the remaining fields.
     */
    private val params = FeedbackParams()

    /** Each shown photo's local path to its uploaded URL in pictureUrls. */
    private val uploadedUrls = mutableMapOf<String, String>()

    private var uiScope = lifecycleScope

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "投诉反馈")
        binding.layoutTravel.visibility = if (orderInfo == null) View.GONE else View.VISIBLE
        // The type list is requested with "1" when an order came with the intent and "2"
        // otherwise.
        if (this.orderInfo != null) {
            viewModel.workOrderTypeList("1")
        } else {
            viewModel.workOrderTypeList("2")
        }
        // 如果从行程进入投诉，传递行程信息
        this.orderInfo?.let {
            params.orderId = it.id?.toInt()
            // A missing end time falls back to 0L before formatting.
            binding.tvTime.text = StringBuilder().
            append(it.startPretime.stampToMonthDay()).append(" - ").append((it.endPretime ?: 0L).stampToHour()).toString()
            binding.tvStart.text = it.startLocation
            binding.tvEnd.text = it.endLocation
        }
        initPhotoAdapter()
        // The picture list must exist before any upload, because uploads add to it through a safe
        // call and would add nothing to null.
        params.pictureUrls = arrayListOf()
        binding.etPhone.setText(Caches.userPhone)
        // 添加图片
        binding.btnSelectPicture.notFastClick {
            openPhotoPicker(this).launch()
        }
        // 确认
        bindProgressButton(binding.btnConfirm)
        // Checks run in order (category, content, phone); the first failure shows its toast and
        // returns before the progress is shown.
        binding.btnConfirm.notFastClick {
            val phone = binding.etPhone.text.toString()
            val content = binding.etFeedback.text.toString()
            if (bottomId == null) {
                Toast.makeText(this, "请选择问题分类和情况", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入您的反馈内容", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入您的手机号", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            // The progress started here is hidden by the feedbackInfo observer after either
            // success or error.
            binding.btnConfirm.textShowProgress()
            // 填入必填参数
            params.cityCode = appViewModel.myLocation?.adCode
            params.createUserPhone = phone
            params.workContent = content
            params.orderTypeId = bottomId
            viewModel.feedback(params)
        }

    }

    /**
     * 设置图片适配器
     */
    private fun initPhotoAdapter() {
        // 设置适配器
        binding.btnSelectPicture.adapter = addPhotoAdapter
        // 设置添加按钮
        footView = layoutInflater.inflate(R.layout.item_chartered_foot_add, null)
        // The footer's add button opens the same picker as btnSelectPicture.
        footView.findViewById<RelativeLayout>(R.id.btn_add).setOnClickListener {
            openPhotoPicker(this@FeedbackActivity).launch()
        }
        addPhotoAdapter.addFooterView(footView)
        // 设置item删除事件
        addPhotoAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.btn_remove) {
                val path = addPhotoAdapter.data[position]
                addPhotoAdapter.removeAt(position)
                // Uploads may finish in any order or not yet, so the picture URL is found by the
                // photo's path, not by its position.
                uploadedUrls.remove(path)?.let { params.pictureUrls?.remove(it) }
            }
            // Runs after any child click, not only a removal; the footer is hidden at nine photos,
            // e.g. removing one of nine leaves 8 and shows it again.
            footView.visibility =  if (addPhotoAdapter.data.size < 9)View.VISIBLE else View.GONE
        }
    }

    /**
     * 顶部标签设置
     */
    private fun setTopTags(info: MutableList<ProblemType>?) {
        if (topAdapter == null) {
            topAdapter = ReportTagTopAdapter(info)
            topAdapter?.setOnItemClickListener { _, _, position ->
                // -1 表示未选择，隐藏底部标签
                if (topAdapter?.select(position) == -1) {
                    bottomId = null
                    binding.llBottom.visibility = View.GONE
                } else {
                    // Both branches clear bottomId, and the bottom selection is reset below, so a
                    // second-level choice never survives a change of top tag.
                    bottomId = null
                    // The bottom list is the nextList of the clicked top entry.
                    setBottomTags(info?.get(position)?.nextList?.toMutableList())
                    binding.llBottom.visibility = View.VISIBLE
                }
                bottomAdapter?.select(-1)
            }
            binding.rvTop.adapter = topAdapter
        } else {
            topAdapter?.setList(info)
        }
    }

    /**
     * 底部标签设置
     */
    private fun setBottomTags(info: MutableList<ProblemType>?) {
        if (bottomAdapter == null) {
            bottomAdapter = ReportTagBottomAdapter(info)
            bottomAdapter?.setOnItemClickListener { adapter, _, position ->
                // -1 表示未选择
                if (bottomAdapter?.select(position) == -1) {
                    bottomId = null
                } else {
                    // The id is read from the clicked item in the adapter's current data.
                    bottomId = (adapter.data[position] as ProblemType).id
                }
            }
            binding.rvBottom.adapter = bottomAdapter
        } else {
            bottomAdapter?.setList(info)
        }
    }

    /**
     * 监听数据返回结果
     */
    override fun observerData() {
        viewModel.workOrderTypeListInfo.observe(this) {
            // Without a category list nothing can be submitted, so an error toasts and closes the
            // screen.
            parseState(it, {
                setTopTags(it?.toMutableList())
            }, {
                Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show()
                finish()
            })
        }
        viewModel.feedbackInfo.observe(this) {
            parseState(it, {
                Toast.makeText(this, "提交成功，我们会尽快受理", Toast.LENGTH_SHORT).show()
                // The screen closes 1000 ms after the success toast is shown.
                Handler(Looper.getMainLooper()).postDelayed({
                    finish()
                }, 1000)
            }, {
                Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show()
            })
            // Runs after either branch, so the confirm button always leaves its progress state.
            binding.btnConfirm.textHideProgress()
        }
    }

    /**
     * 图片返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes other than these two, such as a cancelled pick, do nothing.
        when (resultCode) {
            Activity.RESULT_OK ->{
                val file = ImagePicker.getFile(data)!!
                // This path is what uploadFile later looks for to decide whether the photo is
                // still shown.
                addPhotoAdapter.addData(ImagePicker.getFilePath(data).toString())
                footView.visibility =  if (addPhotoAdapter.data.size < 9)View.VISIBLE else View.GONE
                // 上传文件获取路径
                uploadFile(file)
            }
            ImagePicker.RESULT_ERROR ->{
                Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 上传文件到服务器
     */
    private fun uploadFile(file: File) = uiScope.launch{
        // Created on the first upload, tied to this screen's lifecycle, and reused for later
        // uploads.
        if (obsManager == null) {
            obsManager = ObsManager(Bugly.applicationContext, lifecycle)
        }
        val nameText = "%s-%s-%s"
            .format("ANDROID", "FEEDBACK", System.currentTimeMillis())
        // For a picked jpg this gives "ANDROID-FEEDBACK-<current millis>.jpg", so each upload gets
        // a time-based name.
        val fileName = "$nameText." + file.extension
        // The upload runs on the IO dispatcher; the code after it resumes in lifecycleScope, which
        // is cancelled when the screen is destroyed.
        val uploadResult = withContext(Dispatchers.IO) {
            obsManager?.uploadFileResult(fileName, file)!!
        }
        // 如果成功添加到提交字段中; a photo removed while it uploaded adds nothing.
        if (file.path in addPhotoAdapter.data) {
            uploadedUrls[file.path] = uploadResult.objectUrl
            params.pictureUrls?.add(uploadResult.objectUrl)
        }
    }
}
