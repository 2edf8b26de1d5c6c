// Stand-in for AMap navigation's privacy switches (com.amap.api.navi.NaviSetting): records the calls.
package com.amap.api.navi

import android.content.Context

object NaviSetting {
    var privacyShow = false
    var privacyAgree = false
    @JvmStatic fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) { privacyShow = isContains && isShow }
    @JvmStatic fun updatePrivacyAgree(context: Context?, isAgree: Boolean) { privacyAgree = isAgree }
}
