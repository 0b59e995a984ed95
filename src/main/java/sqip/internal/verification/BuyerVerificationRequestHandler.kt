/*
 * Sends buyer-verification create and update requests through Retrofit services and reports each
 * outcome to a caller-supplied callback as a Result holding either the success response or a
 * BuyerVerificationFailureResult. Both public entry points first check the network monitor and
 * then enqueue an asynchronous call. That call's anonymous Callback forwards to the shared
 * onFailure and onResponse methods. Those methods sort transport exceptions, errors inside a
 * successful body, and converted error bodies into network, usage or unsupported-version errors.
 * Error results are built from string resources, with debug codes prefixed by buyer_verification_.
 */
package sqip.internal.verification

import android.content.res.Resources
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import sqip.BuyerVerificationResult
import sqip.InAppPaymentsSdk
import sqip.VerificationParameters
import sqip.internal.DeviceInfo
import sqip.internal.NetworkMonitor
import sqip.internal.R
import sqip.internal.Result
import sqip.internal.verification.create.CreateVerificationRequest
import sqip.internal.verification.create.CreateVerificationService
import sqip.internal.verification.models.ConnectChallengeUpdate
import sqip.internal.verification.models.ConnectErrorCodes
import sqip.internal.verification.update.UpdateVerificationRequest
import sqip.internal.verification.update.UpdateVerificationService

/**
 * Contract for starting and continuing a buyer verification. Results come back through the
 * callback rather than a return value.
 */
internal interface BuyerVerificationRequestHandler {

    /**
     * Starts a verification from the given parameters and delivers the server's response or a
     * failure.
     */
    fun createVerification(
        params: VerificationParameters,
        callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit
    )

    /**
     * Sends challenge updates for a verification already identified by token, with the same result
     * handling as createVerification.
     */
    fun updateVerification(
        token: String,
        challengeUpdates: List<ConnectChallengeUpdate>,
        callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit
    )

