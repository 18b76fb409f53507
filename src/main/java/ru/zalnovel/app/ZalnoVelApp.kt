/*
 * Builds the whole signed-in and signed-out Compose interface from one AppViewModel and its
 * guest-demo state, choosing a Screen from a saved enum that is filtered by the authentication
 * state, with booting, account-link and PIN-gate states taking over the content first. The
 * new-report form is kept in a ReportForm held above the screens, so it survives moves between
 * screens and can be reset by the view model's reportDraftResetId or saved as a draft when the
 * user leaves it. Document pickers and the PDF viewer run as "trusted" external flows: the view
 * model is told before the launch and told again when the result or the next resume arrives, so
 * that stopping the activity for them can be treated apart from a real trip to the background.
 * Private helpers convert between the catalog DTOs, the editable ManualAnalyteEntry rows and the
 * draft DTOs, and turn the filled rows into the text and JSON sent with createReport.
 */
package ru.zalnovel.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.GuestPreviewDto
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.api.ReportDraftEntryDto
import ru.zalnovel.app.ui.ANALYSIS_UPLOAD_MAX_FILES
import ru.zalnovel.app.ui.AppUiState
import ru.zalnovel.app.ui.AppViewModel
import ru.zalnovel.app.ui.GuestDemoUiState
import ru.zalnovel.app.ui.PasswordResetValidation
import ru.zalnovel.app.ui.RegistrationValidation
import ru.zalnovel.app.ui.ReportDraftResetState
import ru.zalnovel.app.ui.ReportNotice
import ru.zalnovel.app.ui.ReportTextParser
import ru.zalnovel.app.ui.SUPPORT_UPLOAD_MAX_FILES
import ru.zalnovel.app.ui.SupportValidation
import ru.zalnovel.app.ui.VisualIndicator
import ru.zalnovel.app.ui.adaptiveMetrics
import ru.zalnovel.app.ui.analysisRecognitionReviewMessage
import ru.zalnovel.app.ui.analysisUploadUiState
import ru.zalnovel.app.ui.analyteCountLabel
import ru.zalnovel.app.ui.complexReportChargeMessage
import ru.zalnovel.app.ui.formatBirthDateFieldInput
import ru.zalnovel.app.ui.formatRuPhoneFieldInput
import ru.zalnovel.app.ui.guestDirections
import ru.zalnovel.app.ui.guestEntryDirection
import ru.zalnovel.app.ui.isHybridRecognitionFreeValue
import ru.zalnovel.app.ui.notificationStatusTitle
import ru.zalnovel.app.ui.purchaseStatusTitle
import ru.zalnovel.app.ui.referenceZoneForValue
import ru.zalnovel.app.ui.reportCountLabel
import ru.zalnovel.app.ui.reportCreditCost
import ru.zalnovel.app.ui.resetReportDraftState
import ru.zalnovel.app.ui.shouldOfferPin
import ru.zalnovel.app.ui.validatePasswordReset
import ru.zalnovel.app.ui.validateRegistration
import ru.zalnovel.app.ui.validateReportDraft
import ru.zalnovel.app.ui.validateSupportRequest

/**
 * The screens the app can show; the chosen one is kept with rememberSaveable, and Support is in
 * both sets below, so it opens whether or not the user is signed in.
 */
private enum class Screen { SignIn, SignUp, Forgot, Support, Guest, Cabinet, Report, NewReport, Profile, Balance }

/**
 * A saved screen outside the set for the current auth state is not shown: `current` falls back to
 * home instead. For example, a saved Profile while signed out shows SignIn.
 */
private val signedInScreens = setOf(Screen.Cabinet, Screen.Report, Screen.NewReport, Screen.Profile, Screen.Balance, Screen.Support)
private val guestScreens = setOf(Screen.SignIn, Screen.SignUp, Screen.Forgot, Screen.Support, Screen.Guest)
/**
 * Service code of the combined profile: its rows take their direction from each analyte's own
 * directionCodes, and the report charge is counted per filled direction instead of once.
 */
private const val COMPLEX_PROFILE = "complex_lab_profile"
/**
 * 86,400,000 ms is 24 hours; a saved draft gets expiresAt = savedAt + this value.
 */
private const val DRAFT_TTL_MS = 86_400_000L

/**
 * The new-report form lives above the screens, so a finished report can reset it (reportDraftResetId)
 * whichever screen is shown.
 */
private class ReportForm {
    /**
     * A blank code means no direction has been chosen yet; NewReportScreen loads the stored draft
     * only while this is blank.
     */
    var serviceCode by mutableStateOf("")
    /**
     * Always replaced with a new list, never changed in place, so that the state change is seen
     * and the fields recompose.
     */
    var entries by mutableStateOf(emptyList<ManualAnalyteEntry>())
    var comment by mutableStateOf("")
    var medications by mutableStateOf("")
    var diagnoses by mutableStateOf("")
    var pregnancyStatus by mutableStateOf("")
    var pregnancyTrimester by mutableStateOf("")
    var healthConsent by mutableStateOf(false)
    /**
     * Content URI strings from the picker; each non-empty pick replaces the whole list rather than
     * adding to it.
     */
    var fileUris by mutableStateOf(emptyList<String>())
    /**
     * Set from a recognition result by takeRecognition and cleared by reset.
     */
    var reviewMessage by mutableStateOf<String?>(null)
    /**
     * Validation messages from the last press of the create button; replaced on every press.
     */
    var errors by mutableStateOf(emptyList<String>())

    /**
     * serviceCode is assigned before the rows are rebuilt because toEntry reads it to pick each
     * row's direction; rows come fresh from the catalog, so typed values are dropped, and the
     * review and error messages are cleared too.
     */
    fun reset(reset: ReportDraftResetState, analytes: List<AnalyteDto>) {
        serviceCode = reset.serviceCode
        comment = reset.comment
        medications = reset.medications
        diagnoses = reset.diagnoses
        pregnancyStatus = reset.pregnancyStatus
        pregnancyTrimester = reset.pregnancyTrimester
        healthConsent = reset.healthConsent
        fileUris = reset.fileUris
        entries = analytes.map { it.toEntry(serviceCode) }
        reviewMessage = null
        errors = emptyList()
    }

    /**
     * Only the fields a draft carries are restored; healthConsent, fileUris, reviewMessage and
     * errors keep their current values.
     */
    fun load(draft: ReportDraftDto) {
        serviceCode = draft.serviceCode
        comment = draft.comment
        medications = draft.medications
        diagnoses = draft.diagnoses
        pregnancyStatus = draft.pregnancyStatus
        pregnancyTrimester = draft.pregnancyTrimester
        entries = draft.entries.map { it.toManual() }
    }

    /**
     * Rows with blank values are not stored. With now = 1,000 the draft gets savedAt = 1,000 and
     * expiresAt = 86,401,000; fields not set here stay as they are in base.
     */
    fun toDraft(base: ReportDraftDto, now: Long): ReportDraftDto = base.copy(
        savedAt = now, expiresAt = now + DRAFT_TTL_MS, serviceCode = serviceCode, comment = comment,
        medications = medications, diagnoses = diagnoses, pregnancyStatus = pregnancyStatus,
        pregnancyTrimester = pregnancyTrimester, entries = entries.filter { it.value.isNotBlank() }.map { it.toDto() },
    )
}

