/*
 * Drives a messaging screen with two modes: a directory of people and a single conversation,
 * chosen by whether selectedUserId is empty. loadCurrentChat picks the mode, and loadDirectory and
 * loadThread first paint a stored copy from PhoneCopyStore, then fetch from the server through
 * VpsApi, save the fresh JSON under the same keys and redraw. While the fragment is resumed,
 * refreshRunnable reloads the open conversation every four seconds. The sending flag pauses that
 * polling and blocks a second send or upload until the current one ends. lastMessageIds,
 * lastHeaderKey and requestCounter let each redraw skip unchanged lists, append only new messages
 * and drop stale responses, while attachments go up as Base64 JSON and come back as bytes shown in
 * a dialog or handed to another app.
 */
package com.velsania.smltrack.ui

import res.ColorRes
import com.velsania.smltrack.databinding.PesanBinding
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.smltrack.vps.AvatarCache
import com.velsania.smltrack.vps.AvatarView
import com.velsania.smltrack.vps.PhoneCopyStore
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PesanFragment : Fragment() {
  /**
   * Bound to the main looper, so the polling runnable can touch views directly.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Null outside the view lifecycle; every method reads it first and returns when it is gone, so
   * late results never touch a destroyed view.
   */
  private var binding: PesanBinding? = null
  /**
   * Empty means the directory is shown; any other value is the id of the open conversation.
   */
  private var selectedUserId = ""
  private var selectedPhotoUrl = ""
  /**
   * Filled from stored or fetched director data; a directory row whose id equals it opens the
   * director conversation.
   */
  private var directorId = ""
  /**
   * Set while a send or upload is in flight; polling skips reloads and both send paths return
   * early until their finally block clears it.
   */
  private var sending = false
  private var pendingCameraUri: Uri? = null
  /**
   * Chooses the director endpoints and stored keys over the per-person ones; it starts true and is
   * recomputed on every row tap.
   */
  private var isDirector = true
  /**
   * Comma-terminated ids of the messages last drawn, as built by formatMessageIds; an empty value
   * forces a full redraw.
   */
  private var lastMessageIds = ""
  /**
   * Holds "userId:photoUrl" for the avatar now in the header, so showHeader can skip rebuilding
   * it.
   */
  private var lastHeaderKey = ""
  /**
   * Incremented by each loadThread call; a response is applied only if the number it captured is
   * still the latest.
   */
  private var requestCounter = 0
  /**
   * Decoded images keyed by file id, filled from thumbnails and downloads, so a tap can open the
   * image without fetching again.
   */
  private val photoCache = mutableMapOf<String, Bitmap>()

  // Polls the open conversation every few seconds.
  private val refreshRunnable = object : Runnable {
    override fun run() {
      if (binding != null && !sending) {
        if (selectedUserId.isNotEmpty()) loadThread()
      }
      // The runnable re-posts itself even when it skips work, so the loop keeps going until
      // onPause removes it.
      handler.postDelayed(this, 4000L)
    }
  }

  /**
   * Created as a field so it is registered before the fragment starts, as the result API requires;
   * a cancelled picker yields null and nothing is uploaded.
   */
  private val filePickerLauncher =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) uploadFile(uri)
    }

  private val cameraLauncher =
    registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
      pendingCameraUri?.let { if (ok) uploadFile(it) }
    }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val binding = PesanBinding.inflate(inflater, container, false)
    this.binding = binding
    // Clearing the selection and both keys sends loadCurrentChat back to the directory and forces
    // full redraws when a conversation is next opened.
    binding.backButton.setOnClickListener { selectedUserId = ""; selectedPhotoUrl = ""; lastMessageIds = ""; lastHeaderKey = ""; loadCurrentChat() }
    binding.sendButton.setOnClickListener { sendMessage() }
    binding.attachButton.setOnClickListener {
      filePickerLauncher.launch(
        arrayOf("application/pdf", "image/jpeg", "image/png")
      )
    }
    binding.cameraButton.setOnClickListener {
      openCamera()
    }
    return binding.root
  }

  override fun onResume() {
    super.onResume()
    PesanActivity.setActive(true)
    loadCurrentChat()
    // Removing before posting keeps at most one pending run of the polling loop.
    handler.removeCallbacks(refreshRunnable)
    handler.postDelayed(refreshRunnable, 4000L)
  }

  override fun onPause() {
    PesanActivity.setActive(false)
    handler.removeCallbacks(refreshRunnable)
    super.onPause()
  }

  override fun onDestroyView() {
    binding = null
    super.onDestroyView()
  }

  private fun loadCurrentChat() {
    if (selectedUserId.isEmpty()) loadDirectory() else loadThread()
  }

  private fun loadDirectory() {
    val layar = binding ?: return
    val context = requireContext()
    layar.peoplePanel.visibility = View.VISIBLE
    layar.messageScroll.visibility = View.GONE
    layar.inputBar.visibility = View.GONE
    layar.backButton.visibility = View.GONE
    layar.headerAvatar.visibility = View.GONE
    layar.titleText.text = "Pesan"
    layar.subtitleText.text = "Pilih personil"
    // Stored copies are drawn before the request so the list appears at once; a stored blank
    // directorId leaves the current value in place.
    PhoneCopyStore.loadCopy(context, "pesan-direktur")?.let {
      it.optString("directorId").takeIf(String::isNotEmpty)?.let { id -> directorId = id }
    }
    PhoneCopyStore.loadCopy(context, "pesan-inbox")?.let {
      it.optJSONArray("people")?.let(::renderPeople)
    }
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val api = VpsApi(context)
        // The two requests run one after the other; if either fails nothing is saved, and the
        // catch shows an error only when no list is on screen.
        val direktur = api.get("/v1/pesan").getJSONObject("data")
        val data = api.get("/v1/pesan/inbox").getJSONObject("data")
        PhoneCopyStore.saveCopy(context, "pesan-inbox", data)
        PhoneCopyStore.saveCopy(context, "pesan-direktur", direktur)
        directorId = direktur.optString("directorId")
        (activity as? MainActivity)?.updateMessageBadge(direktur.optJSONArray("messages"))
        layar.statusText.text = ""
        renderPeople(data.optJSONArray("people"))
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (layar.daftarOrang.childCount == 0) {
          layar.statusText.text = "Daftar belum terbaca. Coba lagi."
        }
      }
    }
  }

  private fun loadThread() {
    val layar = binding ?: return
    val context = context ?: return
    layar.peoplePanel.visibility = View.GONE
    layar.messageScroll.visibility = View.VISIBLE
    layar.inputBar.visibility = View.VISIBLE
    layar.backButton.visibility = View.VISIBLE
    layar.headerAvatar.visibility = View.VISIBLE
    // Paints the stored copy only while the message list is empty, before the request goes out.
    loadHeaderAndMessages()
    // Capturing the counter, user id and mode now lets the response be checked against any later
    // change of selection.
    val requestId = ++requestCounter
    val userId = selectedUserId
    val director = isDirector
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val api = VpsApi(context)
        val response = if (director) api.get("/v1/pesan") else api.get("/v1/pesan/thread?userId=${java.net.URLEncoder.encode(userId, "UTF-8")}")
        val data = response.getJSONObject("data")
        // Drops the response if the fragment detached, a newer loadThread started, or the user
        // switched conversations in the meantime.
        if (!isAdded || requestId != requestCounter || userId != selectedUserId) return@launch
        // Uses the same keys as chatKey, so loadHeaderAndMessages finds this copy the next time
        // the conversation opens.
        PhoneCopyStore.saveCopy(context, if (director) "pesan-direktur" else "pesan-obrolan-$userId", data)
        val person = data.optJSONObject("person")
        val name = if (director) data.optString("director").ifBlank { "Direktur" }
        else person?.optString("name").orEmpty().ifBlank { "Personil" }
        val messages = data.optJSONArray("messages")
        val ids = formatMessageIds(messages)
        layar.titleText.text = name
        val status = if (director) PesanActivity.lastOnlineText(messages) else ""
        layar.subtitleText.text = status
        // Only a subtitle that is exactly "online" gets the statusOnline colour; anything else,
        // including empty, gets statusOffline.
        layar.subtitleText.setTextColor(context.getColor(if (status == "online") ColorRes.statusOnline else ColorRes.statusOffline))
        val photoUserId = if (director) data.optString("directorId") else userId
        val photoUrl = if (director) data.optString("directorPhoto") else person?.optString("photo").orEmpty()
          .ifBlank { selectedPhotoUrl }
        showHeader(name, photoUserId, photoUrl)
        if (director) {
          (activity as? MainActivity)?.updateMessageBadge(messages)
          PesanActivity.markAllSeen(context, messages)
        }
        // Identical ids with messages already drawn mean nothing changed, so the four-second poll
        // does not rebuild the views.
        if (ids.isNotEmpty() && ids == lastMessageIds && layar.daftarPesan.childCount > 0) {
          layar.statusText.text = ""
          return@launch
        }
        // When the shown list is a prefix of the new one, only the new messages are appended.
        val oldCount = if (lastMessageIds.isNotEmpty() && ids.startsWith(lastMessageIds) && layar.daftarPesan.childCount > 0) {
          // Every id is followed by a comma, so the comma count is the number already drawn: shown
          // "a,b," and new "a,b,c," give 2, and renderMessages starts at index 2.
          lastMessageIds.count { it == ',' }
        } else 0
        lastMessageIds = ids
        renderMessages(messages, name, oldCount)
        layar.statusText.text = ""
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // A stale request never writes the error, and an existing list is left on screen without
        // one.
        if (requestId == requestCounter && layar.daftarPesan.childCount == 0) {
          layar.statusText.text = "Pesan belum terbaca. Coba lagi."
        }
      }
    }
  }

  private fun renderPeople(people: JSONArray?) {
    val layar = binding ?: return
    val content = layar.daftarOrang
    content.removeAllViews()
    val context = requireContext()
    if (people == null || people.length() == 0) {
      content.addView(createTextView("Belum ada personil.", true))
      return
    }
    for (index in 0 until people.length()) {
      val item = people.optJSONObject(index) ?: continue
      val userId = item.optString("id")
      val name = item.optString("name", "Personil")
      val last = item.optJSONObject("last")
      // Runs of whitespace, newlines included, collapse to one space so the one-line preview reads
      // cleanly.
      val rawPreview = last?.optString("body").orEmpty().replace(Regex("\\s+"), " ").trim()
      val preview = if (rawPreview.isEmpty()) "Belum ada pesan"
      else when {
        last?.optBoolean("mine") == true -> "Anda: $rawPreview"
        else -> rawPreview
      }
      val time = last?.let { formatTime(it.optString("createdAt")) } ?: ""

      val container = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14))
        setOnClickListener {
          selectedUserId = userId
          selectedPhotoUrl = item.optString("photo")
          lastMessageIds = ""
          lastHeaderKey = ""
          // Clearing drawn messages lets loadHeaderAndMessages paint the stored copy of the newly
          // chosen conversation.
          binding?.daftarPesan?.removeAllViews()
          // A blank id never matches, so such a row always opens a person conversation.
          isDirector = userId.isNotEmpty() && userId == directorId
          loadCurrentChat()
        }
      }

      val avatarView = AvatarView(context, 48).apply { setName(name) }
      // The in-memory avatar is shown at once; the coroutine below tries the disk copy and then
      // getAvatar.
      AvatarCache.getCached(userId)?.let { avatarView.setPhoto(it) }
      container.addView(avatarView, LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)))

      val textColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
      }
      val nameRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
      }
      nameRow.addView(
        android.widget.TextView(context).apply {
          text = name
          setTextColor(context.getColor(ColorRes.textPrimary))
          textSize = 16f
          setTypeface(typeface, Typeface.BOLD)
          maxLines = 1
          ellipsize = android.text.TextUtils.TruncateAt.END
        },
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      )
      if (time.isNotEmpty()) {
        nameRow.addView(
          android.widget.TextView(context).apply {
            text = time
            setTextColor(context.getColor(ColorRes.textSecondary))
            textSize = 12f
          },
          LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dpToPx(8) }
        )
      }
      textColumn.addView(nameRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

      textColumn.addView(
        android.widget.TextView(context).apply {
          text = preview
          setTextColor(context.getColor(ColorRes.textSecondary))
          textSize = 13f
          maxLines = 1
          ellipsize = android.text.TextUtils.TruncateAt.END
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          .apply { topMargin = dpToPx(2) }
      )
      container.addView(textColumn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dpToPx(12) })
      content.addView(container)

      viewLifecycleOwner.lifecycleScope.launch {
        if (AvatarCache.getCached(userId) == null) {
          val stored = withContext(Dispatchers.IO) {
            AvatarCache.loadFromDisk(context, userId)
          }
          // isAdded is checked after each suspension so no photo is set once the fragment has
          // detached.
          if (isAdded && stored != null) avatarView.setPhoto(stored)
        }
        AvatarCache.getAvatar(context, userId, item.optString("photo"))?.let {
          if (isAdded) avatarView.setPhoto(it)
        }
      }
    }
  }

  /**
   * fromIndex 0 clears and redraws everything; a larger value keeps the drawn bubbles and appends
   * only messages from that index on.
   */
  private fun renderMessages(messages: JSONArray?, directorName: String, fromIndex: Int) {
    val layar = binding ?: return
    val content = layar.daftarPesan
    if (fromIndex == 0) content.removeAllViews()
    val context = requireContext()
    if (messages == null || messages.length() == 0) {
      content.addView(createTextView(if (isDirector) "Durung onok arahan." else "Belum ada pesan.", true))
      return
    }
    for (index in fromIndex until messages.length()) {
      val item = messages.optJSONObject(index) ?: continue
      // The flag is true when the server marks the message as not the viewer's own, or, without
      // that field, when sender is not "staf"; such bubbles get bubbleOther and sit at the start
      // side.
      val fromOther = if (item.has("mine")) !item.optBoolean("mine") else item.optString("sender") != "staf"

      val bubble = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
          (12 * resources.displayMetrics.density).toInt(),
          (12 * resources.displayMetrics.density).toInt(),
          (12 * resources.displayMetrics.density).toInt(),
          (8 * resources.displayMetrics.density).toInt()
        )
        background = GradientDrawable().apply {
          cornerRadius = 18 * resources.displayMetrics.density
          setColor(
            context.getColor(
              if (fromOther) ColorRes.bubbleOther else ColorRes.bubbleMine
            )
          )
        }
      }

      val bodyText = item.optString("body")
      val bodyView = createTextView(bodyText, false).apply {
        setTextColor(context.getColor(ColorRes.textPrimary))
        textSize = 16f
        // An empty body is hidden so attachment-only bubbles have no blank line.
        if (bodyText.isEmpty()) visibility = View.GONE
      }
      bubble.addView(bodyView)

      val attachmentId = item.optString("fileId")
      val attachmentMime = item.optString("fileMime")
      // optString turns a JSON null into the text "null", so all three checks are needed to
      // recognise a real file id.
      if (!item.isNull("fileId") && attachmentId.isNotEmpty() && attachmentId != "null") {
        if (attachmentMime == "application/pdf") {
          val name = item.optString("fileName", "Berkas")
          // Integer division floors, and the lower bound stops tiny files showing 0: 500 bytes
          // shows 1 KB, 2,560,000 bytes shows 2500 KB.
          val kilobytes = (item.optInt("fileSize") / 1024).coerceAtLeast(1)
          bubble.addView(createTextView("PDF · $name", false).apply {
            setTextColor(context.getColor(ColorRes.accent)); textSize = 14f; setTypeface(typeface, Typeface.BOLD) })
          bubble.addView(createTextView("$kilobytes KB · ketuk untuk simpan", false).apply {
            setTextColor(context.getColor(ColorRes.textSecondary)); textSize = 12f })
        } else {
          val previewImage = ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.CENTER_CROP
          }
          // Inserted at index 0 so the image sits above the body text.
          bubble.addView(previewImage, 0, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (210 * resources.displayMetrics.density).toInt()
          ).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() })
          if (!item.isNull("thumb")) {
            val thumbBase64 = item.optString("thumb")
            if (thumbBase64.isNotEmpty() && thumbBase64 != "null") {
              // Bad Base64 or undecodable bytes yield null and leave the preview empty until a
              // download fills it.
              val thumb = try {
                val thumbBytes = Base64.decode(thumbBase64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.size)
              } catch (_: Exception) {
                null
              }
              if (thumb != null) {
                photoCache[attachmentId] = thumb
                previewImage.setImageBitmap(thumb)
              }
            }
          }
          // A thumbnail or earlier download is reused; only when neither exists is the full file
          // fetched.
          photoCache[attachmentId]?.let { previewImage.setImageBitmap(it) }
            ?: loadPhoto(previewImage, attachmentId)
        }
        bubble.setOnClickListener { v -> onAttachmentClick(attachmentId, attachmentMime, item, v) }
      }

      val time = formatTime(item.optString("createdAt"))
      if (time.isNotEmpty()) {
        bubble.addView(createTextView(time, false).apply {
          setTextColor(context.getColor(ColorRes.textSecondary))
          textSize = 11f
          gravity = Gravity.END
        })
      }

      content.addView(LinearLayout(context).apply {
        gravity = if (fromOther) Gravity.START else Gravity.END
        addView(bubble, LinearLayout.LayoutParams(
          (resources.displayMetrics.widthPixels * 0.78f).toInt(),
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          // These margins are raw pixels, not converted from dp.
          topMargin = 12
          bottomMargin = 4
        })
      })
    }
    // Posted so the scroll runs after the new children are laid out and reaches the real bottom.
    layar.messageScroll.post { layar.messageScroll.fullScroll(View.FOCUS_DOWN) }
  }

  private fun sendMessage() {
    val layar = binding ?: return
    if (sending) return
    val body = layar.messageInput.text?.toString()?.trim().orEmpty()
    if (body.isEmpty()) return
    sending = true
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        // Director messages go to the director endpoint without a userId, person messages carry
        // selectedUserId, and each post gets a fresh random UUID.
        if (isDirector) {
          val context = requireContext()
          val api = VpsApi(context)
          api.post("/v1/pesan", JSONObject().put("text", body), UUID.randomUUID().toString())
        } else {
          val context = requireContext()
          val api = VpsApi(context)
          api.post(
            "/v1/pesan/kirim",
            JSONObject().put("userId", selectedUserId).put("text", body),
            UUID.randomUUID().toString()
          )
        }
        // The input is cleared and the chat reloaded only after a successful post; on failure the
        // text stays for another try.
        layar.messageInput.setText("")
        loadCurrentChat()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        layar.statusText.text = "Balasan belum terkirim."
      } finally {
        sending = false
      }
    }
  }

  private fun formatTime(stamp: String): String {
    return try {
      // Times are shown in Asia/Jakarta: a stamp from today's date there shows HH:mm, older ones
      // dd/MM, and a stamp without an offset fails to parse and gives "" so no time line is added.
      val jakarta = ZoneId.of("Asia/Jakarta")
      val dateTime = OffsetDateTime.parse(stamp).atZoneSameInstant(jakarta)
      val pattern = if (dateTime.toLocalDate() == LocalDate.now(jakarta)) "HH:mm" else "dd/MM"
      dateTime.format(DateTimeFormatter.ofPattern(pattern))
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * These keys match the ones loadThread saves under.
   */
  private fun chatKey(): String =
    if (isDirector) {
      "pesan-direktur"
    } else {
      "pesan-obrolan-$selectedUserId"
    }

  private fun showHeader(name: String, userId: String, photoUrl: String) {
    val layar = binding ?: return
    val key = "$userId:$photoUrl"
    // Same user and photo with an avatar present skips the rebuild, so polling does not make the
    // header flicker.
    if (key == lastHeaderKey && layar.headerAvatar.childCount > 0) return
    lastHeaderKey = key

    val context = requireContext()
    val avatarView = AvatarView(context, 44).apply { setName(name) }
    // The disk copy is read synchronously so the header shows a photo before getAvatar returns.
    AvatarCache.loadFromDisk(context, userId)?.let { avatarView.setPhoto(it) }

    layar.headerAvatar.removeAllViews()
    layar.headerAvatar.addView(avatarView, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ))

    viewLifecycleOwner.lifecycleScope.launch {
      AvatarCache.getAvatar(context, userId, photoUrl)?.let {
        // The key check drops a result for a header that has since been replaced.
        if (isAdded && lastHeaderKey == key) avatarView.setPhoto(it)
      }
    }
  }

  // Shows the stored copy of the conversation while the network request runs.
  private fun loadHeaderAndMessages() {
    val layar = binding ?: return
    // Returns once messages are drawn so the stored copy never overwrites newer content.
    if (layar.daftarPesan.childCount > 0) return
    val context = requireContext()
    val data = PhoneCopyStore.loadCopy(context, chatKey()) ?: return
    val name: String
    val photoUserId: String
    val photoUrl: String
    if (isDirector) {
      name = data.optString("director").ifBlank { "Direktur" }
      photoUserId = data.optString("directorId")
      photoUrl = data.optString("directorPhoto")
    } else {
      val person = data.optJSONObject("person")
      name = person?.optString("name").orEmpty().ifBlank { "Personil" }
      photoUserId = selectedUserId
      photoUrl = person?.optString("photo").orEmpty().ifBlank { selectedPhotoUrl }
    }
    val messages = data.optJSONArray("messages")
    // An empty stored thread leaves the screen to the network response.
    if (messages == null || messages.length() == 0) return

    layar.titleText.text = name
    layar.subtitleText.text = if (isDirector) PesanActivity.lastOnlineText(messages) else ""
    // Setting the ids here lets a matching server response in loadThread skip its redraw.
    lastMessageIds = formatMessageIds(messages)
    renderMessages(messages, name, 0)
    showHeader(name, photoUserId, photoUrl)
  }

  private fun formatMessageIds(messages: JSONArray?): String {
    if (messages == null) return ""
    return buildString {
      for (index in 0 until messages.length()) {
        // A non-object entry appends "null", since appending a null String does that; ids "a" and
        // "b" give "a,b,".
        append(messages.optJSONObject(index)?.optString("id"))
        append(',')
      }
    }
  }

  private fun onAttachmentClick(fileId: String, fileMime: String, item: JSONObject, v: View) {
    val cachedBitmap = photoCache[fileId]
    // PDFs always go through openAttachment, even if an image is cached under their id.
    if (cachedBitmap != null && fileMime != "application/pdf") {
      showImageDialog(cachedBitmap)
    } else {
      openAttachment(fileId, item.optString("fileName", "foto.jpg"), fileMime)
    }
  }

  private fun loadPhoto(previewImage: ImageView, fileId: String) {
    val context = context ?: return
    viewLifecycleOwner.lifecycleScope.launch {
      val loaded = try {
        withContext(Dispatchers.IO) {
          // Bytes that are not an image decode to null and network errors are caught, so the
          // preview simply stays empty.
          val bytes = VpsApi(context).getBytes("/v1/pesan/berkas?id=${java.net.URLEncoder.encode(fileId, "UTF-8")}", 3_000_000)
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
      } catch (error: Exception) {
        null
      }
      if (isAdded && loaded != null) {
        photoCache[fileId] = loaded
        previewImage.setImageBitmap(loaded)
      }
    }
  }

  private fun showImageDialog(bitmap: Bitmap) {
    val context = context ?: return
    val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val imageView = ImageView(context).apply {
      setImageBitmap(bitmap)
      scaleType = ImageView.ScaleType.FIT_CENTER
      setBackgroundColor(android.graphics.Color.BLACK)
      setOnClickListener { onImageDialogClick(dialog, it) }
    }
    dialog.setContentView(imageView)
    dialog.show()
  }

  private fun onImageDialogClick(dialog: Dialog, view: View) {
    dialog.dismiss()
  }

  private fun openCamera() {
    // The same cache path is used every time, so each new photo replaces the previous one.
    val file = File(requireContext().cacheDir, "pesan/kamera.jpg").apply { parentFile?.mkdirs() }
    val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)
    pendingCameraUri = uri
    cameraLauncher.launch(uri)
  }

  private fun uploadFile(uri: Uri) {
    if (sending) return
    val context = context ?: return
    val resolver = context.contentResolver
    val type = resolver.getType(uri).orEmpty()
    // Any image type other than PNG is labelled image/jpeg, so image/webp is sent as image/jpeg;
    // every other type is rejected.
    val mime = when {
      type == "application/pdf" -> "application/pdf"
      type.startsWith("image/") && type != "image/png" -> "image/jpeg"
      type == "image/png" -> "image/png"
      else -> ""
    }
    if (mime.isEmpty()) {
      binding?.statusText?.text = "Hanya PDF, JPG, atau PNG."
      return
    }
    // An unreadable uri ends the upload silently, with no status text.
    // Reading stops once the file is past the limit, so a very large file is never held whole.
    val bytes = resolver.openInputStream(uri)?.use { input ->
      val out = java.io.ByteArrayOutputStream()
      val chunk = ByteArray(64 * 1024)
      while (out.size() <= 2_500_000) {
        val count = input.read(chunk)
        if (count < 0) break
        out.write(chunk, 0, count)
      }
      out.toByteArray()
    } ?: return
    // The limit is 2,500,000 bytes of the raw file; the Base64 form sent is about a third larger.
    if (bytes.size > 2_500_000) {
      binding?.statusText?.text = "Berkas maksimal 2,5 MB."
      return
    }
    // Uses the provider's display name when it has one, else a default that matches the mime.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
      if (it.moveToFirst()) it.getString(0) else null
    } ?: if (mime == "application/pdf") "berkas.pdf" else "foto.jpg"
    // The current input text travels as the caption and is cleared only after success.
    val caption = binding?.messageInput?.text?.toString()?.trim().orEmpty()
    sending = true
    binding?.statusText?.text = "Mengirim berkas…"
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val payload = JSONObject()
          .put("name", name)
          .put("mime", mime)
          .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        val body = JSONObject().put("text", caption).put("file", payload)
        if (isDirector) {
          val api = VpsApi(context)
          api.post("/v1/pesan/berkas", body, UUID.randomUUID().toString(), maxRequestBytes = 4_500_000)
        } else {
          body.put("userId", selectedUserId)
          val api = VpsApi(context)
          api.post("/v1/pesan/kirim", body, UUID.randomUUID().toString(), maxRequestBytes = 4_500_000)
        }
        binding?.messageInput?.setText("")
        loadCurrentChat()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        binding?.statusText?.text = "Berkas belum terkirim."
      } finally {
        sending = false
      }
    }
  }

  private fun openAttachment(fileId: String, fileName: String, mime: String) {
    val context = context ?: return
    binding?.statusText?.text = "Membuka berkas…"
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val bytes = VpsApi(context).getBytes(
          "/v1/pesan/berkas?id=${java.net.URLEncoder.encode(fileId, "UTF-8")}",
          3_000_000
        )
        // Non-PDF bytes that decode go to the dialog; bytes that fail to decode fall through and
        // are saved like any other file.
        if (mime != "application/pdf") {
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
            photoCache[fileId] = it
            showImageDialog(it)
            binding?.statusText?.text = ""
            return@launch
          }
        }
        val folder = File(context.cacheDir, "pesan").apply { mkdirs() }
        // Disallowed characters become underscores and the name is cut to 60 characters: "laporan
        // 3.pdf" becomes "laporan_3.pdf", and a blank result becomes "berkas".
        val safeName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
        val target = File(folder, safeName.ifBlank { "berkas" })
        // A file with the same name in the folder is overwritten.
        target.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
        val intent = Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, mime.ifBlank { "*/*" })
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Simpan atau buka"))
        binding?.statusText?.text = ""
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // If the image is already cached the error is cleared instead of shown.
        if (photoCache[fileId] == null) {
          binding?.statusText?.text = "Berkas belum bisa dibuka."
        } else {
          binding?.statusText?.text = ""
        }
      }
    }
  }

  private fun createTextView(text: String, centered: Boolean) =
    android.widget.TextView(requireContext()).apply {
      this.text = text
      setTextColor(context.getColor(ColorRes.textSecondary))
      if (centered) {
        gravity = Gravity.CENTER
        // The top padding is 48 raw pixels, not dp.
        setPadding(0, 48, 0, 0)
      }
    }

  /**
   * The result is truncated: at density 2.75, 14 dp gives 38 px.
   */
  private fun dpToPx(dp: Int): Int =
    (dp * resources.displayMetrics.density).toInt()
}
