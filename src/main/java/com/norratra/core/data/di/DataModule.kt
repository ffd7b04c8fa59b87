/*
 * Hilt module in the singleton component that builds one Room database file, "meeting-scribe.db",
 * with two migrations. It also hands out the database's recording DAO and binds the
 * RecordingRepository interface to RecordingRepositoryImpl.
 */
package com.norratra.core.data.di

import android.content.Context
import androidx.room.Room
import com.norratra.core.data.db.AppDatabase
import com.norratra.core.data.db.MIGRATION_1_2
import com.norratra.core.data.db.MIGRATION_2_3
import com.norratra.core.data.db.RecordingDao
import com.norratra.core.data.repository.RecordingRepositoryImpl
import com.norratra.core.model.RecordingRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    /**
     * Scoped as a singleton, so every injection shares one open database. Existing files at schema
     * version 1 or 2 are upgraded in place, step by step. If a version has no registered
     * migration, Room fails when it opens the file instead of wiping the data.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context,
    ): AppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "meeting-scribe.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .build()

    /**
     * This is not scoped, so each request calls recordingDao() on the shared database again.
     */
    @Provides
    fun provideRecordingDao(database: AppDatabase): RecordingDao = database.recordingDao()

    /** Exposes the domain [RecordingRepository] port through its Room-backed implementation. */
    @Provides
    fun provideRecordingRepository(impl: RecordingRepositoryImpl): RecordingRepository = impl
}