/**
 * A catalog row starts with an empty value. Under the combined profile its direction is the first
 * of the analyte's directionCodes that is not the profile itself, so ["complex_lab_profile", "x"]
 * gives "x" and an empty list gives ""; under any other service it is that service's code.
 */
private fun AnalyteDto.toEntry(serviceCode: String) = ManualAnalyteEntry(
    code, title, shortTitle, unitTitle, "", valueType, inputHint, allowedValues, supportsRange,
    directionCode = if (serviceCode == COMPLEX_PROFILE) directionCodes.firstOrNull { it != COMPLEX_PROFILE }.orEmpty() else serviceCode,
)

/**
 * Positional arguments: the order must follow ManualAnalyteEntry's constructor, and a swap between
 * two String parameters would still compile.
 */
private fun ReportDraftEntryDto.toManual() = ManualAnalyteEntry(
    code, title, shortTitle, unit, value, valueType, inputHint, allowedValues, supportsRange, source, recognizedOnly, directionCode, directionTitle,
)

/**
 * The reverse of toManual, with the same positional order, so a row survives a draft round trip
 * field for field.
 */
private fun ManualAnalyteEntry.toDto() = ReportDraftEntryDto(
    code, title, shortTitle, unit, value, valueType, inputHint, allowedValues, supportsRange, source, recognizedOnly, directionCode, directionTitle,
)

/** Catalog rows keep the values typed (or recognized) for their codes; other typed rows follow them. */
private fun mergeRows(analytes: List<AnalyteDto>, serviceCode: String, rows: List<ManualAnalyteEntry>): List<ManualAnalyteEntry> {
    // associateBy keeps the last typed row for a code that appears more than once. Rows with blank
    // values are dropped here, so an untyped row for a code no longer in the catalog disappears.
    val typed = rows.filter { it.value.isNotBlank() }.associateBy { it.code }
    // Catalog order comes first, and each catalog row is rebuilt by toEntry, so its direction
    // follows the current serviceCode even when the value came from an earlier one. Example:
    // catalog A, B and rows A="5", B="", C="7" give A="5", B="", C="7", with C kept at the end
    // because it is typed and not in the catalog.
    return analytes.map { analyte ->
        val row = analyte.toEntry(serviceCode)
        typed[analyte.code]?.let { row.copy(value = it.value, source = it.source) } ?: row
    } + typed.values.filter { row -> analytes.none { it.code == row.code } }
}

/** One `name: value unit` line per value, as ReportTextParser.labIndicators reads it back; text values go without the unit. */
private fun manualResultsText(rows: List<ManualAnalyteEntry>): String = rows.joinToString("\n") { row ->
    val value = row.value.trim()
    // The unit is added only when it is non-blank and isHybridRecognitionFreeValue accepts the
    // trimmed value; title "Ferritin", value "45", unit "ng/mL" gives "Ferritin: 45 ng/mL" if it
    // does, otherwise "Ferritin: 45".
    if (row.unit.isNotBlank() && isHybridRecognitionFreeValue(value)) "${row.title}: $value ${row.unit}" else "${row.title}: $value"
}

/**
 * The same rows as a JSON array of ReportDraftEntryDto, in the shape a draft stores them, sent
 * next to the plain-text form.
 */
private fun manualEntriesJson(rows: List<ManualAnalyteEntry>): String =
    Json.encodeToString(ListSerializer(ReportDraftEntryDto.serializer()), rows.map { it.toDto() })

/**
 * "Glucose, mmol/L" when there is a unit, just "Glucose" when it is blank.
 */
private fun entryLabel(title: String, unit: String) = if (unit.isBlank()) title else "$title, $unit"

/**
 * Only the leading date is matched, so "1990-05-07T00:00" becomes "07.05.1990"; text that does not
 * start with yyyy-mm-dd is returned unchanged.
 */
private fun isoToRu(value: String) =
    Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(value)?.destructured?.let { (y, m, d) -> "$d.$m.$y" } ?: value

/**
 * The whole trimmed text must be dd.mm.yyyy: " 07.05.1990 " becomes "1990-05-07", while a partial
 * value such as "07.05" is returned as typed.
 */
private fun ruToIso(value: String) =
    Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})$").matchEntire(value.trim())?.destructured?.let { (d, m, y) -> "$y-$m-$d" } ?: value

/**
 * Whole numbers lose their fraction: 5.0 gives "5", while 5.25 stays "5.25".
 */
