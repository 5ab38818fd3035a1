/*
 * Builds a predicate that keeps attachments whose kind equals the given kind.
 */
package com.velsania.smltrack.vps

internal fun kindMatcher(kind: String): (ReportAttachmentStore.Picked) -> Boolean =
    { it.kind == kind }
