/*
 * On each rating change, stores the score in the view's shared scoreParams and shows the text of
 * the matching star level; on the first change only, it also reveals the comment list and issue
 * control.
 */
package com.teltedor.widget

import com.teltedor.model.StarInfo
import kotlin.jvm.internal.Ref

class StarRatingChangeListener(private val view: HitchOrderTravelStateView, private val infos: List<StarInfo>?, private val isFirst: Ref.BooleanRef) : ((Float) -> Unit) {

    override fun invoke(score: Float) {
        // toInt truncates, so 4.5 is stored as 4.
        view.scoreParams.score = score.toInt()
        infos?.forEach {
            if (it.evaluateLevel?.toFloat() == score) {
                view.mEvaluateViewBinding.layoutEvaluate.setComment(it.evaluateText)
            }
        }
        if (isFirst.element) {
            view.mEvaluateViewBinding.layoutEvaluate.showCommentList(true)
            view.mEvaluateViewBinding.layoutEvaluate.showIssue()
            isFirst.element = false
        }
    }
}
