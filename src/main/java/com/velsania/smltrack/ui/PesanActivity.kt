/*
 * Shows a message thread fetched from the server and lets staff reply, while the companion object
 * handles unread counting, alerts and notifications that work without this screen open.
 * loadMessages takes the JSON from "/v1/pesan", fills the header, draws the bubbles and then
 * stores the newest createdAt as seen, and countUnread and handleMessages compare later lists
 * against that value. State shared across calls is the "seen" and "buzz" preference values, the
 * volatile resumed flag written in onResume and onPause, and the single ringtone reference.
 * handleMessages picks one of three outcomes: vibration and tone only when this screen is in
 * front, a notification, or vibration and tone when posting fails. Timestamps are compared as
 * plain strings everywhere, so the ordering holds only for uniformly formatted values.
 */
package com.velsania.smltrack.ui

import com.velsania.smltrack.databinding.PesanBinding

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.velsania.aplikasi.vps.VpsApi
import com.velsania.smltrack.vps.VpsSessionHelper

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import res.AppDrawables
import res.ColorRes
import res.SoundRes

class PesanActivity : AppCompatActivity() {
  companion object {
    /**
     * A fixed id, so each new post replaces the previous notification and cancelNotification
     * removes it.
     */
    private const val NOTIFICATION_ID = 7103
    private const val PREFS = "arahan"
    /**
     * KEY_SEEN holds the newest createdAt the user has viewed, and KEY_BUZZ holds the newest
     * createdAt already alerted, which stops the same message from alerting twice.
     */
    private const val KEY_SEEN = "seen"
    private const val KEY_BUZZ = "buzz"

    /**
     * ensureChannel deletes the older "sml_pesan_nada" channel and creates this one only when it
     * does not exist yet.
     */
    private const val CHANNEL_ID = "sml_pesan_nada_v2"

    /**
     * Volatile, so a write from onResume or onPause is seen by any thread that calls
     * handleMessages or notifyNewMessage.
     */
    @Volatile private var resumed = false

    /**
     * Lets callers outside the activity set the flag, which the activity also writes directly.
     */
    fun setActive(value: Boolean) {
      resumed = value
    }

    fun isResumed(): Boolean = resumed

    /**
     * Kept so the next playRingtone call can stop a tone that is still playing.
     */
    @Volatile private var ringtone: Ringtone? = null

    // Pola getar pesan: dua denyut pendek, satu denyut panjang, lalu satu denyut pendek.
    private val VIBRATE_PATTERN = longArrayOf(0, 120, 80, 120, 80, 420, 160, 180)

    private fun vibrate(context: Context) {
      // API 31 and later get the vibrator from VibratorManager, and older versions use the
      // deprecated service.
      val vibrator =
      if (Build.VERSION.SDK_INT >= 31) {
        val manager =
        context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as
        VibratorManager
        manager.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }
      try {
        // A repeat index of -1 plays the pattern once.
        val effect = VibrationEffect.createWaveform(VIBRATE_PATTERN, -1)
        // On API 33 and later the vibration is tagged with notification usage.
        if (Build.VERSION.SDK_INT >= 33) {
          vibrator.vibrate(
            effect,
            VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_NOTIFICATION).build(),
          )
        } else {
          @Suppress("DEPRECATION") vibrator.vibrate(effect)
        }
      } catch (_: Exception) {
        // Getar ikut status sistem; tanpa getar, nada tetap diputar.
      }
    }

    // Memutar nada pesan dari sumber daya aplikasi, terlepas dari jalur notifikasi.
    private fun playRingtone(context: Context) {
      try {
        // Stops any earlier tone first, so two tones never overlap.
        ringtone?.stop()
        // The URI points at the app's own sound resource, and if getRingtone gives null nothing
        // plays and the earlier reference stays.
        val tone = RingtoneManager.getRingtone(
          context,
          Uri.parse("android.resource://${context.packageName}/${SoundRes.ringtone}"),
        ) ?: return
        // Set before play so playback is classed as a notification sound.
        tone.audioAttributes =
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        ringtone = tone
        tone.play()
      } catch (_: Exception) {
        // Tanpa nada, getar tetap menjadi penanda pesan baru.
      }
    }

