/*
 * Working replacement for the help calls of the app's server: complaint categories
 * (stubs/data/server/problem_types.json) and the user's complaints with their photos' addresses.
 * Handling a complaint is back-office work, which can't be had: a complaint stays 1 (待处理).
 */
package stubs.server

import com.teltedor.model.FeedbackInfo
import com.teltedor.model.ProblemType
import com.teltedor.model.params.FeedbackParams

class HelpArea(private val s: AppServer) {
    private val types: Map<String, List<ProblemType>> = s.seed("problem_types.json")
    val feedbacks = mutableListOf<Pair<String, FeedbackParams>>()   // userId to what was sent
    private val infos = mutableListOf<FeedbackInfo>()

    private fun leaves(l: List<ProblemType>?): List<ProblemType> = l.orEmpty().flatMap { if (it.nextList.isNullOrEmpty()) listOf(it) else leaves(it.nextList) + it }

    init {
        s.on("workOrderTypeList") { types[need("type")].orEmpty() }
        s.on("feedback") {
            val p = body<FeedbackParams>()
            val u = user
            if (types.values.none { l -> leaves(l).any { it.id == p.orderTypeId } }) throw Fail("请选择问题分类和情况")
            if (p.workContent.isNullOrBlank()) throw Fail("请输入您的反馈内容")
            if (p.createUserPhone.isNullOrBlank()) throw Fail("请输入您的手机号")
            p.orderId?.let { s.orders.mine(u, it.toString()) }
            feedbacks.add(u.id to p)
            infos.add(FeedbackInfo((infos.size + 1).toString(), System.currentTimeMillis().toString(), p.workContent, 1))
            s.say("feedback ${infos.size} from user ${u.id}: ${p.workContent} ${p.pictureUrls.orEmpty()}")
            null
        }
        s.on("feedbackProgress") { val u = user; infos.filterIndexed { k, _ -> feedbacks[k].first == u.id }.reversed() }
        s.on("feedbackInfo") {
            val u = user
            infos.filterIndexed { k, _ -> feedbacks[k].first == u.id }.firstOrNull { it.id == s("id") } ?: throw Fail("记录不存在")
        }
    }
}
