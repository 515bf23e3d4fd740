/*
 * Wraps the server's REST endpoints for the app. Each public suspend method names a path and the
 * serializers for its request and response, then hands off to get, send or sendEmpty, which all
 * run through execute. execute builds the URL from session.server via normalizeUrl and url(), adds
 * session.token as a Bearer header when it is non-blank, and runs the call on the shared OkHttp
 * client. It then reads the body on Dispatchers.IO and turns network failures and non-2xx statuses
 * into ApiException with a user-facing message, and a 401 fires onUnauthorized before the throw.
 * Raw-byte uploads and the APK download build their own requests, and the download streams to a
 * ".part" file that is renamed into place at the end.
 */
package com.obnelor.hotspot.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Cliente de la API REST de ObneLor.Hotspot. Token Bearer + base URL por sesión. */
class Api(private val session: Session) {

    // Se invoca cuando el servidor responde 401 (sesión vencida).
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /**
     * One Json configuration is shared by decode, parseError and send's body encoding, so requests
     * and responses follow the same rules. It is public, so code outside this class can reuse the
     * same settings.
     */
    val json = Json {
        ignoreUnknownKeys = true   // el servidor puede agregar campos
        explicitNulls = false      // omite las claves en null
        coerceInputValues = true   // null/tipo inválido → el valor por defecto de la clase
        // Lenient mode also accepts loosely formatted input, such as unquoted keys or string
        // values, instead of failing the decode.
        isLenient = true
        // Mandar SIEMPRE los campos aunque equivalgan a su valor por defecto.
        encodeDefaults = true
    }

    /**
     * A single client serves every request made here, including the raw uploads and the APK
     * download. Connecting may take up to 15 s, each read may wait up to 120 s, and each write up
     * to 60 s, which matters most for the ZIP and APK bodies. A connect or read timeout surfaces
     * as SocketTimeoutException, which execute turns into its own message.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * This is the content type of every JSON body, including the "{}" placeholder that execute
     * sends for bodiless POST, PUT or PATCH calls.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Each path piece goes through addEncodedPathSegment, which percent-encodes what a path needs;
     * names such as plan names go through piece() first, so a slash in them stays in one piece.
     * Empty pieces from leading, doubled or trailing slashes are dropped. Query
     * entries whose value is null are left out entirely instead of being sent as "null", which is
     * how optional filters are omitted.
     */
    private fun url(path: String, query: Map<String, Any?>): HttpUrl {
        // The server address is re-read from the session on every call, so a changed server
        // applies to the next request. normalizeUrl always adds a scheme and a trailing slash, so
        // only a string OkHttp still cannot parse reaches this throw, and the raw value goes into
        // the message.
        val base = normalizeUrl(session.server).toHttpUrlOrNull()
            ?: throw ApiException("Dirección del servidor inválida: ${session.server}")
        val b = base.newBuilder()
        // Segments are added as already-encoded text. Characters not valid in a path are escaped,
        // but an existing escape such as the "%2F" produced by piece() is kept rather than encoded
        // again.
        path.split("/").filter { it.isNotEmpty() }.forEach { b.addEncodedPathSegment(it) }
        // Values are turned into text with toString, so Int values arrive as decimal text; for
        // example, "limit" to 200 becomes limit=200. addQueryParameter escapes whatever the value
        // contains.
        query.forEach { (k, v) -> if (v != null) b.addQueryParameter(k, v.toString()) }
        return b.build()
    }

    /** A name as one path piece: its "%" and "/" are escaped, so url() neither splits nor decodes it. */
    private fun piece(name: String) = name.replace("%", "%25").replace("/", "%2F")

