/*
 * A Dagger module that provides singletons for the verification flow. The create and update
 * services are built by Retrofit, a converter turns error response bodies into
 * ConnectErrorResponse, and a NuDataVerificationService serves as the VerificationService. It
 * includes the Android, HTTP and URL modules. Its nested BindsModule maps
 * BuyerVerificationRequestHandler to its Real implementation.
 */
package sqip.internal.verification

import dagger.Binds
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import sqip.internal.AndroidModule
import sqip.internal.HttpModule
import sqip.internal.UrlModule
import sqip.internal.verification.create.CreateVerificationService
import sqip.internal.verification.service.VerificationService
import sqip.internal.verification.service.nudata.NuDataVerificationService
import sqip.internal.verification.update.UpdateVerificationService

@Module(includes = [
  AndroidModule::class,
  BuyerVerificationModule.BindsModule::class,
  HttpModule::class,
  UrlModule::class])
internal object BuyerVerificationModule {
  @Provides @Singleton fun createVerificationService(retrofit: Retrofit): CreateVerificationService =
      retrofit.create(CreateVerificationService::class.java)

  @Provides @Singleton fun updateVerificationService(retrofit: Retrofit): UpdateVerificationService =
      retrofit.create(UpdateVerificationService::class.java)

  @Suppress("unused")
  @Provides @Singleton
  fun verificationErrorConverter(retrofit: Retrofit): Converter<ResponseBody, ConnectErrorResponse> =
      retrofit.responseBodyConverter(ConnectErrorResponse::class.java, arrayOfNulls(0))

  @Provides @Singleton fun verificationService(): VerificationService = NuDataVerificationService()

  @Module
  interface BindsModule {
    @Suppress("unused")
    @Binds fun createVerifyBuyerRequestHandler(handler: BuyerVerificationRequestHandler.Real): BuyerVerificationRequestHandler
  }
}
