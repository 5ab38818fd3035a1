/*
 * Sends a field report to the server in steps that can be resumed: it creates the report, then
 * uploads its attachments one at a time. The pending report JSON is the shared state. It holds the
 * server-assigned reportId, the indices of finished attachments under "done" and the "backupSent"
 * flag, and it is saved to the session store after each step, so a later attempt picks up where
 * the last one stopped. On success the pending entry and the picked files are removed and the form
 * is reset. On failure the error decides between logging out, dropping the report, sending one
 * backup copy, or keeping the report for another attempt.
 *
 * Builds the report screen of a field-staff app in code, with no layout files: a list pane and a
 * form pane stacked in one scroll view, and only one of them visible at a time. Staff write a
 * report with a site, a date, body text and picked attachments. Each submission is first persisted
 * as a pending JSON draft under draftKey, so a restarted screen can restore and resend it. Admins
 * get a toggle between their own list and a filterable list of everyone's reports. That list
 * supports CSV export and resending to a WA group. All network and decoding work runs in
 * coroutines tied to the view lifecycle, held in job fields that are cancelled before each reload.
 */
package com.velsania.smltrack.vps

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.ColorRes
import com.velsania.smltrack.vps.Drawables
import com.velsania.smltrack.vps.ReportAttachmentStore.Picked as PickedAttachment
import com.velsania.smltrack.vps.ViewFactory as DashboardViews
import com.velsania.aplikasi.vps.VpsException
import org.json.JSONArray
import java.io.IOException
import kotlin.jvm.internal.Ref

/** A site of the cached list the site picker shows (OfflinePunchQueue.getSites). */
typealias Site = JSONObject

/** The site picked in the site picker, which the form keeps as its siteId and siteName. */
class SiteSelection(val id: String, val name: String)

class ReportFormFragment : Fragment() {
    /**
     * Indonesian locale used by every date and size formatter here, so month names and the decimal
     * separator follow Indonesian conventions.
     */
    private val locale = Locale("id", "ID")
    /**
     * Key under which VpsSessionStore keeps the single pending report. restoreDraft, saveAndSubmit
     * and submitReport all read or write through this key.
     */
    private val draftKey = "report.draft"

    /**
     * Session scope captured when the view is created. saveAndSubmit compares it with the store's
     * current value and sends the user to the account screen instead of submitting if it changed.
     */
    private var scopeKey: String? = null
    private var siteId: String? = null
    private var siteName: String? = null
    /** The site picker while it is open; picking a site closes it. */
    private var sitePicker: AlertDialog? = null
    /**
     * Date the report is filed for. restoreDraft, the date picker and the date button keep it
     * within ReportValidator.recentDates, so the button's "today" or "yesterday" label holds.
     */
    private var reportDate: LocalDate = LocalDate.now(VpsSessionHelper.zone)
    /**
     * Attachments currently on the form, mixed images and documents told apart by kind. It is
     * replaced on draft restore, appended by the pickers, and trimmed by the remove buttons.
     */
    internal val attachments = mutableListOf<PickedAttachment>()
    /**
     * While either flag is true, saveAndSubmit returns at once and updateSendButton disables the
     * send button, so a report cannot be sent twice or before picked files are ready.
     */
    private var sending = false
    internal var preparingFiles = false

    /**
     * True while the form pane is shown. It decides whether the back callback is enabled and
     * whether resume or unhide should reload the list.
     */
    private var formOpen = false
    private lateinit var backCallback: OnBackPressedCallback
    private lateinit var listPane: LinearLayout
    private lateinit var formPane: LinearLayout
    private lateinit var sendButton: MaterialButton
    private lateinit var bodyInput: EditText
    private lateinit var counter: TextView
    private lateinit var siteButton: MaterialButton
    private lateinit var dateButton: MaterialButton
    private lateinit var templateButton: MaterialButton
    private lateinit var templateCheck: CheckBox
    private lateinit var filesBox: LinearLayout
    private lateinit var status: TextView
    internal lateinit var listBox: LinearLayout

    /**
     * Selects which list the list pane shows: false shows the own-reports box (staffBox), true
     * shows the admin filter box (adminBox). refreshMode loads data for the selected box.
     */
    private var adminMode = false
    /**
     * Holder for the mode toggle. It is created only for admins, so renderModeToggle does nothing
     * for other users.
     */
    private var modeSlot: FrameLayout? = null
    private lateinit var staffBox: LinearLayout
    private lateinit var adminBox: LinearLayout

    /**
     * Admin filter range, defaulting to the last seven days including today (today minus 6 through
     * today). loadReports rejects ranges that are reversed or longer than 92 days.
     */
    internal var fromDate: LocalDate = LocalDate.now(VpsSessionHelper.zone).minusDays(6)
    internal var toDate: LocalDate = LocalDate.now(VpsSessionHelper.zone)
    /**
     * Empty string means no filter. Otherwise it holds the id picked from the sites or staff list
     * in showFilterPicker.
     */
    internal var siteFilterId = ""
    internal var staffFilterId = ""
    internal var sites: List<JSONObject> = emptyList()
    internal var staff: List<JSONObject> = emptyList()
    /**
     * Rows from the last admin load, kept so exportCsv can write exactly what is on screen. An
     * empty list keeps the CSV button disabled.
     */
    internal var exportRows: List<JSONObject> = emptyList()
    private lateinit var fromButton: MaterialButton
    private lateinit var toButton: MaterialButton
    private lateinit var siteFilter: MaterialButton
    private lateinit var staffFilter: MaterialButton
    internal lateinit var csvButton: MaterialButton
    internal lateinit var adminList: LinearLayout
    internal lateinit var adminCount: TextView

    /**
     * One job per kind of background load. Each loader cancels its own previous job before
     * starting, so a late result from an old request never overwrites a newer one.
     */
    private var listJob: Job? = null
    private var reportJob: Job? = null
    private var thumbJob: Job? = null
    private var previewJob: Job? = null

    /**
     * Registered as a property initializer, because activity-result launchers must be registered
     * before the fragment starts. Both pickers forward the chosen URIs to addPickedFiles with
     * their kind.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris -> addPickedFiles("image", uris) }

    private val documentPicker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> addPickedFiles("document", uris) }

    // Cache bitmap yang sudah di-decode.
    internal val thumbCache = LruCache<String, Bitmap>(40)
    /**
     * Decoded image-tile bitmaps keyed by the attachment's file path. LruCache counts entries by
     * default, so this holds at most 64 bitmaps and lets re-rendered tiles skip decoding.
     */
    private val imageCache = LruCache<String, Bitmap>(64)

    /**
     * The order matters here. Both panes must be built before restoreDraft, which writes into
     * bodyInput and calls showFormPane. backCallback must exist before restoreDraft too, because
     * showFormPane enables it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val store = VpsSessionStore(context)
        // Snapshot of the session scope at creation. A later mismatch in saveAndSubmit stops the
        // submission.
        scopeKey = store.scopeKey

        val root = DashboardViews.buildScrollScreen(context)
        val scroll = root.first
        val body = root.second

        listPane = DashboardViews.createVerticalLayout(context)
        formPane = DashboardViews.createVerticalLayout(context).apply { visibility = View.GONE }
        body.addView(listPane)
        body.addView(formPane)
        buildListPane(context)
        buildFormPane(context)

        // Starts disabled. It is enabled only while the form pane is open and the fragment is
        // visible, so Back closes the form and returns to the list instead of leaving the screen.
        backCallback = object : OnBackPressedCallback(false) { override fun handleOnBackPressed() { showListPane() } }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        restoreDraft(store)
        // Runs after the restore so the files of the restored draft, and their thumbnails, are the
        // set kept. Any other leftover draft files are cleared from ReportAttachmentStore.
        val keptFiles = attachments.flatMap { listOfNotNull(it.file, it.thumb) }.toSet()
        ReportAttachmentStore.clearDraftsExcept(context, keptFiles)
        // Syncs every form widget with the restored state: site, date, length counter, attachment
        // list and template button.
        refreshAllViews()
        return scroll
    }

    /**
     * Admins get the header in a weighted row beside the mode toggle; other users get the header
     * alone. Both get the staff box. The admin box is always added but starts hidden, and its
     * filter bar is built only for admins.
     */
    private fun buildListPane(context: Context) {
        val admin = VpsSessionHelper.isAdmin(context)
        val header = DashboardViews.createHeaderRow(context, "Laporan", showMonitor = false)
        if (admin) {
            modeSlot = FrameLayout(context)
            val bar = DashboardViews.createRow(context)
            bar.addView(header, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            bar.addView(modeSlot, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = DashboardViews.dpToPx(context, 8) })
            listPane.addView(bar)
            renderModeToggle(context)
        } else {
            listPane.addView(header)
        }

        staffBox = DashboardViews.createVerticalLayout(context).apply {
            addView(DashboardViews.createPrimaryButton(context, "Buat laporan").also { b ->
                b.setOnClickListener { showFormPane() }
            }, DashboardViews.layoutParams(context, topMargin = 16))
            addView(DashboardViews.createSectionLabel(context, "Laporan saya"),
                DashboardViews.layoutParams(context, topMargin = 24))
            listBox = DashboardViews.createVerticalLayout(context)
            addView(listBox, DashboardViews.layoutParams(context, topMargin = 8))
        }
        listPane.addView(staffBox)

        adminBox = DashboardViews.createVerticalLayout(context).apply { visibility = View.GONE }
        // For non-admins adminBox stays empty and the filter widgets stay uninitialized.
        // refreshFilterLabels checks for this case.
        if (admin) buildFilterBar(context)
        listPane.addView(adminBox)
    }