    /**
     * This is the shared core for every JSON endpoint. It returns the raw body text of a 2xx
     * response, or throws ApiException for a bad address, a network failure, a cut-off body or a
     * non-2xx status. method is an upper-case HTTP verb, and body is already-encoded JSON or null.
     */
    private suspend fun execute(
        method: String, path: String, query: Map<String, Any?>, body: String?,
    ): String {
        val req = Request.Builder().url(url(path, query)).header("Accept", "application/json")
        // With no token, or a blank one, the request carries no Authorization header at all rather
        // than an empty "Bearer " value.
        session.token?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer $it") }
        // A null body stays null here; the when below decides whether the verb gets a body anyway.
        val requestBody = body?.toRequestBody(jsonType)
        // GET never carries a body. DELETE sends one only when given, as deleteMe does. OkHttp
        // requires a body for POST, PUT and PATCH, so when none is given it is replaced by an
        // empty JSON object.
        when (method) {
            "GET" -> req.get()
            "DELETE" -> if (requestBody != null) req.delete(requestBody) else req.delete()
            else -> req.method(method, requestBody ?: "{}".toRequestBody(jsonType))
        }
        // SocketTimeoutException is itself an IOException, so its catch must stay before the
        // general one, or timeouts would get the no-connection message.
        val resp = try {
            http.newCall(req.build()).await()
        } catch (e: SocketTimeoutException) {
            throw ApiException("El servidor tardo demasiado en responder. Intente de nuevo.")
        } catch (e: IOException) {
            // IOException cubre DNS, conexión rechazada y el resto de fallos de red.
            throw ApiException("Sin conexión con el servidor. Revise su internet e intente de nuevo.")
        }

        // El cuerpo se lee en IO; un corte a mitad de la respuesta se informa como error de conexión.
        val (code, text) = withContext(Dispatchers.IO) {
            // use closes the response and releases the connection, whether the read succeeds or
            // throws.
            resp.use { r ->
                try {
                    // The whole body is read into a String. A response without a body counts as
                    // "", so later parsing sees empty text rather than null.
                    r.code to r.body?.string().orEmpty()
                } catch (e: IOException) {
                    // An IOException here means the status arrived but the body stream broke,
                    // which is reported apart from failing to connect.
                    throw ApiException("La conexión con el servidor se cortó. Intente de nuevo.")
                }
            }
        }
        // Any status outside 200..299 is an error. The body text is still passed on so parseError
        // can pull the server's message out of it.
        if (code !in 200..299) {
            // 401 = sesión vencida: se avisa para cerrar la sesión.
            if (code == 401) onUnauthorized?.invoke()
            // After the 401 callback, the 401 still throws like every other error status, so
            // callers see the exception too. The status code is attached so callers can tell codes
            // apart.
            throw ApiException(parseError(code, text), code)
        }
        // The text is returned undecoded; get, send and sendEmpty each choose the serializer that
        // reads it.
        return text
    }

    /** Arma un mensaje legible a partir de la respuesta de error (con "detail" del servidor). */
    private fun parseError(code: Int, body: String): String {
        // Parsing runs inside runCatching. A body that is empty, not JSON, or JSON but not an
        // object throws, and getOrNull maps that to null so the code-based message below is used.
        val detail = runCatching {
            val el = json.parseToJsonElement(body).jsonObject["detail"]
            // A string detail is shown as it is. An array is joined with "; " using each object's
            // "msg"; for example, [{"msg":"a"},{"msg":"b"}] gives "a; b". An entry without a
            // string msg appears as its JSON text.
            when (el) {
                is JsonPrimitive -> el.content
                is JsonArray -> el.joinToString("; ") { e ->
                    ((e as? JsonObject)?.get("msg") as? JsonPrimitive)?.content ?: e.toString()
                }
                else -> null   // sin detalle o formato inesperado → mensaje genérico por código
            }
        }.getOrNull()
        // A detail found in the body always takes priority over the fixed messages, whatever the
        // status code.
        if (detail != null) return detail
        // The fallback depends on the status. 401 to 404 have fixed texts, 5xx includes the code
        // (503 gives "Error del servidor (503). Intente más tarde."), and anything else, such as
        // 409, becomes "Error 409".
        return when (code) {
            401 -> "Sesión vencida, ingrese de nuevo"
            402 -> "Su cuenta está suspendida o vencida"
            403 -> "No tiene permiso para esta acción"
            404 -> "No encontrado"
            else ->
                if (code in 500..599) "Error del servidor ($code). Intente más tarde."
                else "Error $code"
        }
    }

    /**
     * Every decoding failure, from malformed JSON to a missing required field, becomes the same
     * generic ApiException. The underlying exception is not attached to it.
     */
    private fun <T> decode(s: KSerializer<T>, text: String): T = try {
        json.decodeFromString(s, text)
    } catch (e: Exception) {
        throw ApiException("Respuesta inesperada del servidor. Intente más tarde.")
    }

    /**
     * A GET sends no body. Query entries whose value is null are dropped by url().
     */
    private suspend fun <T> get(path: String, s: KSerializer<T>, query: Map<String, Any?> = emptyMap()): T =
        decode(s, execute("GET", path, query, null))

    /**
     * body is encoded with bs before the call, and the reply is decoded with s. Both steps go
     * through the same json instance.
     */
    private suspend fun <B, T> send(
        method: String, path: String, bs: KSerializer<B>, body: B, s: KSerializer<T>,
    ): T = decode(s, execute(method, path, emptyMap(), json.encodeToString(bs, body)))

    /**
     * This is for actions without a payload. DELETE goes out with no body, while POST and other
     * verbs send "{}" explicitly.
     */
    private suspend fun <T> sendEmpty(method: String, path: String, s: KSerializer<T>): T =
        decode(s, execute(method, path, emptyMap(), if (method == "DELETE") null else "{}"))

