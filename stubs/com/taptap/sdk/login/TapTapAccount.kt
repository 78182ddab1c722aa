// Stand-in for the sign-in module (not part of this program): a signed-in account.
package com.taptap.sdk.login

class TapTapAccount(
    val openId: String?,
    /** The account's SDK access token, serialized for pages. */
    val sdkToken: String?,
)
