/*
 * Owns the measurement database. onCreate makes ipta_result with one column per ResultValue
 * figure, and createContentValues maps a ResultValue onto those columns for writing. checkRecord
 * tells whether a row already exists for a date_time and user_name. The table has no unique
 * constraint on user and date.
 */
package com.briroren.arteryPhone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briroren.arteryPhone.dataManage.ResultValue;

/**
 * 测量结果数据库：ipta_result表每个用户每天一行
 */
public class UserResultSQLiteHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "user_result.db";
	public static final String TABLE_NAME = "ipta_result";

	public UserResultSQLiteHelper(Context context) {
		// Schema version 1; the table is created the first time the database is opened.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT,"
				+ " date_time TEXT, age INTEGER, sex TEXT, height INTEGER,"
				+ " hr INTEGER, si REAL, ri REAL, sdnn REAL, tp REAL, lf REAL,"
				+ " hf REAL, lfhf REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ContentValues createContentValues(ResultValue rv) {
		ContentValues cv = new ContentValues();
		cv.put("user_name", rv.userName);
		cv.put("date_time", rv.date_time);
		cv.put("age", rv.age);
		cv.put("sex", rv.sex);
		cv.put("height", rv.height);
		cv.put("hr", rv.hr);
		cv.put("si", rv.si);
		cv.put("ri", rv.ri);
		cv.put("sdnn", rv.sdnn);
		cv.put("tp", rv.tp);
		cv.put("lf", rv.lf);
		cv.put("hf", rv.hf);
		cv.put("lfhf", rv.lfhf);
		return cv;
	}

	// 该用户在该日期是否已有记录
	public boolean checkRecord(SQLiteDatabase db, String date_time, String user_name) {
		// Both columns must match as exact strings; the caller supplies the open database and
		// keeps owning it.
		Cursor c = db.query(TABLE_NAME, new String[] { "_id" }, "date_time=? AND user_name=?",
				new String[] { date_time, user_name }, null, null, null);
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}
}
