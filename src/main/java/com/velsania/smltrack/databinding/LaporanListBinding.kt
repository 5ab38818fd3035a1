/*
 * Binding of res/layout/laporan_list.xml, the legacy report list: each view LaporanListActivity
 * uses, as the type it uses it as.
 */
package com.velsania.smltrack.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velsania.smltrack.R

class LaporanListBinding private constructor(val root: View) {
    val addButton: View = root.findViewById(R.id.addButton)
    val listView: ListView = root.findViewById(R.id.listView)
    val emptyView: TextView = root.findViewById(R.id.emptyView)
    val progressBar: View = root.findViewById(R.id.progressBar)

    companion object {
        fun inflate(inflater: LayoutInflater): LaporanListBinding =
            LaporanListBinding(inflater.inflate(R.layout.laporan_list, null, false))
    }
}