    /**
     * Returns early when the requested mode is already shown with the list visible and the form
     * hidden. Otherwise it closes the form, swaps which box is visible, redraws the toggle,
     * scrolls to the top and loads data for the new mode.
     */
    private fun setAdminMode(next: Boolean) {
        if (adminMode == next && listPane.visibility == View.VISIBLE && formPane.visibility == View.GONE) return
        adminMode = next
        formOpen = false
        backCallback.isEnabled = false
        formPane.visibility = View.GONE
        listPane.visibility = View.VISIBLE
        staffBox.visibility = if (next) View.GONE else View.VISIBLE
        adminBox.visibility = if (next) View.VISIBLE else View.GONE
        renderModeToggle(requireContext())
        (view as? ScrollView)?.scrollTo(0, 0)
        refreshMode()
    }

    /**
     * Rebuilds the toggle from scratch on every mode change so it reflects the current adminMode.
     * Its two callbacks switch to the admin list and the own list respectively.
     */
    private fun renderModeToggle(context: Context) {
        modeSlot?.let {
            it.removeAllViews()
            it.addView(DashboardViews.buildModeToggle(context, !adminMode, true,
                { setAdminMode(true) }, { setAdminMode(false) }))
        }
    }

    /**
     * When adminMode is true this loads the admin list (loadReports). Otherwise it calls
     * loadMyReports, which fills listBox, the staff box.
     */
    private fun refreshMode() {
        if (adminMode) loadReports() else loadMyReports()
    }

