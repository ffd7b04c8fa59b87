/*
 * Supplies RoomRecordingSegmentStore objects backed by a RecordingDao. The DAO's Provider is
 * stored at construction and queried on every get(). newInstance() builds a store directly from a
 * DAO that is already at hand.
 */
package com.norratra.app.recording;

import com.norratra.core.data.db.RecordingDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoomRecordingSegmentStore_Factory implements Factory<RoomRecordingSegmentStore> {
  private final Provider<RecordingDao> recordingDaoProvider;

  public RoomRecordingSegmentStore_Factory(Provider<RecordingDao> recordingDaoProvider) {
    this.recordingDaoProvider = recordingDaoProvider;
  }

  @Override
  public RoomRecordingSegmentStore get() {
    // A new store is created per call; whether stores share a DAO depends on the DAO binding's
    // scope.
    return newInstance(recordingDaoProvider.get());
  }

  public static RoomRecordingSegmentStore_Factory create(
      Provider<RecordingDao> recordingDaoProvider) {
    return new RoomRecordingSegmentStore_Factory(recordingDaoProvider);
  }

  public static RoomRecordingSegmentStore newInstance(RecordingDao recordingDao) {
    return new RoomRecordingSegmentStore(recordingDao);
  }
}
