/*
 * Stores one serialized Ranking per profile in a one-table SQLite database named after the
 * profile. open must run before load or save, because both use the db field it sets, and close
 * then releases the helper. load reads the first row's blob and copies the deserialized Ranking
 * into the caller's object. save serializes the Ranking and updates every existing row, or inserts
 * one when the table is empty. load returns 0 when no row exists or reading throws, and save
 * returns 0 when writing throws.
 */
package com.game.waterfall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DbAdapter {

	final Context context;
	DbHelper helper;
	SQLiteDatabase db;
	private String profileName;
	/**
	 * The constructor overwrites this, so profile "p1" opens "p1.db"; it must be set before
	 * DbHelper is built, since the helper's constructor reads it.
	 */
	private String dbName = "ghdalgona.db"; // default
	public DbAdapter(Context ctx, String profileName)
	{
		this.context = ctx;
		this.profileName = profileName;
		dbName = profileName + ".db"; // default
	}

	/**
	 * Schema version 1: onCreate makes table data(name text, bindata BLOB) with no key, and any
	 * version change drops the table, so saved rankings are lost.
	 */
	private class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context ctx)
		{
			super(ctx, dbName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			final String sql =
				("create table data" + " ("  +
				 "name" + " text, " +
				 "bindata" +
				 " BLOB" +
				 ");");
			db.execSQL(sql);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("DbAdapter", "Upgrading db from version" + oldVersion
                  + " to" + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS data");
            onCreate(db);
}
	}

	public DbAdapter open()
	{
		// Each open builds a fresh helper, which the matching close releases.
		helper = new DbHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		helper.close();
	}

	public long load(Ranking rk)
	{
		long code = 0;
		Cursor c = db.query(
			true,
			"data",
            new String[]{"name","bindata"},
			null,
			null,
			null,
			null,
			null,
			null);
		// Row count of the distinct, unfiltered query; it becomes the return value unless reading
		// fails.
		code = c.getCount();
		if(code > 0) {
			try {
				c.moveToFirst();
				// Index 1 is bindata, following the projection order name, bindata.
				ByteArrayInputStream bis = new ByteArrayInputStream(c.getBlob(1));
				ObjectInputStream ois = new ObjectInputStream(bis);
				if(rk != null)
					rk.release();
				else Log.d("DbAdapter","no data");
				// release empties the caller's Ranking first so copyFrom starts from a cleared
				// object.
				rk.copyFrom((Ranking)ois.readObject());
				Log.d("DbAdapter","load data lv" + rk.selectedRank);
				bis.close();
				ois.close();
			} catch(Exception ex) {
				// After a failed read, only lists still null are rebuilt (false for entries, true
				// for tempEntries), so the caller gets a usable Ranking while code drops to 0.
				if(rk.entries == null) {
					rk.resetList(false);
				}
				if(rk.tempEntries == null) {
					rk.resetList(true);
				}
				Log.d("DbAdapter","ex="+ex);
				code = 0;
			}
		} else {
			Log.d("DbAdapter","no db");
		}

		c.close();
		Log.d("DbAdapter","db end");
		return code;
	}
	public long save(Ranking rk)
	{
		Cursor c = db.query(
			true,
			"data",
            new String[]{"name","bindata"},
			null,
			null,
			null,
			null,
			null,
			null);
		Log.d("DbAdapter",c.getColumnCount()+"save cnt=" + rk.playerName);
		ContentValues cv = new ContentValues();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8096);
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(rk);
			// update has no where clause and rewrites every row; insert runs only on an empty
			// table, so this normally keeps a single row.
			if(c.getCount() > 0) {

				// The name column holds the database name, not the player's name.
				cv.put("name", dbName);
				cv.put("bindata",bos.toByteArray());
				c.close();
				bos.close();
				oos.close();
				Log.d("DbAdapter","save end");
				return db.update("data", cv, null, null);
			} else {
				cv.put("name", dbName);
				cv.put("bindata",bos.toByteArray());
				c.close();
				bos.close();
				oos.close();
				Log.d("DbAdapter","save end");
				return db.insert("data",null,cv);
			}
		}
		catch(Exception ex)
		{
			Log.d("DbAdapter","ex="+ex);
		}//catch
		Log.d("DbAdapter","save end");
		return 0L;
	}

}