    // ── Info / auth ──
    suspend fun info() = get("api/v1/info", ServerInfo.serializer())
    /**
     * login and register both decode a TokenResponse. Nothing in this class writes the token into
     * the session; execute only reads session.token.
     */
    suspend fun login(email: String, password: String) =
        send("POST", "api/v1/auth/login", LoginRequest.serializer(), LoginRequest(email, password), TokenResponse.serializer())
    suspend fun register(req: RegisterRequest) =
        send("POST", "api/v1/auth/register", RegisterRequest.serializer(), req, TokenResponse.serializer())

    // ── Cuenta ──
    suspend fun me() = get("api/v1/me", Account.serializer())
    suspend fun updateMe(req: AccountUpdate) =
        send("PATCH", "api/v1/me", AccountUpdate.serializer(), req, Account.serializer())
    /**
     * Changing the password also answers with a TokenResponse rather than an Account.
     */
    suspend fun changePassword(req: PasswordChange) =
        send("POST", "api/v1/me/password", PasswordChange.serializer(), req, TokenResponse.serializer())

    // ── Routers ──
    suspend fun routers() = get("api/v1/routers", ListSerializer(RouterDevice.serializer()))
    suspend fun createRouter(name: String, vpn: String) =
        send("POST", "api/v1/routers", RouterCreate.serializer(), RouterCreate(name, vpn), RouterDevice.serializer())
    suspend fun router(id: Int) = get("api/v1/routers/$id", RouterDevice.serializer())
    suspend fun updateRouter(id: Int, req: RouterUpdate) =
        send("PATCH", "api/v1/routers/$id", RouterUpdate.serializer(), req, RouterDevice.serializer())
    /**
     * Deleting a router is a bodiless DELETE whose reply is decoded as OkResponse.
     */
    suspend fun deleteRouter(id: Int) =
        sendEmpty("DELETE", "api/v1/routers/$id", OkResponse.serializer())
    suspend fun script(id: Int) = get("api/v1/routers/$id/script", SetupScript.serializer())
    suspend fun changeVpn(id: Int, type: String) =
        send("POST", "api/v1/routers/$id/vpn", VpnChange.serializer(), VpnChange(type), RouterDevice.serializer())
    /**
     * rotate and check are bodiless POSTs that send "{}". rotate decodes the updated RouterDevice,
     * and check decodes a CheckResult.
     */
    suspend fun rotate(id: Int) = sendEmpty("POST", "api/v1/routers/$id/rotate", RouterDevice.serializer())
    suspend fun check(id: Int) = sendEmpty("POST", "api/v1/routers/$id/check", CheckResult.serializer())

    // ── Panel del MikroTik ──
    suspend fun overview(id: Int) = get("api/v1/routers/$id/overview", Overview.serializer())
    /**
     * enableQr answers with a list of HotspotServer, not a single object.
     */
    suspend fun enableQr(id: Int) =
        sendEmpty("POST", "api/v1/routers/$id/hotspot/enable-qr", ListSerializer(HotspotServer.serializer()))

    // ── Planes ──
    suspend fun plans(id: Int) = get("api/v1/routers/$id/profiles", ListSerializer(Plan.serializer()))
    suspend fun createPlan(id: Int, req: PlanRequest) =
        send("POST", "api/v1/routers/$id/profiles", PlanRequest.serializer(), req, Plan.serializer())
    /**
     * Plan names go through piece(), so a name like "10/20%" is sent as the single segment
     * "10%2F20%25". "%" is escaped before "/" so that the "%" of the new "%2F" is not escaped a
     * second time.
     */
    suspend fun updatePlan(id: Int, name: String, req: PlanRequest) =
        send("PUT", "api/v1/routers/$id/profiles/${piece(name)}", PlanRequest.serializer(), req, Plan.serializer())
    suspend fun deletePlan(id: Int, name: String) =
        sendEmpty("DELETE", "api/v1/routers/$id/profiles/${piece(name)}", OkResponse.serializer())

    // ── Usuarios ──
    suspend fun users(id: Int, profile: String? = null, status: String? = null, search: String? = null) =
        get(
            "api/v1/routers/$id/users", UsersPage.serializer(),
            mapOf("profile" to profile, "status" to status, "search" to search, "limit" to 1000),
        )
    /**
     * Several users are removed in one POST that carries their ids in the body, and the reply is a
     * DeletedCount.
     */
    suspend fun deleteUsers(id: Int, ids: List<String>) =
        send("POST", "api/v1/routers/$id/users/delete", DeleteUsersRequest.serializer(), DeleteUsersRequest(ids), DeletedCount.serializer())
    suspend fun resetMac(id: Int, userId: String) =
        sendEmpty("POST", "api/v1/routers/$id/users/$userId/reset-mac", OkResponse.serializer())

