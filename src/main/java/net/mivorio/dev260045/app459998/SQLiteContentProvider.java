/*
 * Abstract ContentProvider base holding a per-thread Boolean flag for transaction state.
 */
package net.mivorio.dev260045.app459998;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