    /**
     * Assembles the form column: site, date, body with length counter, template controls,
     * attachment pickers, the file list, a status line and the send and back buttons. The widgets
     * are stored in fields because refreshAllViews and the handlers update them later.
     */
    private fun buildFormPane(context: Context) {
        formPane.addView(DashboardViews.createHeaderRow(context, "Buat laporan", showMonitor = false))
        siteButton = DashboardViews.createSecondaryButton(context,
            "Cari lokasi").apply { setOnClickListener { showSitePicker() } }
        dateButton = DashboardViews.createSecondaryButton(context, "").apply { setOnClickListener { showReportDatePicker() } }
        bodyInput = EditText(context).apply {
            hint = "Deskripsi laporan"
            setBackgroundResource(Drawables.surface)
            val pad = DashboardViews.dpToPx(context, 12)
            setPadding(pad, pad, pad, pad)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = DashboardViews.createTypeface(context, 500)
            setTextColor(DashboardViews.resolveColor(context, ColorRes.textPrimary))
            setHintTextColor(DashboardViews.resolveColor(context, ColorRes.textSecondary))
            // Caps the body at 20000 characters. Template insertion also trims its result to the
            // same length.
            filters = arrayOf(InputFilter.LengthFilter(20000))
            // Turns off the framework's own state saving for this field. Its text is set here only
            // by restoreDraft, templates or typing.
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 8
            maxLines = Int.MAX_VALUE
            gravity = Gravity.TOP or Gravity.START
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addTextChangedListener(object : TextWatcher {
                // Revalidates the length on every edit, so the counter appears only while
                // ReportValidator reports a length problem.
                override fun afterTextChanged(s: Editable?) { updateBodyCounter() }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        counter = DashboardViews.createTextView(context, "", 12f, 500, ColorRes.textSecondary).apply {
            gravity = Gravity.END
        }
        templateCheck = CheckBox(context).apply {
            text = "Simpan sebagai template"
            typeface = DashboardViews.createTypeface(context, 500)
            setTextColor(DashboardViews.resolveColor(context, ColorRes.textPrimary))
            minHeight = DashboardViews.dpToPx(context, 48)
        }
        templateButton = DashboardViews.createSecondaryButton(context,
            "Pakai template").apply { setOnClickListener { showTemplatePicker() } }
        filesBox = DashboardViews.createVerticalLayout(context)
        status = DashboardViews.createTextView(context, "", 13f, 600, ColorRes.danger).apply { visibility = View.GONE }
        sendButton = DashboardViews.createPrimaryButton(context, "Kirim laporan").apply {
            setOnClickListener { saveAndSubmit() }
        }

        // Places buttons side by side with equal weight. The first gets a 6 dp end margin and the
        // rest a 6 dp start margin, so two buttons end up 12 dp apart.
        fun layoutRow(vararg buttons: MaterialButton): LinearLayout {
            val row = DashboardViews.createRow(context)
            buttons.forEachIndexed { index, button ->
                val params = if (index == 0) DashboardViews.layoutParams(context, width = 0, marginEnd = 6)
                    else DashboardViews.layoutParams(context, width = 0, marginStart = 6)
                params.weight = 1f
                row.addView(button, params)
            }
            return row
        }

        val body = DashboardViews.createPaddedCard(context).apply {
            addView(DashboardViews.createSectionLabel(context, "Lokasi kerja"))
            addView(siteButton, DashboardViews.layoutParams(context, topMargin = 8))
            addView(DashboardViews.createSectionLabel(context, "Tanggal"),
                DashboardViews.layoutParams(context, topMargin = 16))
            addView(dateButton, DashboardViews.layoutParams(context, topMargin = 8))
            addView(DashboardViews.createSectionLabel(context, "Deskripsi"),
                DashboardViews.layoutParams(context, topMargin = 16))
            addView(bodyInput, DashboardViews.layoutParams(context, topMargin = 8))
            addView(counter, DashboardViews.layoutParams(context, topMargin = 6))
            addView(templateCheck, DashboardViews.layoutParams(context, topMargin = 4))
            addView(templateButton, DashboardViews.layoutParams(context, topMargin = 4))
            addView(DashboardViews.createSectionLabel(context, "Lampiran"),
                DashboardViews.layoutParams(context, topMargin = 16))
            val buttons = layoutRow(
                DashboardViews.createSecondaryButton(context, "Pilih gambar").apply {
                    setOnClickListener { pickAttachment("image") }
                },
                DashboardViews.createSecondaryButton(context, "Pilih dokumen").apply {
                    setOnClickListener { pickAttachment("document") }
                },
            )
            addView(buttons, DashboardViews.layoutParams(context, topMargin = 8))
            addView(filesBox, DashboardViews.layoutParams(context, topMargin = 4))
            addView(status, DashboardViews.layoutParams(context, topMargin = 12))
            addView(sendButton, DashboardViews.layoutParams(context, topMargin = 14))
            addView(DashboardViews.createOutlinedButton(context, "Kembali ke daftar").apply {
                setOnClickListener { showListPane() }
            }, DashboardViews.layoutParams(context, topMargin = 10))
        }
        formPane.addView(body, DashboardViews.layoutParams(context, topMargin = 16))
    }

    /**
     * Opens the form. Back handling is enabled only if the fragment is not hidden, so a hidden
     * fragment never takes Back presses.
     */
    private fun showFormPane() {
        formOpen = true
        backCallback.isEnabled = !isHidden
        listPane.visibility = View.GONE
        formPane.visibility = View.VISIBLE
        (view as? ScrollView)?.scrollTo(0, 0)
    }

    /**
     * Closes the form and always reloads through loadMyReports, so the own-reports list
     * reflects a report that may have just been sent.
     */
    private fun showListPane() {
        formOpen = false
        backCallback.isEnabled = false
        formPane.visibility = View.GONE
        listPane.visibility = View.VISIBLE
        (view as? ScrollView)?.scrollTo(0, 0)
        loadMyReports()
    }

    /**
     * Re-enables Back only when the form is open. The list is refreshed only while the form is
     * closed, so a half-written form is never disturbed.
     */
    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            backCallback.isEnabled = formOpen
            if (!formOpen) refreshMode()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide changes can arrive when no view exists, and backCallback is assigned only in
        // onCreateView. This guard keeps the lateinit field from being touched too early.
        if (view != null) {
            backCallback.isEnabled = formOpen && !hidden
            if (!hidden && isResumed && !formOpen) refreshMode()
        }
    }

    /**
     * Cancels and clears the list, report and thumbnail jobs with the view. previewJob is
     * cancelled separately, on dialog dismiss and in onDestroy.
     */
    override fun onDestroyView() {
        listJob?.cancel(); listJob = null
        reportJob?.cancel(); reportJob = null
        thumbJob?.cancel(); thumbJob = null
        super.onDestroyView()
    }

    private fun refreshAllViews() {
        updateSiteButton()
        updateDateButton()
        updateBodyCounter()
        renderAttachments()
        updateTemplateButton()
    }

    private fun updateSiteButton() {
        siteButton.text = siteName ?: "Cari lokasi"
    }

    /**
     * Labels the date "today" when it equals the current date and "yesterday" otherwise. This
     * relies on reportDate being kept within recentDates.
     */
    private fun updateDateButton() {
        val today = LocalDate.now(VpsSessionHelper.zone)
        val day = if (reportDate == today) "Hari ini" else "Kemarin"
        dateButton.text = "$day · ${reportDate.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale))}"
    }

    private fun updateBodyCounter() {
        val err = ReportValidator.lengthMessage(bodyInput.text.toString())
        counter.text = err ?: ""
        counter.visibility = if (err == null) View.GONE else View.VISIBLE
    }

    /**
     * Reads the stored templates each time. The button is hidden when none exist, so the picker is
     * never opened on an empty list.
     */
    private fun updateTemplateButton() {
        val has = ReportTemplateStore.loadTemplates(requireContext()).isNotEmpty()
        templateButton.visibility = if (has) View.VISIBLE else View.GONE
    }

    /**
     * The list is loaded afresh, and tapping an entry merges that template into the current body
     * through ReportValidator.appendTemplate. The result is trimmed to 20000 characters and the
     * caret moved to the end. The neutral button switches to the delete dialog.
     */
    private fun showTemplatePicker() {
        val context = requireContext()
        val templates = ReportTemplateStore.loadTemplates(context)
        if (templates.isEmpty()) return
        val titles = templates.map { ReportValidator.extractTitle(it) }.toTypedArray()
        MaterialAlertDialogBuilder(context).setTitle("Pakai template")
            .setItems(titles) { _, which ->
                val merged = ReportValidator.appendTemplate(bodyInput.text.toString(), templates[which])
                bodyInput.setText(merged.take(20000))
                bodyInput.setSelection(bodyInput.text.length)
            }
            .setNeutralButton("Hapus template") { _, _ -> showTemplateDeleteDialog() }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showTemplateDeleteDialog() {
        val context = requireContext()
        val templates = ReportTemplateStore.loadTemplates(context)
        if (templates.isEmpty()) return
        val titles = templates.map { ReportValidator.extractTitle(it) }.toTypedArray()
        MaterialAlertDialogBuilder(context).setTitle("Hapus template yang mana?")
            .setItems(titles) { _, which ->
                ReportTemplateStore.removeTemplate(context, which)
                updateTemplateButton()
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * The options come from recentDates(today). Index 0 is labelled "today" and every later entry
     * "yesterday", matching updateDateButton's labels.
     */
    private fun showReportDatePicker() {
        val context = requireContext()
        val dates = ReportValidator.recentDates(LocalDate.now(VpsSessionHelper.zone))
        val formatter = DateTimeFormatter.ofPattern("d MMM yyyy", locale)
        val labels = dates.mapIndexed { index, date ->
            val day = if (index == 0) "Hari ini" else "Kemarin"
            "$day · ${date.format(formatter)}"
        }
        MaterialAlertDialogBuilder(context).setTitle("Tanggal laporan")
            .setItems(labels.toTypedArray()) { _, which -> reportDate = dates[which]; updateDateButton() }
            .setNegativeButton("Batal", null).show()
    }

    /**
     * An empty message hides the status line. The error flag only picks the colour: danger for
     * errors, accent otherwise.
     */
    internal fun setStatus(message: String, error: Boolean) {
        status.text = message
        status.setTextColor(DashboardViews.resolveColor(requireContext(), if (error) ColorRes.danger else ColorRes.accent))
        status.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Checks the per-kind limit before opening a picker. When ReportValidator returns a message,
     * it is shown as an error and no picker launches. Images accept any image type; documents are
     * limited to PDF, Word and Excel formats, old and new.
     */
    private fun pickAttachment(kind: String) {
        val count = attachments.count { it.kind == kind }
        val limit = ReportValidator.limitMessage(kind, count)
        if (limit != null) { setStatus(limit, true); return }
        setStatus("", false)
        if (kind == "image") imagePicker.launch("image/*")
        else documentPicker.launch(arrayOf(
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ))
    }

    /**
     * An empty list is what the pickers return when the user cancels. Setting preparingFiles
     * before the launch keeps the send button disabled while CollectAttachments works. The context
     * is captured now, before the coroutine runs.
     */
    private fun addPickedFiles(kind: String, uris: List<Uri>) {
        if (uris.isEmpty() || !isAdded) return
        val context = requireContext()
        preparingFiles = true
        updateSendButton()
        viewLifecycleOwner.lifecycleScope.launch {
            collectAttachments(uris, kind, context)
        }
    }

    /**
     * Rebuilds the attachment area from the current list on every change. With no attachments it
     * shows a hint. Otherwise images appear as 84 dp square tiles and documents as 210 dp wide
     * rows, each group under its own header in a horizontal scroller.
     */
    internal fun renderAttachments() {
        val context = requireContext()
        filesBox.removeAllViews()
        if (attachments.isEmpty()) {
            filesBox.addView(DashboardViews.createTextView(context,
                "Boleh banyak gambar dan dokumen (PDF, Word, Excel, maks. 3 MB per dokumen).", 12f, 500,
                ColorRes.textSecondary),
                DashboardViews.layoutParams(context, topMargin = 6))
            return
        }
        val images = attachments.filter { it.kind == "image" }
        val documents = attachments.filter { it.kind == "document" }

        if (images.isNotEmpty()) {
            filesBox.addView(buildAttachmentHeader(context, "Gambar (${images.size})", "gambar", "image"),
                DashboardViews.layoutParams(context, topMargin = 8))
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            images.forEach { att ->
                val size = DashboardViews.dpToPx(context, 84)
                row.addView(buildImageTile(context, att), LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = DashboardViews.dpToPx(context, 8)
                })
            }
            filesBox.addView(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(row)
            }, DashboardViews.layoutParams(context, topMargin = 2))
        }

        if (documents.isNotEmpty()) {
            filesBox.addView(buildAttachmentHeader(context, "Dokumen (${documents.size})", "dokumen", "document"),
                DashboardViews.layoutParams(context, topMargin = 8))
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            documents.forEach { att ->
                row.addView(buildDocumentRow(context, att), LinearLayout.LayoutParams(
                    DashboardViews.dpToPx(context, 210), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = DashboardViews.dpToPx(context, 8)
                })
            }
            filesBox.addView(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false; addView(row)
            }, DashboardViews.layoutParams(context, topMargin = 2))
        }
    }

    /**
     * The outline provider and clipToOutline round the tile's corners to 12 dp. A cached bitmap is
     * shown at once. Otherwise a 360-pixel thumbnail is decoded on the IO dispatcher from the
     * local file, or from att.thumb, and stored in the cache. It is set on the view only if the
     * fragment is still added.
     */
    private fun buildImageTile(context: Context, att: PickedAttachment): View {
        val radius = DashboardViews.dpToPx(context, 12).toFloat()
        val thumb = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundResource(Drawables.surface)
            contentDescription = att.name
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            clipToOutline = true
        }
        imageCache.get(att.file)?.let { thumb.setImageBitmap(it) } ?: viewLifecycleOwner.lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                decodeThumbnail(context, att)
            }
            // A failed decode leaves the tile on its surface background and adds nothing to the
            // cache, so the next render tries again.
            if (bmp != null) {
                imageCache.put(att.file, bmp)
                if (isAdded) thumb.setImageBitmap(bmp)
            }
        }
        return FrameLayout(context).apply {
            addView(thumb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(buildRemoveButton(context, att, true), FrameLayout.LayoutParams(
                DashboardViews.dpToPx(context, 38), DashboardViews.dpToPx(context, 38), Gravity.TOP or Gravity.END))
        }
    }

    /**
     * The name takes the remaining width and is ellipsized in the middle, so the file extension
     * stays visible. The size line comes from formatBytes.
     */
    private fun buildDocumentRow(context: Context, att: PickedAttachment): View {
        val row = DashboardViews.createRow(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(Drawables.surface)
            setPadding(DashboardViews.dpToPx(context, 12), DashboardViews.dpToPx(context, 6),
                DashboardViews.dpToPx(context, 2), DashboardViews.dpToPx(context, 6))
        }
        row.addView(DashboardViews.createVerticalLayout(context).apply {
            addView(DashboardViews.createTextView(context, att.name, 13f, 600).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            addView(DashboardViews.createTextView(context, formatBytes(att.bytes), 11f, 500, ColorRes.textSecondary))
        }, DashboardViews.layoutParams(context, width = 0).apply { weight = 1f })
        row.addView(buildRemoveButton(context, att, false),
            LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 38), DashboardViews.dpToPx(context, 38)))
        return row
    }