    // ── Cupones ──
    suspend fun generate(id: Int, req: GenerateRequest) =
        send("POST", "api/v1/routers/$id/vouchers", GenerateRequest.serializer(), req, Batch.serializer())
    /**
     * At most 200 batches are requested; the limit is a non-null Int, so it is always sent.
     */
    suspend fun batches(id: Int) =
        get("api/v1/routers/$id/batches", ListSerializer(Batch.serializer()), mapOf("limit" to 200))
    suspend fun batch(id: Int, batchId: Int) = get("api/v1/routers/$id/batches/$batchId", Batch.serializer())

    // ── En línea + limpieza ──
    suspend fun active(id: Int) = get("api/v1/routers/$id/active", ListSerializer(ActiveSession.serializer()))
    /**
     * An active session is removed by the id given, through a bodiless DELETE.
     */
    suspend fun kick(id: Int, activeId: String) =
        sendEmpty("DELETE", "api/v1/routers/$id/active/$activeId", OkResponse.serializer())
    suspend fun cleanup(id: Int) = get("api/v1/routers/$id/cleanup", CleanupStatus.serializer())

    /**
     * install, run and the enable toggle all answer with the same CleanupStatus shape that
     * cleanup() reads.
     */
    suspend fun installCleanup(id: Int) =
        sendEmpty("POST", "api/v1/routers/$id/cleanup/install", CleanupStatus.serializer())
    suspend fun runCleanup(id: Int) =
        sendEmpty("POST", "api/v1/routers/$id/cleanup/run", CleanupStatus.serializer())

    /**
     * The flag travels in a Toggle body rather than in the path or the query.
     */
    suspend fun setCleanupEnabled(id: Int, enabled: Boolean) =
        send("POST", "api/v1/routers/$id/cleanup/enabled", Toggle.serializer(), Toggle(enabled), CleanupStatus.serializer())
    suspend fun logs(id: Int) = get("api/v1/routers/$id/logs", ListSerializer(LogEntry.serializer()))

    // ── Reportes ──
    suspend fun report(days: Int) = get(
        "api/v1/reports/summary", ReportSummary.serializer(),
        // tz: offset del celular EN MINUTOS al este de UTC (p.ej. -300 para Perú).
        mapOf("days" to days, "tz" to java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000),
    )
    suspend fun legalLinks() = get("api/v1/legal", LegalLinks.serializer())
    /**
     * adminLegal reads the configuration that saveLegal writes back with PUT, and saveLegal
     * returns the stored LegalConfig.
     */
    suspend fun adminLegal() = get("api/v1/admin/legal", LegalConfig.serializer())
    suspend fun saveLegal(cfg: LegalConfig) =
        send("PUT", "api/v1/admin/legal", LegalConfig.serializer(), cfg, LegalConfig.serializer())
    /**
     * This is the only DELETE here that has a body. The password travels as JSON, which execute
     * keeps because the body is non-null.
     */
    suspend fun deleteMe(password: String) =
        send("DELETE", "api/v1/me", DeleteMeRequest.serializer(), DeleteMeRequest(password), OkResponse.serializer())

    // ── Plantillas del portal cautivo ──
    suspend fun portalCatalog() = get("api/v1/portal/designs", PortalCatalog.serializer())
    /**
     * The preview posts the same PortalRequest type as installPortal, but with no router id in the
     * path, and returns a PortalPreview.
     */
    suspend fun portalPreview(req: PortalRequest) =
        send("POST", "api/v1/portal/preview", PortalRequest.serializer(), req, PortalPreview.serializer())
    suspend fun portalState(id: Int) = get("api/v1/routers/$id/portal", PortalState.serializer())
    suspend fun installPortal(id: Int, req: PortalRequest) =
        send("POST", "api/v1/routers/$id/portal", PortalRequest.serializer(), req, OkResponse.serializer())
    suspend fun restorePortal(id: Int) =
        sendEmpty("POST", "api/v1/routers/$id/portal/restore", OkResponse.serializer())

