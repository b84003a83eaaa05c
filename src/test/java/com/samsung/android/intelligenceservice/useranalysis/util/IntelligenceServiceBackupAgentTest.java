/*
 * Checks that the backup agent's backup and restore both take PlaceProvider.sDataLock. Each call
 * runs on a worker thread started while the test holds that lock. The test waits until the worker
 * is blocked on that monitor, and fails if the worker ends first. It then releases the lock, joins
 * the worker and asserts that the call threw nothing.
 */
package com.samsung.android.intelligenceservice.useranalysis.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.samsung.android.intelligenceservice.useranalysis.Host;
import com.samsung.android.intelligenceservice.useranalysis.PlaceContract;
import com.samsung.android.intelligenceservice.useranalysis.PlaceProvider;
import com.samsung.android.intelligenceservice.useranalysis.db.MyPlaceDbPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The backup agent as Android's backup runs it. The helpers' file copying is native and has no
 * Robolectric shadow, so what is checked is that backup and restore run, under the place data lock.
 */
@RunWith(RobolectricTestRunner.class)
public class IntelligenceServiceBackupAgentTest {
    /**
     * Like Runnable but allowed to throw, so that onBackup and onRestore, which declare checked
     * exceptions, fit in a lambda.
     */
    private interface Step {
        void run() throws Exception;
    }

    @Test
    public void backupAndRestoreWaitForThePlaceDataLock() throws Exception {
        Application app = Host.app();
        Host.registerSecLocation();
        Host.idle();
        // The restore status preference is set and the provider is queried once as the app before
        // the agent is built.
        new MyPlaceDbPreference(app).put(MyPlaceDbPreference.PREF_RESTORE_STATUS, true);
        Host.provider(app.getPackageName())
                .query(PlaceContract.Place.CONTENT_URI, null, null, null, null).close();

        IntelligenceServiceBackupAgent agent =
                Robolectric.buildBackupAgent(IntelligenceServiceBackupAgent.class).create().get();
        // One new-state file in the cache directory is created and used by both calls.
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        assertWaitsForDataLock(() -> agent.onBackup(null, output, newState)); // first backup

        // The restore input holds one single-byte entry under each of the all_prefs and all_files
        // keys.
        BackupDataInput input = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("all_prefs:myplace_pref", new byte[] {1}))
                .addEntity(BackupDataEntity.create("all_files:../databases/Place.db", new byte[] {1}))
                .build();
        assertWaitsForDataLock(() -> agent.onRestore(input, 1, newState));
    }

    private static void assertWaitsForDataLock(Step step) throws Exception {
        // Anything the step throws is stored and checked only after join, because an assertion
        // error raised on the worker thread would not fail the test.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        // The lock is taken before the worker starts, so a step that needs it must block; the loop
        // polls every millisecond until the worker is blocked on it or has ended, and an ended
        // worker means the step never waited.
        synchronized (PlaceProvider.sDataLock) {
            thread.start();
            while (thread.isAlive() && !blockedOnDataLock(thread)) {
                Thread.sleep(1);
            }
            assertTrue("ran without the place data lock", thread.isAlive());
        }
        // The join comes after the synchronized block has released the lock; joining while still
        // holding it would never return.
        thread.join();
        assertNull(failure.get());
    }

    /**
     * BLOCKED alone is not enough: the monitor's identity hash must also equal that of sDataLock,
     * so waiting on some other lock does not count.
     */
    private static boolean blockedOnDataLock(Thread thread) {
        LockInfo lock = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
        return thread.getState() == Thread.State.BLOCKED && lock != null
                && lock.getIdentityHashCode() == System.identityHashCode(PlaceProvider.sDataLock);
    }
}
