/*
 * Builds the user center screen: a vertical list of menu modules, buttons for login, the agreement
 * and the avatar, and a header that shows whether a user is logged in. Each module tap is matched
 * by its title text and goes through onWithAuth. onWithAuth runs the matching action only when
 * Caches holds a non-empty access token and otherwise opens LoginActivity. needRefreshData reads
 * the token and cached user info again on every call, so the header changes after the user returns
 * from login.
 */
package com.teltedor.ui.user

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.imageloader.load
import com.teltedor.databinding.ActivityUserBinding
import com.teltedor.ext.onClickWithAuth
import com.teltedor.model.domain.ModuleInfo
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.adapter.ModuleAdapter
import com.teltedor.ui.login.LoginActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MainViewModel
import org.jetbrains.anko.startActivity

class UserActivity : AppActivity<ActivityUserBinding, MainViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        // The order of these adds is the order of the modules on screen.
        val list = mutableListOf<ModuleInfo>().apply {
            add(ModuleInfo(R.mipmap.ic_order, "订单"))
            add(ModuleInfo(R.mipmap.ic_wallet, "优惠券"))
            appViewModel.appMenuInfo
            add(ModuleInfo(R.mipmap.ic_help, "帮助中心"))
            add(ModuleInfo(R.mipmap.ic_safety, "安全中心"))
            add(ModuleInfo(R.mipmap.ic_setting, "设置"))
        }
        binding.rvModule.layoutManager = LinearLayoutManager(this)
        val moduleAdapter = ModuleAdapter(list)
        binding.rvModule.adapter = moduleAdapter
        moduleAdapter.setOnItemClickListener { _, _, position ->
            if (moduleAdapter.data[position].title == "订单") {
                this@UserActivity.onWithAuth {
                    orderAction(this@UserActivity)
                }
            }
            if (moduleAdapter.data[position].title == "优惠券") {
                this@UserActivity.onWithAuth {
                    couponAction(this@UserActivity)
                }
            }
            if (moduleAdapter.data[position].title == "福利专区") {
                this@UserActivity.onWithAuth {
                    welfareAction(this@UserActivity)
                }
            }
            if (moduleAdapter.data[position].title == "安全中心") {
                this@UserActivity.onWithAuth {
                    safetyAction(this@UserActivity)
                }
            }
            if (moduleAdapter.data[position].title == "帮助中心") {
                this@UserActivity.onWithAuth {
                    helpAction(this@UserActivity)
                }
            }
            if (moduleAdapter.data[position].title == "设置") {
                this@UserActivity.onWithAuth {
                    settingAction(this@UserActivity)
                }
            }
        }

        //返回
        binding.btnUp.notFastClick {
            finish()
        }
        // The system back action and the up button both just close this screen.
        setOnBackEvent {
            finish()
        }

        //登录
        binding.btnLogin.notFastClick {
            startActivity<LoginActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        //平台协议
        binding.btnAgreement.notFastClick {
            // Opens the platform agreement page in BrowserActivity with a fixed address and the
            // given title.
            BrowserActivity.open(
                this@UserActivity,
                "https://cloud.example/#/pages/agreement/agreelist?userType=2&tenantId=3",
                "平台协议"
            )
        }

        //头像
        binding.ivAvatar.onClickWithAuth(this) {
            startActivity<UserInfoActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }

    override fun needRefreshData() {
        if (Caches.accessToken.isNotNullAndEmpty()) {
            binding.btnLogin.visibility = View.GONE
            // The nickname is set to null when no user info is cached, even if a token exists.
            binding.tvNickName.text = Caches.userInfo?.nickName
        } else {
            binding.btnLogin.visibility = View.VISIBLE
            binding.tvNickName.text = "请登录"
        }
        // Reloads the avatar from the cached headUrl on every refresh; that value is null when no
        // user info is cached.
        binding.ivAvatar.load(
            Caches.userInfo?.headUrl,
            false,
            R.mipmap.ic_avatar_male
        )
    }

    /**
     * Gate for module taps: it runs onClick when the cached token is non-empty. Otherwise it opens
     * LoginActivity with the same slide transition used elsewhere and drops the action, so the
     * user must tap again after logging in.
     */
    private fun onWithAuth(onClick: () -> Unit){
        if(Caches.accessToken.isNotNullAndEmpty()) {
            onClick()
        }else {
            this.startActivity<LoginActivity>()
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }
}