    // ── Plantillas importadas desde ZIP. La subida va aparte de `send`: el cuerpo es el ZIP crudo.
    suspend fun customPortals() = get("api/v1/portal/custom", ListSerializer(CustomPortal.serializer()))
    suspend fun deleteCustomPortal(id: Int) =
        sendEmpty("DELETE", "api/v1/portal/custom/$id", OkResponse.serializer())
    /**
     * The request is built by hand because the body is the raw ZIP bytes with type application/zip
     * instead of JSON.
     */
    suspend fun uploadPortal(zip: ByteArray, name: String): CustomPortal {
        // A blank name becomes null and is dropped from the query, so the parameter is sent only
        // when non-blank.
        val url = url("api/v1/portal/custom", mapOf("name" to name.ifBlank { null }))
        val req = Request.Builder().url(url).header("Accept", "application/json")
            .post(zip.toRequestBody("application/zip".toMediaType()))
        // The token rule is the same as in execute: the header is added only for a non-blank
        // token.
        session.token?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer $it") }
        // Timeouts are IOExceptions too, so they get this same upload message.
        val resp = try {
            http.newCall(req.build()).await()
        } catch (e: IOException) {
            throw ApiException("No se pudo subir la plantilla. Revise su internet.")
        }
        // The status and the whole body are read, and the response closed, on the IO dispatcher.
        val (code, text) = withContext(Dispatchers.IO) {
            resp.use { r -> r.code to r.body?.string().orEmpty() }
        }
        // Errors reuse parseError, so a server detail is shown the same way as for the JSON calls.
        if (code !in 200..299) throw ApiException(parseError(code, text), code)
        // On success, the reply is decoded as the newly stored CustomPortal.
        return decode(CustomPortal.serializer(), text)
    }

    // ── Admin (superadmin) ──
    suspend fun adminStats() = get("api/v1/admin/stats", AdminStats.serializer())
    /**
     * A null search is omitted from the query.
     */
    suspend fun adminAccounts(search: String? = null) =
        get("api/v1/admin/accounts", ListSerializer(Account.serializer()), mapOf("search" to search))
    suspend fun adminUpdate(id: Int, req: AdminAccountUpdate) =
        send("PATCH", "api/v1/admin/accounts/$id", AdminAccountUpdate.serializer(), req, Account.serializer())
    suspend fun adminDelete(id: Int) =
        sendEmpty("DELETE", "api/v1/admin/accounts/$id", OkResponse.serializer())

    // ── Facturación ──
    suspend fun billing() = get("api/v1/billing", BillingInfo.serializer())
    suspend fun reportPayment(req: PaymentRequest) =
        send("POST", "api/v1/billing/payments", PaymentRequest.serializer(), req, PaymentReport.serializer())
    suspend fun reportTopup(req: TopupRequest) =
        send("POST", "api/v1/billing/topups", TopupRequest.serializer(), req, TopupReport.serializer())
    suspend fun renewWithBalance(choice: PlanChoice) =
        send("POST", "api/v1/billing/renew", PlanChoice.serializer(), choice, BillingInfo.serializer())
    suspend fun adminAccountDetail(id: Int) = get("api/v1/admin/accounts/$id/detail", AccountDetail.serializer())
    suspend fun adjustBalance(id: Int, req: BalanceAdjust) =
        send("POST", "api/v1/admin/accounts/$id/balance", BalanceAdjust.serializer(), req, Account.serializer())
    /**
     * The status filter defaults to "pending" and, being non-null, is always sent.
     */
    suspend fun adminPayments(status: String = "pending") =
        get("api/v1/admin/payments", ListSerializer(Payment.serializer()), mapOf("status" to status))
    /**
     * approve and reject share ReviewRequest. approve's note defaults to "", which is still sent
     * as an empty string.
     */
    suspend fun approvePayment(id: Int, note: String = "") =
        send("POST", "api/v1/admin/payments/$id/approve", ReviewRequest.serializer(), ReviewRequest(note), Payment.serializer())
    suspend fun rejectPayment(id: Int, note: String) =
        send("POST", "api/v1/admin/payments/$id/reject", ReviewRequest.serializer(), ReviewRequest(note), Payment.serializer())

    // ── Pago PayPal ──
    suspend fun createPaypal(req: PaypalRequest) =
        send("POST", "api/v1/billing/paypal", PaypalRequest.serializer(), req, PaypalOrder.serializer())
    /**
     * The PayPal check is a bodiless POST keyed by the payment id and decodes a PaypalCheck.
     */
    suspend fun checkPaypal(paymentId: Int) =
        sendEmpty("POST", "api/v1/billing/paypal/$paymentId/check", PaypalCheck.serializer())
    suspend fun adminPaypal() = get("api/v1/admin/paypal", PaypalConfig.serializer())
    suspend fun savePaypal(req: PaypalConfigRequest) =
        send("PUT", "api/v1/admin/paypal", PaypalConfigRequest.serializer(), req, PaypalConfig.serializer())

