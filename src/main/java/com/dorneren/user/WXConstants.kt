/*
 * Constants shared by the WeChat bridge module and its callback activities.
 */
package com.dorneren.user

/**
 * 微信 SDK 共用常量。
 */
object WXConstants {
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    const val AUTH_STATE = "soulteawaiter"

    const val MODULE_NAME = "WXApi"
    const val EVENT_NAME = "WXApi_Resp"
}
