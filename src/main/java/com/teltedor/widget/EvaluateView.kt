/*
 * A rating card that shows a title, a rating bar, optional anonymity text, an issue button and a
 * tag list of preset comment reasons. XML attributes read during construction decide which parts
 * start visible. Callers then drive it through public methods: they register callbacks, supply the
 * reasons with setCommentList and render them with showCommentList, and freeze it with over. The
 * issue button turns the tag indices the user selected back into reason strings for the onIssue
 * callback.
 */
package com.teltedor.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.teltedor.R
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ViewEvaluateBinding
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class EvaluateView : ConstraintLayout {

    constructor(mContext: Context) : super(mContext)

    constructor(mContext: Context, attrs: AttributeSet?) : super(mContext, attrs) {
        init(attrs)
    }

    constructor(mContext: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        mContext,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    /**
     * Defaults here match the defaults passed to the typed-array reads in init, so the anonymity
     * text starts visible and the other optional parts start hidden.
     */
    private var title: String = ""
    private var isAnonymity: Boolean = true
    private var isIssue: Boolean = false
    private var isCommentList: Boolean = false
    private var isComment: Boolean = false
    private var onRatingChange: ((rating: Float) -> Unit)? = null
    private var onIssue: ((List<String>) -> Unit)? = null
    /**
     * Reasons shown as tags. The issue click indexes into this list by the positions the tag
     * layout reports as selected.
     */
    private var commentList: List<String>? = null

    private var mEvaluateView: View? = null

    private lateinit var mEvaluateViewBinding: ViewEvaluateBinding

    private fun init(attrs: AttributeSet?) {

        // The attributes must be read into the fields before initView, because initView applies
        // them to the inflated views only once.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.EvaluateView)

        title = typedArray.getString(R.styleable.EvaluateView_title_evaluate) ?: ""
        isAnonymity = typedArray.getBoolean(R.styleable.EvaluateView_is_anonymity, true)
        isIssue = typedArray.getBoolean(R.styleable.EvaluateView_is_issue, false)
        isCommentList = typedArray.getBoolean(R.styleable.EvaluateView_is_comment_list, false)
        isComment = typedArray.getBoolean(R.styleable.EvaluateView_is_comment, false)

        typedArray.recycle()

        initView()
    }

    private fun initView() {

        // With attachToRoot true, inflate returns this view itself, so the binding is made against
        // this layout with the inflated children inside it.
        mEvaluateView = LayoutInflater.from(context).inflate(R.layout.view_evaluate, this, true)

        mEvaluateViewBinding = ViewEvaluateBinding.bind(mEvaluateView!!)

        mEvaluateViewBinding.tvTitle.text = title

        mEvaluateViewBinding.tvAnonymity.visibility =
            if (isAnonymity) View.VISIBLE else View.GONE

        mEvaluateViewBinding.btnIssue.visibility =
            if (isIssue) View.VISIBLE else View.GONE

        mEvaluateViewBinding.rvComment.visibility =
            if (isCommentList) View.VISIBLE else View.GONE

        mEvaluateViewBinding.tvComment.visibility =
            if (isComment) View.VISIBLE else View.GONE

        mEvaluateViewBinding.btnIssue.notFastClick {
            // Each selected tag position is mapped to its reason; with reasons [a, b, c] and
            // positions {0, 2}, onIssue receives [a, c]. If no reasons were set, each selected
            // position yields an empty string.
            val mList = mutableListOf<String>()
            for (index in mEvaluateViewBinding.rvComment.selectedList) {
                mList.add(commentList?.get(index) ?: "")
            }
            onIssue?.invoke(mList)
        }
        mEvaluateViewBinding.ratingBar.setOnRatingChangeListener { _, rating, _ ->
            onRatingChange?.invoke(rating)
        }
    }

    /**
     * Locks the rating bar and hides the issue button and tag list. The comment texts keep their
     * current visibility.
     */
    fun over() {
        mEvaluateViewBinding.ratingBar.isScrollbarFadingEnabled = false
        mEvaluateViewBinding.ratingBar.setScrollable(false)
        mEvaluateViewBinding.ratingBar.isClickable = false
        mEvaluateViewBinding.btnIssue.visibility = View.GONE
        mEvaluateViewBinding.rvComment.visibility = View.GONE
    }

    fun showIssue(isVisible: Boolean = true) {
        mEvaluateViewBinding.btnIssue.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun showCommentBlue(content: String?) {
        mEvaluateViewBinding.tvCommentBlue.visibility = View.VISIBLE
        mEvaluateViewBinding.tvCommentBlue.text = content
    }

    /**
     * Passing isClicked false shows a fixed, read-only rating, the same lock that over applies.
     */
    fun setRating(rating: Float, isClicked: Boolean = true) {
        mEvaluateViewBinding.ratingBar.rating = rating
        mEvaluateViewBinding.ratingBar.isScrollbarFadingEnabled = false
        mEvaluateViewBinding.ratingBar.setScrollable(isClicked)
        mEvaluateViewBinding.ratingBar.isClickable = isClicked
    }

    fun setComment(comment: String?) {
        mEvaluateViewBinding.tvComment.visibility = View.VISIBLE
        mEvaluateViewBinding.tvComment.text = comment
    }

    fun onIssue(action: (List<String>) -> Unit) {
        onIssue = action
    }

    fun onRatingChange(action: (Float) -> Unit) {
        onRatingChange = action
    }

    /**
     * Only stores the list. The tags change only when showCommentList builds a new adapter, which
     * takes the list as it is at that moment.
     */
    fun setCommentList(values: List<String>) {
        commentList = values
    }

    /**
     * Makes the tag list visible whatever the is_comment_list attribute said.
     */
    fun showCommentList(isClicked: Boolean = true) {
        changeAdapter(isClicked)
    }

    fun showTagFlowLayout(isShow: Boolean) {
        mEvaluateViewBinding.rvComment.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun changeAdapter(isClicked: Boolean) {
        // The two adapters differ only in styling. The clickable one keeps the item layout's own
        // look, and the other draws a gray rounded background with grey text. Both inflate items
        // against the tag layout without attaching, so its layout params apply.
        val mTagAdapter = if (isClicked) {
            object : TagAdapter<String>(commentList) {
                override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                    val inflater =
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val tv = inflater.inflate(
                        R.layout.item_reason,
                        mEvaluateViewBinding.rvComment, false
                    ) as TextView
                    tv.text = t
                    return tv
                }
            }
        } else {
            object : TagAdapter<String>(commentList) {
                override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                    val inflater =
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val tv = inflater.inflate(
                        R.layout.item_reason,
                        mEvaluateViewBinding.rvComment, false
                    ) as TextView
                    tv.setBackgroundResource(R.drawable.shape_round_5dp_1dp_gray)
                    tv.setTextColor(Color.parseColor("#666666"))
                    tv.text = t
                    return tv
                }
            }
        }
        mEvaluateViewBinding.rvComment.visibility = View.VISIBLE
        // Setting a new adapter replaces the current tags.
        mEvaluateViewBinding.rvComment.adapter = mTagAdapter
    }                            //TagFlowLayout的适配器
}
