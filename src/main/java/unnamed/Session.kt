package unnamed

import android.os.Handler
import android.os.Looper
import com.teltedor.R
import com.teltedor.common.utils.ActivityStack
import com.teltedor.ui.login.LoginActivity
import org.jetbrains.anko.startActivity

/** 登录失效: opens the login screen over the top activity, once however many requests fail. */
fun showTokenFailure() {
    Handler(Looper.getMainLooper()).post {
        val stack = ActivityStack.getInstance()
        if (stack.findActivity(LoginActivity::class.java) != null) return@post
        val top = stack.findTopActivity() ?: return@post
        top.startActivity<LoginActivity>()
        top.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }
}
