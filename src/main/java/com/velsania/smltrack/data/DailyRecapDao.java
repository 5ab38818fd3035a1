/*
 * Reads and writes per-user daily recap rows, which are keyed by username and date. Every method
 * is a Kotlin suspend function seen from Java: it takes a Continuation and returns either its
 * result or a suspension marker.
 */
package com.velsania.smltrack.data;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.List;

public interface DailyRecapDao {
    Object upsert(DailyRecapEntity entity, Continuation<? super Unit> continuation);

    Object getForDate(String username, String date, Continuation<? super DailyRecapEntity> continuation);

    Object getSince(String username, String sinceDate, Continuation<? super List<DailyRecapEntity>> continuation);

    Object getForMonth(String username, String month, Continuation<? super List<DailyRecapEntity>> continuation);

    Object getUnsyncedForOwner(String ownerUsername, Continuation<? super List<DailyRecapEntity>> continuation);

    Object markSynced(String date, String username, Continuation<? super Unit> continuation);

    Object deleteSyncedBefore(String beforeDate, Continuation<? super Unit> continuation);
}
