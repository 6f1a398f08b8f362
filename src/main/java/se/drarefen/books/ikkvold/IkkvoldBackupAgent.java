/*
 * Backs up and restores the "PREF_SHARED" preferences and the "main.properties" file under
 * PackRegistry.LOCK, the lock the application holds while writing those preferences.
 */
package se.drarefen.books.ikkvold;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import se.drarefen.base.downloadbase.PackRegistry;

import java.io.IOException;

public class IkkvoldBackupAgent extends BackupAgentHelper {
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        synchronized (PackRegistry.LOCK) {
            super.onBackup(oldState,data,newState);
        }
    }

    // Allocate the helpers and install them
    @Override
    public void onCreate() {
        // The helper keys identify each data set in backups, so renaming them would stop existing
        // backups restoring into these helpers.
        addHelper("user_preferences", new SharedPreferencesBackupHelper(IkkvoldBackupAgent.this, "PREF_SHARED"));
        addHelper("properties_file",new FileBackupHelper(IkkvoldBackupAgent.this, "main.properties"));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        synchronized (PackRegistry.LOCK) {
            super.onRestore(data, appVersionCode, newState);
            // Runs inside the lock right after restore, before any other holder can read the
            // restored files.
            PackRegistry.cleanMainProperties(IkkvoldBackupAgent.this.getFilesDir());
        }
    }
}
