/*
 * Working replacement for the login and user calls of the app's server (AuthService, AppService user
 * calls, refreshToken): users, access/refresh tokens and SMS codes in memory. Sending an SMS can't be
 * had: the code made for a phone is printed to the server's log ("SMS code for <phone>: <code>").
 */
package stubs.server

import com.teltedor.model.HeadImgInfo
import com.teltedor.model.LoginInfo
import com.teltedor.model.SafeCenterInfo
import com.teltedor.model.UserInfo
import com.teltedor.model.params.LoginParams
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.network.Token
import java.util.UUID
import kotlin.random.Random

class User(val id: String, val phone: String, var password: String, val cityCode: String?) {
    var info = UserInfo(id, phone, "用户" + phone.takeLast(4), null, null, null, null, null, null, null)
    var alipayUserId: String? = null
    var alipayRealName: String? = null
    var inviterId: String? = null
    val createTime = System.currentTimeMillis()
}

class AuthArea(private val s: AppServer) {
    val users = LinkedHashMap<String, User>()          // by phone
    private val access = HashMap<String, Pair<String, Long>>()   // token -> (phone, expiry)
    private val refresh = HashMap<String, String>()               // token -> phone
    private class Code(val code: String, val type: Int, val sentAt: Long)
    /**
     * Only one code is kept per phone, whatever its type, so a new code of either type replaces
     * the last one, and a resend is refused for 60 s after the last send.
     */
    private val codes = HashMap<String, Code>()
    private val verified = HashMap<String, Long>()                // phone -> time a type-2 code was checked
    /** Life of an access token; tests may shorten it to see the 401 path. */
    var accessTtlMs = 2 * 3600_000L

    fun userOf(token: String?): User? {
        val (phone, expiry) = access[token ?: return null] ?: return null
        return if (expiry > System.currentTimeMillis()) users[phone] else null
    }

    fun userById(id: String?) = users.values.firstOrNull { it.id == id }

    private fun phoneOk(phone: String?) = phone != null && Regex("^1[3-9]\\d{9}$").matches(phone)

    private fun tokens(u: User): LoginInfo {
        val a = UUID.randomUUID().toString().replace("-", "")
        val r = UUID.randomUUID().toString().replace("-", "")
        access[a] = u.phone to System.currentTimeMillis() + accessTtlMs
        refresh[r] = u.phone
        return LoginInfo(a, r, u.id)
    }

    /** Tests only: a registered user with fresh tokens, as after a login. */
    fun signIn(phone: String, password: String = "abc12345"): LoginInfo =
        tokens(users.getOrPut(phone) { User((10000 + users.size + 1).toString(), phone, password, "110000") })

    private fun passwordOk(p: String?) = p != null && p.length in 8..16 &&
        listOf(Regex("\\d"), Regex("[A-Za-z]"), Regex("[^A-Za-z\\d]")).count { it.containsMatchIn(p) } >= 2

