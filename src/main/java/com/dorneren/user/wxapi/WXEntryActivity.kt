/*
 * Receives results that WeChat sends back to the app and passes them to the JavaScript bridge.
 * Each launch or new intent goes through handleIntent, which creates one SDK client for
 * WXConstants.APP_ID and lets it parse the intent, calling onReq or onResp here. Responses go to
 * WXApiModule.dispatchResp, and the activity finishes after any request, response or exception.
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

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest callback when the instance is reused.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        try {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID, false)
            }
            if (intent != null) {
                api?.handleIntent(intent, this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调失败: ${e.message}")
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
        private const val TAG = "WXEntryActivity"
    }
}
