/*
 * Wraps one Ktor HttpClient on the OkHttp engine to call the Petty Cash API's PHP endpoints for
 * login, logout, expense upload, and fetching lists and companies. Each call builds its URL from
 * BASE_URL and decodes the JSON reply into a response type through ContentNegotiation, using the
 * shared Json settings. Every call except login adds a Bearer header built from prefs. Uploads
 * send multipart form data and get a longer timeout.
 */
package com.jallatec.cnvdpcmobile.data.remote

import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Thin Ktor client wrapper for the Petty Cash API.
 *
 * The auth header / token are read from [AppPreferences] at request time
 * (not at client construction) so a freshly-issued token is picked up
 * automatically.
 */
class PcApiClient(
    private val prefs: AppPreferences,
) {
    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding; encodeDefaults
     * also sends request properties that still hold their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val http: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        // These 30-second limits apply to every call unless its request block overrides them.
        install(HttpTimeout) {
            requestTimeoutMillis = DEFAULT_TIMEOUT_MS
            connectTimeoutMillis = DEFAULT_TIMEOUT_MS
            socketTimeoutMillis = DEFAULT_TIMEOUT_MS
        }
    }

    private suspend fun authHeader(): String {
        val token = prefs.currentToken().orEmpty()
        return "Bearer $token"
    }

    /**
     * Login sends no Authorization header, and the request object goes out as a JSON body.
     */
    suspend fun login(request: LoginRequest): LoginResponse =
        http.post("$BASE_URL/auth_login.php") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()

    suspend fun logout(): LogoutResponse =
        http.post("$BASE_URL/auth_logout.php") {
            header(HttpHeaders.Authorization, authHeader())
        }.body()

    suspend fun uploadExpense(
        uuid: String,
        title: String,
        amount: Double,
        companyId: Int?,
        categoryId: Int?,
        locationId: Int?,
        capturedAtIso: String,
        latitude: Double?,
        longitude: Double?,
        locationAccuracyM: Float?,
        photoFile: File,
    ): UploadResponse = http.post("$BASE_URL/expense_upload.php") {
        header(HttpHeaders.Authorization, authHeader())
        // Only the request and socket limits are raised to 60 seconds, so the connect limit stays
        // at 30 seconds.
        timeout {
            requestTimeoutMillis = UPLOAD_TIMEOUT_MS
            socketTimeoutMillis = UPLOAD_TIMEOUT_MS
        }
        setBody(
            MultiPartFormDataContent(
                formData {
                    append("uuid", uuid)
                    append("title", title)
                    // Double.toString sets the wire format: 12.5 becomes "12.5", but 10000000.0
                    // becomes "1.0E7".
                    append("amount", amount.toString())
                    // Null IDs and null coordinates are left out of the form entirely rather than
                    // sent as empty fields.
                    companyId?.let { append("company_id", it.toString()) }
                    categoryId?.let { append("category_id", it.toString()) }
                    // The locationId parameter is sent under the field name transportation_id.
                    locationId?.let { append("transportation_id", it.toString()) }
                    append("captured_at", capturedAtIso)
                    latitude?.let { append("latitude", it.toString()) }
                    longitude?.let { append("longitude", it.toString()) }
                    locationAccuracyM?.let { append("location_accuracy_m", it.toString()) }
                    // readBytes loads the whole photo into memory before sending, and a missing or
                    // unreadable file throws before any request goes out.
                    append(
                        "photo",
                        photoFile.readBytes(),
                        Headers.build {
                            append(HttpHeaders.ContentType, "image/jpeg")
                            // Only the file's name is sent, not its directory path.
                            append(HttpHeaders.ContentDisposition, "filename=\"${photoFile.name}\"")
                        }
                    )
                }
            )
        )
    }.body()

    suspend fun getLists(): ListsResponse =
        http.get("$BASE_URL/lists.php") {
            header(HttpHeaders.Authorization, authHeader())
        }.body()

    suspend fun getCompanies(): CompaniesResponse =
        http.get("$BASE_URL/companies.php") {
            header(HttpHeaders.Authorization, authHeader())
        }.body()

    /**
     * The 30-second and 60-second limits are in milliseconds, as HttpTimeout expects.
     */
    companion object {
        /** The JVM system property pc.api.baseUrl points the app at another server. */
        val BASE_URL: String = System.getProperty("pc.api.baseUrl", "https://pettycash.example/cnvd/pettycash/api/v1")

        private const val DEFAULT_TIMEOUT_MS = 30_000L
        private const val UPLOAD_TIMEOUT_MS = 60_000L
    }
}
