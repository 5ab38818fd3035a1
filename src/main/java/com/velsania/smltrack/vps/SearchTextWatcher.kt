/*
 * Rebuilds the site list after every edit by passing the current query to
 * ReportFormFragment.refreshSiteList, or an empty string when the text is null. The container,
 * sites, context, fragment and selection holder are passed along unchanged.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref.ObjectRef

class SearchTextWatcher(private val listContainer: LinearLayout, private val allSites: List<Site>, private val appContext: Context, private val hostFragment: ReportFormFragment, private val selected: ObjectRef<SiteSelection>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = ReportFormFragment.refreshSiteList(listContainer, allSites, appContext, hostFragment, selected, s?.toString() ?: "")
}
