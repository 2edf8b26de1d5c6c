/*
 * Hosts the app's main screen: it places a TravelFragment in the container, starts SocketService
 * when an access token exists, and listens for order messages from the MessageManager singleton.
 * Menu data is first requested with the area code saved in MMKV, then again with the first located
 * area code after permission is granted. Requests are chained: a coupon result leads to the advert
 * list request, so the advert dialog comes after the coupon dialog. The order listener is
 * registered in initialize and removed in onDestroy.
 */
package com.teltedor.ui.activity

import android.Manifest
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.amap.api.location.AMapLocation
import com.amap.api.maps.model.LatLng
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.getFragmentTransaction
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.ActivityStack
import com.teltedor.databinding.ActivityMainBinding
import com.teltedor.ext.sendEvent
import com.teltedor.model.AppMenuInfo
import com.teltedor.service.SocketService
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.dialog.AdvertDialog
import com.teltedor.ui.dialog.ActiveCouponsDialog
import com.teltedor.ui.dialog.CustomDialog
import com.teltedor.ui.main.TravelFragment
import com.teltedor.ui.user.UserActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MainViewModel
import com.quabenix.map.manager.LocationManager
import com.permissionx.guolindev.PermissionX
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService
import unnamed.showInviteDialog
import kotlin.system.exitProcess

/**
 * 主界面
 */
class MainActivity : AppActivity<ActivityMainBinding, MainViewModel>() {
    /**
     * Starts as the stored "lastAdCode" value (may be null) and is replaced by the first location
     * fix that carries an area code; passed to appMenu and getAdvertList.
     */
    var adCode: String? = null
    /**
     * Non-null while an advert dialog was shown, which blocks a second one; onStop clears it so a
     * later result can show the dialog again.
     */
    var dialog: AdvertDialog? = null

    override fun initialize(savedInstanceState: Bundle?) {
        getFragmentTransaction().replace(R.id.fragment, TravelFragment()).commit()

        if (Caches.accessToken.isNotNullAndEmpty()) {
            startService<SocketService>()
        }

        // Only event 200 for Business.HITCH is handled. The invite dialog appears only for the
        // new-invitation text, over the top activity, but order detail is requested for every
        // hitch message.
        orderListener = object : OrderMessageListener {
            override fun onMessageReceived(msg: Message?) {
                if (msg?.event == 200) {
                    if (msg.body?.businessId == Business.HITCH){

                        if (msg.body.info == "收到一条新的邀请") {
                            (ActivityStack.getInstance().findTopActivity() as AppCompatActivity).showInviteDialog(msg.body.orderId!!)
                        }

                        viewModel.hitchOrderDetail(msg.body.orderId)
                    }
                }
            }
        }
        // Registered on a singleton, so onDestroy must remove it or the listener outlives this
        // activity.
        MessageManager.getInstance().addOrderListener(orderListener!!)

        // Retry reloads the menu and coupons, and lazyLoadData asks for coupons again 1000 ms
        // later.
        binding.btnClick1.notFastClick {
            viewModel.appMenu(adCode)
            viewModel.getUserCoupons("0")
            lazyLoadData()
        }

        adCode = MMKV.defaultMMKV().decodeString("lastAdCode",null)
        // A missing key reads as true, so the very first launch requests the menu with no area
        // code.
        val isFirstLoc  = MMKV.defaultMMKV().decodeBool("isFirstLoc",true)
        if (!isFirstLoc){
            viewModel.appMenu(adCode)
        }else{
            viewModel.appMenu()
        }

        locationObserver = Observer {
            // Fixes without an area code are ignored and the observer stays attached; the first
            // fix with one detaches it, so later fixes neither overwrite adCode nor resend the
            // location event.
            if (it.adCode.isNotNullAndEmpty()){
                LocationManager.instance.locationData.removeObserver(locationObserver!!)
                println("城市code：${it.adCode}")
                adCode = it.adCode.toString()
                sendEvent("location", LatLng(it.latitude, it.longitude))
                // Saved so the next launch can request the menu with this code before any fix
                // arrives.
                MMKV.defaultMMKV().encode("lastAdCode",adCode)
                //第一次打开请求 appmenu
                if (isFirstLoc) {
                    MMKV.defaultMMKV().encode("isFirstLoc",false)
                    viewModel.appMenu(adCode)
                }
            }
        }
        LocationManager.instance.locationData.observe(this, locationObserver!!)
        // The observer is attached first so the fix produced after a successful permission grant
        // is not missed.
        startLocation()
    }