    // ── Tienda del dueño ──
    suspend fun shop() = get("api/v1/shop", ShopOverview.serializer())
    suspend fun saveShopSettings(req: ShopSettingsRequest) =
        send("PUT", "api/v1/shop/settings", ShopSettingsRequest.serializer(), req, ShopSettings.serializer())
    suspend fun shopRouter(routerId: Int) =
        get("api/v1/shop/routers/$routerId", ShopRouterState.serializer())
    suspend fun saveShopRouter(routerId: Int, req: ShopRouterRequest) =
        send("PUT", "api/v1/shop/routers/$routerId", ShopRouterRequest.serializer(), req, ShopRouterState.serializer())
    /**
     * status defaults to "paid" and is always sent, while q is sent only when non-null.
     */
    suspend fun shopSales(status: String = "paid", q: String? = null) =
        get("api/v1/shop/sales", ListSerializer(ShopSale.serializer()), mapOf("status" to status, "q" to q))
    /**
     * A retry is a bodiless POST that returns the sale as a ShopSale.
     */
    suspend fun shopRetry(saleId: Int) =
        sendEmpty("POST", "api/v1/shop/sales/$saleId/retry", ShopSale.serializer())
    suspend fun shopCustomers(q: String? = null) =
        get("api/v1/shop/customers", ListSerializer(ShopCustomer.serializer()), mapOf("q" to q))
    suspend fun shopCustomer(id: Int) =
        get("api/v1/shop/customers/$id", ShopCustomer.serializer())

    // ── Facturación global (superadmin) ──
    suspend fun adminBilling() = get("api/v1/admin/billing", BillingConfig.serializer())
    suspend fun saveBilling(cfg: BillingConfig) =
        send("PUT", "api/v1/admin/billing", BillingConfig.serializer(), cfg, BillingConfig.serializer())
    suspend fun reminders() = get("api/v1/admin/reminders", ListSerializer(Reminder.serializer()))
    suspend fun reminderSent(id: Int) =
        sendEmpty("POST", "api/v1/admin/reminders/$id/sent", OkResponse.serializer())

    // ── Alertas internas de routers ──
    suspend fun alerts(after: Int = 0, limit: Int = 50) =
        get("api/v1/alerts", ListSerializer(RouterAlert.serializer()), mapOf("after" to after, "limit" to limit))

    // ── Acceso remoto ──
    suspend fun remote() = get("api/v1/remote", RemoteOverview.serializer())
    /**
     * Adding a client returns a RemoteConfig directly, the same type remoteConfig fetches later by
     * id.
     */
    suspend fun addRemoteClient(name: String, kind: String) =
        send("POST", "api/v1/remote/clients", RemoteClientRequest.serializer(), RemoteClientRequest(name, kind), RemoteConfig.serializer())
    suspend fun remoteConfig(id: Int) =
        get("api/v1/remote/clients/$id/config", RemoteConfig.serializer())
    suspend fun deleteRemoteClient(id: Int) =
        sendEmpty("DELETE", "api/v1/remote/clients/$id", OkResponse.serializer())
    suspend fun addPool(req: PoolRequest) =
        send("POST", "api/v1/remote/pools", PoolRequest.serializer(), req, PoolInfo.serializer())
    suspend fun deletePool(id: Int) =
        sendEmpty("DELETE", "api/v1/remote/pools/$id", OkResponse.serializer())

    // ── RADIUS ──
    suspend fun radius() = get("api/v1/radius", RadiusOverview.serializer())
    /**
     * Activation is posted under the billing path rather than the radius one, and returns a
     * RadiusActivation.
     */
    suspend fun activateRadius(req: RadiusActivationRequest) =
        send("POST", "api/v1/billing/radius", RadiusActivationRequest.serializer(), req, RadiusActivation.serializer())
    suspend fun radiusAddresses(routerId: Int) =
        get("api/v1/radius/routers/$routerId/addresses", ListSerializer(RadiusAddress.serializer()))
    /**
     * The central router is chosen by id and address in the body, while removeRadiusCentral takes
     * no argument.
     */
    suspend fun setRadiusCentral(routerId: Int, address: String) =
        send("POST", "api/v1/radius/central", RadiusCentralRequest.serializer(), RadiusCentralRequest(routerId, address), RadiusRouter.serializer())
    suspend fun removeRadiusCentral() =
        sendEmpty("DELETE", "api/v1/radius/central", OkResponse.serializer())
    suspend fun radiusConnect(routerId: Int, address: String) =
        send("POST", "api/v1/radius/routers/$routerId/connect", RadiusAddressRequest.serializer(), RadiusAddressRequest(address), RadiusRouter.serializer())
    suspend fun radiusDisconnect(routerId: Int) =
        sendEmpty("POST", "api/v1/radius/routers/$routerId/disconnect", RadiusRouter.serializer())
    suspend fun radiusPlans() = get("api/v1/radius/plans", ListSerializer(RadiusPlan.serializer()))
    suspend fun createRadiusPlan(req: RadiusPlanRequest) =
        send("POST", "api/v1/radius/plans", RadiusPlanRequest.serializer(), req, RadiusPlan.serializer())
    /**
     * RADIUS plan names are escaped with piece() like hotspot plan names; the PPPoE plans below
     * are addressed by numeric id instead.
     */
    suspend fun updateRadiusPlan(name: String, req: RadiusPlanRequest) =
        send("PUT", "api/v1/radius/plans/${piece(name)}", RadiusPlanRequest.serializer(), req, RadiusPlan.serializer())
    suspend fun deleteRadiusPlan(name: String) =
        sendEmpty("DELETE", "api/v1/radius/plans/${piece(name)}", OkResponse.serializer())
    suspend fun radiusGenerate(req: RadiusVouchersRequest) =
        send("POST", "api/v1/radius/vouchers", RadiusVouchersRequest.serializer(), req, Batch.serializer())
    suspend fun radiusBatches() = get("api/v1/radius/batches", ListSerializer(Batch.serializer()))
    suspend fun radiusBatch(batchId: Int) = get("api/v1/radius/batches/$batchId", Batch.serializer())
    /**
     * Up to 2000 users are always requested, and status and search are omitted when null.
     */
    suspend fun radiusUsers(status: String? = null, search: String? = null) =
        get("api/v1/radius/users", RadiusUsersPage.serializer(), mapOf("status" to status, "search" to search, "limit" to 2000))
    /**
     * Users are deleted by name in a POST body and the reply is a DeletedCount, like deleteUsers.
     */
    suspend fun radiusDeleteUsers(names: List<String>) =
        send("POST", "api/v1/radius/users/delete", RadiusUsersDelete.serializer(), RadiusUsersDelete(names), DeletedCount.serializer())
    suspend fun radiusSessions() = get("api/v1/radius/sessions", ListSerializer(RadiusSession.serializer()))

