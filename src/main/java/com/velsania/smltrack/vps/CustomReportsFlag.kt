/*
 * The build's switch for the field-report pieces of the settings page: while it is on, the "Area
 * kerja" entry (today's route and the sites on one map) is offered under Kerja.
 */
package com.velsania.smltrack.vps

import android.content.Context

object CustomReportsFlag {
    /** True in this build: the field-report pieces are offered. */
    fun isFieldReportsEnabled(context: Context): Boolean = true
}