    /**
     * Alerts directly, with no notification and no seen or buzz bookkeeping.
     */
    fun playTest(context: Context) {
      vibrate(context)
      playRingtone(context)
    }

    /**
     * ensureChannel runs first so the per-channel settings screen has a channel to show, and if
     * that screen cannot start it falls back to the app-wide notification settings.
     */
    fun openSoundSettings(context: Context) {
      ensureChannel(context)
      val settings = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID)
      }
      try {
        context.startActivity(settings)
      } catch (_: Exception) {
        context.startActivity(
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
            Settings.EXTRA_APP_PACKAGE,
            context.packageName,
          ),
        )
      }
    }

    /**
     * Takes the greatest createdAt among messages not sent by "staf". For example, a message 2
     * minutes old gives "online", one 10 minutes old from the same Jakarta day at 14:05 gives
     * "terakhir online hari ini 14:05", and an earlier day gives the dd/MM form.
     */
    fun lastOnlineText(messages: JSONArray?): String {
      var latest = ""
      for (i in 0 until (messages?.length() ?: 0)) {
        val message = messages?.optJSONObject(i) ?: continue
        if (message.optString("sender") == "staf") continue
        val createdAt = message.optString("createdAt")
        if (createdAt > latest) latest = createdAt
      }
      // Empty when no message from the other side exists, so the status line is blank.
      if (latest.isEmpty()) return ""
      return try {
        val zone = ZoneId.of("Asia/Jakarta")
        // Instant.parse needs an instant string, and any parse failure falls to the catch, which
        // returns an empty string.
        val messageTime = Instant.parse(latest).atZone(zone)
        val minutesAgo = Duration.between(messageTime.toInstant(), Instant.now()).toMinutes()
        val hour = messageTime.format(DateTimeFormatter.ofPattern("HH:mm"))
        when {
          minutesAgo < 3 -> "online"
          messageTime.toLocalDate() == LocalDate.now(zone) ->
          "terakhir online hari ini $hour"
          else -> "terakhir online ${messageTime.format(DateTimeFormatter.ofPattern("dd/MM"))} $hour"
        }
      } catch (_: Exception) {
        ""
      }
    }

    /**
     * True only when the channel exists with high importance, a sound and vibration, so it turns
     * false after the user lowers any of these in system settings.
     */
    fun isSoundEnabled(context: Context): Boolean {
      ensureChannel(context)
      val channel =
      context.getSystemService(NotificationManager::class.java)
        .getNotificationChannel(CHANNEL_ID)
        ?: return false
      return channel.importance >= NotificationManagerCompat.IMPORTANCE_HIGH &&
      channel.sound != null &&
      channel.shouldVibrate()
    }

    /**
     * Counts messages from the other side whose createdAt sorts after the stored seen value. An
     * empty stored value counts them all, and the user's own messages never count.
     */
    fun countUnread(context: Context, messages: JSONArray?): Int {
      val seen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_SEEN, "") ?: ""
      var unread = 0
      for (i in 0 until (messages?.length() ?: 0)) {
        val message = messages?.optJSONObject(i) ?: continue
        if (message.optString("sender") == "staf") continue
        if (message.optString("createdAt") > seen) unread++
      }
      return unread
    }

    /**
     * Starts from the stored value and considers every sender, so the seen mark only moves
     * forward, and it then removes the notification.
     */
    fun markAllSeen(context: Context, messages: JSONArray?) {
      var newest = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_SEEN, "") ?: ""
      for (i in 0 until (messages?.length() ?: 0)) {
        val createdAt =
        messages?.optJSONObject(i)?.optString("createdAt") ?: continue
        if (createdAt > newest) newest = createdAt
      }
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_SEEN, newest)
        .apply()
      cancelNotification(context)
    }

    fun cancelNotification(context: Context) {
      NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Gives up when nothing is unread, finds the newest message from the other side and its text,
     * skips it if it was already alerted, records it, then alerts.
     */
    fun handleMessages(context: Context, messages: JSONArray?) {
      val unread = countUnread(context, messages)
      if (unread == 0) return

      var newestAt = ""
      var newestText = ""
      for (i in 0 until (messages?.length() ?: 0)) {
        val message = messages?.optJSONObject(i) ?: continue
        if (message.optString("sender") == "staf") continue
        val createdAt = message.optString("createdAt")
        if (createdAt > newestAt) {
          newestAt = createdAt
          newestText =
          message.optString("body").trim().ifBlank {
            if (message.optString("fileName").isNotBlank()) "Ada berkas baru." else "Ada pesan baru."
          }
        }
      }
      if (newestAt.isEmpty()) return

      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // An equal or older newestAt means this message already alerted, and it is saved before
      // alerting so a repeat call with the same list does nothing.
      if (newestAt <= (prefs.getString(KEY_BUZZ, "") ?: "")) return
      prefs.edit().putString(KEY_BUZZ, newestAt).apply()

      // Layar pesan sedang terbuka: cukup getar dan nada, tanpa notifikasi.
      if (isResumed()) {
        vibrate(context)
        playRingtone(context)
        return
      }

      val alerted = showNotification(context, newestText)
      if (!alerted) {
        // Notifikasi tidak tampil (izin Android 13+ atau ditolak sistem);
        // getar dan nada tetap dijalankan langsung.
        vibrate(context)
        playRingtone(context)
      }
    }

    /**
     * Takes the text directly and skips the unread and buzz checks, so every call alerts.
     */
    fun notifyNewMessage(context: Context, isi: String) {
      if (resumed) {
        // Layar pesan sedang terbuka: cukup getar dan nada, tanpa notifikasi.
        vibrate(context)
        playRingtone(context)
        return
      }
      if (!showNotification(context, isi)) {
        vibrate(context)
        playRingtone(context)
      }
    }

    // Channel lama dihapus; channel pesan dibuat sekali dengan nada dan pola getar sendiri.
    private fun ensureChannel(context: Context) {
      val manager = context.getSystemService(NotificationManager::class.java)
      // Runs on every call before the existence check, so the old channel is removed even when the
      // new one already exists.
      manager.deleteNotificationChannel("sml_pesan_nada")
      if (manager.getNotificationChannel(CHANNEL_ID) != null) return
      val sound = Uri.parse("android.resource://${context.packageName}/${SoundRes.ringtone}")
      val audio =
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Created only when missing, so changing these settings here does not alter a channel
      // already on the device.
      NotificationChannel(CHANNEL_ID, "Pesan SML", NotificationManager.IMPORTANCE_HIGH)
        .apply {
        description = "Pesan baru dari direktur. Bunyi dan getarnya berbeda dari aplikasi lain."
        enableVibration(true)
        vibrationPattern = VIBRATE_PATTERN
        setSound(sound, audio)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
        .also(manager::createNotificationChannel)
    }

    private fun showNotification(context: Context, text: String): Boolean {
      // On Android 13 and later without POST_NOTIFICATIONS it returns false, and callers then
      // vibrate and play the tone themselves.
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        return false
      }
      ensureChannel(context)
      val intent =
      Intent(context, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )
      // The fixed request code with FLAG_UPDATE_CURRENT makes repeated posts update one
      // PendingIntent.
      val pending =
      PendingIntent.getActivity(
        context,
        7,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      // The text is cut to 140 characters for both the collapsed and the expanded view.
      val body = text.ifBlank { "Ada pesan baru." }.take(140)
      // Suara dan getar juga dipasang langsung pada notifikasi, selain pada channel.
      val sound = Uri.parse("android.resource://${context.packageName}/${SoundRes.ringtone}")
      val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(AppDrawables.notification)
        .setContentTitle("Pesan baru")
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setSound(sound)
        .setVibrate(VIBRATE_PATTERN)
        .setAutoCancel(true)
        .setContentIntent(pending)
        .build()
      // A SecurityException from posting is reported as false, which triggers the direct alert
      // fallback.
      return try {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        true
      } catch (_: SecurityException) {
        false
      }
    }
  }

  private lateinit var binding: PesanBinding
  /**
   * Blocks a second send while a request is still running, and it is cleared in the finally block.
   */
  private var sending = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = PesanBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // Pads the root by the combined insets of these two types and consumes them, so child views
    // get no further insets.
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
      val bars =
      insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
      )
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      WindowInsetsCompat.CONSUMED
    }
    binding.closeButton.setOnClickListener { finish() }
    binding.sendButton.setOnClickListener { sendReply() }
    // The monitor button is shown and wired only when isAdmin returns true, and otherwise it keeps
    // its layout visibility.
    if (VpsSessionHelper.isAdmin(this)) {
      binding.monitorButton.visibility = View.VISIBLE
      binding.monitorButton.setOnClickListener {
        startActivity(Intent(this, MonitorWebActivity::class.java))
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Set before loading, so alerts that arrive while the list loads take the vibration and tone
    // path.
    resumed = true
    loadMessages()
  }

  override fun onPause() {
    resumed = false
    super.onPause()
  }

  /**
   * Ignores taps while a send is in flight or the trimmed input is empty.
   */
  private fun sendReply() {
    if (sending) return
    val text = binding.input.text?.toString().orEmpty().trim()
    if (text.isEmpty()) return
    sending = true
    lifecycleScope.launch {
      try {
        val api = VpsApi(this@PesanActivity)
        api.post("/v1/pesan", JSONObject().put("text", text), UUID.randomUUID().toString())
        // On success it clears the input, resets the "Membalas: ..." hint set by startReply, and
        // reloads so the reply shows up.
        binding.input.setText("")
        binding.input.hint = "Balas arahan"
        loadMessages()
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        binding.status.text = "Balasan belum terkirim."
      } finally {
        sending = false
      }
    }
  }

  private fun loadMessages() {
    lifecycleScope.launch {
      try {
        val api = VpsApi(this@PesanActivity)
        val response = api.get("/v1/pesan")
        val data = response.getJSONObject("data")
        // Falls back to "Direktur" when the field is missing or blank.
        val directorName = data.optString("director", "Direktur").ifBlank { "Direktur" }
        binding.director.text = directorName
        val messages = data.optJSONArray("messages")
        binding.onlineStatus.text = lastOnlineText(messages)
        renderMessages(messages, directorName)
        // Runs after rendering, so opening the screen marks everything in this list as seen and
        // clears the notification.
        markSeen(messages)
        binding.status.text = "Geser pesan ke kanan untuk membalas."
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        binding.status.text = "Pesan belum terbaca. Coba lagi."
      }
    }
  }

  private fun renderMessages(messages: JSONArray?, directorName: String) {
    // The whole list is rebuilt on each load.
    binding.daftarPesan.removeAllViews()
    if (messages == null || messages.length() == 0) {
      binding.daftarPesan.addView(createTextView("Belum ada arahan.", centered = true))
      return
    }
    for (i in 0 until messages.length()) {
      val message = messages.optJSONObject(i) ?: continue
      // Messages from "staf" are the user's own, drawn right-aligned in the accent colour and
      // labelled "Saya".
      val fromMine = message.optString("sender") == "staf"
      val bubble = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Padding, margins and the swipe limits below are raw pixels, not dp.
        setPadding(28, 18, 28, 18)
        setBackgroundColor(
          getColor(if (fromMine) ColorRes.accent else ColorRes.cardOther),
        )
      }
      val sender = createTextView(if (fromMine) "Saya" else directorName, centered = false)
      sender.setTextColor(getColor(if (fromMine) ColorRes.mutedSelf else ColorRes.mutedOther))
      sender.textSize = 12f
      bubble.addView(sender)
      val body = message.optString("body")
      bubble.addView(
        createTextView(body, centered = false).apply {
        setTextColor(getColor(if (fromMine) ColorRes.textSelf else ColorRes.accent))
        textSize = 16f
      },
      )
      val time = formatTime(message.optString("createdAt"))
      if (time.isNotEmpty()) {
        bubble.addView(
          createTextView(time, centered = false).apply {
          setTextColor(getColor(if (fromMine) ColorRes.mutedSelf else ColorRes.mutedOther))
          textSize = 11f
        },
        )
      }
      val aligner = LinearLayout(this).apply {
        gravity = if (fromMine) Gravity.END else Gravity.START
      }
      // Each bubble is 78% of the screen width in pixels.
      val width = (resources.displayMetrics.widthPixels * 0.78f).toInt()
      aligner.addView(
        bubble,
        LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = 16
        bottomMargin = 4
      },
      )
      // The listener sits on the full-width row, so a drag anywhere on that row counts.
      attachSwipeToReply(aligner, body)
      binding.daftarPesan.addView(aligner)
    }
    // Posted so the scroll runs after the new rows are laid out.
    binding.scroll.post { binding.scroll.fullScroll(View.FOCUS_DOWN) }
  }

  private fun attachSwipeToReply(view: View, body: String) {
    view.setOnTouchListener(
      object : View.OnTouchListener {
        private var startX = 0f
        private var swiped = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
          when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
            // rawX is in screen coordinates, so moving the view does not shift the measured
            // distance.
            startX = event.rawX
            swiped = false
            // Returning true on DOWN keeps the later MOVE and UP events coming to this listener.
            return true
          }
          MotionEvent.ACTION_MOVE -> {
            // Only rightward drags count. A 120 px drag moves the row 120 px and counts as a
            // swipe, a 200 px drag is capped at 140 px, and a leftward drag stays at 0.
            val distance = (event.rawX - startX).coerceAtLeast(0f)
            v.translationX = distance.coerceAtMost(140f)
            swiped = distance > 90f
            return true
          }
          MotionEvent.ACTION_UP,
          MotionEvent.ACTION_CANCEL -> {
          // UP and CANCEL both snap the row back, and either one starts a reply if the drag passed
          // 90 px.
          v.animate().translationX(0f).setDuration(160).start()
          if (swiped) startReply(body)
          return true
        }
          else -> return false
        }
      }
    },
    )
  }

  private fun startReply(body: String) {
    // Newlines become spaces and the text is cut to 42 characters for a one-line hint.
    val preview = body.replace('\n', ' ').take(42)
    // Only the hint shows the quoted message, since sendReply posts just the typed text.
    binding.input.hint = "Membalas: $preview"
    binding.input.requestFocus()
    val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    input.showSoftInput(binding.input, InputMethodManager.SHOW_IMPLICIT)
  }

  /**
   * Starts from empty rather than the stored value, so it writes this list's newest createdAt and
   * leaves the stored value alone only when the list has none.
   */
  private fun markSeen(messages: JSONArray?) {
    var newest = ""
    for (i in 0 until (messages?.length() ?: 0)) {
      val createdAt = messages?.optJSONObject(i)?.optString("createdAt") ?: continue
      if (createdAt > newest) newest = createdAt
    }
    if (newest.isNotEmpty()) {
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_SEEN, newest).apply()
    }
    cancelNotification(this)
  }

  /**
   * Parses an offset timestamp and shows Jakarta local time, and any failure returns empty so the
   * bubble gets no time line.
   */
  private fun formatTime(createdAt: String): String {
    return try {
      OffsetDateTime.parse(createdAt)
        .atZoneSameInstant(ZoneId.of("Asia/Jakarta"))
        .format(DateTimeFormatter.ofPattern("HH:mm"))
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * Every text starts in the muted colour, and centered adds 48 px of top padding for the
   * empty-list message.
   */
  private fun createTextView(text: String, centered: Boolean): TextView {
    return TextView(this).apply {
      this.text = text
      setTextColor(getColor(ColorRes.mutedSelf))
      if (centered) {
        gravity = Gravity.CENTER
        setPadding(0, 48, 0, 0)
      }
      setTypeface(typeface, Typeface.NORMAL)
    }
  }
}