    /**
     * Over an image the mark is white on a filled oval; in a document row it uses the danger
     * colour on a transparent oval. The inset shrinks the visible circle while the 38 dp view
     * stays the touch target. A tap drops the attachment, deletes its files and re-renders.
     */
    private fun buildRemoveButton(context: Context, att: PickedAttachment, overImage: Boolean): View =
        TextView(context).apply {
            text = "×"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(if (overImage) Color.WHITE
                else DashboardViews.resolveColor(context, ColorRes.danger))
            background = InsetDrawable(GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (overImage) 0xB3000000.toInt() else Color.TRANSPARENT)
            }, DashboardViews.dpToPx(context, 5))
            isClickable = true
            isFocusable = true
            contentDescription = "Hapus ${att.name}"
            setOnClickListener {
                attachments.remove(att)
                ReportAttachmentStore.deletePickedFiles(context, att)
                renderAttachments()
            }
        }

    /**
     * Header row with a count title and a confirmed "remove all" action for one kind. The action's
     * 48 dp minimum height keeps it easy to tap.
     */
    private fun buildAttachmentHeader(
        context: Context,
        title: String,
        noun: String,
        kind: String,
    ): View {
        val row = DashboardViews.createRow(context).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(DashboardViews.createTextView(context, title, 13f, 700),
            DashboardViews.layoutParams(context, width = 0).apply { weight = 1f })
        row.addView(DashboardViews.createTextView(context,
            "Hapus semua", 13f, 700, ColorRes.danger).apply {
            minHeight = DashboardViews.dpToPx(context, 48)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(DashboardViews.dpToPx(context, 12), 0, 0, 0)
            isClickable = true
            isFocusable = true
            contentDescription = "Hapus semua $noun"
            setOnClickListener {
                MaterialAlertDialogBuilder(context)
                    .setTitle("Hapus semua $noun?")
                    .setPositiveButton("Hapus") { _, _ ->
                        attachments
                            .filter { it.kind == kind }
                            .forEach { ReportAttachmentStore.deletePickedFiles(context, it) }
                        attachments.removeAll { it.kind == kind }
                        renderAttachments()
                    }
                    .setNegativeButton("Batal", null)
                    .show()
            }
        })
        return row
    }

    /**
     * Sizes of 1 MiB and above show one decimal in MB, with the locale's comma separator; smaller
     * sizes show whole KB with a floor of 1. For example, 1536 bytes shows "1 KB" and 500 bytes
     * also shows "1 KB", not "0 KB".
     */
    private fun formatBytes(bytes: Int): String {
        if (bytes >= 1024 * 1024) return String.format(locale, "%.1f MB", bytes / 1048576.0)
        return "${maxOf(1, bytes / 1024)} KB"
    }

    /**
     * Expects an ISO date string. If parsing fails, the raw value is shown unchanged rather than
     * dropping the line.
     */
    private fun formatReportDate(value: String): String =
        runCatching { LocalDate.parse(value).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", locale)) }
            .getOrDefault(value)

    /**
     * Restores the pending submission: body text, site id, a site name only when a site id is
     * present, the date, and the attachment list. The date falls back to today when it does not
     * parse or is no longer in recentDates, so an old draft is re-dated. The form then opens with
     * a non-error notice.
     */
    private fun restoreDraft(store: VpsSessionStore) {
        val pending = store.getPending(draftKey) ?: return
        val saved = pending.optJSONObject("body") ?: return
        bodyInput.setText(saved.optString("body"))
        siteId = saved.optString("siteId").ifBlank { null }
        // siteName is set only when siteId is present and the stored name is non-blank, so the
        // site button never shows a name without an id behind it.
        siteName = pending.optString("siteName").takeIf { siteId != null && it.isNotBlank() }
        val today = LocalDate.now(VpsSessionHelper.zone)
        reportDate = runCatching { LocalDate.parse(saved.optString("reportDate")) }.getOrNull()
            ?.takeIf { it in ReportValidator.recentDates(today) }
            ?: today
        attachments.clear()
        attachments.addAll(
            ReportAttachmentStore.parseAttachments(requireContext(), pending.optJSONArray("files"))
        )
        showFormPane()
        setStatus("Ada laporan yang belum terkirim. Periksa daftar laporan, lalu tekan Kirim bila belum lengkap. Tidak akan terkirim ganda.", false)
    }

    /**
     * Persists first, then submits. The draft is validated, built from the form, and compared with
     * the stored pending one. Only after the new pending record is saved does it store a template
     * and start the upload.
     */
    private fun saveAndSubmit() {
        if (sending || preparingFiles) return
        val context = requireContext()
        val store = VpsSessionStore(context)
        // If the session scope changed since the view was created, nothing is saved. The user is
        // sent to the account screen instead.
        if (store.scopeKey != scopeKey) { VpsSessionHelper.openAccountActivity(context); return }

        val text = bodyInput.text.toString()
        val today = LocalDate.now(VpsSessionHelper.zone)
        ReportValidator.validateReport(text, reportDate, today)?.let { setStatus(it, true); return }

        // Attachments are compared by kind, name and byte count, not by file contents. That is
        // enough for resolveKey to tell whether the file set changed.
        val files = attachments.map { a -> ReportValidator.buildFileKey(a.kind, a.name, a.bytes) }
        val draft = ReportValidator.createDraft(siteId, reportDate.toString(), text, files)
        val existing = store.getPending(draftKey)
        val existingBody = existing?.optJSONObject("body")
        // Rebuilds the stored draft in the same shape as the new one, so both go through identical
        // normalisation before resolveKey compares them.
        val existingDraft = if (existing != null && existingBody != null) ReportValidator.createDraft(
            existingBody.optString("siteId").ifBlank { null }, existingBody.optString("reportDate"),
            existingBody.optString("body"),
            VpsSessionHelper.parseObjects(existing.optJSONArray("files"))
                .map { f -> ReportValidator.buildFileKey(
                    f.optString("kind"), f.optString("name"), f.optInt("bytes")) },
        ) else null
        // resolveKey decides between reusing the stored key and taking the fresh UUID the lambda
        // supplies.
        val clientKey = ReportValidator.resolveKey(existingDraft, existing?.optString("key"), draft) {
            java.util.UUID.randomUUID().toString()
        }
        // False whenever nothing is stored: optString is then not called, the comparison is with
        // null, and the new key never equals it.
        val sameAsExisting = clientKey == existing?.optString("key")

        val bodyJson = JSONObject().put("body", draft.body).put("reportDate", draft.date)
        draft.siteId?.let { bodyJson.put("siteId", it) }
        val payload = JSONObject()
            .put("key", clientKey)
            .put("body", bodyJson)
            .put("siteName", siteName ?: "")
            .put("files", ReportAttachmentStore.attachmentsToJson(attachments))
        // On a reused key, the server report id and the done list from the earlier attempt are
        // carried over, so a resumed upload continues from them.
        if (sameAsExisting) {
            existing?.optString("reportId")?.takeIf { it.isNotBlank() }?.let { payload.put("reportId", it) }
            existing?.optJSONArray("done")?.let { payload.put("done", it) }
            if (existing?.optBoolean("backupSent") == true) payload.put("backupSent", true)
        }
        // If saving fails, the error is shown and the method returns before templates or
        // submission, so nothing is sent that was not persisted.
        try { store.savePending(draftKey, payload, 262144) }
        catch (e: Exception) { setStatus(VpsSessionHelper.errorMessage(e), true); return }

        if (templateCheck.isChecked) {
            ReportTemplateStore.addTemplate(context, draft.body)
            templateCheck.isChecked = false
            updateTemplateButton()
        }
        submitReport(store, clientKey)
    }

    /**
     * Re-reads the pending record just saved, so the upload works from the persisted copy. If none
     * is found it returns without changing any state. Otherwise sending is set before the launch
     * so the button locks at once.
     */
    private fun submitReport(store: VpsSessionStore, clientKey: String) {
        val context = requireContext()
        val pending = store.getPending(draftKey) ?: return
        sending = true; updateSendButton(); setStatus("", false)
        viewLifecycleOwner.lifecycleScope.launch {
            submitReport(context, pending, clientKey, store)
        }
    }

    /**
     * Sending takes precedence over preparing in the label. The button is enabled only when
     * neither is true.
     */
    internal fun updateSendButton() {
        sendButton.isEnabled = !sending && !preparingFiles
        sendButton.text = when {
            sending -> "Mengirim…"
            preparingFiles -> "Menyiapkan lampiran…"
            else -> "Kirim laporan"
        }
    }

    companion object {
        /**
         * Fills the site picker's [listContainer] with the sites whose name holds [query],
         * case-insensitive; an empty query shows all. Picking a site keeps it in [selected], makes
         * it the form's siteId and siteName and closes the picker.
         */
        fun refreshSiteList(listContainer: LinearLayout, allSites: List<Site>, context: Context,
                            fragment: ReportFormFragment, selected: Ref.ObjectRef<SiteSelection>, query: String) {
            listContainer.removeAllViews()
            val n = query.trim().lowercase()
            val matches = allSites.filter { n.isEmpty() || it.optString("name").lowercase().contains(n) }
            if (matches.isEmpty()) {
                listContainer.addView(DashboardViews.createTextView(context, "Lokasi tidak ketemu",
                    14f, 500, ColorRes.textSecondary), DashboardViews.layoutParams(context, topMargin = 12))
                return
            }
            matches.forEach { site -> listContainer.addView(TextView(context).apply {
                text = site.optString("name")
                typeface = DashboardViews.createTypeface(context, 500)
                setTextColor(DashboardViews.resolveColor(context, ColorRes.textPrimary))
                textSize = 15f
                minHeight = DashboardViews.dpToPx(context, 48)
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener {
                    selected.element = SiteSelection(site.optString("id"), site.optString("name"))
                    fragment.siteId = selected.element.id; fragment.siteName = selected.element.name
                    fragment.updateSiteButton(); fragment.sitePicker?.dismiss()
                }
            }) }
        }
    }

    /**
     * Lists cached sites that have a non-blank id, filtered live by a case-insensitive substring
     * match on the name (refreshSiteList, through SearchTextWatcher); an empty query shows all.
     * Picking a site sets siteId and siteName and closes the dialog.
     */
    private fun showSitePicker() {
        val context = requireContext()
        val list = OfflinePunchQueue.getSites(context).filter { !it.optString("id").isNullOrBlank() }
        val input = EditText(context).apply {
            hint = "Cari lokasi"
            inputType = InputType.TYPE_CLASS_TEXT
            typeface = DashboardViews.createTypeface(context, 500)
            setTextColor(DashboardViews.resolveColor(context, ColorRes.textPrimary))
            setHintTextColor(DashboardViews.resolveColor(context, ColorRes.textSecondary))
            minHeight = DashboardViews.dpToPx(context, 48)
            setPadding(DashboardViews.dpToPx(context, 12), DashboardViews.dpToPx(context, 8),
                DashboardViews.dpToPx(context, 12), DashboardViews.dpToPx(context, 8))
        }
        val stack = DashboardViews.createVerticalLayout(context)
        val scroll = ScrollView(context).apply { addView(stack) }
        val selected = Ref.ObjectRef<SiteSelection>()
        val column = DashboardViews.createVerticalLayout(context).apply {
            setPadding(DashboardViews.dpToPx(context, 20), DashboardViews.dpToPx(context, 4),
                DashboardViews.dpToPx(context, 20), 0)
            addView(input)
            addView(scroll, DashboardViews.layoutParams(context, topMargin = 8).apply {
                height = DashboardViews.dpToPx(context, 360)
            })
        }
        // Fills the list before the dialog is created, so it opens already populated. The text
        // watcher then re-renders on every edit.
        refreshSiteList(stack, list, context, this, selected, "")
        sitePicker = MaterialAlertDialogBuilder(context).setTitle("Lokasi kerja")
            .setView(column).setNegativeButton("Batal", null).create()
        input.addTextChangedListener(SearchTextWatcher(stack, list, context, this, selected))
        sitePicker?.show()
        input.requestFocus()
    }

    /**
     * Builds the admin controls: date range, site and staff filters, a load button, and a CSV
     * button that stays disabled until a load returns rows. Below them come the count line and the
     * result list.
     */
    private fun buildFilterBar(context: Context) {
        fromButton = DashboardViews.createSecondaryButton(context, "").apply { setOnClickListener { showDatePicker(true) } }
        toButton = DashboardViews.createSecondaryButton(context, "").apply { setOnClickListener { showDatePicker(false) } }
        siteFilter = DashboardViews.createSecondaryButton(context, "Semua lokasi")
            .apply { setOnClickListener { showFilterPicker(true) } }
        staffFilter = DashboardViews.createSecondaryButton(context, "Semua staf")
            .apply { setOnClickListener { showFilterPicker(false) } }
        csvButton = DashboardViews.createOutlinedButton(context, "Unduh Excel (CSV)").apply {
            isEnabled = false
            setOnClickListener { exportCsv() }
        }

        fun pair(leftLabel: String, left: View, rightLabel: String, right: View): LinearLayout {
            val row = DashboardViews.createRow(context)
            row.addView(buildFilterField(context, leftLabel, left),
                DashboardViews.layoutParams(context, width = 0, marginEnd = 6).apply { weight = 1f })
            row.addView(buildFilterField(context, rightLabel, right),
                DashboardViews.layoutParams(context, width = 0, marginStart = 6).apply { weight = 1f })
            return row
        }

        val dates = pair("Dari", fromButton, "Sampai", toButton)
        val filters = pair("Lokasi", siteFilter, "Staf", staffFilter)
        val actions = DashboardViews.createRow(context).apply {
            addView(DashboardViews.createPrimaryButton(context, "Tampilkan").apply {
                setOnClickListener { loadReports() }
            }, DashboardViews.layoutParams(context, width = 0, marginEnd = 6).apply { weight = 1f })
            addView(csvButton, DashboardViews.layoutParams(context, width = 0, marginStart = 6).apply { weight = 1f })
        }

        adminCount = DashboardViews.createTextView(context, "", 13f, 600, ColorRes.textSecondary)
        adminList = DashboardViews.createVerticalLayout(context)

        val panel = DashboardViews.createPaddedCard(context).apply {
            addView(dates)
            addView(filters, DashboardViews.layoutParams(context, topMargin = 10))
            addView(actions, DashboardViews.layoutParams(context, topMargin = 12))
        }

        adminBox.addView(panel, DashboardViews.layoutParams(context, topMargin = 16))
        adminBox.addView(adminCount, DashboardViews.layoutParams(context, topMargin = 12))
        adminBox.addView(adminList, DashboardViews.layoutParams(context, topMargin = 4))
        refreshFilterLabels()
    }

    private fun buildFilterField(context: Context, label: String, button: View): LinearLayout {
        return DashboardViews.createVerticalLayout(context).apply {
            addView(DashboardViews.createTextView(context, label, 12f, 600, ColorRes.textSecondary))
            addView(button, DashboardViews.layoutParams(context, topMargin = 4))
        }
    }

    /**
     * The filter widgets exist only for admins, hence the early return. A filter id with no match
     * in the current sites or staff list falls back to the "all" label, as does an empty id.
     */
    internal fun refreshFilterLabels() {
        if (!::fromButton.isInitialized) return
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", locale)
        fromButton.text = fromDate.format(fmt)
        toButton.text = toDate.format(fmt)
        val site = sites.firstOrNull { it.optString("id") == siteFilterId }
        siteFilter.text = site?.optString("name")?.takeIf { it.isNotBlank() } ?: "Semua lokasi"
        val user = staff.firstOrNull { it.optString("id") == staffFilterId }
        staffFilter.text = user?.optString("name")?.takeIf { it.isNotBlank() } ?: "Semua staf"
    }

    /**
     * Entry 0 is "all" and maps to an empty id. Later entries are offset by one into the list, so
     * choosing entry 3 selects items[2]. Blank names show as "no name".
     */
    private fun showFilterPicker(isSite: Boolean) {
        val context = requireContext()
        val items = if (isSite) sites else staff
        val labels = (listOf(if (isSite) "Semua lokasi" else "Semua staf") +
            items.map { it.optString("name").ifBlank { "Tanpa nama" } }).toTypedArray()
        MaterialAlertDialogBuilder(context)
            .setTitle(if (isSite) "Lokasi" else "Staf")
            .setItems(labels) { _, which ->
                val id = if (which == 0) "" else items[which - 1].optString("id")
                if (isSite) siteFilterId = id else staffFilterId = id
                refreshFilterLabels()
            }
            .show()
    }

    /**
     * DatePickerDialog months are zero-based, hence the -1 when opening and the +1 when reading.
     * The listener also clamps to today in the session zone, so a future pick becomes today even
     * if maxDate were bypassed.
     */
    private fun showDatePicker(isFrom: Boolean) {
        val current = if (isFrom) fromDate else toDate
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d ->
            val picked = LocalDate.of(y, m + 1, d)
            val today = LocalDate.now(VpsSessionHelper.zone)
            val safe = if (picked.isAfter(today)) today else picked
            if (isFrom) fromDate = safe else toDate = safe
            refreshFilterLabels()
        }, current.year, current.monthValue - 1, current.dayOfMonth)
        // Hanya boleh memilih hari ini atau sebelumnya — bukan tanggal masa depan.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }

    /**
     * Cancels any earlier load. The "loading" placeholder is added only when the list is empty, so
     * existing entries stay visible during a refresh.
     */
    internal fun loadMyReports() {
        listJob?.cancel()
        val context = requireContext()
        if (listBox.childCount == 0) {
            listBox.addView(DashboardViews.createTextView(context,
                "Memuat laporan…", 14f, 500, ColorRes.textSecondary).apply {
                gravity = Gravity.CENTER
            }, DashboardViews.layoutParams(context, topMargin = 16, bottomMargin = 16))
        }
        listJob = viewLifecycleOwner.lifecycleScope.launch {
            loadReportList(this@ReportFormFragment, context)
        }
    }

    /**
     * A response with enabled explicitly false clears the export rows, disables CSV and shows a
     * "not active" state; a missing flag counts as enabled. Otherwise the rows are kept for
     * export, the count is shown with a 200-row truncation note when flagged, and image thumbnails
     * load afterwards.
     */
    internal fun renderAdminPanel(data: JSONObject) {
        val context = requireContext()
        // Stops thumbnail loads aimed at views about to be removed.
        thumbJob?.cancel()
        adminList.removeAllViews()

        if (!data.optBoolean("enabled", true)) {
            exportRows = emptyList(); csvButton.isEnabled = false; adminCount.text = ""
            adminList.addView(DashboardViews.createEmptyState(context, Drawables.iconReport,
                "Laporan belum aktif", "Fitur ini belum diaktifkan untuk perusahaan Anda."))
            return
        }

        val reports = VpsSessionHelper.parseObjects(data.optJSONArray("reports"))
        exportRows = reports
        csvButton.isEnabled = reports.isNotEmpty()
        val suffix = if (data.optBoolean("truncated")) ". Menampilkan 200 terbaru, persempit rentang tanggal." else ""
        adminCount.text = if (reports.isEmpty()) "Tidak ada laporan di rentang ini." else "${reports.size} laporan$suffix"
        if (reports.isEmpty()) return

        val thumbTargets = mutableListOf<Pair<String, ImageView>>()
        reports.forEach { r ->
            adminList.addView(buildReportCard(context, r, thumbTargets),
                DashboardViews.layoutParams(context, topMargin = 10))
        }
        loadThumbnails(thumbTargets)
    }

    /**
     * Builds one tappable row per report: a 56 dp box with a report icon under a hidden image, the
     * date, the site ("general report" when blank) and an attachment summary. Only the first image
     * not marked without a thumbnail is queued for loading.
     */
    internal fun renderMyReports(data: JSONObject) {
        val context = requireContext()
        thumbJob?.cancel()
        listBox.removeAllViews()

        if (!data.optBoolean("enabled", true)) {
            listBox.addView(DashboardViews.createEmptyState(context, Drawables.iconReport,
                "Laporan belum aktif", "Fitur ini belum diaktifkan untuk perusahaan Anda."))
            return
        }

        val reports = VpsSessionHelper.parseObjects(data.optJSONArray("reports"))
        if (reports.isEmpty()) {
            listBox.addView(DashboardViews.createEmptyState(context, Drawables.iconReport, "Belum ada laporan",
                "Laporan yang Anda kirim dalam 30 hari terakhir muncul di sini. Tekan Buat laporan untuk mulai."))
            return
        }

        val thumbTargets = mutableListOf<Pair<String, ImageView>>()
        reports.forEach { report ->
            val files = VpsSessionHelper.parseObjects(report.optJSONArray("files"))
            val images = files.filter { it.optString("kind") == "image" }
            val documents = files.filter { it.optString("kind") == "document" }

            val thumbBox = FrameLayout(context).apply { setBackgroundResource(Drawables.thumbBackground) }
            val thumb = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                visibility = View.GONE
            }
            thumbBox.addView(DashboardViews.createIcon(context, Drawables.iconReport, ColorRes.accent, 24),
                FrameLayout.LayoutParams(DashboardViews.dpToPx(context, 24), DashboardViews.dpToPx(context, 24),
                    Gravity.CENTER))
            thumbBox.addView(thumb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // hasThumb defaults to true, so an image entry is skipped only when the flag is
            // present and false.
            images.firstOrNull { it.optBoolean("hasThumb", true) }?.let {
                thumbTargets.add(it.optString("id") to thumb)
            }

            // Joined with " · ", and empty when the report has no files, in which case no summary
            // line is added.
            val summary = listOfNotNull(
                if (images.isNotEmpty()) "${images.size} gambar" else null,
                if (documents.isNotEmpty()) "${documents.size} dokumen" else null,
            ).joinToString(" · ")

            val info = DashboardViews.createVerticalLayout(context)
            info.addView(DashboardViews.createTextView(context, "Laporan ${report.optString("reportDate")}", 15f, 700))
            val site = report.optString("siteName").ifBlank { "Laporan umum" }
            info.addView(DashboardViews.createTextView(context, site, 13f, 500, ColorRes.textSecondary),
                DashboardViews.layoutParams(context, topMargin = 2))
            if (summary.isNotEmpty()) {
                info.addView(DashboardViews.createTextView(context, summary, 12f, 500, ColorRes.textSecondary),
                    DashboardViews.layoutParams(context, topMargin = 2))
            }

            val row = DashboardViews.createPaddedCard(context, 12).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                contentDescription = "Laporan ${report.optString("reportDate")}, buka rincian"
            }
            row.addView(thumbBox, LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 56),
                DashboardViews.dpToPx(context, 56)))
            row.addView(info, DashboardViews.layoutParams(context, width = 0, marginStart = 14).apply { weight = 1f })
            row.setOnClickListener { showReportDetail(report) }
            listBox.addView(row, DashboardViews.layoutParams(context, topMargin = 10))
        }
        if (data.optBoolean("truncated")) {
            listBox.addView(DashboardViews.createTextView(context, "Menampilkan 200 laporan terbaru.", 12f, 500,
                ColorRes.textSecondary), DashboardViews.layoutParams(context, topMargin = 10))
        }
        loadReportThumbnails(thumbTargets)
    }

    /**
     * Card with staff name, site, formatted date, optional title, and a body cut at seven lines.
     * Up to eight image thumbnails are registered in thumbTargets for the caller to load. A WA
     * status row is added only when waStatusText returns text.
     */
    private fun buildReportCard(
        context: Context,
        data: JSONObject,
        thumbTargets: MutableList<Pair<String, ImageView>>,
    ): LinearLayout {
        val images = VpsSessionHelper.parseObjects(data.optJSONArray("files")).filter {
            it.optString("kind") == "image" }
        val card = DashboardViews.createPaddedCard(context)
        card.addView(DashboardViews.createTextView(context, data.optString("name").ifBlank { "Staf" }, 16f, 800))
        val site = data.optString("siteName").ifBlank { "Laporan umum" }
        card.addView(DashboardViews.createTextView(context, site, 14f, 700, ColorRes.accent),
            DashboardViews.layoutParams(context, topMargin = 2))
        card.addView(DashboardViews.createTextView(context,
            formatReportDate(data.optString("reportDate")), 13f, 500, ColorRes.textSecondary),
            DashboardViews.layoutParams(context, topMargin = 2))
        val title = data.optString("title")
        if (title.isNotBlank()) card.addView(DashboardViews.createTextView(context, title, 14f, 700),
            DashboardViews.layoutParams(context, topMargin = 10))
        val body = data.optString("body")
        if (body.isNotBlank()) card.addView(DashboardViews.createTextView(context, body, 14f, 500).apply {
            maxLines = 7; ellipsize = TextUtils.TruncateAt.END
        }, DashboardViews.layoutParams(context, topMargin = 8))

        if (images.isNotEmpty()) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            images.take(8).forEach { img ->
                val thumb = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundResource(Drawables.surface)
                    contentDescription = img.optString("name")
                    val radius = DashboardViews.dpToPx(context, 10).toFloat()
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, radius)
                        }
                    }
                    clipToOutline = true
                    setOnClickListener { showFullImage(img.optString("id"), img.optString("name")) }
                }
                thumbTargets.add(img.optString("id") to thumb)
                row.addView(thumb, LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 84),
                    DashboardViews.dpToPx(context, 84)).apply { marginEnd = DashboardViews.dpToPx(context, 6) })
            }
            card.addView(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false; addView(row)
            }, DashboardViews.layoutParams(context, topMargin = 10))
        }

        val waStatus = waStatusText(data) ?: return card
        val waRow = DashboardViews.createRow(context)
        waRow.addView(DashboardViews.createTextView(context, waStatus, 12f, 500,
            if (data.optString("waState") == "failed") ColorRes.danger else ColorRes.textSecondary),
            DashboardViews.layoutParams(context, width = 0).apply { weight = 1f })
        // Resend is offered for failed, sent and skipped states. For a sent report with images,
        // the label says the attachments will be resent.
        val canResend = when (data.optString("waState")) { "failed", "sent", "skipped" -> true; else -> false }
        if (canResend) {
            val state = data.optString("waState")
            val label = if (state == "sent" && images.isNotEmpty()) "Kirim ulang lampiran" else "Kirim ulang"
            val button = DashboardViews.createTextButton(context, label).apply {
                setOnClickListener { resendToWa(data.optString("id"), this) }
            }
            waRow.addView(button)
        }
        card.addView(waRow, DashboardViews.layoutParams(context, topMargin = 10))
        return card
    }

    /**
     * Maps waState to a status line. A blank or unknown state gives null, so the card omits the
     * row; the ifBlank lambda returns from the whole function. A sent report whose error starts
     * with FILE_ or LINK_ is reported as sent with attachment problems.
     */
    private fun waStatusText(data: JSONObject): String? {
        val state = data.optString("waState").ifBlank { return null }
        val linkIssue = data.optString("waError").startsWith("FILE_") ||
            data.optString("waError").startsWith("LINK_")
        return when (state) {
            "failed" -> "Gagal dikirim ke grup WA"
            "pending" -> "Menunggu dikirim ke grup WA"
            "sent" -> if (linkIssue) "Terkirim ke grup WA, lampiran bermasalah" else "Terkirim ke grup WA"
            "sending" -> "Sedang dikirim ke grup WA"
            "skipped" -> "Tidak dikirim ke grup WA"
            else -> null
        }
    }

    /**
     * Draws a four-column square grid. ImageGridLayout.plan decides how many images show and how
     * many hide behind a "+N" tile. Tapping that tile rebuilds the grid expanded and reloads
     * previews.
     */
    private fun renderImageGrid(
        container: LinearLayout,
        thumbTargets: MutableList<Pair<String, ImageView>>,
        images: List<JSONObject>,
        context: Context,
        fragment: ReportFormFragment,
        expanded: Boolean,
    ) {
        // Anak pertama container adalah judul; sisanya grid yang dibangun ulang.
        while (container.childCount > 1) container.removeViewAt(1)
        // The caller's list is cleared and refilled in place, so after an expansion loadPreviews
        // sees the new set of views.
        thumbTargets.clear()
        val size = ImageGridLayout.plan(images.size, expanded)
        val radius = DashboardViews.dpToPx(context, 10).toFloat()
        val gap = DashboardViews.dpToPx(context, 3)
        val cells = mutableListOf<View>()
        images.take(size.shown).forEach { img ->
            val thumb = SquareImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(Drawables.surface)
                contentDescription = "${img.optString("name")}, ketuk untuk memperbesar"
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, radius)
                    }
                }
                clipToOutline = true
                isClickable = true
                isFocusable = true
                setOnClickListener { fragment.showFullImage(img.optString("id"), img.optString("name")) }
            }
            thumbTargets.add(img.optString("id") to thumb)
            cells += thumb
        }
        if (size.hidden > 0) {
            cells += SquareFrameLayout(context).apply {
                setBackgroundResource(Drawables.surface)
                addView(DashboardViews.createTextView(context, "+${size.hidden}", 20f, 800).apply {
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                contentDescription = "Tampilkan ${size.hidden} gambar lagi"
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    renderImageGrid(container, thumbTargets, images, context, fragment, true)
                    fragment.loadPreviews(thumbTargets)
                }
            }
        }

        // Each row always has four weighted slots. Missing cells are 1-pixel placeholder views, so
        // for example six cells become a row of four and a row of two images plus two
        // placeholders, and every tile keeps the same width.
        cells.chunked(4).forEach { rowCells ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            repeat(4) { index ->
                val cell = rowCells.getOrNull(index) ?: View(context)
                row.addView(cell, LinearLayout.LayoutParams(0,
                    if (rowCells.getOrNull(index) == null) 1 else LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(gap, gap, gap, gap) })
            }
            container.addView(row)
        }
    }

    /**
     * Rejects a reversed range or one spanning 93 or more days between the dates. Day D to D+92
     * passes; D to D+93 fails. Errors appear in the count line and no request is made.
     */
    internal fun loadReports() {
        reportJob?.cancel()
        val context = requireContext()
        if (fromDate.isAfter(toDate)) { adminCount.text = "Tanggal awal harus sebelum tanggal akhir."; return }
        if (ChronoUnit.DAYS.between(fromDate, toDate) >= 93) {
            adminCount.text = "Rentang paling lama 92 hari."; return
        }
        adminCount.text = "Memuat laporan…"
        reportJob = viewLifecycleOwner.lifecycleScope.launch {
            fetchReportData(context)
        }
    }

    /**
     * Writes the exported rows to a cache file named after the range, overwriting any earlier file
     * with that name. The file is shared through the app's FileProvider with a read grant, so the
     * receiving app can open it.
     */
    private fun exportCsv() {
        if (exportRows.isEmpty()) return
        val context = requireContext()
        val csv = CsvExporter.toCsv(exportRows)
        val dir = File(context.cacheDir, "laporan").apply { mkdirs() }
        val file = File(dir, "laporan-lapangan-$fromDate-sd-$toDate.csv").apply { writeText(csv) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Unduh Excel (CSV)"))
    }

    /**
     * Both thumbnail loaders store their job in thumbJob, which the two render methods cancel
     * before rebuilding their lists.
     */
    private fun loadThumbnails(targets: List<Pair<String, ImageView>>) {
        val context = requireContext()
        thumbJob = viewLifecycleOwner.lifecycleScope.launch {
            loadThumbnails(targets, this@ReportFormFragment, context)
        }
    }

    private fun loadReportThumbnails(targets: List<Pair<String, ImageView>>) {
        val context = requireContext()
        thumbJob = viewLifecycleOwner.lifecycleScope.launch {
            loadRoundedThumbnails(targets, this@ReportFormFragment, context)
        }
    }

    /**
     * The "loading" text sits under the image in the same frame until the image fills it.
     * Dismissing the dialog cancels the load, so a closed dialog is never written to.
     */
    private fun showFullImage(fileId: String, name: String) {
        val context = requireContext()
        val image = ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = name
        }
        val holder = FrameLayout(context).apply {
            val pad = DashboardViews.dpToPx(context, 12)
            setPadding(pad, pad, pad, pad)
            addView(DashboardViews.createTextView(context, "Memuat gambar…", 13f, 500, ColorRes.textSecondary).apply {
                gravity = Gravity.CENTER
            })
            addView(image)
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(name)
            .setView(ScrollView(context).apply { addView(holder) })
            .setPositiveButton("Tutup", null)
            .create()
        val job = viewLifecycleOwner.lifecycleScope.launch {
            FieldReportImageLoader(context, fileId, this@ReportFormFragment, holder, image)
        }
        dialog.setOnDismissListener { job.cancel() }
        dialog.show()
    }

    /**
     * Shows site, send time and selectable body text, then documents as name and size lines only,
     * with a note on where they are opened. Images appear in a collapsed grid whose previews load
     * in previewJob, which is cancelled when the dialog closes.
     */
    private fun showReportDetail(data: JSONObject) {
        val context = requireContext()
        val files = VpsSessionHelper.parseObjects(data.optJSONArray("files"))
        val column = DashboardViews.createVerticalLayout(context).apply {
            val pad = DashboardViews.dpToPx(context, 20)
            setPadding(pad, pad, pad, 0)
            val site = data.optString("siteName").ifBlank { "Laporan umum" }
            addView(DashboardViews.createTextView(context, site, 14f, 700, ColorRes.accent))
            val sent = "Dikirim ${formatCreatedAt(data.optString("createdAt"))}"
            addView(DashboardViews.createTextView(context, sent, 12f, 500, ColorRes.textSecondary),
                DashboardViews.layoutParams(context, topMargin = 2))
            addView(DashboardViews.createTextView(context, data.optString("body"), 15f, 500).apply {
                setTextIsSelectable(true)
            }, DashboardViews.layoutParams(context, topMargin = 14))
        }
        val imagesBox = DashboardViews.createVerticalLayout(context)
        column.addView(imagesBox, DashboardViews.layoutParams(context, topMargin = 8))
        files.filter { it.optString("kind") == "document" }.forEach { file ->
            column.addView(DashboardViews.createTextView(context,
                "${file.optString("name")} · ${formatBytes(file.optInt("bytes"))}", 13f, 600).apply {
                setPadding(0, DashboardViews.dpToPx(context, 8), 0, DashboardViews.dpToPx(context, 8))
            }, DashboardViews.layoutParams(context, topMargin = 6))
        }
        if (files.any { it.optString("kind") == "document" }) {
            column.addView(DashboardViews.createTextView(context,
                "Dokumen dibuka dari web SML oleh Owner/Admin.", 12f, 500, ColorRes.textSecondary),
                DashboardViews.layoutParams(context, topMargin = 2, bottomMargin = 8))
        }

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("Laporan ${data.optString("reportDate")}")
            .setView(ScrollView(context).apply { addView(column) })
            .setPositiveButton("Tutup", null)
            .create()
        dialog.setOnDismissListener { previewJob?.cancel() }
        dialog.show()
        // Stops any preview load still running from an earlier detail dialog before new targets
        // are queued.
        previewJob?.cancel()

        val images = files.filter { it.optString("kind") == "image" }
        if (images.isEmpty()) return
        imagesBox.addView(DashboardViews.createTextView(context,
            "Gambar (${images.size}) · ketuk untuk memperbesar", 12f, 600, ColorRes.textSecondary),
            DashboardViews.layoutParams(context, bottomMargin = 6))
        val targets = mutableListOf<Pair<String, ImageView>>()
        renderImageGrid(imagesBox, targets, images, context, this, false)
        loadPreviews(targets)
    }

    /**
     * Converts the server instant to the session zone and appends a fixed WIB suffix. If parsing
     * fails it returns empty, so the line reads only "Dikirim".
     */
    private fun formatCreatedAt(isoDate: String): String =
        runCatching {
            Instant.parse(isoDate).atZone(VpsSessionHelper.zone)
                .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH.mm", locale)) + " WIB"
        }.getOrDefault("")

    /**
     * The targets are copied first, because renderImageGrid clears and refills the same list on
     * expansion. The copy keeps the running job's list stable.
     */
    private fun loadPreviews(targets: List<Pair<String, ImageView>>) {
        val context = requireContext()
        val pending = targets.toList()
        previewJob?.cancel()
        previewJob = viewLifecycleOwner.lifecycleScope.launch {
            fetchThumbnails(pending, this@ReportFormFragment, context)
        }
    }

    /**
     * previewJob is not cancelled in onDestroyView, so it is also cancelled here.
     */
    override fun onDestroy() { previewJob?.cancel(); super.onDestroy() }

    /**
     * A blank id or an already disabled button ends the call, which blocks repeated taps. On
     * success the admin list reloads and the rebuilt card replaces this button. On failure the
     * button's label and enabled state are restored.
     */
    private fun resendToWa(reportId: String, button: MaterialButton) {
        if (reportId.isBlank() || !button.isEnabled) return
        val previous = button.text
        button.isEnabled = false; button.text = "Mengirim…"
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                VpsApi(requireContext()).post("/v1/field-reports/resend", JSONObject().put("id", reportId))
                if (!isAdded) return@launch
                Toast.makeText(requireContext(), "Dikirim ulang ke grup WA.", Toast.LENGTH_LONG).show()
                loadReports()
            } catch (e: Exception) {
                // Rethrown so that cancelling the view's coroutine still stops this one instead of
                // being shown as an error toast.
                if (e is CancellationException) throw e
                if (!isAdded) return@launch
                button.isEnabled = true; button.text = previous
                Toast.makeText(requireContext(), VpsSessionHelper.errorMessage(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun submitReport(
        context: Context,
        body: JSONObject,
        clientKey: String,
        store: VpsSessionStore
    ) {
        try {
            val api = VpsApi(context)
            // A non-blank reportId means an earlier attempt already created the report, so the
            // create call is skipped and only unfinished attachments are sent.
            var reportId = body.optString("reportId")
            if (reportId.isBlank()) {
                val created = api.post(
                    path = "/v1/field-reports",
                    body = body.getJSONObject("body"),
                    key = clientKey,
                    maxRequestBytes = 262144
                )
                reportId = created.getJSONObject("data").getString("id")
                // The new id is stored in body and saved before any upload, so a retry after an
                // interruption takes the branch above and does not create the report a second
                // time.
                body.put("reportId", reportId)
                store.savePending(
                    draftKey,
                    body,
                    262144
                )
            }

            val files = body.optJSONArray("files") ?: JSONArray()
            // When "done" is missing, the new array is put into body, so indices later added to
            // confirmed are saved along with the report.
            val confirmed = body.optJSONArray("done") ?: JSONArray().also { body.put("done", it) }
            val done = HashSet<Int>()
            // For example, with three files and "done" holding [0, 2], only index 1 is uploaded.
            for (index in 0 until confirmed.length()) done.add(confirmed.getInt(index))
            var skippedAttachmentCount = 0

            for (index in 0 until files.length()) {
                if (done.contains(index)) continue
                if (isAdded) {
                    setStatus("Mengirim lampiran ${index + 1} dari ${files.length()}…", false)
                }
                val file = files.getJSONObject(index)
                try {
                    val payload = JSONObject()
                        .put("reportId", reportId)
                        .put("kind", file.getString("kind"))
                        .put("name", file.getString("name"))
                    // Encoding runs on Dispatchers.Default and the thumbnail is loaded the same
                    // way, keeping that work off the calling thread.
                    val data = withContext(Dispatchers.Default) {
                        Base64JsonFileEncoder(context, file)
                    }
                    payload.put("data", data)
                    val thumb = file.optString("thumb")
                    if (thumb.isNotBlank()) {
                        val thumbData = withContext(Dispatchers.Default) {
                            Base64FileEncoder(context, thumb)
                        }
                        payload.put("thumb", thumbData)
                    }
                    api.post(
                        path = "/v1/field-reports/files",
                        body = payload,
                        key = ReportValidator.buildPhotoKey(clientKey, index),
                        maxRequestBytes = 4400000
                    )
                } catch (error: VpsException) {
                    // A 401 or an error that is not a permanent client error is rethrown to the
                    // outer handler before this index is marked done, so the next attempt uploads
                    // it again. Only permanent client errors and IOExceptions count as skipped.
                    if (error.status == 401 || !ReportValidator.isPermanentClientError(error.status)) {
                        throw error
                    }
                    skippedAttachmentCount += 1
                } catch (_: IOException) {
                    skippedAttachmentCount += 1
                }
                // Skipped attachments are marked done as well, so they are not sent again.
                done.add(index)
                confirmed.put(index)
                // The body is saved after every attachment, so the saved progress is at most one
                // file behind.
                store.savePending(
                    draftKey,
                    body,
                    262144
                )
            }

            // If the store now belongs to a different scope, the method returns here and leaves
            // the pending entry as it is.
            if (store.scopeKey != scopeKey) return
            store.clearPending(draftKey)
            // Picked files are deleted only after the pending entry is cleared, so a saved report
            // never points at files that were removed.
            val pickedSnapshot = attachments.toList()
            for (attachment in pickedSnapshot) {
                ReportAttachmentStore.deletePickedFiles(context, attachment)
            }
            attachments.clear()
            // The report is already complete here. Only the form reset needs the fragment to be
            // attached and active.
            if (!isAdded) return
            bodyInput.setText("")
            siteId = null
            siteName = null
            reportDate = LocalDate.now(VpsSessionHelper.zone)
            refreshAllViews()
            thumbCache.evictAll()
            setStatus("", false)
            // For example, two rejected attachments give the longer message with the count 2.
            val completionMessage = if (skippedAttachmentCount == 0) {
                "Laporan terkirim."
            } else {
                "Laporan terkirim, tetapi $skippedAttachmentCount lampiran ditolak server " +
                    "(jenis atau ukuran tidak cocok)."
            }
            Toast.makeText(context, completionMessage, Toast.LENGTH_LONG).show()
            showListPane()
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error. The saved progress stays in the store.
            if (error is CancellationException) throw error
            if (store.scopeKey != scopeKey || !isAdded) return
            if (error is VpsException && error.status == 401) {
                VpsSessionHelper.logout(context)
                return
            }
            // Sending the same body again cannot succeed after a permanent client error, so the
            // pending entry is discarded. The field named by the error code is also reset.
            if (error is VpsException && ReportValidator.isPermanentClientError(error.status)) {
                store.clearPending(draftKey)
                if (error.code == "SITE_NOT_FOUND") {
                    siteId = null
                    siteName = null
                    updateSiteButton()
                }
                if (error.code == "INVALID_REPORT_DATE") {
                    reportDate = LocalDate.now(VpsSessionHelper.zone)
                    updateDateButton()
                }
                setStatus(error.userMessage(), true)
                return
            }
            // Network failures, rate limits and server errors may fall back to the backup channel once.
            val serverUnavailable = error !is VpsException ||
                error.status == 0 || error.status == 429 || error.status >= 500
            // The persisted "backupSent" flag limits the backup channel to one use per report,
            // even across retries. The pending entry stays saved so the server copy can still be
            // sent later.
            if (serverUnavailable && !body.optBoolean("backupSent") && ReportBackup.isConfigured(context)) {
                val sent = withContext(Dispatchers.IO) {
                    sendReportBackup(context, body)
                }
                if (sent) {
                    body.put("backupSent", true)
                    store.savePending(draftKey, body, 262144)
                    setStatus(
                        "Laporan sudah masuk grup proyek. Salinan ke server menyusul. " +
                            "Setelah server normal, grup bisa menerima laporan yang sama sekali lagi.",
                        false
                    )
                    return
                }
            }
            // The last saved body remains in the store, so pressing send again resumes from the
            // finished steps.
            setStatus(
                "${VpsSessionHelper.errorMessage(error)} Laporan tersimpan di HP. Tekan Kirim lagi untuk melanjutkan. " +
                    "Tidak akan terkirim ganda.",
                true
            )
        } finally {
            // The finally block runs on every path, including early returns and cancellation, so
            // the preparing state is always switched off.
            sending = false
            if (isAdded && siteFilterId != null) updateSendButton()
        }
    }
}
