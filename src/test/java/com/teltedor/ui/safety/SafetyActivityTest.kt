/*
 * Checks the safety centre reached from row 3 of the user screen. It covers the call buttons, the
 * real-name form with its checks and the masked number shown after saving, and the emergency
 * contact form. Each test sets user before calling safety, and saved values are read back from the
 * test server's user record.
 */
package com.teltedor.ui.safety

import com.teltedor.AppTest
import com.teltedor.ui.loggedIn
import com.teltedor.ui.user.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SafetyActivityTest : AppTest() {
    /**
     * Set in each test before safety() is called, which reads it.
     */
    private lateinit var user: UserActivity

    private fun safety(): SafetyActivity {
        pressRow(user.binding.rvModule, 3)
        return follow(user)
    }

    @Test
    fun safetyCentreShowsItsStatesAndCallsForHelp() {
        val id = server.app.auth.users[loggedIn()]!!.id
        user = launch()
        val safety = safety()
        until { safety.binding.btnAuth.text == "去认证" }
        assertEquals("去设置", safety.binding.btnContact.text)
        press(safety.binding.btnPolice)
        // The police button starts a dial intent right away.
        assertEquals("tel:110", safety.nextStarted()!!.dataString)
        // An alarm line naming this user must also reach the server.
        until { server.app.orders.alarms.any { "user $id:" in it } }
        press(safety.binding.btnService)
        var dial: String? = null
        // The service number comes later, so the loop keeps the first started intent that has
        // data.
        until { safety.nextStarted()?.dataString?.also { dial = it } != null }
        assertEquals("tel:400-000-0000", dial)
    }

    @Test
    fun realNameIsCheckedSavedAndThenShownMasked() {
        val phone = loggedIn()
        user = launch()
        var safety = safety()
        until { safety.binding.btnAuth.text == "去认证" }
        press(safety.binding.btnAuth)
        val auth = follow<AuthActivity>(safety)
        // Empty name, then empty number, then a 17-digit number, each with its own toast.
        for ((name, no, msg) in listOf(Triple("", "", "请输入姓名"), Triple("张三", "", "请输入身份证号"), Triple("张三", "11010119900101123", "请输入正确身份证号"))) {
            auth.binding.etName.setText(name)
            auth.binding.etNo.setText(no)
            press(auth.binding.btnSubmit)
            assertEquals(msg, toast())
        }
        // The name stays 张三 from the last pass; only the number is set, now 18 digits.
        auth.binding.etNo.setText("110101199001011234")
        press(auth.binding.btnSubmit)
        until { auth.isFinishing }
        assertEquals("110101199001011234", server.app.auth.users[phone]!!.info.cardNum)

        safety = safety()
        // Also waits for the cached card number, since the next screen shows it.
        until { safety.binding.btnAuth.text == "已认证" && com.teltedor.utils.Caches.userInfo?.cardNum != null }
        press(safety.binding.btnAuth)
        val shown = follow<AuthActivity>(safety)
        // Of the 18 digits, the first 4 and last 4 stay and the 10 between become stars.
        assertEquals("1101**********1234", shown.binding.etNo.text.toString())
        // Once verified, the name can no longer be edited.
        assertFalse(shown.binding.etName.isEnabled)
    }

    @Test
    fun emergencyContactIsCheckedAndSaved() {
        val phone = loggedIn()
        user = launch()
        var safety = safety()
        until { safety.binding.btnContact.text == "去设置" }
        press(safety.binding.btnContact)
        val contacts = follow<ContactsActivity>(safety)
        press(contacts.binding.btnSubmit)
        assertEquals("请输入联系人姓名", toast())
        contacts.binding.etName.setText("李四")
        press(contacts.binding.btnSubmit)
        assertEquals("请输入联系人电话号", toast())
        contacts.binding.etPhone.setText("13800000000")
        press(contacts.binding.btnSubmit)
        until { contacts.isFinishing }
        assertEquals("13800000000", server.app.auth.users[phone]!!.info.emergencyContactPhone)
        safety = safety()
        until { safety.binding.btnContact.text == "已设置" }
        // Setting a contact leaves the real-name state untouched.
        assertTrue(safety.binding.btnAuth.text == "去认证")
    }
}
