/*
 * Working replacement for the invoice calls of the app's server: paid orders not yet invoiced, the
 * user's last invoice header, applications and their orders. Issuing the invoice is back-office work,
 * which can't be had: an application stays 1 (开票中).
 */
package stubs.server

import com.teltedor.model.InvoiceHistoryInfo
import com.teltedor.model.InvoiceInfo
import com.teltedor.model.params.InvoiceParams

class InvoiceArea(private val s: AppServer) {
    private class Applied(val userId: String, val info: InvoiceHistoryInfo, val orders: List<Order>, val p: InvoiceParams)
    private val applied = mutableListOf<Applied>()
    private val names = mapOf("1" to "顺风车", "2" to "城际", "3" to "出租车", "4" to "快车", "5" to "包车")

    private fun info(o: Order, p: InvoiceParams? = null) = o.info.run {
        InvoiceInfo(endCityName, names[businessId], (orderFee ?: 0.0).toFloat(), startLocation, startPretime, id.toInt(), endLocation,
            startCityName, p?.header, p?.taxpayerNo, p?.recipient, p?.userPhone, p?.email)
    }

    /** Test code only: the back office voided the user's invoice (status 3). */
    fun void(userId: String, id: Int) = synchronized(s) {
        val a = applied.first { it.userId == userId && it.info.id == id }
        applied[applied.indexOf(a)] = Applied(a.userId, a.info.copy(status = 3), a.orders, a.p)
    }

    init {
        s.on("invoiceOrderList") { s.orders.of(user).filter { it.info.tradeStatus == 1 && !it.invoiced }.map { info(it) } }
        s.on("getUserInvoice") { val u = user; applied.lastOrNull { it.userId == u.id }?.let { a -> info(a.orders.first(), a.p) } }
        s.on("invoice") {
            val p = body<InvoiceParams>()
            val u = user
            val orders = p.orderIds.orEmpty().map { s.orders.mine(u, it.toString()) }
            if (orders.isEmpty()) throw Fail("请选择发票")
            if (orders.any { it.info.tradeStatus != 1 || it.invoiced }) throw Fail("所选行程不可开票")
            if (p.header.isNullOrBlank()) throw Fail("请填写发票抬头")
            if (p.recipient.isNullOrBlank()) throw Fail("请填写收件人")
            if (p.userPhone.isNullOrBlank()) throw Fail("请填写手机号")
            if (p.email.isNullOrBlank()) throw Fail("请填写电子邮箱")
            orders.forEach { it.invoiced = true }
            val id = applied.size + 1
            val fee = "%.2f".format(orders.sumOf { it.info.orderFee ?: 0.0 })
            applied.add(Applied(u.id, InvoiceHistoryInfo("客运服务费", p.taxpayerNo, orders.size.toString(), fee, null, p.email, p.recipient,
                System.currentTimeMillis().toString(), p.header!!, null, p.userPhone, 1, id), orders, p))
            null
        }
        s.on("invoiceHistory") { val u = user; applied.filter { it.userId == u.id }.map { it.info }.reversed() }
        s.on("invoiceOrderByIdList") {
            val u = user
            val a = applied.firstOrNull { it.userId == u.id && it.info.id == i("id") } ?: throw Fail("发票不存在")
            a.orders.map { info(it, a.p) }
        }
    }
}
