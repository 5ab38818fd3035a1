/*
 * Binding of res/layout/activity_schedule_list.xml, the schedule list: each view
 * ScheduleListActivity uses, as the type it uses it as.
 */
package com.velsania.smltrack.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.velsania.smltrack.R

class ActivityScheduleListBinding private constructor(val root: View) {
    val listView: ListView = root.findViewById(R.id.listView)
    val emptyText: TextView = root.findViewById(R.id.emptyText)
    val progress: View = root.findViewById(R.id.progress)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityScheduleListBinding =
            ActivityScheduleListBinding(inflater.inflate(R.layout.activity_schedule_list, null, false))
    }
}
