package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Handles a legacy desktop database found by SqliteLocator.probeSqliteDb (kind 11, the only one
 * used): migrates it into the engine database at accountsPath and returns whether that worked.
 */
public final class ErrorHandler {
    public final int kind;
    public final String accountsPath;

    public ErrorHandler(int kind, String accountsPath) {
        this.kind = kind;
        this.accountsPath = accountsPath;
    }

    public Object apply(String legacyPath) {
        return NorveLixEngine.migrate(accountsPath, legacyPath);
    }
}
