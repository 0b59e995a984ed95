package sqip.internal

import android.content.Context

/** Holds the component of the verification under way, built from the context captured at app start. */
internal object ActivityControllerProvider {
  internal lateinit var applicationContext: Context
  private var component: BuyerVerificationActivityComponent? = null

  fun getActivityComponent(): BuyerVerificationActivityComponent =
    component ?: DaggerBuyerVerificationActivityComponent.builder()
      .androidModule(AndroidModule(applicationContext))
      .build()
      .also { component = it }

  fun clear() {
    component = null
  }
}
