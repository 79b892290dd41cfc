/*
 * Runs both native modules under Robolectric on a host activity and checks how each promise
 * settles. Every call goes through settled, which mocks the promise, fakes map and array creation,
 * then verifies the resolve or reject the caller chains on.
 */
package com.solretia

import android.app.Activity
import android.content.Intent
import com.elmevio.MakePaymentModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.Wallet
import org.json.JSONException
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Passes activity results on to the React context, whose activity event listeners then receive
 * them.
 */
class HostActivity : Activity() {
  val reactContext by lazy { ReactApplicationContext(this) }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactContext.onActivityResult(this, requestCode, resultCode, data)
}

@RunWith(RobolectricTestRunner::class)
class SolretiaPackageTest {
  /**
   * Resuming the host makes it the context's current activity; the last test undoes this.
   */
  private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get().apply { reactContext.onHostResume(this) }
  private val modules = SolretiaPackage().createNativeModules(activity.reactContext).associateBy { it.name }
  private val payment = modules["MakePayment"] as MakePaymentModule
  private val request = JavaOnlyMap.of("allowedPaymentMethods", listOf<Any>())

  private fun settled(call: (Promise) -> Unit): Promise = verify(mock(Promise::class.java).also { promise ->
    mockStatic(Arguments::class.java) {
      // createMap and createArray return JavaOnly instances that work on the JVM, and other static
      // methods run for real.
      mapOf("createMap" to JavaOnlyMap(), "createArray" to JavaOnlyArray())[it.method.name] ?: it.callRealMethod()
    }.use {
      call(promise)
      // Runs queued main-looper work, so listeners that complete later have settled the promise
      // before verify checks it.
      ShadowLooper.idleMainLooper()
    }
  })

  @Test
  fun multiply() {
    settled { (modules["Solretia"] as SolretiaModule).multiply(2.5, 4.0, it) }.resolve(10.0)
  }

  @Test
  fun isReadyToPay() {
    settled { payment.isReadyToPay(request, it) }.resolve(false)
    // Without allowedPaymentMethods the wallet stub fails the task with an ApiException.
    settled { payment.isReadyToPay(JavaOnlyMap(), it) }.reject(any(ApiException::class.java))
    settled { payment.isReadyToPay(JavaOnlyMap.of("apiVersion", Double.NaN), it) }.reject(any(JSONException::class.java))
  }

  @Test
  fun loadPaymentData() {
    // Without payment data the stub cancels, which resolves null, and the empty request rejects
    // with the developer-error status code.
    settled { payment.loadPaymentData(request, it) }.resolve(null)
    settled { payment.loadPaymentData(JavaOnlyMap(), it) }.reject("loadPaymentData error", "10")
    Wallet.paymentData = PaymentData("""{"info":{"cards":["VISA",null]}}""")
    settled { payment.loadPaymentData(request, it) }
      .resolve(JavaOnlyMap.of("info", JavaOnlyMap.of("cards", JavaOnlyArray.of("VISA", null))))
    // Clears the shared stub data, then destroys the host so that no activity is current.
    Wallet.paymentData = null
    activity.reactContext.onHostDestroy()
    settled { payment.loadPaymentData(request, it) }.reject("loadPaymentData error", "no activity")
  }
}
