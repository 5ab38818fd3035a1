/*
 * Turns the error codes carried by VpsException into Indonesian messages that are shown to the
 * user. The exception holds the raw code, a numeric status and an optional request id. userMessage
 * looks at the code first and uses the status only when the code is not recognised. Several codes
 * share one sentence, so a new code needs its own branch here, or it gets the status-based
 * fallback. Nothing here throws or logs: the class only carries data and picks text.
 */
package com.velsania.aplikasi.vps

/**
 * The code is also the Throwable message, so logs and stack traces show the raw code rather than
 * the translated text. status defaults to 0 and requestId to null when a caller passes only a
 * code. With status 0, an unknown code always gets the generic message, never the server one.
 * userMessage never reads requestId.
 */
class VpsException(val code: String, val status: Int = 0, val requestId: String? = null) : Exception(code) {
    /**
     * Matching is an exact, case-sensitive string comparison, so a code in lower case or with
     * extra spaces falls through to else. The fallback splits on status. An unknown code with
     * status 503 gets the server message, which tells the user to check status before retrying.
     * The same code with status 400 or the default 0 gets the generic check-your-data message.
     * VpsProtocol.safeCode returns UNEXPECTED_RESPONSE for any code that fails its pattern, so
     * those responses get the uncertain-result text rather than the fallback.
     */
    fun userMessage(): String = when (code) {
        "UNEXPECTED_RESPONSE" -> "Hasil permintaan belum dapat dipastikan. Periksa status atau ulangi permintaan yang sama."
    "CONNECTION_SECURITY" -> "Koneksi aman ke aplikasi belum berhasil. Jangan memasukkan akun pada alamat lain."
    "DEMO_READONLY" -> "Ini akun demo (hanya lihat), jadi perubahan tidak disimpan. Untuk mencoba Clock In, masuk dengan akun Anda sendiri."
    "DEMO_BUSY" -> "Demo sedang disiapkan. Coba lagi beberapa menit lagi."
    "DEMO_UNAVAILABLE" -> "Demo sedang disiapkan. Coba lagi beberapa menit lagi."
    "INVALID_LOGIN" -> "Email atau kata sandi belum cocok."
    "INVALID_EMAIL" -> "Periksa kembali alamat email Anda."
    "PASSWORD_LENGTH_12_TO_128" -> "Kata sandi harus 12–128 karakter."
    "PROFILE_PHOTO_REQUIRED" -> "Pasang foto profil dulu, lalu coba lagi."
    "ALREADY_MEMBER" -> "Akun sudah tergabung. Silakan masuk dengan akun Anda."
    "NO_ORGANIZATION" -> "Belum ada perusahaan aktif. Buka undangan dari pengelola Anda."
    "NETWORK_ERROR" -> "Koneksi belum tersedia. Periksa internet lalu coba lagi."
    "UNAUTHENTICATED" -> "Sesi berakhir. Silakan masuk kembali."
    "STORAGE_UNAVAILABLE" -> "Penyimpanan akun tidak dapat dibuka. Masuk kembali atau periksa ruang perangkat."
    "GPS_ACCURACY_INSUFFICIENT" -> "Lokasi belum cukup akurat. Aktifkan lokasi presisi dan coba di area terbuka."
    "PLACE_NOTE_REQUIRED" -> "Anda di luar lokasi. Tulis nama tempat Anda (minimal 3 huruf), lalu coba lagi."
    "OUTSIDE_OR_UNCERTAIN_GEOFENCE" -> "Posisi Anda belum dapat dipastikan di dalam lokasi kerja. Coba lebih dekat ke bagian tengah area."
    "GPS_STALE_OR_OFFLINE_REVIEW_REQUIRED" -> "Posisi sudah terlalu lama atau waktu perangkat berbeda. Ambil lokasi baru dan periksa jam perangkat."
    "FACE_MISMATCH" -> "Wajah tidak cocok dengan yang terdaftar di akun ini. Coba lagi tanpa menutupi wajah."
    "FACE_REQUIRED" -> "Wajah belum terbaca. Hadapkan wajah ke kamera di tempat terang, lalu coba lagi."
    "PHOTO_INVALID", "PHOTO_TOO_LARGE" -> "Foto tidak dapat dipakai. Pilih foto lain (JPG atau PNG)."
    "SITE_NOT_ASSIGNED", "SITE_NOT_FOUND" ->
        "Lokasi kerja belum tersedia untuk akun Anda. Muat ulang atau hubungi pengelola."
    "ALREADY_CHECKED_IN_HERE" -> "Anda sudah Check-in di lokasi ini."
    "ALREADY_LEFT" -> "Anda sudah menekan Selesai di sini."
    "IDEMPOTENCY_CONFLICT" -> "Isi permintaan berubah. Periksa status absensi sebelum mencoba tindakan baru."
    "NETWORK_UNCERTAIN" -> "Hasil permintaan belum dapat dipastikan. Periksa status atau ulangi permintaan yang sama."
    "CLOCK_OUT_IN_FUTURE" -> "Jam Clock Out tidak boleh di masa depan."
    "CLOCK_OUT_BEFORE_CLOCK_IN" -> "Jam Clock Out tidak boleh sebelum jam Clock In."
    "CLOCK_OUT_SITE_MISMATCH" -> "Clock Out harus dicatat di lokasi yang sama dengan saat Clock In."
    "NO_OPEN_SESSION" -> "Status absensi berubah. Muat ulang untuk melihat catatan terbaru."
    "SESSION_ALREADY_OPEN" -> "Status absensi berubah. Muat ulang untuk melihat catatan terbaru."
    "SESSION_CHANGED" -> "Perusahaan atau akun berubah. Muat ulang lalu coba lagi."
    "CORRECTION_NOT_PENDING", "ATTENDANCE_CHANGED_RETRY", "ATTENDANCE_ALREADY_CONFIRMED" ->
        "Catatan sudah berubah atau ditinjau. Muat ulang terlebih dahulu."
    "CORRECTION_SELF_APPROVAL_DENIED" -> "Pengajuan sendiri harus ditinjau pengelola lain."
    "CORRECTION_ALREADY_PENDING" -> "Pengajuan untuk sesi ini masih menunggu ditinjau."
    "CORRECTION_OWN_SESSION_ONLY" -> "Anda hanya dapat mengajukan koreksi untuk absensi sendiri."
    "CORRECTION_REASON_REQUIRED" -> "Tuliskan alasan koreksi sepanjang 3–1.000 karakter."
    "ATTENDANCE_OVERLAP" -> "Waktu yang diajukan bertumpuk dengan sesi lain. Periksa laporan."
    "INVALID_CLOCK_OUT" -> "Periksa tanggal dan jam Clock Out."
    "INVALID_REPORT_TITLE" -> "Judul maksimal 120 karakter."
    "INVALID_REPORT_BODY" -> "Deskripsi laporan wajib diisi, maksimal 20.000 karakter."
    "INVALID_REPORT_DATE" -> "Tanggal laporan hanya boleh hari ini atau kemarin."
    "ORG_ACCESS_DENIED" -> "Perusahaan atau akun berubah. Muat ulang lalu coba lagi."
    "MANAGER_REQUIRED", "OWNER_REQUIRED" -> "Akun Anda tidak memiliki akses untuk tindakan ini."
    "FEATURE_NOT_AVAILABLE" -> "Fitur laporan belum aktif untuk perusahaan ini."
    "PASSWORD_RESET_NOT_AVAILABLE", "SIGNUP_NOT_AVAILABLE" ->
        "Layanan akun ini belum tersedia. Coba lagi nanti."
    "ACCOUNT_DELETE_UNAVAILABLE" -> "Penghapusan akun belum aktif di server. Akun Anda tidak dihapus."
    "REPORT_FILE_NOT_FOUND" -> "Laporan atau lampiran tidak ditemukan. Muat ulang daftar laporan."
    "REPORT_ACCESS_DENIED" -> "Akun Anda tidak memiliki akses untuk tindakan ini."
    "REPORT_NOT_FOUND" -> "Laporan atau lampiran tidak ditemukan. Muat ulang daftar laporan."
    "REPORT_FILE_TOO_LARGE", "INVALID_REPORT_FILE" ->
        "Lampiran tidak dapat dipakai. Periksa jenis dan ukurannya."
    "REPORT_FILE_LIMIT" -> "Jumlah lampiran laporan sudah mencapai batas."
    "REPORT_FILE_WINDOW_CLOSED" -> "Lampiran hanya bisa ditambahkan dalam 3 hari sejak laporan dibuat."
    "INVALID_INVITATION" -> "Undangan sudah tidak berlaku. Minta undangan baru dari pengelola."
    "RATE_LIMITED" -> "Terlalu banyak permintaan. Tunggu sekitar satu menit, lalu coba lagi."
    "REDIRECT_NOT_ALLOWED" -> "Koneksi aman ke aplikasi belum berhasil. Jangan memasukkan akun pada alamat lain."
    "RESPONSE_TOO_LARGE" -> "Hasil permintaan belum dapat dipastikan. Periksa status atau ulangi permintaan yang sama."
    else -> if (status >= 500)
        "Server belum dapat menyelesaikan permintaan. Periksa status sebelum mencoba lagi."
    else
        "Permintaan belum berhasil. Periksa data Anda dan coba lagi."
    }
}