    init {
        s.on("authUser") {
            val phone = need("phone")
            if (!phoneOk(phone)) throw Fail("手机号格式不正确")
            val c = codes[phone]
            when {
                users[phone] == null -> 2
                c != null && c.type == 1 && System.currentTimeMillis() - c.sentAt < 60_000 -> 4
                else -> 1
            }
        }
        s.on("sendVerifyCode") {
            val phone = s("phone")
            val type = i("type") ?: 1
            if (!phoneOk(phone)) throw Fail("手机号格式不正确")
            if (type == 1 && users[phone] == null) throw Fail("该手机号未注册")
            val last = codes[phone!!]
            if (last != null && System.currentTimeMillis() - last.sentAt < 60_000) throw Fail("验证码已发送，请稍后再试")
            val code = "%06d".format(Random.nextInt(1_000_000))
            codes[phone] = Code(code, type, System.currentTimeMillis())
            s.say("SMS code for $phone: $code")
            null
        }
        s.on("validateCode") {
            val phone = s("phone")
            val c = codes[phone ?: ""]
            if (c == null || System.currentTimeMillis() - c.sentAt > 10 * 60_000 || c.code != s("code") || c.type != (i("type") ?: 1))
                throw Fail("验证码错误")
            // The code is removed once it matches, so each code works only once. A type-1 match
            // signs the user in, and any other type marks the phone as verified for ten minutes,
            // which userRegister and userForgetPassword require.
            codes.remove(phone)
            if (c.type == 1) tokens(users[phone] ?: throw Fail("该手机号未注册")) else {
                verified[phone!!] = System.currentTimeMillis(); null
            }
        }
        s.on("userRegister") {
            val p = body<LoginParams>()
            val phone = p.phone
            if (!phoneOk(phone)) throw Fail("手机号格式不正确")
            if (users[phone] != null) throw Fail("该手机号已注册")
            if ((verified[phone] ?: 0) < System.currentTimeMillis() - 10 * 60_000) throw Fail("请先验证手机号")
            if (!passwordOk(p.password)) throw Fail("密码须为8-16位，且包含数字、字母、符号中至少2种")
            verified.remove(phone)
            val u = User((10000 + users.size + 1).toString(), phone!!, p.password!!, p.cityCode ?: p.adCode)
            users[phone] = u
            s.say("registered user ${u.id} $phone")
            tokens(u)
        }
        s.on("userLogin") {
            val p = body<LoginParams>()
            val u = users[p.phone ?: ""] ?: throw Fail("该手机号未注册")
            if (u.password != p.password) throw Fail("密码错误")
            tokens(u)
        }
        s.on("userForgetPassword") {
            val p = body<LoginParams>()
            val u = users[p.phone ?: ""] ?: throw Fail("该手机号未注册")
            if ((verified[u.phone] ?: 0) < System.currentTimeMillis() - 10 * 60_000) throw Fail("请先验证手机号")
            if (!passwordOk(p.password)) throw Fail("密码须为8-16位，且包含数字、字母、符号中至少2种")
            verified.remove(u.phone)
            u.password = p.password!!
            null
        }
        s.on("refreshToken") {
            // The refresh token is removed before use, so each one works once. An unknown refresh
            // token answers 403, not 401.
            val phone = refresh.remove(need("refreshToken")) ?: throw Coded(403, "刷新令牌无效")
            tokens(users[phone]!!).let { Token(it.accessToken, it.refreshToken) }
        }
        s.on("userInfo") { user.info }
        s.on("updateUser") {
            val p = body<UpdateUserParams>()
            val u = user
            u.info = u.info.copy(
                realName = p.realName ?: u.info.realName, cardNum = p.cardNum ?: u.info.cardNum,
                emergencyContact = p.emergencyContact ?: u.info.emergencyContact,
                emergencyContactPhone = p.emergencyContactPhone ?: u.info.emergencyContactPhone,
                headUrl = p.headUrl ?: u.info.headUrl, sex = p.sex ?: u.info.sex, birthday = p.birthday ?: u.info.birthday
            )
            p.alipayUserId?.let { u.alipayUserId = it }
            p.alipayRealName?.let { u.alipayRealName = it }
            null
        }
        s.on("tenantHeadImg") {
            val obs = System.getProperty("app.obs.endpoint", "")
            s.settings.headImages.map { HeadImgInfo("$obs/$it") }.toMutableList()
        }
        s.on("securityCenter") {
            val i = user.info
            SafeCenterInfo(if (i.emergencyContactPhone.isNullOrEmpty()) 1 else 2, if (i.realName.isNullOrEmpty()) 1 else 2)
        }
        s.on("userLogoff") {
            val u = user
            if (s.orders.of(u).any { it.unfinished }) throw Fail("您还有未完成的订单，暂不能注销")
            users.remove(u.phone)
            access.values.removeIf { it.first == u.phone }
            refresh.values.removeIf { it == u.phone }
            null
        }
    }
}
