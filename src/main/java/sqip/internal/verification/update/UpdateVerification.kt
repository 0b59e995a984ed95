/*
 * Describes the update call, a PUT to v1/verifications/{token} with a token in both the path and
 * the body, which sends challenge updates and gets back the same reply type as create.
 */
package sqip.internal.verification.update

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Path
import sqip.internal.verification.VerifyBuyerSuccessResponse
import sqip.internal.verification.models.ConnectChallengeUpdate

/**
 * There is no generated adapter here, so Moshi writes this request through
 * KotlinJsonAdapterFactory by reflection.
 */
@Suppress("PropertyName")
internal data class UpdateVerificationRequest(
  val client_id: String,
  val token: String,
  val challenges: List<ConnectChallengeUpdate>
)

internal interface UpdateVerificationService {
  @PUT("v1/verifications/{token}")
  fun updateVerifyBuyerToken(
    @Path("token") token: String,
    @Body request: UpdateVerificationRequest
  ): Call<VerifyBuyerSuccessResponse>
}
