/*
 * This Dagger component supplies the verification's BuyerVerificationController from
 * BuyerVerificationModule's bindings. Singleton-scoped objects are shared within one component
 * instance.
 */
package sqip.internal

import dagger.Component
import javax.inject.Singleton
import sqip.internal.verification.BuyerVerificationController
import sqip.internal.verification.BuyerVerificationModule

@Singleton
@Component(modules = [BuyerVerificationModule::class])
internal interface BuyerVerificationActivityComponent {
  fun buyerVerificationActivityController(): BuyerVerificationController
}
