/*
 * Lists every saved measurement, newest first. It reads date_time and five figures from
 * ipta_result through UserResultSQLiteHelper and turns each row into a two-line entry, date above
 * and figures below. A SimpleAdapter then shows the list. The query runs on the UI thread in
 * onCreate.
 */
package com.briroren.arteryPhone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.briroren.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 历史记录：列出ipta_result中保存的测量结果，最新的在前
 */
public class HistoryActivity extends FragmentActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = new UserResultSQLiteHelper(this).getReadableDatabase();
		// Sorting on date_time text puts the newest first only as far as the stored strings sort
		// in time order.
		Cursor c = db.query(UserResultSQLiteHelper.TABLE_NAME, new String[] {
				"date_time", "hr", "si", "ri", "sdnn", "lfhf" }, null, null,
				null, null, "date_time DESC");
		while (c.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("date", c.getString(0));
			// Locale.US keeps the decimal point a period whatever the device language; RI comes
			// from a REAL column and is shown with one decimal.
			row.put("figures", String.format(Locale.US,
					"%s %d bpm  SI %.1f  RI %.1f  SDNN %.1f  LF/HF %.2f",
					getString(R.string.resultHr_name), c.getInt(1),
					c.getFloat(2), c.getFloat(3), c.getFloat(4), c.getFloat(5)));
			rows.add(row);
		}
		c.close();
		db.close();

		ListView list = (ListView) findViewById(R.id.info_listview);
		list.setAdapter(new SimpleAdapter(this, rows,
				android.R.layout.simple_list_item_2, new String[] { "date",
						"figures" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
	}
}
