package sqip.internal

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
internal class AndroidModule(private val context: Context) {
  @Provides fun context(): Context = context

  @Provides fun resources(): Resources = context.resources
}

@Module
internal object HttpModule {
  @Provides @Singleton fun okHttpClient(): OkHttpClient = OkHttpClient()

  /** Classes with a committed JsonAdapter use it; the others are read by reflection. */
  @Provides @Singleton fun moshi(): Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

  /** Callbacks are posted to the main thread, where the controller runs. */
  @Provides @Singleton fun retrofit(baseUrl: HttpUrl, client: OkHttpClient, moshi: Moshi): Retrofit =
    Retrofit.Builder()
      .baseUrl(baseUrl)
      .client(client)
      .addConverterFactory(MoshiConverterFactory.create(moshi))
      .callbackExecutor(Handler(Looper.getMainLooper())::post)
      .build()
}

@Module
internal object UrlModule {
  const val BASE_URL_PROPERTY = "sqip.verification.baseUrl"

  /** The verification server, from the [BASE_URL_PROPERTY] setting. */
  @Provides fun baseUrl(): HttpUrl = System.getProperty(BASE_URL_PROPERTY, "http://localhost:8080/").toHttpUrl()
}
