/*
 * Declares suspending operations over ProposalPresenceEntity rows, each taking a Continuation:
 * insert resolves to a Long, and the others update a row, look rows up by user and date or by
 * presence key, mark a list of ids applied with a server timestamp, and prune by an oldest date.
 */
package com.velsania.smltrack.data;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.List;

public interface ProposalPresenceDao {

    Object insert(ProposalPresenceEntity entity, Continuation<? super Long> $completion);

    Object update(ProposalPresenceEntity entity, Continuation<? super Unit> $completion);

    Object getUnappliedForDate(String username, String proposalDate,
                               Continuation<? super List<ProposalPresenceEntity>> $completion);

    Object getLatest(String username, String proposalDate, String presenceKey,
                     Continuation<? super ProposalPresenceEntity> $completion);

    Object markApplied(List<Long> ids, long serverAppliedAt, Continuation<? super Unit> $completion);

    Object deleteOlderThan(String oldestDate, Continuation<? super Unit> $completion);
}
