/*
 * Turns per-date schedule records into Indonesian display text for an employee calendar: a
 * one-line description, a detail card with title, headline and note lines, month headings and a
 * monthly count summary. Every function reads CalendarDay.date at fixed character positions, so
 * dates must be zero-padded "yyyy-MM-dd" text. The "today" argument uses the same form and is
 * compared as a string. The functions keep no state and share only the name tables. detail builds
 * its title through formatLongDate and its headline through formatRange, and both of those format
 * times through toDisplayTime.
 */
package com.velsania.smltrack.vps

/**
 * Memformat data kalender karyawan (hari kerja, libur mingguan, libur
 * nasional atau perusahaan, kehadiran) menjadi teks.
 */
object CalendarFormatter {

    private val MONTH_NAMES = listOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember",
    )

    /**
     * Index 0 is Sunday, which matches the dow values after they are reduced modulo 7 in
     * formatLongDate.
     */
    private val DAY_NAMES = listOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")

    private val SHORT_MONTH_NAMES = listOf(
        "Jan", "Feb", "Mar", "Apr", "Mei", "Jun",
        "Jul", "Agu", "Sep", "Okt", "Nov", "Des",
    )

    /**
     * describe and detail pick their wording from this value, and summarizeDays counts WORK, OFF
     * and HOLIDAY days while NONE is left out of every count.
     */
    enum class DayKind { WORK, OFF, HOLIDAY, NONE }

    data class CalendarDay(
        val date: String,
        val dow: Int,
        val kind: DayKind,
        val holiday: String?,
        val start: String?,
        val end: String?,
        val name: String?,
        val special: Boolean,
        val attended: Boolean,
    ) {
        /**
         * Reads characters 8–9 of a "yyyy-MM-dd" date, so "…-05" gives 5; a shorter or differently
         * shaped date throws.
         */
        val dayOfMonth: Int get() = date.substring(8, 10).toInt()

        override fun toString(): String =
            "Day(date=$date, dow=$dow, kind=$kind, holiday=$holiday, start=$start, end=$end, " +
                "name=$name, special=$special, attended=$attended)"
    }

    data class DayDetail(
        val title: String,
        val headline: String,
        val lines: List<String>,
        val special: Boolean,
    ) {
        override fun toString(): String =
            "Detail(title=$title, headline=$headline, lines=$lines, special=$special)"
    }

    /**
     * For day 5 of month 03 with start "08:00" and end "17:00", attended, and equal to today, this
     * yields "5 Maret, hari kerja 08.00 sampai 17.00, ada Clock In, hari ini".
     */
    fun describe(day: CalendarDay, today: String): String {
        val what = when (day.kind) {
            DayKind.WORK -> {
                val rangeText = "${toDisplayTime(day.start)} sampai ${toDisplayTime(day.end)}"
                "hari kerja $rangeText"
            }
            DayKind.OFF -> "libur"
            DayKind.HOLIDAY -> {
                val name = day.holiday
                if (name.isNullOrBlank()) "libur" else "libur, $name"
            }
            DayKind.NONE -> "belum ada jadwal"
        }
        // A month number outside 1–12 gives an empty name instead of throwing.
        val month = MONTH_NAMES.getOrElse(day.date.substring(5, 7).toInt() - 1) { "" }
        return "${day.dayOfMonth} $month, $what" +
            (if (day.attended) ", ada Clock In" else "") +
            (if (day.date == today) ", hari ini" else "")
    }

    /**
     * A null time gives an empty string, so a WORK day without times still formats, with blanks
     * around the separator.
     */
    fun toDisplayTime(value: String?): String {
        if (value == null) return ""
        return value.replace(':', '.')
    }

    fun formatRange(day: CalendarDay): String =
        "${toDisplayTime(day.start)}–${toDisplayTime(day.end)}"

    fun formatLongDate(day: CalendarDay): String {
        val month = SHORT_MONTH_NAMES.getOrElse(day.date.substring(5, 7).toInt() - 1) { "" }
        // The double modulo keeps the index in 0–6 for negative values too: -1 gives 6, "Sabtu".
        val weekday = DAY_NAMES[((day.dow % 7) + 7) % 7]
        return "$weekday, ${day.dayOfMonth} $month ${day.date.substring(0, 4)}"
    }

    /**
     * Rincian satu hari: judul, status utama, dan baris keterangan.
     */
    fun detail(day: CalendarDay, today: String): DayDetail {
        // String comparison orders dates by time only because both sides are zero-padded
        // "yyyy-MM-dd".
        val past = day.date < today
        val lines = mutableListOf<String>()
        val headline = when (day.kind) {
            DayKind.WORK -> {
                val h = "Hari kerja · ${formatRange(day)} WIB"
                if (!day.name.isNullOrBlank()) lines.add(day.name)
                if (day.special) {
                    lines.add("Jadwal khusus. Berlaku untuk Anda, bukan jadwal umum perusahaan.")
                }
                h
            }
            DayKind.OFF -> {
                lines.add("Bukan hari kerja menurut jadwal Anda.")
                "Libur"
            }
            DayKind.HOLIDAY -> {
                val name = day.holiday
                lines.add("Tidak ada jam kerja di hari libur.")
                "Libur" + if (name.isNullOrBlank()) "" else ": $name"
            }
            DayKind.NONE -> {
                lines.add("Perusahaan belum menetapkan jadwal untuk tanggal ini.")
                "Belum ada jadwal"
            }
        }
        // An attended day gets a note whether it is past or not, and the wording changes with
        // past. A past WORK day without attendance gets a missing Clock In note. Other cases add
        // nothing.
        val attendText = when {
            day.attended -> if (past) "Ada Clock In di hari ini." else "Anda sudah Clock In hari ini."
            past && day.kind == DayKind.WORK -> "Tidak ada Clock In di hari ini."
            else -> null
        }
        if (attendText != null) lines.add(attendText)
        val title = formatLongDate(day) + (if (day.date == today) " (hari ini)" else "")
        // The special flag is passed on only for WORK days, so a special mark on an OFF, HOLIDAY
        // or NONE record is dropped from the detail.
        return DayDetail(title, headline, lines, day.special && day.kind == DayKind.WORK)
    }

    /** Singkatan nama hari, dimulai dari Senin. */
    val SHORT_DAY_NAMES = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

    /**
     * Tanggal awal (hari ini bila ada, jika tidak hari pertama).
     */
    fun findTodayOrFirst(days: List<CalendarDay>, today: String): String? =
        (days.find { it.date == today } ?: days.firstOrNull())?.date

    /** Konversi kolom mulai AS (0=Minggu..6=Sabtu) ke indeks berbasis-Senin 0. */
    fun toMondayBasedIndex(dow: Int): Int = ((dow % 7) + 6) % 7

    /** Nama bulan dan tahun dari teks berawalan "yyyy-MM". */
    fun formatMonthYear(month: String): String {
        val year = month.substring(0, 4)
        val mm = month.substring(5, 7).toInt() - 1
        // An out-of-range month falls back to the raw input text, for example "2024-13" gives
        // "2024-13 2024".
        val name = MONTH_NAMES.getOrNull(mm) ?: month
        return "$name $year"
    }

    /**
     * Ringkasan singkat jumlah hari kerja, libur mingguan, dan libur nasional
     * atau perusahaan; kosong bila tidak ada satu pun.
     */
    fun summarizeDays(days: List<CalendarDay>): String {
        val work = days.count { it.kind == DayKind.WORK }
        val weeklyOff = days.count { it.kind == DayKind.OFF }
        val holidays = days.count { it.kind == DayKind.HOLIDAY }
        // A list that is empty or holds only NONE days gives "", so callers can hide the summary.
        if (work + weeklyOff + holidays == 0) return ""
        // The work count is always listed, even as "0 hari kerja", while the other counts appear
        // only when above zero. For 20 work, 8 off and 0 holidays the result is "20 hari kerja, 8
        // libur mingguan.".
        val parts = mutableListOf("$work hari kerja")
        if (weeklyOff > 0) parts.add("$weeklyOff libur mingguan")
        if (holidays > 0) parts.add("$holidays libur nasional atau perusahaan")
        return parts.joinToString(", ") + "."
    }
}
