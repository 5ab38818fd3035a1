/*
 * Declares suspending operations over ProposalPresenceEntity rows: insert resolves to the new id,
 * and the others update a row, look rows up by user and date or by user, project and date, mark a
 * list of ids applied with a server timestamp, and prune by an oldest date.
 */
package com.velsania.smltrack.data

interface ProposalPresenceDao {

    suspend fun insert(entity: ProposalPresenceEntity): Long

    suspend fun update(entity: ProposalPresenceEntity)

    suspend fun getUnappliedForDate(username: String, proposalDate: String): List<ProposalPresenceEntity>

    suspend fun getLatest(username: String, projectId: String, date: String): ProposalPresenceEntity?

    suspend fun markApplied(ids: List<Long>, serverAppliedAt: Long)

    suspend fun deleteOlderThan(oldestDate: String)
}
