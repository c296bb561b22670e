/*
 * Bridges the WeChat open SDK to JavaScript. registerApp must run first: it stores the app id and
 * a new IWXAPI client, and sendAuth, pay and openCustomerServiceChat reject with WX_NOT_REGISTERED
 * until it has. Those calls resolve only with whether the request was handed to WeChat. The real
 * results arrive later through the entry activities, which call dispatchResp on the static
 * instance, and are emitted as WXConstants.EVENT_NAME device events.
 */
package com.dorneren.user

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXApiModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), IWXAPIEventHandler {

    /**
     * Null until registerApp runs and again after invalidate; each request method copies it into a
     * local before checking it.
     */
    private var api: IWXAPI? = null
    private var appId: String? = null

    companion object {
        /**
         * Set in initialize and cleared in invalidate, so dispatchResp does nothing while no
         * module is live and the response is lost.
         */
        @Volatile
        private var instance: WXApiModule? = null

        fun dispatchResp(resp: BaseResp) {
            instance?.dispatch(resp)
        }
    }

    override fun getName(): String = WXConstants.MODULE_NAME

    override fun initialize() {
        super.initialize()
        instance = this
    }

    override fun invalidate() {
        instance = null
        api = null
        super.invalidate()
    }

    @ReactMethod
    fun registerApp(appId: String, promise: Promise) {
        try {
            this.appId = appId
            // The third argument turns on the SDK's signature check; every call replaces the
            // previous client.
            api = WXAPIFactory.createWXAPI(reactContext, appId, true)
            promise.resolve(api?.registerApp(appId) ?: false)
        } catch (e: Exception) {
            promise.reject("WX_REGISTER_FAILED", e.message)
        }
    }

    @ReactMethod
    fun isWXAppInstalled(promise: Promise) {
        // Resolves false rather than rejecting when registerApp has not run.
        promise.resolve(api?.isWXAppInstalled ?: false)
    }

    @ReactMethod
    fun sendAuth(scope: String, state: String, promise: Promise) {
        // One read into a local keeps the null check and sendReq on the same client even if
        // invalidate or registerApp runs in between.
        val currentApi = api
        if (currentApi == null) {
            promise.reject("WX_NOT_REGISTERED", "请先调用 registerApp")
            return
        }
        try {
            val req = SendAuth.Req().apply {
                this.scope = scope
                this.state = state
            }
            // The boolean only says the request was sent; the auth code arrives later in a
            // SendAuth.Resp event.
            promise.resolve(currentApi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("WX_SEND_AUTH_FAILED", e.message)
        }
    }

    @ReactMethod
    fun pay(params: ReadableMap, promise: Promise) {
        val currentApi = api
        if (currentApi == null) {
            promise.reject("WX_NOT_REGISTERED", "请先调用 registerApp")
            return
        }
        try {
            val req = PayReq().apply {
                // The app id comes from the last registerApp, not from params; absent keys leave
                // PayReq defaults, and a present but null package falls back to Sign=WXPay.
                this.appId = this@WXApiModule.appId ?: ""
                if (params.hasKey("partnerId")) partnerId = params.getString("partnerId") ?: ""
                if (params.hasKey("prepayId")) prepayId = params.getString("prepayId") ?: ""
                if (params.hasKey("nonceStr")) nonceStr = params.getString("nonceStr") ?: ""
                if (params.hasKey("timeStamp")) timeStamp = params.getString("timeStamp") ?: ""
                if (params.hasKey("package")) packageValue = params.getString("package") ?: "Sign=WXPay"
                if (params.hasKey("sign")) sign = params.getString("sign") ?: ""
                if (params.hasKey("extData")) extData = params.getString("extData")
            }
            promise.resolve(currentApi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("WX_PAY_FAILED", e.message)
        }
    }

    @ReactMethod
    fun openCustomerServiceChat(corpId: String, url: String, promise: Promise) {
        val currentApi = api
        if (currentApi == null) {
            promise.reject("WX_NOT_REGISTERED", "请先调用 registerApp")
            return
        }
        // Blank also covers empty and whitespace-only text, so a corpId of two spaces is rejected
        // before reaching the SDK.
        if (corpId.isBlank() || url.isBlank()) {
            promise.reject("WX_CS_NOT_CONFIGURED", "在线客服尚未配置")
            return
        }
        try {
            val req = WXOpenCustomerServiceChat.Req().apply {
                this.corpId = corpId
                this.url = url
            }
            promise.resolve(currentApi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("WX_CS_FAILED", e.message)
        }
    }

    override fun onReq(req: BaseReq) {}

    /**
     * Builds and emits the same map as dispatch, for responses the SDK hands to this module
     * directly.
     */
    override fun onResp(resp: BaseResp) {
        emit(buildRespMap(resp))
    }

    private fun dispatch(resp: BaseResp) {
        emit(buildRespMap(resp))
    }

    /**
     * The common fields are always set; type and its extra fields depend on the subclass, e.g. a
     * PayResp gives type PayResp.Resp plus returnKey.
     */
    private fun buildRespMap(resp: BaseResp): WritableMap = Arguments.createMap().apply {
        putInt("errCode", resp.errCode)
        putString("errStr", resp.errStr)
        putString("openId", resp.openId)
        putString("transaction", resp.transaction)
        when (resp) {
            is SendAuth.Resp -> {
                putString("type", "SendAuth.Resp")
                putString("code", resp.code)
                putString("state", resp.state)
            }
            is PayResp -> {
                putString("type", "PayResp.Resp")
                putString("returnKey", resp.returnKey)
            }
            is WXOpenCustomerServiceChat.Resp -> {
                putString("type", "WXOpenCustomerServiceChat.Resp")
            }
            else -> putString("type", "Other.Resp")
        }
    }

    private fun emit(map: WritableMap) {
        try {
            // Emits only while a React instance is active; otherwise, or if emitting throws, the
            // response is dropped without retry.
            if (reactContext.hasActiveReactInstance()) {
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(WXConstants.EVENT_NAME, map)
            }
        } catch (_: Exception) {
            // 发送失败时忽略该次回调
        }
    }
}
