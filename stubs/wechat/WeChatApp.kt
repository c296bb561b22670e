// Stand-in for the WeChat app, another program on the phone that can't be had here. On
// Robolectric's device it installs package com.tencent.mm as the open SDK checks it, serves
// WeChat's content provider, reads the requests that the SDK starts at WeChat and answers them
// as WeChat does, through the SDK's own channel.
package wechat

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class WeChatApp(private val app: Application) {

  /** Each query that WeChat's provider got: its path, then its selection arguments. */
  val queries = mutableListOf<List<String>>()

  fun install() {
    val signature =
        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }
            .get(null) as String
    val info =
        PackageInfo().apply {
          packageName = PACKAGE
          @Suppress("DEPRECATION")
          signatures = arrayOf(Signature(signature))
          applicationInfo =
              ApplicationInfo().apply {
                packageName = PACKAGE
                metaData =
                    Bundle().apply {
                      putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
                      putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY)
                    }
              }
        }
    shadowOf(app.packageManager).installPackage(info)
    ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", Provider())
  }

  /** The next request that the SDK started at WeChat, or null. */
  fun nextRequest(): Intent? = shadowOf(app).nextStartedActivity

  /** The broadcasts that the SDK sent WeChat. */
  fun broadcasts(): List<Intent> = shadowOf(app).broadcastIntents

  /**
   * Answers [request] as WeChat does: sends [resp] to the requesting app's entry activity (the
   * pay entry for a pay request), adds WeChat's token, and starts that activity.
   */
  fun answer(request: Intent, resp: BaseResp): Activity {
    val requester = request.getStringExtra("_mmessage_appPackage")
    val entry = if (request.component?.className == PAY_ENTRY) "WXPayEntryActivity" else "WXEntryActivity"
    val args =
        MMessageActV2.Args().apply {
          targetPkgName = requester
          targetClassName = "$requester.wxapi.$entry"
          bundle = Bundle().also(resp::toBundle)
        }
    val wechat = object : ContextWrapper(app) { override fun getPackageName() = PACKAGE }
    MMessageActV2.send(wechat, args)
    val intent = nextRequest()!!.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
  }

  private inner class Provider : ContentProvider() {
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ) = null.also { queries.add(listOf(uri.path!!) + selectionArgs.orEmpty()) }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
  }

  companion object {
    const val PACKAGE = "com.tencent.mm"
    const val PAY_ENTRY = "com.tencent.mm.standin.PayEntry"
  }
}
