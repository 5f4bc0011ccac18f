/*
 * Creates the SQLite schema for stored push messages: a single msg table with an autoincrement _id
 * and text columns.
 */
package com.yk.ysqxxw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送消息数据库：表 msg(info 消息内容, phone 账号, time 接收时间)
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT stops SQLite from reusing the id of a deleted row for a new one.
		db.execSQL("create table msg(_id integer primary key autoincrement, info text, phone text, time text)");
	}

	/**
	 * Upgrades do nothing, so raising the version leaves the existing table and its rows
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
