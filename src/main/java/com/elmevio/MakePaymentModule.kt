/*
 * Bridges Google Pay to JavaScript by turning each JS request map into JSON, building a Wallet
 * request from it and settling the caller's promise. isReadyToPay settles its promise straight
 * from the task listener. loadPaymentData stores its promise in a field and opens the payment
 * sheet on the current activity through AutoResolveHelper. The activity event listener settles
 * that stored promise when a result comes back with the matching request code. Only the latest
 * call's promise is kept, and the client always targets the production environment.
 */
package com.elmevio

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.android.gms.wallet.WalletOptions
import converter.PaymentJsonConverter
import org.json.JSONException

class MakePaymentModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Built once per module instance, with the environment fixed in createPaymentsClient.
   */
  private val paymentsClient: PaymentsClient = createPaymentsClient(reactContext)

  /**
   * The listener below settles this promise, so a second loadPaymentData call replaces the first
   * call's promise before the first result arrives.
   */
  private lateinit var loadPaymentDataPromise: Promise

  private val activityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
      // Results carrying any other request code fall through with no action.
      when (requestCode) {
        LOAD_PAYMENT_DATA_REQUEST_CODE -> when (resultCode) {
          Activity.RESULT_OK -> intent?.let { intentData ->
            try {
              val paymentData = PaymentData.getFromIntent(intentData)!!
              val json = paymentData.toJson()
              // The Wallet JSON is converted back into a JS map, so JavaScript receives the same
              // shape it sent in the request format.
              loadPaymentDataPromise.resolve(PaymentJsonConverter.toWritableMap(json))
            } catch (e: JSONException) {
              loadPaymentDataPromise.reject(e)
            }
          }
          // A dismissed sheet resolves with null instead of rejecting, so JavaScript must check
          // for a null result.
          Activity.RESULT_CANCELED -> loadPaymentDataPromise.resolve(null)
          // Rejects with the numeric status code, turned into a string, as the message.
          AutoResolveHelper.RESULT_ERROR -> AutoResolveHelper.getStatusFromIntent(intent)?.let { status ->
            loadPaymentDataPromise.reject(
              "loadPaymentData error",
              status.statusCode.toString()
            )
          }
        }
      }
    }
  }

  override fun getName() = NAME;

  init {
    // Registered in init, so the listener is already in place before any loadPaymentData call can
    // start an activity.
    reactContext.addActivityEventListener(activityEventListener)
  }

  companion object {
    private const val NAME = "MakePayment"
    /**
     * Must match the code passed to resolveTask in loadPaymentData, or the listener ignores the
     * result.
     */
    private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 991

    private fun createPaymentsClient(context: ReactApplicationContext): PaymentsClient {
      Log.d("MakePayment", "createPaymentsClient envPRODUCTION")
      val walletOptions = WalletOptions.Builder()
      walletOptions.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)

      return Wallet.getPaymentsClient(context, walletOptions.build())
    }
  }

  @ReactMethod
  fun isReadyToPay(request: ReadableMap, promise: Promise) {
    val googlePayRequestString: String

    try {
      googlePayRequestString = PaymentJsonConverter.toJsonObject(request).toString()
    } catch (e: JSONException) {
      Log.e("MakePayment", "isReadyToPay JSONException", e)
      promise.reject(e)
      return
    }

    val isReadyToPayRequest = IsReadyToPayRequest.fromJson(googlePayRequestString)

    val task = this.paymentsClient.isReadyToPay(isReadyToPayRequest)

    task.addOnCompleteListener { complete ->
      if (complete.isSuccessful) {
        // Resolves with the task's result value, so JavaScript receives the readiness answer
        // directly.
        promise.resolve(complete.result)
      } else {
        promise.reject(complete.exception)
      }
    }
  }

  @ReactMethod
  fun loadPaymentData(request: ReadableMap, promise: Promise) {
    val requestDataJson: String

    try {
      requestDataJson = PaymentJsonConverter.toJsonObject(request).toString()
    } catch (e: JSONException) {
      Log.e("MakePayment", "loadPaymentData JSONException", e)
      promise.reject(e)
      return
    }

    // Stored before the sheet launches so the activity listener can settle it later.
    this.loadPaymentDataPromise = promise

    // With no current activity there is nothing to host the sheet, so the promise is rejected at
    // once.
    currentActivity?.let {
      AutoResolveHelper.resolveTask(
        this.paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(requestDataJson)),
        it,
        LOAD_PAYMENT_DATA_REQUEST_CODE)
    } ?: promise.reject("loadPaymentData error", "no activity")
  }
}
