/*
 * Registers two native modules with React Native, SolretiaModule and MakePaymentModule, both built
 * on the same application context, and supplies no view managers.
 */
package com.solretia

import com.elmevio.MakePaymentModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SolretiaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
    listOf<NativeModule>(SolretiaModule(reactContext), MakePaymentModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