    var locationObserver: Observer<AMapLocation>? = null

    // Kept so onDestroy can remove it from the singleton MessageManager.
    private var orderListener: OrderMessageListener? = null

    private fun startLocation(){
        val permissionList = arrayListOf<String>()
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // The reason dialog is set up only while Caches.isHomeShow is "0", and the flag is set to
        // "1" once it is shown, so later requests skip the explanation.
        PermissionX.init(this).permissions(permissionList)
            .apply { if (Caches.isHomeShow == "0") explainReasonBeforeRequest() }
            .onExplainRequestReason { scope, deniedList ->
                val updateDialog = CustomDialog(
                    this, "地理位置权限使用说明",
                    "开启地理位置，用于展示附近车辆，推荐上车点，司机准确接您上车及展示活动政策，并在您下车后极短时限内采集您的位置以保护您的安全！", deniedList
                )
                if (Caches.isHomeShow=="0") {
                    scope.showRequestReasonDialog(updateDialog)
                    Caches.isHomeShow = "1"
                }
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    LocationManager.instance.startLocation()
                    sendEvent("isLocationGrant",true)
                }
            }
    }

    override fun lazyLoadData() {
        delay(1000){
            viewModel.getUserCoupons("0")
        }
    }

    /**
     * Pay channels reload on every refresh; coupons only when Caches.showDialog is true, and the
     * flag is reset at once so this happens for one refresh only.
     */
    override fun needRefreshData() {
        viewModel.payChannel()
        if (Caches.showDialog == true){
            delay(1000){
                viewModel.getUserCoupons("0")
            }
            Caches.showDialog = false
        }
    }

    override fun observerData() {
        viewModel.appMenuInfo.observe(this) { it ->
            parseState(it, {
                appMenu(it!!)
                //未开放到开放时的空界面
                binding.rlEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE

            }, {
                binding.rlEmpty.visibility = View.VISIBLE
            })
        }


        viewModel.getAdvertListInfo.observe(this) { state ->
            parseState(state, {
                // A null list counts as size 0, so nothing is shown.
                if ((it?.size ?: 0) > 0 && dialog == null) {
                    dialog = AdvertDialog.newInstance(it)
                    dialog?.show(supportFragmentManager)
                }
            })
        }

        viewModel.hitchOrderDetailInfo.observe(this) {
            parseState(it, { })
        }

        viewModel.getUserCouponsInfo.observe(this) {
            parseState(it,{
                //展示优惠卷页面
                if (!it.isNullOrEmpty()){
                    ActiveCouponsDialog.newInstance(it).onCancel {
                        viewModel.getAdvertList(adCode)
                    }.show(supportFragmentManager)
                    viewModel.updateShowType()
                }else{
                    viewModel.getAdvertList(adCode)
                }

            },{
                viewModel.getAdvertList(adCode)
            })
        }
    }

    /**
     * Run on each successful menu result; it only binds the menu button to open UserActivity with
     * a slide animation.
     */
    fun appMenu(info:List<AppMenuInfo>){
        binding.btnMenu.notFastClick {
            startActivity<UserActivity>()
            overridePendingTransition(R.anim.slide_in_right , R.anim.slide_out_right);
        }
    }

    companion object{
        //是否顺路
        var isHitch:Boolean = false
    }

    override fun onStop() {
        super.onStop()
        dialog = null
    }

    override fun onDestroy() {
        super.onDestroy()
        orderListener?.let { MessageManager.getInstance().removeOrderListener(it) }
    }

    /**
     * 监听返回键 当在点击两次的时候退出程序
     */
    private var firstTime: Long = 0
    /**
     * Example: firstTime is 0 at start, so the first back press always gives the toast and stores,
     * say, 5000; a press at 6500 (1500 ms later) ends the process, while one at 7500 (2500 ms)
     * shows the toast again and resets firstTime. Other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val secondTime = System.currentTimeMillis()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (secondTime - firstTime < 2000) {
                exitProcess(0)

            } else {
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show()
                firstTime = System.currentTimeMillis()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }



    private fun checkNotification(){
    }

}
