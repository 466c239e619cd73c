/*
 * Supplies two functions for a preferences DataStore, selected by kind. Kind 0 handles a
 * StoreCorruptionException by logging it, naming the store and the process id, and returning a
 * fresh PreferencesSnapshot. Any other kind takes a Context and builds the migration list for the
 * store named in the config.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;

public final class DataStoreInitializer implements SingleArgFunction {
    public final int kind;
    public final PreferencesStoreConfig storeConfig;

    public DataStoreInitializer(PreferencesStoreConfig storeConfig, int kind) {
        this.kind = kind;
        this.storeConfig = storeConfig;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        PreferencesStoreConfig config = this.storeConfig;
        switch (i) {
            case 0:
                StoreCorruptionException corruptionException = (StoreCorruptionException) obj;
                // getClass() forces a NullPointerException on a null argument before anything else
                // runs.
                corruptionException.getClass();
                Log.w(KotlinClasses.of(PreferencesStoreConfig.class).simpleName(), "CorruptionException in " + config.name + " DataStore running in process " + android.os.Process.myPid(), corruptionException);
                // The exception is only logged and is not rethrown; a new
                // PreferencesSnapshot(true) is returned in its place.
                return new PreferencesSnapshot(true);
            default:
                Context context = (Context) obj;
                context.getClass();
                String name = config.name;
                LinkedHashSet keyValueMap = SharedPrefsKeys.KEYS;
                keyValueMap.getClass();
                MigrationTask produceFile = new MigrationTask(keyValueMap, null, 4);
                MigrationCleanup prefStoreUpdater = new MigrationCleanup(3, null);
                LinkedHashSet scope = MigrationScope.KEYS;
                // PrefsMigration is built from the store name, the MigrationScope key set and the
                // two helper objects. It is returned as the only element of a list.
                PrefsMigration serializer = new PrefsMigration(context, name, scope, produceFile, prefStoreUpdater);
                return SslContexts.listOf(serializer);
        }
    }
}
