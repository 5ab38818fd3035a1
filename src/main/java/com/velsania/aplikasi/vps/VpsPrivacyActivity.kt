/*
 * Shows a static privacy policy screen built entirely in code, with no layout resource. onCreate
 * builds a vertical LinearLayout inside a ScrollView. It then appends a back link, headings,
 * paragraphs and a final web link, and the order of those calls is the order the text reads on
 * screen. The three helpers create styled TextViews and set their top margins through dp, which
 * converts density-independent values to pixels for the current screen.
 */
package com.velsania.aplikasi.vps

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class VpsPrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ink = Color.rgb(18, 34, 28)
        // ScrollView accepts only one direct child, so every text view goes into this stack rather
        // than into the scroll view.
        val stack = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(40))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(244, 247, 245))
            addView(stack)
        }
        // Views added to stack after setContentView still appear, because stack is already
        // attached through scroll.
        setContentView(scroll)
        // finish closes this screen and returns to whichever screen opened it.
        stack.addView(makeLink("Kembali") { finish() })
        addHeading(stack, ink, "Kebijakan Privasi SML")
        // The last argument is the top margin in dp, which addBodyText converts through dp().
        // Every paragraph here uses 8.
        addBodyText(stack, ink, "Terakhir diperbarui 1 November 2026.", 8)
        addBodyText(stack, ink, "Pengelola aplikasi adalah Contoh Perusahaan. SML (Sistem Manajemen Lapangan) dipakai perusahaan untuk mencatat kehadiran timnya.", 8)
        addHeading(stack, ink, "Data yang dikumpulkan")
        addBodyText(stack, ink, "Nama, email, nomor telepon, nama perusahaan, dan peran Anda.", 8)
        addBodyText(stack, ink, "Lokasi presisi saat Clock In dan Clock Out.", 8)
        addBodyText(stack, ink, "Untuk peta tim pada paket Pro, SML mengumpulkan lokasi presisi di latar belakang, termasuk saat aplikasi ditutup atau tidak sedang digunakan, hanya selama status Clock In. Perekaman berhenti setelah Clock Out.", 8)
        addBodyText(stack, ink, "Foto profil (foto wajah) disimpan di server perusahaan agar atasan mengenali Anda. Bila perusahaan mengaktifkan absen wajah, pola wajah dapat disimpan untuk mencocokkan Clock In dan Clock Out. SML tidak menjual data wajah dan tidak memakainya untuk iklan.", 8)
        addBodyText(stack, ink, "Laporan, lampiran, dan catatan jam kerja yang Anda kirim.", 8)
        addHeading(stack, ink, "Siapa yang melihat")
        addBodyText(stack, ink, "Owner dan Admin perusahaan tempat Anda terdaftar dapat melihat absensi, lokasi selama Clock In, foto profil, dan laporan Anda. Data disimpan di server SML perusahaan, bukan hanya di HP ini.", 8)
        addHeading(stack, ink, "Hapus akun")
        addBodyText(stack, ink, "Buka Pengaturan, lalu Hapus akun. Yang dihapus: masuk ke aplikasi, foto profil, dan pola wajah akun ini. Catatan jam kerja dan laporan tetap ada karena milik perusahaan. Menghapus akun tidak menghapus perusahaan.", 8)
        addHeading(stack, ink, "Izin di HP")
        addBodyText(stack, ink, "Lokasi, lokasi latar belakang, kamera, dan pemberitahuan dapat ditolak. Clock In membutuhkan lokasi. Peta tim membutuhkan lokasi latar belakang. Absen wajah, bila diaktifkan, membutuhkan kamera.", 8)
        addHeading(stack, ink, "Hubungi")
        addBodyText(stack, ink, "Pertanyaan tentang data ini: contact@company.example.", 8)
        // Tapping this link opens the policy page in an external app through ACTION_VIEW. In the
        // layout params, -1 is MATCH_PARENT for width and -2 is WRAP_CONTENT for height.
        stack.addView(
            makeLink("https://company.example/privacy.html") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacy.html")))
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) }
        )
    }
    /**
     * Headings get a fixed 22 dp top margin, larger than the 8 dp used for paragraphs, which
     * visually sets each section apart from the text above it.
     */
    private fun addHeading(stack: LinearLayout, ink: Int, s: String) {
        stack.addView(
            TextView(this).apply {
                text = s; textSize = 20f; setTextColor(ink); setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(22) }
        )
    }

    private fun addBodyText(stack: LinearLayout, ink: Int, s: String, top: Int) {
        stack.addView(
            TextView(this).apply {
                // setLineSpacing adds 2 dp of extra space between lines and keeps the multiplier
                // at 1.
                text = s; textSize = 15f; setTextColor(ink); setLineSpacing(dp(2).toFloat(), 1f)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }
        )
    }

    private fun makeLink(s: String, action: () -> Unit) =
        TextView(this).apply {
            text = s; textSize = 15f; setTextColor(Color.rgb(8, 118, 72))
            setTypeface(typeface, Typeface.BOLD); setOnClickListener { action() }
        }
    /**
     * Multiplies by the display density and truncates. At density 2.75, dp(24) gives 66, and dp(2)
     * gives 5.5, which truncates to 5.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
