// Stand-in for the sign-in module (not part of this program): the sign-in service is not here, so
// no account is ever signed in.
package com.taptap.sdk.login

object TapTapLogin {

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = null
}
