/*
 * Declares the HTTP contract the app uses against its backend: authentication and account
 * management, push device registration, the service catalog, loyalty, support tickets, analysis
 * requests with file recognition, and a guest demo mode. Retrofit turns each suspend method into a
 * request, and because the paths are relative they resolve against the base URL the Retrofit
 * instance is built with. Most calls return DTOs decoded by the configured converter, while the
 * methods with no return type only signal success or throw.
 */
package ru.zalnovel.app.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ZalnoVelApi {
    @GET("api/auth/me") suspend fun me(): UserDto
    @PATCH("api/auth/me") suspend fun updateProfile(@Body body: ProfileUpdateRequest): UserDto
    @POST("api/auth/login") suspend fun login(@Body body: LoginRequest): LoginResponse
    @POST("api/auth/register") suspend fun register(@Body body: RegisterRequest): MessageResponse
    @POST("api/auth/email/verify") suspend fun verifyEmail(@Body body: TokenRequest): MessageResponse
    @POST("api/auth/email/resend") suspend fun resendVerification(@Body body: EmailRequest): MessageResponse
    @POST("api/auth/password/forgot") suspend fun forgotPassword(@Body body: EmailRequest): MessageResponse
    @POST("api/auth/password/reset") suspend fun resetPassword(@Body body: PasswordResetRequest): MessageResponse
    @POST("api/auth/pin/devices") suspend fun addPinDevice(@Body body: PinDeviceRequest): PinDeviceResponse
    @POST("api/auth/pin/login") suspend fun pinLogin(@Body body: PinLoginRequest): LoginResponse
    @HTTP(method = "DELETE", path = "api/auth/me", hasBody = true)
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): MessageResponse

    /**
     * With no return type, the suspend call completes on a 2xx status and throws on any other, so
     * callers must catch failures themselves. unregisterPushDevice addresses the same resource by
     * installationId in the path.
     */
    @PUT("api/devices/push")
    suspend fun registerPushDevice(@Body body: PushDeviceRequest)

    @DELETE("api/devices/push/{installationId}")
    suspend fun unregisterPushDevice(@Path("installationId") installationId: String)

    @GET("api/catalog/services") suspend fun services(): ServiceListDto
    @GET("api/loyalty/ledger") suspend fun loyaltyLedger(): LoyaltyLedgerDto
    @POST("api/loyalty/redeem-consultation") suspend fun redeemConsultation(): RedeemResponse

    /**
     * Each text field is its own named form part, so callers must wrap strings as RequestBody. The
     * files list has no part name, so every MultipartBody.Part must carry its own form-data name,
     * and an empty list sends no file parts.
     */
    @Multipart
    @POST("api/support/tickets")
    suspend fun createSupportTicket(
        @Part("email") email: RequestBody,
        @Part("subject") subject: RequestBody,
        @Part("message") message: RequestBody,
        @Part("personal_data_consent") personalDataConsent: RequestBody,
        @Part files: List<MultipartBody.Part>,
    ): MessageResponse

    /**
     * Sends ten named text parts plus attachments in one multipart request. Structured fields such
     * as manual_results or diagnoses travel as whatever text the caller serializes into each
     * RequestBody.
     */
    @Multipart
    @POST("api/analysis/requests")
    suspend fun createReport(
        @Part("service_code") serviceCode: RequestBody,
        @Part("idempotency_key") idempotencyKey: RequestBody,
        @Part("comment") comment: RequestBody,
        @Part("manual_results") manualResults: RequestBody,
        @Part("manual_entries") manualEntries: RequestBody,
        @Part("medications") medications: RequestBody,
        @Part("diagnoses") diagnoses: RequestBody,
        @Part("pregnancy_status") pregnancyStatus: RequestBody,
        @Part("pregnancy_trimester") pregnancyTrimester: RequestBody,
        @Part("health_data_consent") healthDataConsent: RequestBody,
        @Part files: List<MultipartBody.Part>,
    ): ReportDto

    /**
     * startParseFiles and parseFilesStatus both return ParseFilesResponse. The caller supplies
     * recognition_id with the upload and then queries the status with that same id in the path.
     */
    @Multipart
    @POST("api/analysis/parse-files")
    suspend fun startParseFiles(
        @Part("service_code") serviceCode: RequestBody,
        @Part("recognition_id") recognitionId: RequestBody,
        @Part files: List<MultipartBody.Part>,
    ): ParseFilesResponse
    @GET("api/analysis/parse-files/{recognitionId}")
    suspend fun parseFilesStatus(@Path("recognitionId") recognitionId: String): ParseFilesResponse

    @POST("api/demo/session")
    suspend fun guestSession(): GuestSessionDto

    /**
     * Each demo call after guestSession passes the session token explicitly in the X-Demo-Session
     * header. guestRecognition uploads a single file, unlike startParseFiles, and
     * guestRecognitionStatus mirrors parseFilesStatus under the demo path.
     */
    @POST("api/demo/preview")
    suspend fun guestPreview(
        @Header("X-Demo-Session") token: String,
        @Body body: GuestPreviewRequest,
    ): GuestPreviewDto

    @POST("api/demo/events")
    suspend fun guestEvent(
        @Header("X-Demo-Session") token: String,
        @Body body: GuestEventRequest,
    )

    @Multipart
    @POST("api/demo/recognitions")
    suspend fun guestRecognition(
        @Header("X-Demo-Session") token: String,
        @Part("recognition_id") recognitionId: RequestBody,
        @Part file: MultipartBody.Part,
    ): ParseFilesResponse

    @GET("api/demo/recognitions/{id}")
    suspend fun guestRecognitionStatus(
        @Header("X-Demo-Session") token: String,
        @Path("id") id: String,
    ): ParseFilesResponse

    @GET("api/analysis/requests") suspend fun reports(): ReportListDto
    @GET("api/analysis/requests/status/{key}") suspend fun reportStatus(@Path("key") key: String): ReportStatusDto
    @GET("api/analysis/requests/{id}") suspend fun report(@Path("id") id: Long): ReportDto
    @Streaming @GET("api/analysis/requests/{id}/pdf") suspend fun reportPdf(@Path("id") id: Long): ResponseBody
    @GET("api/catalog/services/{serviceCode}/analytes") suspend fun analytes(@Path("serviceCode") serviceCode: String): AnalyteListDto
    /**
     * Retrofit omits a null query value, so with the default pregnancyTrimester no
     * pregnancy_trimester key is sent at all.
     */
    @GET("api/analysis/chart-zones")
    suspend fun chartZones(
        @Query("service_code") serviceCode: String,
        @Query("indicator") indicator: String,
        @Query("unit") unit: String,
        @Query("pregnancy_status") pregnancyStatus: String = "",
        @Query("pregnancy_trimester") pregnancyTrimester: Int? = null,
    ): ChartZonesDto
}
