/*
 * Opens a SQLite database under the given name at version 1 and creates a single clickstatus table
 * keyed by a text id.
 */
package jp.ralravex.moreapps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <PRE>
 * クリックログDB（テーブル clickstatus）
 * </PRE>
 */
public class MoreAppsDatabaseHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	public MoreAppsDatabaseHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE clickstatus (id TEXT PRIMARY KEY, adid TEXT, status INTEGER, type TEXT,"
				+ " timelog TEXT, clicklog TEXT, token TEXT)");
	}

	/**
	 * Has no migration steps, so raising DB_VERSION would leave an existing table exactly as it
	 * is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
