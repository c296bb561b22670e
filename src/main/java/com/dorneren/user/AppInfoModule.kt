/*
 * Exposes the app's own version to JavaScript. getAppVersion looks up the package info of the
 * running app and resolves a map with versionName (empty if null) and versionCode, or rejects with
 * ERR_APP_VERSION if the lookup throws.
 */
package com.dorneren.user

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class AppInfoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "AppInfoModule"
  }

  @ReactMethod
  fun getAppVersion(promise: Promise) {
    try {
      val context = reactApplicationContext
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // From API 28 the long version code is read; older releases only offer the int field, which
      // is widened to Long.
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
      }

      val result: WritableMap = Arguments.createMap()
      result.putString("versionName", packageInfo.versionName ?: "")
      // The bridge map has no long type, so the code crosses as a double.
      result.putDouble("versionCode", versionCode.toDouble())
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERR_APP_VERSION", e)
    }
  }
}