    // ── PPPoE ──
    suspend fun pppoe() = get("api/v1/pppoe", PppoeOverview.serializer())
    /**
     * The check is a GET, while the notice below is a bodiless POST decoded as NoticeResult.
     */
    suspend fun pppoeCheck(routerId: Int) =
        get("api/v1/pppoe/routers/$routerId/check", PppoeCheck.serializer())
    suspend fun pppoeNotice(routerId: Int) =
        sendEmpty("POST", "api/v1/pppoe/routers/$routerId/notice", NoticeResult.serializer())
    suspend fun createPppoePlan(req: PppoePlanRequest) =
        send("POST", "api/v1/pppoe/plans", PppoePlanRequest.serializer(), req, PppoePlan.serializer())
    suspend fun updatePppoePlan(id: Int, req: PppoePlanRequest) =
        send("PUT", "api/v1/pppoe/plans/$id", PppoePlanRequest.serializer(), req, PppoePlan.serializer())
    suspend fun deletePppoePlan(id: Int) =
        sendEmpty("DELETE", "api/v1/pppoe/plans/$id", OkResponse.serializer())
    /**
     * Both filters are optional and are dropped from the query when null.
     */
    suspend fun subscribers(state: String? = null, q: String? = null) =
        get("api/v1/pppoe/subscribers", ListSerializer(Subscriber.serializer()),
            mapOf("state" to state, "q" to q))
    suspend fun subscriber(id: Int) =
        get("api/v1/pppoe/subscribers/$id", Subscriber.serializer())
    suspend fun createSubscriber(req: SubscriberRequest) =
        send("POST", "api/v1/pppoe/subscribers", SubscriberRequest.serializer(), req, Subscriber.serializer())
    suspend fun updateSubscriber(id: Int, req: SubscriberRequest) =
        send("PUT", "api/v1/pppoe/subscribers/$id", SubscriberRequest.serializer(), req, Subscriber.serializer())
    /**
     * cut and activate are bodiless POSTs that return the updated Subscriber, while
     * retireSubscriber removes it with a DELETE.
     */
    suspend fun cutSubscriber(id: Int) =
        sendEmpty("POST", "api/v1/pppoe/subscribers/$id/cut", Subscriber.serializer())
    suspend fun activateSubscriber(id: Int) =
        sendEmpty("POST", "api/v1/pppoe/subscribers/$id/activate", Subscriber.serializer())
    suspend fun retireSubscriber(id: Int) =
        sendEmpty("DELETE", "api/v1/pppoe/subscribers/$id", OkResponse.serializer())
    suspend fun paySubscriber(id: Int, req: SubscriberPaymentRequest) =
        send("POST", "api/v1/pppoe/subscribers/$id/payments", SubscriberPaymentRequest.serializer(), req, SubscriberPaymentResult.serializer())
    /**
     * The collection list comes back as plain Subscriber objects.
     */
    suspend fun pppoeCollect() =
        get("api/v1/pppoe/collect", ListSerializer(Subscriber.serializer()))
    suspend fun subscriberReminded(id: Int) =
        sendEmpty("POST", "api/v1/pppoe/subscribers/$id/reminded", OkResponse.serializer())
    /**
     * The settings are sent with PUT, and the saved settings are decoded from the reply.
     */
    suspend fun savePppoeSettings(s: PppoeSettings) =
        send("PUT", "api/v1/pppoe/settings", PppoeSettings.serializer(), s, PppoeSettings.serializer())

