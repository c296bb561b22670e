package com.dorneren.user

import com.dorneren.user.wxapi.WXEntryActivity
import com.dorneren.user.wxapi.WXPayEntryActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.soloader.SoLoader
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wechat.WeChatApp

@RunWith(RobolectricTestRunner::class)
class WXApiModuleTest {

  companion object {
    @BeforeClass @JvmStatic fun soLoaderInTestMode() = SoLoader.setInTestMode()

    /**
     * Action of the broadcast through which the SDK registers an app id with WeChat.
     */
    const val REGISTER = "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER"
    /**
     * Provider path that is queried for a customer service chat.
     */
    const val CHAT = "/openCustomerServiceChat"
  }

  private lateinit var bridge: JsBridge
  private lateinit var wx: WXApiModule
  private lateinit var wechat: WeChatApp

  @Before
  fun setUp() {
    bridge = JsBridge()
    wx = bridge.module(WXConstants.MODULE_NAME) as WXApiModule
    wechat = WeChatApp(RuntimeEnvironment.getApplication())
  }

  @After fun tearDown() = bridge.close()

  /**
   * Runs a module method with a fresh mocked Promise and returns that promise, so the caller can
   * verify whether resolve or reject was called.
   */
  private fun call(method: (Promise) -> Unit) = mock(Promise::class.java).also(method)

  /**
   * Installs WeChat first, because registerApp resolves false while the package is absent.
   */
  private fun register(appId: String = "wx123") {
    wechat.install()
    verify(call { wx.registerApp(appId, it) }).resolve(true)
  }

  /**
   * Every pay field gets a distinct value, so a swapped field shows up in the comparison below.
   */
  private fun payParams() = JavaOnlyMap.of("partnerId", "pa", "prepayId", "pr", "nonceStr", "no",
      "timeStamp", "ti", "package", "Sign=WXPay", "sign", "si", "extData", "ex")

  @Test
  fun registerAppReachesWeChatAndInstalledCheckFollowsIt() {
    // Before install, registration resolves false and the installed check follows it.
    verify(call { wx.registerApp("wx123", it) }).resolve(false)
    verify(call(wx::isWXAppInstalled)).resolve(false)

    register()
    val registration = wechat.broadcasts().single { it.action == REGISTER }
    assertEquals("weixin://registerapp?appid=wx123", registration.getStringExtra("_mmessage_content"))
    verify(call(wx::isWXAppInstalled)).resolve(true)
  }

  @Test
  fun sendAuthSendsScopeAndStateOnlyAfterRegistering() {
    // Before registerApp, the module rejects with WX_NOT_REGISTERED.
    verify(call { wx.sendAuth("snsapi_userinfo", "s1", it) }).reject(eq("WX_NOT_REGISTERED"), anyString())

    register()
    verify(call { wx.sendAuth("snsapi_userinfo", "s1", it) }).resolve(true)
    val req = SendAuth.Req(wechat.nextRequest()!!.extras)
    assertEquals("snsapi_userinfo", req.scope)
    assertEquals("s1", req.state)
  }

  @Test
  fun payHandsEveryParameterToWeChatsPayEntry() {
    register("wxpay")
    verify(call { wx.pay(payParams(), it) }).resolve(true)

    val request = wechat.nextRequest()!!
    // Pay requests go to the pay entry class that install() put in WeChat's metadata.
    assertEquals(WeChatApp.PAY_ENTRY, request.component!!.className)
    val req = PayReq().apply { fromBundle(request.extras) }
    // appId comes from registration ("wxpay"), not from the params map.
    assertEquals(listOf("wxpay", "pa", "pr", "no", "ti", "Sign=WXPay", "si", "ex"),
        listOf(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign, req.extData))
  }

  @Test
  fun customerServiceChatAsksWeChatUnlessBlank() {
    register()
    verify(call { wx.openCustomerServiceChat(" ", "https://work.example/kf", it) })
        .reject(eq("WX_CS_NOT_CONFIGURED"), anyString())
    // A blank corp id is rejected before any chat query reaches WeChat's provider.
    assertTrue(wechat.queries.none { it[0] == CHAT })

    verify(call { wx.openCustomerServiceChat("corp1", "https://work.example/kf", it) }).resolve(true)
    // The selection arguments are the registered app id, the corp id and the url, in that order.
    assertEquals(listOf(CHAT, "wx123", "corp1", "https://work.example/kf"), wechat.queries.last())
  }

  @Test
  fun loginAnswerReachesJsThroughWXEntryActivity() {
    register()
    verify(call { wx.sendAuth("snsapi_userinfo", "s1", it) }).resolve(true)
    val resp = SendAuth.Resp().apply { code = "c1"; state = "s1"; errCode = 0 }
    val entry = wechat.answer(wechat.nextRequest()!!, resp)

    // The entry activity finishes itself after passing the response on.
    assertTrue(entry is WXEntryActivity && entry.isFinishing)
    val (name, event) = bridge.events.single()
    assertEquals(WXConstants.EVENT_NAME, name)
    assertEquals(listOf("SendAuth.Resp", "c1", "s1"), listOf("type", "code", "state").map(event::getString))
    assertEquals(0, event.getInt("errCode"))
  }

  @Test
  fun payAnswerReachesJsThroughWXPayEntryActivityUntilInvalidated() {
    register()
    verify(call { wx.pay(payParams(), it) }).resolve(true)
    val request = wechat.nextRequest()!!
    val resp = PayResp().apply { returnKey = "rk"; errCode = -2 }
    assertTrue(wechat.answer(request, resp) is WXPayEntryActivity)

    val event = bridge.events.single().second
    assertEquals(listOf("PayResp.Resp", "rk"), listOf("type", "returnKey").map(event::getString))
    assertEquals(-2, event.getInt("errCode"))

    // After invalidate, a second answer to the same request adds no event, so the count stays at
    // 1.
    wx.invalidate()
    wechat.answer(request, resp)
    assertEquals(1, bridge.events.size)
  }
}
