/*
 * Abstract ContentProvider base that keeps a separate Boolean value for each calling thread.
 */
package com.ValraDex.moallemAymeen;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