    /** URL absoluta de una ruta del servidor. */
    fun absolute(path: String): String =
        normalizeUrl(session.server).trimEnd('/') + path

    // ── Actualización de la app ──
    suspend fun appLatest() = get("api/v1/app/latest", AppRelease.serializer())

    /** Descarga el APK publicado a [dest], reportando el progreso (bytes leídos, total).
     *  Streaming a disco: el APK no entra entero en memoria. */
    suspend fun downloadApk(dest: java.io.File, onProgress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        // The whole method runs inside withContext(Dispatchers.IO), so the blocking execute()
        // below does not hold the caller's thread.
        val req = Request.Builder().url(url("api/v1/app/download", emptyMap())).get().build()
        val resp = try {
            http.newCall(req).execute()   // bloqueante
        } catch (e: IOException) {
            // Connect timeouts land here too, because SocketTimeoutException is an IOException.
            throw ApiException("No se pudo descargar la actualización. Revise su internet.")
        }
        // A non-2xx status is thrown with parseError's message and code before the file is
        // touched.
        resp.use { r ->
            if (!r.isSuccessful) throw ApiException(parseError(r.code, r.body?.string().orEmpty()), r.code)
            val body = r.body ?: throw ApiException("Descarga vacía")
            // contentLength is -1 when the server sends no length. onProgress then receives -1 as
            // the total, so callers must handle an unknown size.
            val total = body.contentLength()
            // Parent directories are created when missing. The result of mkdirs is not checked; if
            // the .part file cannot be opened, the IOException is caught below.
            dest.parentFile?.mkdirs()
            // Se baja a ".part" y se promueve al FINAL: si la descarga se corta a mitad, no queda
            // un APK a medias en el destino.
            val part = java.io.File(dest.path + ".part")
            try {
                body.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        // This counts the bytes written so far, as a Long so that large files
                        // cannot overflow it.
                        var read = 0L
                        while (true) {
                            // read returns up to 65536 bytes per call and -1 at the end of the
                            // stream. n can be smaller than the buffer, so only n bytes are
                            // written.
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            // Progress is reported after every chunk on the IO thread; after two
                            // full chunks, read is 131072.
                            onProgress(read, total)
                        }
                    }
                }
            } catch (e: IOException) {
                // An IOException, including a failure to open or write the .part file, removes the
                // partial file and is reported as a cut download.
                part.delete()
                throw ApiException("La descarga se corto. Intente de nuevo.")
            }
            // If renameTo returns false, the .part file is removed and the failure is reported.
            if (!part.renameTo(dest)) {
                part.delete()
                throw ApiException("No se pudo guardar la actualización")
            }
        }
    }

    // Publicar la próxima actualización (admin): manda el APK crudo en el cuerpo, no multipart.
    suspend fun publishApk(apk: ByteArray, notes: String): AppRelease {
        // Blank notes are dropped from the query rather than sent empty.
        val url = url("api/v1/admin/app", mapOf("notes" to notes.ifBlank { null }))
        // The body is the raw APK bytes with the APK media type, under the same token rule as
        // execute.
        val req = Request.Builder().url(url).header("Accept", "application/json")
            .post(apk.toRequestBody("application/vnd.android.package-archive".toMediaType()))
        session.token?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer $it") }
        val resp = try {
            http.newCall(req.build()).await()
        } catch (e: IOException) {
            throw ApiException("No se pudo subir el APK. Revise su internet.")
        }
        // The status and body are read, and the response closed, on the IO dispatcher, the same
        // way as in uploadPortal.
        val (code, text) = withContext(Dispatchers.IO) {
            resp.use { r -> r.code to r.body?.string().orEmpty() }
        }
        // Errors reuse parseError; a 2xx reply is decoded as the published AppRelease.
        if (code !in 200..299) throw ApiException(parseError(code, text), code)
        return decode(AppRelease.serializer(), text)
    }

    companion object {
        /** Normaliza "panel.example" → "https://panel.example/". */
        fun normalizeUrl(raw: String): String {
            // Whitespace around the input is removed first, so " panel.example " is treated as
            // "panel.example".
            var u = raw.trim()
            // Blank input gets a fixed fallback address instead of an empty string, so url() does
            // not reject it as an invalid address.
            if (u.isEmpty()) return "https://invalido.local/"
            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
            if (!u.endsWith("/")) u += "/"
            return u
        }
    }
}
