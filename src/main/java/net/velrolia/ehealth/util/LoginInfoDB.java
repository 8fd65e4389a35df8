/*
 * SQLite helper for a login_info table keyed by phone, holding a password string and an integer of
 * flags. insert and delete run parameterised statements on the writable database.
 */
package net.velrolia.ehealth.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class LoginInfoDB extends SQLiteOpenHelper {

	public LoginInfoDB(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// phone is the primary key, so inserting a phone that is already stored makes execSQL
		// throw.
		db.execSQL("create table login_info (phone text primary key, password text, flags integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String phone, String password, int flags) {
		getWritableDatabase().execSQL("insert into login_info (phone, password, flags) values (?, ?, ?)",
				new Object[] { phone, password, flags });
	}

	public void delete(String phone) {
		getWritableDatabase().execSQL("delete from login_info where phone = ?", new Object[] { phone });
	}
}