    /**
     * Injected singleton implementation. Its only state is the injected collaborators, so both
     * request kinds share one set of error-mapping rules.
     */
    @Singleton class Real @Inject internal constructor(
        private val verificationErrorConverter: Converter<ResponseBody, ConnectErrorResponse>,
        private val createVerificationService: CreateVerificationService,
        private val updateVerificationService: UpdateVerificationService,
        private val networkMonitor: NetworkMonitor,
        private val resources: Resources,
        private val deviceInfo: DeviceInfo
    ) : BuyerVerificationRequestHandler {

        override fun createVerification(
            params: VerificationParameters,
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit
        ) {
            // When offline, no request is built and the callback runs right away on the calling
            // thread with a NO_NETWORK error.
            if (!networkMonitor.isConnected) {
                sendNetworkError(callback)
                return
            }
            // Device info is captured at the moment of each call, not cached, and sent along with
            // the application id and the converted parameters.
            createVerificationService.createVerifyBuyerToken(
                CreateVerificationRequest(
                    InAppPaymentsSdk.getSquareApplicationId(),
                    params.squareIdentifier.convertToUniversalToken(),
                    params.paymentSourceId,
                    params.convertToDetails(),
                    deviceInfo.captureDeviceInfo()
                )
            ).enqueue(object : Callback<VerifyBuyerSuccessResponse> {
                override fun onFailure(call: Call<VerifyBuyerSuccessResponse>, t: Throwable) {
                    // The this@Real qualifier is required here. Without it, onFailure would
                    // resolve to this Callback's own method and call itself forever.
                    this@Real.onFailure(callback, t)
                }

                override fun onResponse(call: Call<VerifyBuyerSuccessResponse>, response: Response<VerifyBuyerSuccessResponse>) {
                    this@Real.onResponse(callback, response)
                }
            })
        }

        override fun updateVerification(
            token: String,
            challengeUpdates: List<ConnectChallengeUpdate>,
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit
        ) {
            if (!networkMonitor.isConnected) {
                sendNetworkError(callback)
                return
            }
            // The token is passed twice: as the service's first argument and again inside the
            // request body.
            updateVerificationService.updateVerifyBuyerToken(
                token,
                UpdateVerificationRequest(
                    InAppPaymentsSdk.getSquareApplicationId(),
                    token,
                    challengeUpdates
                )
            ).enqueue(object : Callback<VerifyBuyerSuccessResponse> {
                override fun onFailure(call: Call<VerifyBuyerSuccessResponse>, t: Throwable) {
                    this@Real.onFailure(callback, t)
                }

                override fun onResponse(
                    call: Call<VerifyBuyerSuccessResponse>,
                    response: Response<VerifyBuyerSuccessResponse>
                ) {
                    this@Real.onResponse(callback, response)
                }
            })
        }

        // Maps a call that produced no HTTP response. An IOException such as a timeout counts as a
        // network error, while a JSON parse failure and anything else become usage errors with
        // distinct debug codes.
        fun onFailure(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit,
            t: Throwable
        ) {
            when (t) {
                is IOException -> sendNetworkError(callback)
                is JsonDataException -> sendUsageError(callback, "unexpected_json_response")
                else -> sendUsageError(callback, "unexpected_retrofit_failure")
            }
        }

        fun onResponse(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit,
            response: Response<VerifyBuyerSuccessResponse>
        ) {
            // A 2xx status goes to the body-checking branch. Any other status falls through to the
            // error-body parsing below.
            if (response.isSuccessful) {
                val verifySuccessResult = response.body()!!
                // Successful verification can still return errors -- in these cases,
                // the first one is reported as a usage error.
                verifySuccessResult.errors.takeUnless { it.isNullOrEmpty() }?.let { errors ->
                    val error = errors.first()
                    // Returning here keeps sendSuccess from also firing, so the callback runs once
                    // on this path.
                    sendUsageError(callback, "buyer_verification_${error.code}")
                    return
                }
                sendSuccess(callback, verifySuccessResult)
                return
            }
            // Unsuccessful requests must be handled.
            val errorBody = response.errorBody()!!
            // The error body is converted here, not by Retrofit. A body of the wrong shape, or one
            // that is not JSON at all (an empty body, a proxy's HTML page), becomes a usage error.
            val errorResult = try {
                // Both catch blocks below map to the same debug code. A body of the wrong shape
                // raises JsonDataException, and unparseable text raises an IOException.
                verificationErrorConverter.convert(errorBody)!!
            } catch (jde: JsonDataException) {
                sendUsageError(callback, "unexpected_json_error_response")
                return
            } catch (malformed: IOException) {
                sendUsageError(callback, "unexpected_json_error_response")
                return
            }
            // Only the first error of the response is reported.
            val error = try {
                // An error response whose errors list is empty makes first() throw. That case is
                // reported with its own debug code instead of crashing.
                errorResult.errors.first()
            } catch (empty: NoSuchElementException) {
                sendUsageError(callback, "unexpected_empty_response_error_list")
                return
            }
            // Provide a mapping of custom error messages, that aren't
            // included in the backend response body, to its error code
            val customErrorMessageResourceId = when (error.codeAsEnum()) {
                // Only this code has a dedicated user-facing message. Every other code gets the
                // generic developer message with the lowercased, prefixed code.
                ConnectErrorCodes.Code.UNSUPPORTED_CLIENT_VERSION ->
                    R.string.sqip_error_message_unsupported_client_version
                else -> {
                    // Codes without a custom mapping fall back to the default message.
                    null
                }
            }
            // If an associated resource id exists, use that; otherwise, use the
            // default developer error message built from the error code.
            val errorMessage = customErrorMessageResourceId?.let { resId ->
                resources.getString(resId)
            } ?: resources.getString(R.string.sqip_developer_error_message, "buyer_verification_${error.code.lowercase(Locale.US)}")

            when {
                // An unsupported client version is reported under its own public code rather than
                // USAGE_ERROR, so callers can tell the SDK must be upgraded.
                error.codeAsEnum() == ConnectErrorCodes.Code.UNSUPPORTED_CLIENT_VERSION -> {
                    // The debug code is derived from the enum name lowercased under Locale.US,
                    // giving buyer_verification_unsupported_sdk_version regardless of the device's
                    // locale.
                    sendError(
                        callback,
                        BuyerVerificationResult.Error.Code.UNSUPPORTED_SDK_VERSION,
                        errorMessage,
                        "buyer_verification_${BuyerVerificationResult.Error.Code.UNSUPPORTED_SDK_VERSION.name.lowercase(Locale.US)}",
                        resources.getString(R.string.sqip_debug_message_unsupported_client_version)
                    )
                }
                else -> sendUsageError(callback, error.code, errorMessage)
            }
        }

        private fun sendSuccess(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit,
            verifyBuyerSuccessResponse: VerifyBuyerSuccessResponse
        ) {
            callback(Result.newSuccess(verifyBuyerSuccessResponse))
        }

        // The same no-network string is used as both the user message and the debug message.
        private fun sendNetworkError(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit
        ) {
            val errorMsg = resources.getString(R.string.sqip_error_message_no_network)
            callback(
                Result.newError(
                    BuyerVerificationFailureResult(
                        BuyerVerificationResult.Error.Code.NO_NETWORK,
                        errorMsg,
                        "buyer_verification_${BuyerVerificationResult.Error.Code.NO_NETWORK.name.lowercase(Locale.US)}",
                        resources.getString(R.string.sqip_error_message_no_network)
                    )
                )
            )
        }

        // Variant for failures with no server-supplied message. It builds the debug message from
        // the unexpected-response template, filled with the code plus the prefix, then delegates
        // to the three-argument overload.
        private fun sendUsageError(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit,
            debugCode: String
        ) {
            ("buyer_verification_$debugCode").let { prefixedCode ->
                sendUsageError(
                    callback,
                    debugCode,
                    resources.getString(R.string.sqip_debug_message_unexpected, prefixedCode)
                )
            }
        }

        // Always reports USAGE_ERROR. For a debugCode of unexpected_json_response, the message
        // embeds that raw code, while the debug code field becomes
        // buyer_verification_unexpected_json_response.
        private fun sendUsageError(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit,
            debugCode: String,
            debugMessage: String
        ) {
            sendError(
                callback,
                BuyerVerificationResult.Error.Code.USAGE_ERROR,
                resources.getString(R.string.sqip_developer_error_message, debugCode),
                "buyer_verification_$debugCode",
                debugMessage
            )
        }

        // Common end point of the error paths except the network one, which builds its failure
        // result itself.
        private fun sendError(
            callback: (Result<VerifyBuyerSuccessResponse, BuyerVerificationFailureResult>) -> Unit,
            errorCode: BuyerVerificationResult.Error.Code,
            errorMessage: String,
            debugCode: String,
            debugMessage: String
        ) {
            callback(
                Result.newError(
                    BuyerVerificationFailureResult(
                        errorCode,
                        errorMessage,
                        debugCode,
                        debugMessage
                    )
                )
            )
        }

        internal companion object {

            const val DEBUG_CODE_PREFIX = "buyer_verification"
        }
    }
}
