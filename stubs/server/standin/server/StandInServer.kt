// Stand-in for the app's backend (the server behind ru.zalnovel.app.data.api.ZalnoVelApi), which
// can't be had here. It runs in-process on MockWebServer at http://127.0.0.1:18080/ (the debug
// BuildConfig.API_BASE_URL), serves every endpoint of ZalnoVelApi with the DTOs' wire names, keeps
// its data in memory and computes its answers from the requests: accounts and mail, catalog,
// billing (unpaid: only a test's own call adds credits or points), reports, recognition, guest demo,
// support and loyalty. Used by the tests and by the device stand-in's start command.
package standin.server

import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.zalnovel.app.BuildConfig
import ru.zalnovel.app.data.api.AnalyteListDto
import ru.zalnovel.app.data.api.ChartZonesDto
import ru.zalnovel.app.data.api.DeleteAccountRequest
import ru.zalnovel.app.data.api.EmailRequest
import ru.zalnovel.app.data.api.LoginRequest
import ru.zalnovel.app.data.api.LoginResponse
import ru.zalnovel.app.data.api.LoyaltyLedgerDto
import ru.zalnovel.app.data.api.MessageResponse
import ru.zalnovel.app.data.api.PasswordResetRequest
import ru.zalnovel.app.data.api.PinDeviceRequest
import ru.zalnovel.app.data.api.PinDeviceResponse
import ru.zalnovel.app.data.api.PinLoginRequest
import ru.zalnovel.app.data.api.ProfileUpdateRequest
import ru.zalnovel.app.data.api.PulseTransactionDto
import ru.zalnovel.app.data.api.PurchaseDto
import ru.zalnovel.app.data.api.PushDeviceRequest
import ru.zalnovel.app.data.api.RedeemResponse
import ru.zalnovel.app.data.api.RegisterRequest
import ru.zalnovel.app.data.api.ServiceListDto
import ru.zalnovel.app.data.api.TokenRequest
import ru.zalnovel.app.data.api.UserDto

class StandInServer {
    class Mail(val to: String, val subject: String, val body: String)
    class SupportTicket(val id: Long, val email: String, val subject: String, val message: String, val fileNames: List<String>)

