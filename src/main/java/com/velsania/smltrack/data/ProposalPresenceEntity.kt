/*
 * Maps one proposal_presence row, which is one continuous stay in a proposal area; an id of 0 lets
 * Room generate the key on insert, and both indices match MIGRATION_5_6.
 */
package com.velsania.smltrack.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "proposal_presence",
    indices = [
        Index("username", "date"),
        Index("username", "projectId", "date")
    ]
)
data class ProposalPresenceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val username: String,
    val projectId: String,
    val projectName: String,
    val date: String,
    val startMillis: Long,
    val endMillis: Long,
    val appliedAtMillis: Long = 0L
)