private fun number(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Removes double asterisks and backticks from report text before display; a single asterisk is
 * left in place.
 */
private fun plain(value: String) = value.replace("**", "").replace("`", "")

/**
 * True only when the signed-in user's sex is exactly "Женский"; with no user it is false, so the
 * pregnancy fields are neither shown nor sent.
 */
private fun pregnancyNeeded(state: AppUiState) = state.user?.sex == "Женский"

/**
 * Root composable: it maps view-model state to a screen and hands ready-report notices, requested
 * report ids and account links to the host through the callbacks, calling each "handled" callback
 * once the request has been acted on.
 */
@Composable
internal fun ZalnoVelApp(
    onOpenPdf: (File) -> Unit,
    onReportReady: (ReportNotice) -> Unit,
    requestedReportId: Long?,
    onRequestedReportHandled: () -> Unit,
    requestedAccountLink: AccountLink?,
    onRequestedAccountLinkHandled: () -> Unit,
) {
    // viewModel() returns the instance scoped to the current owner, so it outlives recompositions
    // and configuration changes.
    val vm: AppViewModel = viewModel()
    val state by vm.state.collectAsState()
    val guest by vm.guestDemo.state.collectAsState()
    var screen by rememberSaveable { mutableStateOf(Screen.SignIn) }
    // The report to show on Screen.Report; it is saved together with the screen, so the same
    // report reopens after recreation.
    var reportId by rememberSaveable { mutableStateOf<Long?>(null) }
    // A non-null token makes linkOpen true and shows the new-password form of AccountLinkScreen.
    var resetToken by rememberSaveable { mutableStateOf<String?>(null) }
    // A one-off message meant for the Balance screen; the effect below clears it on any other
    // screen.
    var notice by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, unlike the screen state, so attachments are kept only while this composition
    // lives.
    var supportFiles by remember { mutableStateOf(emptyList<String>()) }
    // "picker", "pdf" or null: which trusted trip out of the app is in progress, read by the
    // resume handler below.
    var externalFlow by remember { mutableStateOf<String?>(null) }
    val form = remember { ReportForm() }
    // Ids already passed to onReportReady, kept in memory for this composition so that each ready
    // notice is handed over once.
    val handedNotices = remember { mutableSetOf<String>() }

    // A picker's own result ends its trusted flow (on a device it arrives between ON_START and
    // ON_RESUME), and a return from the PDF viewer ends that flow here, so one trip out doesn't lock.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.lockForBackground() }
    // Returning early is only reached when the resume comes before the picker's result; the flag
    // then stays set, and picked() ends the flow when the result arrives.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (externalFlow == "picker") return@LifecycleEventEffect
        if (externalFlow == "pdf") vm.endTrustedExternalFlow()
        externalFlow = null
        vm.recoverDeferredPinLock()
    }
    // Called first in every picker callback, including a cancelled pick (an empty list or null
    // uri), so a cancel also ends the trusted flow.
    fun picked() {
        externalFlow = null
        vm.endTrustedExternalFlow()
    }
    val reportPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        picked()
        // An empty result leaves the earlier selection as it was; otherwise the URIs replace it.
        if (uris.isNotEmpty()) form.fileUris = uris.map(Uri::toString)
    }
    val supportPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        picked()
        if (uris.isNotEmpty()) supportFiles = uris.map(Uri::toString)
    }
    // GetContent returns one image URI or null; a chosen photo goes straight to guest-demo
    // recognition without a confirm step.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        picked()
        uri?.let { vm.guestDemo.recognize(it.toString()) }
    }

    // Re-run on each change of the notice list; add() returns false for an id already handed over,
    // so only new "ready" notices pass. With [n1 ready, n2 error] only n1 is handed over, and only
    // once.
    LaunchedEffect(state.reportNotices) {
        state.reportNotices.filter { it.type == "ready" && handedNotices.add(it.noticeId) }.forEach(onReportReady)
    }
    // Also keyed on authenticated, so a request that arrives while signed out waits and opens the
    // report right after login; the handled callback is not called before then.
    LaunchedEffect(requestedReportId, state.authenticated) {
        val id = requestedReportId ?: return@LaunchedEffect
        if (!state.authenticated) return@LaunchedEffect
        reportId = id
        screen = Screen.Report
        onRequestedReportHandled()
    }
    // For a reset link the outcome is cleared first because AccountLinkScreen checks the outcome
    // before the token, so an old outcome would hide the new password form. The handled callback
    // runs for both link kinds but not for null.
    LaunchedEffect(requestedAccountLink) {
        when (val link = requestedAccountLink) {
            null -> return@LaunchedEffect
            is AccountLink.VerifyEmail -> vm.verifyEmailLink(link.token)
            is AccountLink.ResetPassword -> {
                vm.clearAccountLinkOutcome()
                resetToken = link.token
            }
        }
        onRequestedAccountLinkHandled()
    }
    // Runs when the view model posts a reset id: the form is reset with the current service code
    // and the pregnancy flag, its rows are rebuilt from the loaded analytes, and the id is passed
    // back to consumeReportDraftReset.
    LaunchedEffect(state.reportDraftResetId) {
        val id = state.reportDraftResetId ?: return@LaunchedEffect
        form.reset(resetReportDraftState(form.serviceCode, pregnancyNeeded(state)), state.analytes)
        vm.consumeReportDraftReset(id)
    }

    // Home is also the target of back() and the fallback for a screen that does not fit the auth
    // state.
    val home = if (state.authenticated) Screen.Cabinet else Screen.SignIn
    // The saved screen itself is left unchanged, so if it fits again later, for example Support in
    // both states, it reappears.
    val current = screen.takeIf { it in (if (state.authenticated) signedInScreens else guestScreens) } ?: home
    // openBalance sets the notice and switches to Balance together; since current is then Balance
    // the notice survives, and any later screen clears it.
    LaunchedEffect(current) { if (current != Screen.Balance) notice = null }
    // Any one of the three takes over the whole content and turns off the system back handler.
    val linkOpen = resetToken != null || state.accountLinkOutcome != null || state.accountLinkRequestKey != null
    // Nothing is saved without a signed-in user; with no stored draft a new ReportDraftDto for
    // this user is the base, and toDraft then sets its times and fields.
    fun saveDraft() {
        val userId = state.user?.id ?: return
        val now = System.currentTimeMillis()
        vm.saveReportDraft(form.toDraft(state.reportDraft ?: ReportDraftDto(userId, now, now + DRAFT_TTL_MS), now))
    }
    // Leaving the new-report screen saves the draft first; back always returns to home, there is
    // no screen stack.
    fun back() {
        if (current == Screen.NewReport) saveDraft()
        screen = home
    }
    fun openReport(id: Long) {
        reportId = id
        screen = Screen.Report
    }
    // The flag and beginTrustedExternalFlow come before the launch because opening the picker or
    // viewer stops the activity, and ON_STOP calls lockForBackground.
    fun trusted(flow: String, launch: () -> Unit) {
        externalFlow = flow
        vm.beginTrustedExternalFlow()
        launch()
    }
    // Enabled only on a non-home screen with no loading, link or PIN state showing; otherwise
    // system back keeps its default behaviour.
    BackHandler(enabled = !state.booting && !linkOpen && !state.pinGate && current != home) { back() }
    // Paddings, gaps and the minimum touch size are derived from the current screen width in dp.
    val metrics = adaptiveMetrics(LocalConfiguration.current.screenWidthDp)

    Surface(Modifier.fillMaxSize()) {
        // Every Material control inside gets this minimum touch size, and CheckRow reads the same
        // value for its row height.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides metrics.minTouchTargetDp.dp) {
            // When any key changes, the subtree is recreated, so the scroll position and each
            // screen's remembered and saveable fields start fresh; returning to SignIn, for
            // example, shows empty fields.
            key(current, linkOpen, state.pinGate, state.booting) {
                Column(
                    Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState())
                        .padding(horizontal = metrics.horizontalPaddingDp.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(metrics.interItemGapDp.dp),
                ) {
                    // The view-model message and the local notice appear above whatever screen is
                    // shown.
                    state.message?.let { Note(it, "Закрыть сообщение", vm::clearMessage) }
                    notice?.let { Note(it, "Понятно") { notice = null } }
                    if (state.busy) Text("Подождите…")
                    // Order sets precedence: loading first, then the account link, then the PIN
                    // gate, and only then the chosen screen.
                    when {
                        state.booting -> Title("Загрузка…")
                        linkOpen -> AccountLinkScreen(state, vm, resetToken) { resetToken = null }
                        state.pinGate -> PinScreen(state, vm)
                        else -> {
                            // The same action as system back, shown on every screen except home.
                            if (current != home) Link("Назад", ::back)
                            when (current) {
                                Screen.SignIn -> SignInScreen(state, vm) { screen = it }
                                Screen.SignUp -> SignUpScreen(vm) { screen = Screen.SignIn }
                                Screen.Forgot -> ForgotScreen(vm) { screen = Screen.SignIn }
                                // The support picker accepts any MIME type; the last lambda clears
                                // the attachments after the user removes them.
                                Screen.Support -> SupportScreen(state, vm, supportFiles, { trusted("picker") { supportPicker.launch(arrayOf("*/*")) } }) { supportFiles = emptyList() }
                                Screen.Guest -> GuestScreen(guest, vm, { trusted("picker") { photoPicker.launch("image/*") } }) { screen = Screen.SignIn }
                                Screen.Cabinet -> CabinetScreen(state, vm, { screen = it }, ::openReport)
                                // Opening the PDF is a trusted "pdf" flow that the next resume
                                // ends.
                                Screen.Report -> ReportScreen(reportId ?: 0L, state, vm) { file -> trusted("pdf") { onOpenPdf(file) } }
                                // If the balance is too low, openBalance leaves a notice and
                                // switches to Balance, where the notice survives the screen
                                // change.
                                Screen.NewReport -> NewReportScreen(
                                    state, guest, vm, form,
                                    pickFiles = { trusted("picker") { reportPicker.launch(arrayOf("*/*")) } },
                                    saveDraft = ::saveDraft,
                                    openReport = ::openReport,
                                    openBalance = {
                                        notice = "Недостаточно отчётов на балансе. Пополните баланс или обменяйте баллы."
                                        screen = Screen.Balance
                                    },
                                )
                                Screen.Profile -> ProfileScreen(state, vm)
                                Screen.Balance -> BalanceScreen(state, vm)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sign-in form; auth errors are cleared when it leaves the composition, so they are not shown
 * again on return.
 */
@Composable
private fun SignInScreen(state: AppUiState, vm: AppViewModel, go: (Screen) -> Unit) {
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    DisposableEffect(Unit) { onDispose(vm::clearAuthErrors) }
    Title("Вход")
    Field("Email или телефон", identifier, { identifier = it })
    Field("Пароль", password, { password = it }, secret = true)
    state.authError?.let { ErrorText(it) }
    Btn("Войти") { vm.login(identifier, password) }
    if (state.emailVerificationRequired) {
        Text("Подтвердите email: откройте ссылку из письма.")
        Btn("Отправить письмо ещё раз") { vm.resendVerification(identifier) }
    }
    // The identifier counts as an email when it contains '@' and as a phone otherwise;
    // shouldOfferPin uses that kind with the stored PIN email and the availability flag.
    if (shouldOfferPin(identifier, if ('@' in identifier) "email" else "phone", state.pinEmail, state.pinAvailable)) {
        Text("На этом устройстве настроен быстрый вход по PIN-коду.")
        PinField("PIN-код", pin) {
            pin = it
            vm.clearPinError()
        }
        state.pinError?.let { ErrorText(it) }
        Btn("Войти по PIN-коду") { vm.pinLogin(pin) }
    }
    Link("Регистрация") { go(Screen.SignUp) }
    Link("Забыли пароль?") { go(Screen.Forgot) }
    Link("Поддержка") { go(Screen.Support) }
    Link("Демо без регистрации") { go(Screen.Guest) }
}

/**
 * Registration form; the phone is a TextFieldValue so the formatter can keep the caret in place,
 * and it is kept with remember rather than rememberSaveable.
 */
@Composable
private fun SignUpScreen(vm: AppViewModel, toSignIn: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by remember { mutableStateOf(TextFieldValue("")) }
    var sex by rememberSaveable { mutableStateOf("") }
    var birthDate by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var errors by remember { mutableStateOf(RegistrationValidation()) }
    var done by rememberSaveable { mutableStateOf<String?>(null) }
    Title("Регистрация")
    Field("Email", email, { email = it }, errors.emailError)
    Field("Имя", name, { name = it }, errors.nameError)
    ValueField("Телефон (10 цифр после +7)", phone, errors.phoneError) { phone = formatRuPhoneFieldInput(it) }
    Text("Пол")
    listOf("Женский", "Мужской").forEach { Choice(it, sex == it) { sex = it } }
    errors.sexError?.let { ErrorText(it) }
    DateField("Дата рождения (дд.мм.гггг)", birthDate, errors.birthDateError) { birthDate = it }
    Field("Пароль", password, { password = it }, errors.passwordError, secret = true)
    Btn("Зарегистрироваться") {
        // Errors are replaced on each press; register is called only when validation returns a
        // submission, and it uses that submission's values, such as birthDateIso, rather than the
        // raw fields.
        errors = validateRegistration(email, name, phone.text, sex, birthDate, password)
        errors.submission?.let { s -> vm.register(s.email, s.name, s.phone, s.sex, s.birthDateIso, s.password) { done = it } }
    }
    done?.let {
        Text(it)
        Btn("Ко входу", onClick = toSignIn)
    }
}

@Composable
private fun ForgotScreen(vm: AppViewModel, toSignIn: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    Title("Восстановление пароля")
    Text("Пришлём на email ссылку для нового пароля.")
    Field("Email", email, { email = it })
    // toSignIn is handed to the view model as its callback rather than being called here.
    Btn("Отправить ссылку") { vm.forgotPassword(email, toSignIn) }
}

/**
 * Shown while a link outcome, a pending link request or a reset token exists; the when checks them
 * in that order.
 */
@Composable
private fun AccountLinkScreen(state: AppUiState, vm: AppViewModel, resetToken: String?, closeReset: () -> Unit) {
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    var errors by remember { mutableStateOf(PasswordResetValidation()) }
    val outcome = state.accountLinkOutcome
    Title("Ссылка из письма")
    when {
        outcome != null -> {
            if (outcome.failed) ErrorText(outcome.message) else Text(outcome.message)
            Btn("Продолжить") {
                vm.clearAccountLinkOutcome()
                // After a failure the token stays set, so once the outcome is cleared the password
                // form shows again; after success the token is cleared.
                if (!outcome.failed) closeReset()
            }
        }
        state.accountLinkRequestKey != null -> Text("Проверяем ссылку…")
        resetToken != null -> {
            Text("Придумайте новый пароль.")
            Field("Новый пароль", password, { password = it }, errors.passwordError, secret = true)
            Field("Повторите пароль", confirmation, { confirmation = it }, errors.confirmationError, secret = true)
            Btn("Сохранить новый пароль") {
                errors = validatePasswordReset(password, confirmation)
                // The reset request is sent only when both password fields pass validation.
                if (errors.isValid) vm.resetPasswordLink(resetToken, password)
            }
            Link("Отмена", closeReset)
        }
    }
}

/**
 * Shown while the PIN gate is up; as on sign-in, auth errors are cleared when it leaves.
 */
@Composable
private fun PinScreen(state: AppUiState, vm: AppViewModel) {
    var pin by rememberSaveable { mutableStateOf("") }
    DisposableEffect(Unit) { onDispose(vm::clearAuthErrors) }
    Title("Вход по PIN-коду")
    state.pinEmail?.let { Text(it) }
    PinField("PIN-код", pin) {
        pin = it
        // Each edit clears the old PIN error so it does not stay under a new entry.
        vm.clearPinError()
    }
    state.pinError?.let { ErrorText(it) }
    Btn("Войти по PIN-коду") { vm.pinLogin(pin) }
    Link("Войти с паролем") { vm.leavePinGate() }
}

/**
 * With offer = true (the cabinet prompt) it invites setup and offers "Not now"; with offer = false
 * (the profile) it reports whether a PIN is set.
 */
@Composable
private fun PinSetup(state: AppUiState, vm: AppViewModel, offer: Boolean) {
    var pin by rememberSaveable { mutableStateOf("") }
    Text(
        when {
            offer -> "Настройте быстрый вход по PIN-коду на этом устройстве."
            state.pinAvailable -> "Быстрый вход по PIN-коду настроен."
            else -> "Быстрый вход по PIN-коду не настроен."
        }
    )
    PinField("Новый PIN-код", pin) { pin = it }
    Btn("Сохранить PIN-код") { vm.setupPin(pin) }
    if (offer) Link("Не сейчас") { vm.dismissPinSetup() }
}

@Composable
private fun CabinetScreen(state: AppUiState, vm: AppViewModel, go: (Screen) -> Unit, openReport: (Long) -> Unit) {
    // Reports and stored notices are loaded each time the screen enters composition, which the
    // key() wrapper causes on every visit.
    LaunchedEffect(Unit) {
        vm.loadReports()
        vm.refreshStoredReportNotices()
    }
    Title("Кабинет")
    state.user?.let {
        Text(it.name.ifBlank { it.email })
        Text("На балансе: ${reportCountLabel(it.reportCredits)}")
    }
    Btn("Новый отчёт") { go(Screen.NewReport) }
    Link("Профиль") { go(Screen.Profile) }
    Link("Баланс") { go(Screen.Balance) }
    Link("Поддержка") { go(Screen.Support) }
    Link("Обновить") {
        vm.loadReports()
        vm.refreshStoredReportNotices()
    }
    if (state.pinSetupPrompt) PinSetup(state, vm, offer = true)
    if (state.generatingReport) Text("Отчёт готовится…")
    RecognitionBlock(state, vm, "Перейти к распознанному") { go(Screen.NewReport) }
    if (state.reportNotices.isNotEmpty()) {
        Subtitle("Уведомления")
        state.reportNotices.forEachIndexed { index, notice ->
            val number = index + 1
            val service = notice.serviceTitle?.let { ": $it" }.orEmpty()
            Text(if (notice.type == "ready") "$number. ${personalReportTitle(notice.reportNumber)} готов$service" else "$number. Ошибка$service: ${notice.message.orEmpty()}")
            val id = notice.reportId
            if (notice.type == "ready" && id != null) Link("Открыть уведомление $number") { openReport(id) }
            Link("Скрыть уведомление $number") { vm.clearReportNotice(notice.noticeId) }
        }
        Link("Скрыть все уведомления") { vm.clearReportNotice() }
    }
    Subtitle("Отчёты")
    if (state.reports.isEmpty()) Text("Отчётов пока нет.")
    // Newest first by report number; a report without a number sorts as 0, and its button is
    // titled by its id instead.
    state.reports.sortedByDescending { it.reportNumber ?: 0L }.forEach { report ->
        Btn(personalReportTitle(report.reportNumber ?: report.id)) { openReport(report.id) }
        // Service title, the first ten characters of createdAt and the status; blank parts are
        // dropped before joining with " · ".
        Text(listOf(report.serviceTitle, report.createdAt.take(10), report.status).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

/** The recognition notice: processing, ready (with the action) or failed; ready and failed ones can be dismissed. */
@Composable
private fun RecognitionBlock(state: AppUiState, vm: AppViewModel, actionText: String, action: () -> Unit) {
    // With no notice nothing is drawn; the result is read separately because the notice and the
    // result are separate state fields.
    val notice = state.recognitionNotice ?: return
    val result = state.recognitionResult
    when {
        notice.type == "processing" -> Text("Распознаём файлы…")
        // A "ready" notice whose result is null falls to else and shows the failure text, as does
        // any type other than "processing" and "ready".
        notice.type == "ready" && result != null -> {
            Text("Распознавание готово: ${analyteCountLabel(result.items.size)}.")
            Text(analysisRecognitionReviewMessage(result.recognizedOnlyItems > 0, result.qualitativeReviewItems))
            Btn(actionText, onClick = action)
        }
        else -> ErrorText("Распознать файлы не удалось.")
    }
    // A notice still in processing cannot be hidden.
    if (notice.type != "processing") Link("Скрыть распознавание") { vm.clearRecognitionNotice() }
}

@Composable
private fun ReportScreen(id: Long, state: AppUiState, vm: AppViewModel, openPdf: (File) -> Unit) {
    LaunchedEffect(id) { vm.loadReport(id) }
    // The id check keeps a previously selected report from showing while the requested one loads.
    val report = state.selectedReport?.takeIf { it.id == id }
    if (report == null) {
        Text("Загружаем отчёт…")
        return
    }
    Title(personalReportTitle(report.reportNumber))
    Text(listOf(report.serviceTitle, report.createdAt.take(10)).filter { it.isNotBlank() }.joinToString(" · "))
    // The view model fetches the PDF and passes the file to openPdf, which runs it as a trusted
    // "pdf" flow.
    Btn("Открыть PDF") { vm.downloadPdf(id, openPdf) }
    ReportTextParser.structuredSections(report.result).forEach { section ->
        section.title?.let { Subtitle(plain(it)) }
        section.blocks.forEach { block ->
            when (block) {
                is ReportTextParser.Block.Paragraph -> Text(plain(block.text))
                is ReportTextParser.Block.BulletList -> block.items.forEach { Text("• ${plain(it)}") }
                is ReportTextParser.Block.Table -> {
                    // The header row is bold; the headers and each row's cells are joined with " |
                    // " and their markdown is stripped.
                    Text(plain(block.headers.joinToString(" | ")), fontWeight = FontWeight.Bold)
                    block.rows.forEach { Text(plain(it.joinToString(" | "))) }
                }
            }
        }
    }
    // The visual blocks are drawn only when the state has visual data.
    val visual = state.reportVisual ?: return
    if (visual.indicators.isNotEmpty()) {
        Subtitle("Показатели на шкале")
        visual.indicators.forEach { IndicatorLine(it) }
    }
    if (visual.dynamics.isNotEmpty()) {
        Subtitle("Динамика показателей")
        visual.dynamics.forEach { series ->
            Text(entryLabel(series.name, series.unit), fontWeight = FontWeight.Bold)
            series.points.forEach { point ->
                val zone = point.value?.let { referenceZoneForValue(it, series.zones) }
                // With no value, or no zone for it, the line has no colour mark; a blank
                // valueLabel falls back to the value formatted by number().
                ZoneLine("${point.date.take(10)}: ${point.valueLabel.ifBlank { point.value?.let(::number).orEmpty() }}", zone?.colorCode)
            }
        }
    }
}

@Composable
private fun IndicatorLine(indicator: VisualIndicator) {
    // The colour fallback also applies when a value exists but matches no zone: then the zone
    // whose colorCode equals indicator.color is used.
    val zone = indicator.value?.let { referenceZoneForValue(it, indicator.zones) }
        ?: indicator.zones.firstOrNull { it.colorCode == indicator.color }
    val value = indicator.valueLabel.ifBlank { indicator.value?.let(::number).orEmpty() }
    // trim drops the trailing space when the unit is blank.
    val text = "${indicator.name}: $value ${indicator.unit}".trim()
    if (zone == null) Text("$text — зона не определена") else ZoneLine(text, zone.colorCode)
}

/** A value with its zone shown by colour: a solid mark in the zone's colour (grey when unknown) beside the text. */
@Composable
private fun ZoneLine(text: String, colorCode: String?) =
    Row(Modifier.testTag("zone-$colorCode"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With a null code there is no mark at all and the test tag reads "zone-null".
        colorCode?.let { Box(Modifier.size(12.dp).background(zoneColor(it), CircleShape)) }
        Text(text)
    }

/**
 * Green, amber and red for the three known codes; any other code is drawn grey.
 */
private fun zoneColor(code: String) = when (code) {
    "green" -> Color(0xFF2E7D32)
    "yellow" -> Color(0xFFF9A825)
    "red" -> Color(0xFFC62828)
    else -> Color(0xFF9E9E9E)
}

/**
 * New-report screen: it edits the shared ReportForm, merges catalog, draft, demo and recognition
 * values into its rows, and submits only the rows that have values.
 */
@Composable
private fun NewReportScreen(
    state: AppUiState,
    guest: GuestDemoUiState,
    vm: AppViewModel,
    form: ReportForm,
    pickFiles: () -> Unit,
    saveDraft: () -> Unit,
    openReport: (Long) -> Unit,
    openBalance: () -> Unit,
) {
    // A stored draft is loaded only while no direction is chosen, so returning to an unfinished
    // form does not overwrite it; analytes are then loaded for whichever direction is set.
    LaunchedEffect(Unit) {
        vm.loadServices()
        state.reportDraft?.takeIf { form.serviceCode.isBlank() }?.let(form::load)
        if (form.serviceCode.isNotBlank()) vm.loadAnalytes(form.serviceCode)
    }
    // Runs on every new catalog. After a change of direction, typed values whose codes are missing
    // from the new catalog stay as extra rows.
    LaunchedEffect(state.analytes) { form.entries = mergeRows(state.analytes, form.serviceCode, form.entries) }
    fun chooseService(code: String) {
        form.serviceCode = code
        vm.loadAnalytes(code)
    }
    fun takeRecognition(result: ParseFilesResponse) {
        // A primitive value gives its raw content, so 5.2 and "5.2" both become 5.2; any other
        // JSON value gives its JSON text.
        val recognized = result.items.map { item ->
            ManualAnalyteEntry(
                item.code, item.title, "", item.unitTitle, (item.value as? JsonPrimitive)?.content ?: item.value.toString(),
                item.valueType, "", emptyList(), item.supportsRange, "recognition", item.recognizedOnly, item.directionCode, item.directionTitle,
            )
        }
        // Existing rows with a recognized code take its value and its "recognition" source, the
        // first match winning; codes not already present are added at the end.
        form.entries = form.entries.map { row -> recognized.firstOrNull { it.code == row.code }?.let { row.copy(value = it.value, source = it.source) } ?: row } +
            recognized.filter { item -> form.entries.none { it.code == item.code } }
        form.reviewMessage = analysisRecognitionReviewMessage(result.recognizedOnlyItems > 0, result.qualitativeReviewItems)
        // A different direction from recognition loads its catalog; the merge that follows keeps
        // the recognized values because they are non-blank.
        if (result.serviceCode.isNotBlank() && result.serviceCode != form.serviceCode) chooseService(result.serviceCode)
        vm.consumeRecognitionResult()
    }
    val pregnancy = pregnancyNeeded(state)
    val user = state.user
    Title("Новый отчёт")
    user?.let { Text("На балансе: ${reportCountLabel(it.reportCredits)}") }
    if (state.generatingReport) Text("Отчёт готовится…")

    val demo = guest.draft
    // Demo values are offered only when the demo draft belongs to the signed-in user and has
    // entries.
    if (user != null && demo.ownerId == user.id && demo.entries.isNotEmpty()) {
        Subtitle("Показатели из демо")
        guestDirections(demo.entries, guest.catalog).forEach { code ->
            val title = demo.entries.firstOrNull { it.directionCode == code }?.directionTitle.orEmpty()
                .ifBlank { state.services.firstOrNull { it.code == code }?.title ?: code }
            Btn("Перенести из демо: $title") {
                vm.guestDemo.selectImportedDirection(code)
                // The rows are replaced by that direction's demo entries before chooseService, so
                // the catalog merge later adds the missing catalog rows around them.
                form.entries = demo.entries.filter { guestEntryDirection(it, guest.catalog) == code }.map { it.toManual() }
                chooseService(code)
            }
        }
    }

    Subtitle("Направление")
    if (state.services.isEmpty()) Text("Загружаем направления…")
    state.services.forEach { service ->
        Choice(service.title, form.serviceCode == service.code) { if (form.serviceCode != service.code) chooseService(service.code) }
    }
    if (form.serviceCode.isNotBlank()) {
        Subtitle("Результаты анализов")
        form.reviewMessage?.let { Text(it) }
        if (form.entries.isEmpty()) Text("Загружаем показатели…")
        form.entries.forEachIndexed { index, row ->
            val hint = if (row.allowedValues.isNotEmpty()) row.allowedValues.joinToString(prefix = "Варианты: ") else row.inputHint.ifBlank { null }
            Field(entryLabel(row.title, row.unit), row.value, { value ->
                form.entries = form.entries.mapIndexed { i, item -> if (i == index) item.copy(value = value) else item }
            }, hint = hint)
        }
    }

    Subtitle("Файлы анализов")
    // Whether the pick button is enabled and the recognize button shown depends on whether files
    // are being parsed.
    val upload = analysisUploadUiState(state.parsingFiles)
    Text("До $ANALYSIS_UPLOAD_MAX_FILES файлов, всего не более 25 МБ.")
    Btn("Выбрать файлы", enabled = upload.enabled, onClick = pickFiles)
    if (form.fileUris.isNotEmpty()) {
        Text("Выбрано файлов: ${form.fileUris.size}")
        // Each file is shown by the last path segment of its URI, or by the whole string if there
        // is none.
        form.fileUris.forEach { Text(Uri.parse(it).lastPathSegment ?: it) }
        // Parsing uses the current direction code, which may be blank if none is chosen yet.
        if (upload.showUploadAction) Btn("Распознать файлы") { vm.parseFiles(form.serviceCode, form.fileUris) }
        Link("Убрать файлы") { form.fileUris = emptyList() }
    }
    // The action only acts when a result exists; takeRecognition then consumes it.
    RecognitionBlock(state, vm, "Подставить распознанные значения") { state.recognitionResult?.let(::takeRecognition) }

    Subtitle("Дополнительно")
    Field("Комментарий", form.comment, { form.comment = it })
    Field("Лекарства", form.medications, { form.medications = it })
    Field("Диагнозы", form.diagnoses, { form.diagnoses = it })
    if (pregnancy) {
        // The trimester is stored as text: null becomes "" and "2" becomes 2.
        PregnancyChoice(form.pregnancyStatus, form.pregnancyTrimester.toIntOrNull(), { form.pregnancyStatus = it }) {
            form.pregnancyTrimester = it?.toString().orEmpty()
        }
    }
    CheckRow("Согласие на обработку данных о здоровье", form.healthConsent) { form.healthConsent = it }
    // Only filled rows count for the charge, the validation and what is sent.
    val filled = form.entries.filter { it.value.isNotBlank() }
    // For the combined profile each filled row adds its direction, duplicates included: three rows
    // in directions a, a, b give [a, a, b]. For any other service the list holds just that
    // service's code.
    val charge = complexReportChargeMessage(
        reportCreditCost(if (form.serviceCode == COMPLEX_PROFILE) filled.map { it.directionCode } else listOf(form.serviceCode))
    )
    if (charge.isNotBlank()) Text(charge)
    form.errors.forEach { ErrorText(it) }
    Btn("Сохранить черновик", onClick = saveDraft)
    Btn("Создать отчёт", enabled = !state.generatingReport) {
        // Valid when there is at least one filled value or one chosen file, and consent is given;
        // either error message is shown only for its own failure.
        val validation = validateReportDraft(filled.isNotEmpty() || form.fileUris.isNotEmpty(), form.healthConsent)
        form.errors = listOfNotNull(
            "Введите значения анализов или выберите файлы.".takeIf { validation.analysisMissing },
            "Подтвердите согласие на обработку данных о здоровье.".takeIf { validation.consentMissing },
        )
        if (validation.isValid) {
            // The pregnancy status is sent only when it applies to the user, and the trimester
            // only when the status is "yes"; the text and JSON forms both come from the same
            // filled rows.
            vm.createReport(
                form.serviceCode, form.comment, manualResultsText(filled), manualEntriesJson(filled),
                form.medications, form.diagnoses,
                if (pregnancy) form.pregnancyStatus else "",
                if (pregnancy && form.pregnancyStatus == "yes") form.pregnancyTrimester else "",
                form.fileUris,
                onCompleted = openReport,
                onInsufficientBalance = openBalance,
            )
        }
    }
}

/**
 * Choosing "no" also clears the trimester; "yes" keeps it, and the three trimester chips appear
 * only while the status is "yes".
 */
@Composable
private fun PregnancyChoice(status: String, trimester: Int?, onStatus: (String) -> Unit, onTrimester: (Int?) -> Unit) {
    Choice("Беременность: нет", status == "no") {
        onStatus("no")
        onTrimester(null)
    }
    Choice("Беременность: да", status == "yes") { onStatus("yes") }
    if (status == "yes") (1..3).forEach { Choice("$it триместр", trimester == it) { onTrimester(it) } }
}

@Composable
private fun ProfileScreen(state: AppUiState, vm: AppViewModel) {
    val context = LocalContext.current
    var birthDate by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The cabinet data is refreshed each time the profile is opened, as well as by the link below.
    LaunchedEffect(Unit) { vm.refreshCabinet() }
    Title("Профиль")
    state.user?.let { user ->
        Text("Имя: ${user.name}")
        Text("Email: ${user.email}")
        Text("Телефон: ${user.phone}")
        Text("Пол: ${user.sex}")
        // The stored ISO date is shown as dd.mm.yyyy, or "не указана" when it is missing.
        Text("Дата рождения: ${user.birthDate?.let(::isoToRu) ?: "не указана"}")
        Text("На балансе: ${reportCountLabel(user.reportCredits)}")
    }
    Link("Обновить данные") { vm.refreshCabinet() }
    DateField("Новая дата рождения (дд.мм.гггг)", birthDate) { birthDate = it }
    // A complete dd.mm.yyyy value is sent as yyyy-mm-dd; any other text is sent as typed.
    Btn("Сохранить дату рождения") { vm.updateBirthDate(ruToIso(birthDate)) }
    // Read from the context while composing, so a change in system settings shows only after the
    // next recomposition.
    Text("Уведомления: ${notificationStatusTitle(ReportNotifications.areEnabled(context))}")
    PinSetup(state, vm, offer = false)
    Btn("Выйти") { vm.logout() }
    Subtitle("Удаление аккаунта")
    Field("Пароль для удаления аккаунта", password, { password = it }, secret = true)
    Btn("Удалить аккаунт") { vm.deleteAccount(password) }
}

@Composable
private fun BalanceScreen(state: AppUiState, vm: AppViewModel) {
    LaunchedEffect(Unit) { vm.loadLoyalty() }
    Title("Баланс")
    state.user?.let { Text("На балансе: ${reportCountLabel(it.reportCredits)}") }
    val ledger = state.loyaltyLedger
    // Until the ledger arrives only the credit count and a loading line are shown.
    if (ledger == null) {
        Text("Загружаем баланс…")
        return
    }
    Text("Баллы: ${ledger.pulsePoints}")
    Text("Отчёт за баллы: ${ledger.consultationCost} баллов")
    Btn("Обменять баллы на отчёт") { vm.redeemConsultation() }
    Link("Обновить баланс") { vm.loadLoyalty() }
    Subtitle("Операции с баллами")
    if (ledger.pulseTransactions.isEmpty()) Text("Операций пока нет.")
    // Positive amounts get a '+', negative ones already carry '-', and zero has no sign; trim
    // removes the trailing space left by an empty description.
    ledger.pulseTransactions.forEach { Text("${it.createdAt.take(10)}: ${if (it.amount > 0) "+" else ""}${it.amount} ${it.description}".trim()) }
    Subtitle("Покупки")
    if (ledger.purchases.isEmpty()) Text("Покупок пока нет.")
    ledger.purchases.forEach { Text("${it.createdAt.take(10)}: ${it.title} — ${purchaseStatusTitle(it.status)}") }
}

@Composable
private fun SupportScreen(state: AppUiState, vm: AppViewModel, files: List<String>, pickFiles: () -> Unit, clearFiles: () -> Unit) {
    // Pre-filled from the signed-in user's email when first composed; later changes to the user do
    // not update it.
    var email by rememberSaveable { mutableStateOf(state.user?.email.orEmpty()) }
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }
    var errors by remember { mutableStateOf(SupportValidation()) }
    Title("Поддержка")
    Field("Email", email, { email = it }, errors.emailError)
    Field("Тема", subject, { subject = it }, errors.subjectError)
    Field("Сообщение", message, { message = it }, errors.messageError)
    CheckRow("Согласен на обработку персональных данных", consent) { consent = it }
    errors.consentError?.let { ErrorText(it) }
    Text("До $SUPPORT_UPLOAD_MAX_FILES файлов, всего не более 25 МБ.")
    Btn("Прикрепить файлы", onClick = pickFiles)
    if (files.isNotEmpty()) {
        Text("Прикреплено файлов: ${files.size}")
        Link("Убрать вложения", clearFiles)
    }
    Btn("Отправить обращение") {
        errors = validateSupportRequest(email, subject, message, consent)
        // The ticket is sent only when every field passes validation; the attachments are sent as
        // they are.
        if (errors.isValid) vm.submitSupportTicket(email, subject, message, files)
    }
    state.supportOutcome?.let { outcome ->
        if (outcome.failed) ErrorText(outcome.message) else Text(outcome.message)
        Link("Закрыть ответ") { vm.clearSupportOutcome() }
    }
}

@Composable
private fun GuestScreen(guest: GuestDemoUiState, vm: AppViewModel, pickPhoto: () -> Unit, toSignIn: () -> Unit) {
    val demo = vm.guestDemo
    val draft = guest.draft
    var consent by rememberSaveable { mutableStateOf(false) }
    // The demo is opened each time the screen enters composition.
    LaunchedEffect(Unit) { demo.open() }
    Title("Демо-разбор анализов")
    guest.error?.let { ErrorText(it) }
    guest.warning?.let { ErrorText(it) }
    guest.notice?.let { Note(it, "Скрыть подсказку", demo::clearNotice) }
    if (guest.busy) Text("Демо: подождите…")
    Btn("Распознать фото", enabled = !guest.busy, onClick = pickPhoto)
    draft.entries.forEachIndexed { index, entry ->
        Field(entryLabel(entry.title, entry.unit), entry.value, { value ->
            demo.update(draft.copy(entries = draft.entries.mapIndexed { i, item -> if (i == index) item.copy(value = value) else item }, preview = null))
        }, hint = entry.allowedValues.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Варианты: "))
        Link("Убрать: ${entry.title}") { demo.update(draft.copy(entries = draft.entries.filterIndexed { i, _ -> i != index }, preview = null)) }
    }
    val available = demo.availableAnalytes()
    if (available.isNotEmpty()) Subtitle("Добавить показатель")
    available.forEach { analyte -> Link("Добавить: ${analyte.title}") { demo.add(analyte) } }
    Text("Пол")
    Choice("Женский", draft.sex == "Женский") { demo.update(draft.copy(sex = "Женский")) }
    // Choosing "Мужской" also clears the pregnancy status and trimester.
    Choice("Мужской", draft.sex == "Мужской") { demo.update(draft.copy(sex = "Мужской", pregnancyStatus = "", pregnancyTrimester = null)) }
    DateField("Дата рождения (дд.мм.гггг)", draft.birthDate) { demo.update(draft.copy(birthDate = it)) }
    if (draft.sex == "Женский") {
        PregnancyChoice(draft.pregnancyStatus, draft.pregnancyTrimester, { demo.update(draft.copy(pregnancyStatus = it)) }) {
            // Reads the current state instead of the captured draft: choosing "no" calls onStatus
            // and then onTrimester in one click, and a copy of the captured draft would bring back
            // the old status.
            demo.update(demo.state.value.draft.copy(pregnancyTrimester = it))
        }
    }
    CheckRow("Согласие на аналитику демо", draft.analyticsConsent) { demo.update(draft.copy(analyticsConsent = it)) }
    // This consent is local to the screen and only passed to build; it is not part of the demo
    // draft.
    CheckRow("Согласие на обработку анализов", consent) { consent = it }
    Btn("Показать разбор", enabled = !guest.busy) { demo.build(consent) }
    draft.preview?.let { GuestPreview(it) }
    Btn("Продолжить и войти") {
        // The demo is handed over to auth before moving to sign-in.
        demo.continueToAuth()
        toSignIn()
    }
}

@Composable
private fun GuestPreview(preview: GuestPreviewDto) {
    val context = LocalContext.current
    // The body copy is built once per composition and reused.
    val copy = remember { guestBodyCopy(context) }
    val topic = copy.topicFor(preview)
    Subtitle("Предварительный разбор")
    Text(preview.summary)
    preview.items.forEach { item ->
        ZoneLine("${item.title}: ${item.value} ${item.unit}".trim() + item.stateLabel.takeIf(String::isNotBlank)?.let { " — $it" }.orEmpty(), item.color)
    }
    preview.warnings.forEach { ErrorText(it.message) }
    Subtitle(copy.title)
    Text(topic.intro)
    Text(copy.factorsTitle, fontWeight = FontWeight.Bold)
    topic.factors.forEach { Text("${it.title}: ${it.text}") }
    Text(copy.outro)
}

/**
 * Screen heading in the theme's large title style.
 */
@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleLarge)

/**
 * Section heading in the theme's medium title style.
 */
@Composable
private fun Subtitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/**
 * Text in the theme's error colour.
 */
@Composable
private fun ErrorText(text: String) = Text(text, color = MaterialTheme.colorScheme.error)

/**
 * Full-width button; the enabled flag blocks clicks, for example while a report is being
 * generated.
 */
@Composable
private fun Btn(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }

/**
 * Text button used for secondary actions and navigation.
 */
@Composable
private fun Link(text: String, onClick: () -> Unit) = TextButton(onClick = onClick) { Text(text) }

/**
 * Message in the secondary colour with one action link under it.
 */
@Composable
private fun Note(text: String, action: String, onAction: () -> Unit) {
    Text(text, color = MaterialTheme.colorScheme.secondary)
    Link(action, onAction)
}

/**
 * A filter chip used as a single choice; the caller decides what is selected.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected = selected, onClick = onClick, label = { Text(text) })

/**
 * The whole row toggles with the checkbox role; the Checkbox has no handler of its own, so one tap
 * changes the state once, and the row is at least the minimum touch size high.
 */
@Composable
private fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = LocalMinimumInteractiveComponentSize.current).toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(text)
    }
}

/**
 * Shared text field: an error takes priority over the hint in the supporting text and marks the
 * field as in error; digits use the number-password keyboard, secret fields the password keyboard,
 * and others the text keyboard.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    error: String? = null,
    secret: Boolean = false,
    hint: String? = null,
    digits: Boolean = false,
) {
    val support = error ?: hint
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = if (support != null) { { Text(support) } } else null,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.NumberPassword else if (secret) KeyboardType.Password else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Non-digits are removed and at most four digits kept: "12a345" becomes "1234".
 */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) =
    Field(label, value, { onChange(it.filter(Char::isDigit).take(4)) }, secret = true, digits = true)

/**
 * Numeric-keyboard field whose caller owns the full TextFieldValue, so caret and selection can be
 * set by a formatter.
 */
@Composable
private fun ValueField(label: String, value: TextFieldValue, error: String? = null, onChange: (TextFieldValue) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = if (error != null) { { Text(error) } } else null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A dd.mm.yyyy field: digits are grouped by formatBirthDateFieldInput while the caret stays on its digit. */
@Composable
private fun DateField(label: String, value: String, error: String? = null, onChange: (String) -> Unit) {
    // A local TextFieldValue keeps the caret between edits, since the caller only stores the text.
    var field by remember { mutableStateOf(TextFieldValue(value)) }
    // When the caller's text differs, for example after a reset, the field is rebuilt with the
    // caret at the end.
    val shown = if (field.text == value) field else TextFieldValue(value, TextRange(value.length))
    ValueField(label, shown, error) {
        // The formatted value is stored first, then its text is reported, so the caller and the
        // field agree.
        field = formatBirthDateFieldInput(it)
        onChange(field.text)
    }
}
