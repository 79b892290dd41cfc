// Stand-in for Google Pay's wallet API, not served here: it answers unpaid.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object Wallet {
  var paymentData: PaymentData? = null

  /**
   * Context and options are ignored here, whereas the real call builds a client bound to Google
   * Play services.
   */
  fun getPaymentsClient(context: Context, options: WalletOptions) = PaymentsClient()
}

object WalletConstants { const val ENVIRONMENT_PRODUCTION = 1 }

class WalletOptions {
  class Builder {
    fun setEnvironment(environment: Int) = this
    fun build() = WalletOptions()
  }
}

class IsReadyToPayRequest(val json: String) {
  companion object { fun fromJson(json: String) = IsReadyToPayRequest(json) }
}

class PaymentDataRequest(val json: String) {
  companion object { fun fromJson(json: String) = PaymentDataRequest(json) }
}

class PaymentData(private val json: String) {
  fun toJson() = json

  companion object { fun getFromIntent(intent: Intent) = intent.getStringExtra("paymentData")?.let(::PaymentData) }
}

class PaymentsClient {
  fun isReadyToPay(request: IsReadyToPayRequest) = checked(request.json) ?: Tasks.forResult(Wallet.paymentData != null)

  fun loadPaymentData(request: PaymentDataRequest) =
    checked(request.json) ?: Wallet.paymentData?.let { Tasks.forResult(it) } ?: Tasks.forCanceled()

  private fun <T> checked(json: String): Task<T>? =
    if (JSONObject(json).optJSONArray("allowedPaymentMethods") != null) null
    else Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR)))
}

object AutoResolveHelper {
  const val RESULT_ERROR = 1

  fun getStatusFromIntent(intent: Intent?): Status? = intent?.getParcelableExtra("status")

  /**
   * Delivers the result straight to onActivityResult by reflection, instead of showing the Google
   * Pay sheet as the real helper does.
   */
  fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) = task.addOnCompleteListener {
    val intent = Intent().putExtra("status", (it.exception as? ApiException)?.status)
    val resultCode = when {
      it.isSuccessful -> Activity.RESULT_OK.also { _ -> intent.putExtra("paymentData", it.result.toJson()) }
      it.isCanceled -> Activity.RESULT_CANCELED
      else -> RESULT_ERROR
    }
    Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
      .apply { isAccessible = true }.invoke(activity, requestCode, resultCode, intent)
  }
}