    internal class HttpError(val code: Int, val detail: String, val retryAfter: Long? = null) : Exception(detail)
    internal class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
        val text: String get() = bytes.toString(Charsets.UTF_8).trim()
    }
    internal class Attempts(var count: Int = 0, var lockedUntil: Long = 0L)
    internal class Account(val id: Long, val email: String, val name: String, val phone: String, val sex: String, var birthDate: String?, var password: String) {
        var verified = false
        var credits = 1
        var points = 0
        var reportCount = 0L
        var failNext: String? = null
        val pins = mutableMapOf<String, String>()
        val pushTokens = linkedSetOf<String>()
        val transactions = mutableListOf<PulseTransactionDto>()
        val purchases = mutableListOf<PurchaseDto>()
        fun dto() = UserDto(id, email, name, phone, sex, birthDate, credits)
    }

    internal val lock = Any()
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    internal val catalog = loadCatalog()
    internal val worker = Executors.newScheduledThreadPool(2) { Thread(it, "stand-in-server").apply { isDaemon = true } }
    internal val accounts = linkedMapOf<Long, Account>()
    private val sessions = mutableMapOf<String, Long>()
    private val mailTokens = mutableMapOf<String, Pair<Long, String>>()
    private val loginAttempts = mutableMapOf<String, Attempts>()
    private val pinAttempts = mutableMapOf<String, Attempts>()
    private val mails = mutableListOf<Mail>()
    private val tickets = mutableListOf<SupportTicket>()
    internal val reports = mutableListOf<Report>()
    internal val jobs = mutableMapOf<String, Job>()
    internal val guestSessions = mutableMapOf<String, Instant>()
    internal val guestEvents = mutableListOf<Pair<String, String>>()
    private var nextId = 1L
    internal fun newId() = nextId++

    /** How long a report or a recognition stays "processing"; tests may shorten it. */
    @Volatile var processingDelayMs = 1500L

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    fun start(port: Int = 18080) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun shutdown() {
        worker.shutdownNow()
        server.shutdown()
    }

    /** Every mail sent so far, oldest first; links are `https://<APP_LINK_HOST>/verify-email?token=…` or `/reset-password?token=…`. */
    fun outbox(): List<Mail> = synchronized(lock) { mails.toList() }

    fun grantReportCredits(email: String, n: Int) = synchronized(lock) {
        val account = account(email)
        account.credits += n
        account.purchases += PurchaseDto(newId(), "Отчёты: $n шт.", "succeeded", now())
    }

    fun addPoints(email: String, n: Int) = synchronized(lock) {
        val account = account(email)
        account.points += n
        account.transactions += PulseTransactionDto(newId(), n, "Начисление баллов Пульс", now())
    }

    /** The next report of this account fails processing with [error]. */
    fun failNextReport(email: String, error: String = "Не удалось подготовить отчёт. Кредит возвращён на баланс.") =
        synchronized(lock) { account(email).failNext = error }

    fun pushTokens(email: String): Set<String> = synchronized(lock) { account(email).pushTokens.toSet() }

    fun supportTickets(): List<SupportTicket> = synchronized(lock) { tickets.toList() }

    private fun account(email: String) = findByEmail(email) ?: error("No account $email")
    private fun findByEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun handle(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (error: HttpError) {
        failure(error.code, error.detail).apply { error.retryAfter?.let { setHeader("Retry-After", it) } }
    } catch (error: IllegalArgumentException) {
        // Bodies that don't decode into the request DTO (SerializationException is one of these).
        failure(422, "Некорректный запрос: ${error.message}")
    } catch (error: Exception) {
        failure(500, "Ошибка сервера: $error")
    }

    private fun failure(code: Int, detail: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(buildJsonObject { put("detail", detail) }.toString())

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: throw HttpError(400, "Некорректный адрес.")
        val segments = listOf(r.method.orEmpty()) + url.pathSegments
        fun on(pattern: String): List<String>? {
            val parts = pattern.split(' ', '/').filter(String::isNotEmpty)
            if (parts.size != segments.size) return null
            return parts.zip(segments).mapNotNull { (part, segment) ->
                when (part) {
                    "{}" -> segment
                    segment -> null
                    else -> return null
                }
            }
        }
        on("POST /api/auth/login")?.let { return login(r.read()) }
        on("POST /api/auth/register")?.let { return register(r.read()) }
        on("POST /api/auth/email/verify")?.let { return verifyEmail(r.read()) }
        on("POST /api/auth/email/resend")?.let { return resend(r.read()) }
        on("POST /api/auth/password/forgot")?.let { return forgot(r.read()) }
        on("POST /api/auth/password/reset")?.let { return reset(r.read()) }
        on("POST /api/auth/pin/devices")?.let { return addPin(r, r.read()) }
        on("POST /api/auth/pin/login")?.let { return pinLogin(r.read()) }
        on("GET /api/auth/me")?.let { return synchronized(lock) { ok(user(r).dto()) } }
        on("PATCH /api/auth/me")?.let { return updateProfile(r, r.read()) }
        on("DELETE /api/auth/me")?.let { return deleteAccount(r, r.read()) }
        on("PUT /api/devices/push")?.let { return registerPush(r, r.read()) }
        on("DELETE /api/devices/push/{}")?.let { return synchronized(lock) { user(r).pushTokens.remove(it[0]); MockResponse().setResponseCode(204) } }
        on("GET /api/catalog/services")?.let { return ok(ServiceListDto(catalog.services)) }
        on("GET /api/catalog/services/{}/analytes")?.let { (code) ->
            catalog.service(code) ?: throw HttpError(404, "Направление не найдено.")
            return ok(AnalyteListDto(catalog.analytesOf(code).map { it.dto }))
        }
        on("GET /api/analysis/chart-zones")?.let { return chartZones(url.queryParameter("service_code").orEmpty(), url.queryParameter("indicator").orEmpty(), url.queryParameter("unit").orEmpty()) }
        on("GET /api/loyalty/ledger")?.let { return synchronized(lock) { ok(ledger(user(r))) } }
        on("POST /api/loyalty/redeem-consultation")?.let { return redeem(r) }
        on("POST /api/support/tickets")?.let { return supportTicket(r) }
        on("POST /api/analysis/requests")?.let { return createReport(r) }
        on("GET /api/analysis/requests")?.let { return reports(r) }
        on("GET /api/analysis/requests/status/{}")?.let { return reportStatus(r, it[0]) }
        on("GET /api/analysis/requests/{}")?.let { return report(r, it[0]) }
        on("GET /api/analysis/requests/{}/pdf")?.let { return reportPdf(r, it[0]) }
        on("POST /api/analysis/parse-files")?.let { return startParseFiles(r) }
        on("GET /api/analysis/parse-files/{}")?.let { return parseFilesStatus(r, it[0]) }
        on("POST /api/demo/session")?.let { return guestSession() }
        on("POST /api/demo/preview")?.let { return guestPreview(r, r.read()) }
        on("POST /api/demo/events")?.let { return guestEvent(r, r.read()) }
        on("POST /api/demo/recognitions")?.let { return guestRecognition(r) }
        on("GET /api/demo/recognitions/{}")?.let { return guestRecognitionStatus(r, it[0]) }
        throw HttpError(404, "Не найдено.")
    }

    internal inline fun <reified T> RecordedRequest.read(): T = json.decodeFromString(serializer<T>(), body.readUtf8())

    internal inline fun <reified T> ok(value: T, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(json.encodeToString(serializer<T>(), value))

    internal fun bytes(value: ByteArray, type: String): MockResponse =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(value))

    internal fun RecordedRequest.parts(): List<Part> {
        val boundary = getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw HttpError(400, "Ожидается multipart/form-data.")
        return MultipartReader(body, boundary).use { reader ->
            generateSequence { reader.nextPart() }.map { part ->
                val disposition = part.headers["Content-Disposition"].orEmpty()
                fun attribute(name: String) = Regex("(?<![a-z])$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                Part(attribute("name").orEmpty(), attribute("filename"), part.body.readByteArray())
            }.toList()
        }
    }

    /** The signed-in account of a request; call under [lock]. */
    internal fun user(r: RecordedRequest): Account = r.getHeader("Authorization")?.removePrefix("Bearer ")
        ?.let { sessions[it] }?.let { accounts[it] } ?: throw HttpError(401, "Требуется авторизация.")

    /** One fixed format, so that the app's text comparison of created_at orders by time. */
    internal fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

    // Accounts

    private fun normalizePhone(value: String): String? {
        val digits = value.filter(Char::isDigit).let { if (it.length == 11 && it[0] in "78") it.drop(1) else it }
        return if (digits.length == 10) "+7$digits" else null
    }

    private fun checkPassword(password: String) {
        if (password.length !in 8..128) throw HttpError(400, "Пароль должен содержать от 8 до 128 символов.")
    }

    private fun mail(account: Account, kind: String) {
        val token = UUID.randomUUID().toString().replace("-", "")
        mailTokens[token] = account.id to kind
        val link = "https://${BuildConfig.APP_LINK_HOST}/$kind?token=$token"
        mails += if (kind == "verify-email") {
            Mail(account.email, "Подтвердите email", "Здравствуйте, ${account.name}!\nЧтобы подтвердить email, откройте ссылку:\n$link\n")
        } else {
            Mail(account.email, "Восстановление пароля", "Здравствуйте, ${account.name}!\nЧтобы задать новый пароль, откройте ссылку:\n$link\nЕсли вы не запрашивали сброс, проигнорируйте письмо.\n")
        }
    }

    private fun takeToken(token: String, kind: String): Account {
        val id = mailTokens[token]?.takeIf { it.second == kind }?.first
        mailTokens.remove(token)
        return id?.let { accounts[it] } ?: throw HttpError(400, "Ссылка недействительна или устарела.")
    }

    /** Fails with 429 while [key] is locked; a failure that reaches five locks it for 15 minutes. */
    private fun checkLocked(attempts: MutableMap<String, Attempts>, key: String) {
        val left = (attempts[key]?.lockedUntil ?: 0L) - System.currentTimeMillis()
        if (left > 0) throw HttpError(429, "Слишком много попыток. Попробуйте позже.", (left + 999) / 1000)
    }

    private fun failAttempt(attempts: MutableMap<String, Attempts>, key: String, detail: String): Nothing {
        val entry = attempts.getOrPut(key) { Attempts() }
        if (++entry.count >= 5) {
            entry.count = 0
            entry.lockedUntil = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15)
            checkLocked(attempts, key)
        }
        throw HttpError(401, detail)
    }

    private fun session(account: Account): MockResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = account.id
        return ok(LoginResponse(token, account.dto()))
    }

    private fun login(body: LoginRequest): MockResponse = synchronized(lock) {
        val identifier = body.identifier.trim()
        val phone = normalizePhone(identifier)
        val lockKey = if ('@' in identifier) identifier.lowercase() else phone ?: identifier
        checkLocked(loginAttempts, lockKey)
        val account = if ('@' in identifier) findByEmail(identifier) else accounts.values.firstOrNull { phone != null && it.phone == phone }
        if (account == null || account.password != body.password) failAttempt(loginAttempts, lockKey, "Неверный email, телефон или пароль.")
        loginAttempts.remove(lockKey)
        if (!account.verified) throw HttpError(403, "Подтвердите email: мы отправили ссылку на ${account.email}.")
        session(account)
    }

    private fun register(body: RegisterRequest): MockResponse = synchronized(lock) {
        val email = body.email.trim()
        if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email)) throw HttpError(400, "Проверьте формат email.")
        if (body.name.isBlank()) throw HttpError(400, "Введите имя.")
        val phone = normalizePhone(body.phone) ?: throw HttpError(400, "Введите российский номер телефона.")
        val birthDate = runCatching { LocalDate.parse(body.birthDate) }.getOrNull()?.takeIf { it.isBefore(LocalDate.now()) }
            ?: throw HttpError(400, "Укажите корректную дату рождения.")
        checkPassword(body.password)
        if (!body.legalAccepted) throw HttpError(400, "Примите условия использования сервиса.")
        if (findByEmail(email) != null) throw HttpError(409, "Пользователь с таким email уже зарегистрирован.")
        if (accounts.values.any { it.phone == phone }) throw HttpError(409, "Пользователь с таким телефоном уже зарегистрирован.")
        val account = Account(newId(), email, body.name.trim(), phone, body.sex, birthDate.toString(), body.password)
        accounts[account.id] = account
        mail(account, "verify-email")
        ok(MessageResponse(true, "Мы отправили письмо для подтверждения на $email.", email, freeCreditGranted = true), 201)
    }

    private fun verifyEmail(body: TokenRequest): MockResponse = synchronized(lock) {
        val account = takeToken(body.token, "verify-email")
        account.verified = true
        ok(MessageResponse(true, "Email подтверждён. Теперь можно войти.", account.email))
    }

    private fun resend(body: EmailRequest): MockResponse = synchronized(lock) {
        findByEmail(body.email)?.takeIf { !it.verified }?.let { mail(it, "verify-email") }
        ok(MessageResponse(true, "Если адрес зарегистрирован и не подтверждён, мы отправили новое письмо."))
    }

    private fun forgot(body: EmailRequest): MockResponse = synchronized(lock) {
        findByEmail(body.email)?.let { mail(it, "reset-password") }
        ok(MessageResponse(true, "Если адрес зарегистрирован, мы отправили ссылку для сброса пароля."))
    }

    private fun reset(body: PasswordResetRequest): MockResponse = synchronized(lock) {
        checkPassword(body.password)
        val account = takeToken(body.token, "reset-password")
        account.password = body.password
        // Opening the mailed link proves the address, and old sessions end with the old password.
        account.verified = true
        sessions.values.removeAll { it == account.id }
        loginAttempts.remove(account.email.lowercase())
        loginAttempts.remove(account.phone)
        ok(MessageResponse(true, "Пароль изменён. Войдите с новым паролем.", account.email))
    }

    private fun addPin(r: RecordedRequest, body: PinDeviceRequest): MockResponse = synchronized(lock) {
        val account = user(r)
        if (!Regex("^\\d{4,8}$").matches(body.pin)) throw HttpError(400, "PIN-код должен состоять из 4–8 цифр.")
        body.replaceCredentialId?.let { account.pins.remove(it) }
        val credentialId = UUID.randomUUID().toString()
        account.pins[credentialId] = body.pin
        ok(PinDeviceResponse(account.email, credentialId))
    }

    private fun pinLogin(body: PinLoginRequest): MockResponse = synchronized(lock) {
        checkLocked(pinAttempts, body.credentialId)
        val account = findByEmail(body.email)?.takeIf { body.credentialId in it.pins }
            ?: throw HttpError(401, "PIN-вход недоступен. Войдите с паролем.")
        if (account.pins[body.credentialId] != body.pin) failAttempt(pinAttempts, body.credentialId, "Неверный PIN-код.")
        pinAttempts.remove(body.credentialId)
        session(account)
    }

    private fun updateProfile(r: RecordedRequest, body: ProfileUpdateRequest): MockResponse = synchronized(lock) {
        val account = user(r)
        account.birthDate = body.birthDate?.let { value ->
            runCatching { LocalDate.parse(value) }.getOrNull()?.takeIf { it.isBefore(LocalDate.now()) }?.toString()
                ?: throw HttpError(400, "Укажите корректную прошедшую дату рождения.")
        }
        ok(account.dto())
    }

    private fun deleteAccount(r: RecordedRequest, body: DeleteAccountRequest): MockResponse = synchronized(lock) {
        val account = user(r)
        if (account.password != body.password) throw HttpError(400, "Неверный пароль.")
        accounts.remove(account.id)
        sessions.values.removeAll { it == account.id }
        mailTokens.values.removeAll { it.first == account.id }
        dropUserData(account.id)
        ok(MessageResponse(true, "Аккаунт удалён."))
    }

    private fun registerPush(r: RecordedRequest, body: PushDeviceRequest): MockResponse = synchronized(lock) {
        val account = user(r)
        // A device token belongs to the account signed in on that device.
        accounts.values.forEach { it.pushTokens.remove(body.installationId) }
        account.pushTokens += body.installationId
        MockResponse().setResponseCode(204)
    }

    // Catalog, loyalty, support

    private fun chartZones(serviceCode: String, indicator: String, unit: String): MockResponse {
        val analyte = catalog.byName(indicator, serviceCode) ?: throw HttpError(404, "Показатель не найден в справочнике.")
        return ok(
            ChartZonesDto(
                analyte.zones, analyte.dto.unitTitle, unit.ifBlank { analyte.dto.unitTitle },
                if (analyte.qualitative) "qualitative" else "numeric", analyte.valueMap,
            ),
        )
    }

    private fun ledger(account: Account) = LoyaltyLedgerDto(
        account.points, CONSULTATION_COST, account.transactions.reversed(), account.purchases.reversed(),
    )

    private fun redeem(r: RecordedRequest): MockResponse = synchronized(lock) {
        val account = user(r)
        if (account.points < CONSULTATION_COST) {
            throw HttpError(409, "Недостаточно баллов Пульс: нужно $CONSULTATION_COST, на счёте ${account.points}.")
        }
        account.points -= CONSULTATION_COST
        account.credits += 1
        account.transactions += PulseTransactionDto(newId(), -CONSULTATION_COST, "Обмен на консультацию", now())
        account.purchases += PurchaseDto(newId(), "Консультация за баллы", "succeeded", now())
        ok(RedeemResponse("succeeded", 1, account.points))
    }

    private fun supportTicket(r: RecordedRequest): MockResponse {
        val parts = r.parts()
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text.orEmpty()
        val files = parts.filter { it.fileName != null }
        val email = field("email")
        if (field("personal_data_consent") != "true") throw HttpError(400, "Для обращения нужно согласие на обработку персональных данных.")
        if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email)) throw HttpError(400, "Проверьте формат email.")
        if (field("subject").length < 2 || field("message").length < 5) throw HttpError(400, "Укажите тему и опишите вопрос.")
        if (files.size > 5) throw HttpError(400, "Можно приложить не более 5 файлов.")
        if (files.sumOf { it.bytes.size.toLong() } > 25L * 1024 * 1024) throw HttpError(413, "Общий размер файлов не должен превышать 25 МБ.")
        val ticket = synchronized(lock) {
            SupportTicket(newId(), email, field("subject"), field("message"), files.map { it.fileName.orEmpty() }).also { tickets += it }
        }
        return ok(MessageResponse(true, "Обращение №${ticket.id} принято. Ответ придёт на $email.", email), 201)
    }

    internal companion object {
        const val CONSULTATION_COST = 300
    }
}
