/*
 * Takes WeChat payment results and forwards them to the JavaScript bridge. On creation and on
 * every new intent, handleIntent builds the SDK client for WXConstants.APP_ID once and has it
 * parse the intent, which calls back onReq or onResp. A response is passed to
 * WXApiModule.dispatchResp; a request, a response or a thrown exception each end with finish.
 */
package com.dorneren.user.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.dorneren.user.WXApiModule
import com.dorneren.user.WXConstants
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        try {
            // Created only on the first intent; a reused instance keeps the same client for later
            // callbacks.
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID, false)
            }
            if (intent != null) {
                api?.handleIntent(intent, this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理微信支付回调失败: ${e.message}")
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        WXApiModule.dispatchResp(resp)
        finish()
    }

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }
}
