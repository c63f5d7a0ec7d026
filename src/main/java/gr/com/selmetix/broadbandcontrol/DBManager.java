/*
 * Stores and sums traffic amounts in the traffic table of a SQLiteDatabase handed in by the
 * caller; this class never opens or closes it. Each row keys one date, written as year-MM-dd with
 * zero-padded month and day, plus a type; addTrafficRow looks that pair up with getTrafficForDate
 * and either inserts or adds to the stored amount, so each pair builds up in one row. The sum
 * methods derive date bounds from Calendar, compare them as text, and return 0 if the query throws
 * SQLException.
 */
package gr.com.selmetix.broadbandcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class DBManager {
	

	public static final String TRAFFIC_TABLE_ROW_DATE = "date";
	public static final String TRAFFIC_TABLE_ROW_AMOUNT = "amount";
	public static final String TRAFFIC_TABLE_ROW_TYPE = "type";

	public static final String TRAFFIC_TABLE_NAME = "traffic";
	public static final String TRAFFIC_TABLE_ROW_ID = "id";
	
	
	public static Cursor cursor;
	
	/**
	 * Class members
	 */

	private SQLiteDatabase db;
	Context context;
	
	
	public DBManager(Context context, SQLiteDatabase baza) {
		this.context = context;
		db = baza;
	}

	/**
	 * last_insert_rowid is kept per connection, so this reports the last insert made through this
	 * database handle; a failed query gives 0.
	 */
	public long getLastInsertedId(){
		long id = 0;
		try {
			Cursor hCursor = db.rawQuery("SELECT last_insert_rowid()", new String[]{});
			hCursor.moveToFirst();
			id = hCursor.getLong(0);
			hCursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Left-pads the number with zeros to lenght characters; e.g. (2, 7) gives "07", while (2, 12)
	 * and (2, 123) come back unchanged. The fixed width is what lets these dates compare correctly
	 * as text.
	 */
	private static String zeroFiller(int lenght, int textSource) {
		
		String text = String.valueOf(textSource);
		int sLength = text.length();
		if (sLength!=lenght) {
			for (int i=0; i<(lenght-sLength); i++)
				text = "0" + text;
		}
		return text;
	}
		
	public void addTrafficRow(int rowDay, int rowWeek, int rowMonth, int rowYear, float rowAmount, int rowType){
			
		ArrayList<Object> rowArray = new ArrayList<Object>();
		rowArray = getTrafficForDate(rowDay, rowWeek, rowMonth, rowYear, rowType);
			
		ContentValues values = new ContentValues();
		// No row yet for this date and type: insert one. Otherwise add to the stored amount; e.g.
		// 500 then 300 for the same day and type leaves one row holding 800.
		if(rowArray.isEmpty()){					
			values.put(TRAFFIC_TABLE_ROW_DATE, String.valueOf(rowYear)+"-"+zeroFiller(2,rowMonth)+"-"+zeroFiller(2,rowDay));
			values.put(TRAFFIC_TABLE_ROW_AMOUNT, rowAmount);
			values.put(TRAFFIC_TABLE_ROW_TYPE, rowType);
			
			try{
				db.insert(TRAFFIC_TABLE_NAME, null, values);			
			}catch(Exception e){
				e.printStackTrace();
			}		
			
			
		}else{
			// Index 0 of rowArray is the first match's id and index 1 its amount, read back
			// through its string form.
			values.put(TRAFFIC_TABLE_ROW_AMOUNT, (Float.valueOf(rowArray.get(1)+"")+rowAmount));
			try{
				db.update(TRAFFIC_TABLE_NAME, values, TRAFFIC_TABLE_ROW_ID+"="+rowArray.get(0), null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
	

	/**
	 * Returns id, amount pairs flattened into one list for every matching row, or an empty list
	 * when none match or the query fails.
	 */
	public ArrayList<Object> getTrafficForDate(int rowDay, int rowWeek, int rowMonth, int rowYear, int rowType){
		ArrayList<Object> rowArray = new ArrayList<Object>();
		try {
			Cursor hCursor = db.rawQuery("SELECT "+
					TRAFFIC_TABLE_ROW_ID + ", " +
					TRAFFIC_TABLE_ROW_AMOUNT +
					" FROM "+TRAFFIC_TABLE_NAME+
					" WHERE "+TRAFFIC_TABLE_ROW_DATE+" = '"+String.valueOf(rowYear)+"-"+zeroFiller(2,rowMonth)+"-"+zeroFiller(2,rowDay)+"' AND "+TRAFFIC_TABLE_ROW_TYPE+" = "+rowType, new String[]{});


			hCursor.moveToFirst();
			// moveToFirst on an empty result leaves the cursor after the last row, so this check
			// keeps the do-while from reading a row that is not there.
			if (!hCursor.isAfterLast()) {
				do {
					rowArray.add(hCursor.getInt(0));
					rowArray.add(hCursor.getInt(1));
				} while (hCursor.moveToNext());
			}

			hCursor.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return rowArray;
	}


	/**
	 * Sums all types for the current local date.
	 */
	public float getTrafficSumToday(){
		float sum = 0;

		Calendar c = Calendar.getInstance();		
		
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mYear = c.get(Calendar.YEAR);


		try {

			Cursor hCursor = db.rawQuery("SELECT "+
					"SUM("+TRAFFIC_TABLE_ROW_AMOUNT+")" +
					" FROM "+TRAFFIC_TABLE_NAME+
					" WHERE "+TRAFFIC_TABLE_ROW_DATE+" = '"+String.valueOf(mYear)+"-"+zeroFiller(2,mMonth)+"-"+zeroFiller(2,mDay)+"'", new String[]{});

			hCursor.moveToFirst();
			sum = hCursor.getFloat(0);

			hCursor.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return sum;
	}


	public float getTrafficSum(int iDaysMinus){
		float sum = 0;

		Calendar cBack = Calendar.getInstance();		
		// Calendar.add crosses month and year bounds; iDaysMinus 0 starts at today, 1 also takes
		// in yesterday. All types are summed, and no upper date bound is set.
		cBack.add( Calendar.DATE, ( iDaysMinus* -1) );
				
		int mBackDay = cBack.get(Calendar.DAY_OF_MONTH);
		int mBackMonth = cBack.get(Calendar.MONTH) + 1;
		int mBackYear = cBack.get(Calendar.YEAR);

		String sQuery = "SELECT SUM(" + TRAFFIC_TABLE_ROW_AMOUNT + ") ";
			sQuery +=" FROM "+TRAFFIC_TABLE_NAME;
			sQuery +=" WHERE "+TRAFFIC_TABLE_ROW_DATE+" >= '"+String.valueOf(mBackYear)+"-"+zeroFiller(2,mBackMonth)+"-"+zeroFiller(2,mBackDay)+"'";
			
		try {

			Cursor hCursor = db.rawQuery(sQuery, new String[]{});

			hCursor.moveToFirst();
			sum = hCursor.getFloat(0);

			hCursor.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return sum;
	}


	/**
	 * Returns megabyte totals for the given type for the month two back, last month and this
	 * month, in that order, each bounded by its first and last day inclusive.
	 */
	public float[] getTrafficSum3Months(int type) {
		        
		float month1 = 0;
		float month2 = 0;
		float month3 = 0;
				
		Calendar c;

		String queryDateFrom, queryDateTo;
		
		c = Calendar.getInstance();		
		// Setting day 1 after stepping back gives the first of that month whatever today's day is.
		c.add(Calendar.MONTH, -2);
		c.set(Calendar.DAY_OF_MONTH, 1);

		queryDateFrom = String.valueOf(c.get(Calendar.YEAR))+"-"+zeroFiller(2,(c.get(Calendar.MONTH)+1))+"-"+zeroFiller(2,c.get(Calendar.DAY_OF_MONTH));

		//ypologizo tin teleutaia hmeromania tou mina
		c = Calendar.getInstance();		
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// The first of last month, less one day, is the last day of the month two back, whether it
		// has 28, 29, 30 or 31 days.
		c.add(Calendar.DAY_OF_MONTH, -1);		
		queryDateTo = String.valueOf(c.get(Calendar.YEAR))+"-"+zeroFiller(2,(c.get(Calendar.MONTH)+1))+"-"+zeroFiller(2,c.get(Calendar.DAY_OF_MONTH));
		
	    String sQuery = "SELECT SUM(" + TRAFFIC_TABLE_ROW_AMOUNT + ") ";
			sQuery +="FROM "+TRAFFIC_TABLE_NAME;
			sQuery +=" WHERE "+TRAFFIC_TABLE_ROW_TYPE+" = "+type+ " AND " + TRAFFIC_TABLE_ROW_DATE + " >= '" + queryDateFrom + "' AND "+TRAFFIC_TABLE_ROW_DATE+" <= '" +queryDateTo+ "'";
			
		try {

			Cursor hCursor = db.rawQuery(sQuery, new String[]{});
			hCursor.moveToFirst();
			month1 = hCursor.getFloat(0)/BBM.MEGABYTE;

			hCursor.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		c = Calendar.getInstance();		
		// Day 1 is set before stepping back a month, so the step never starts from a day the
		// shorter target month lacks.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -1);
		queryDateFrom = String.valueOf(c.get(Calendar.YEAR))+"-"+zeroFiller(2,(c.get(Calendar.MONTH)+1))+"-"+zeroFiller(2,c.get(Calendar.DAY_OF_MONTH));

		//ypologizo tin teleutaia hmeromania tou mina
		c = Calendar.getInstance();		
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		queryDateTo = String.valueOf(c.get(Calendar.YEAR))+"-"+zeroFiller(2,(c.get(Calendar.MONTH)+1))+"-"+zeroFiller(2,c.get(Calendar.DAY_OF_MONTH));
		
		
		sQuery = "SELECT SUM(" + TRAFFIC_TABLE_ROW_AMOUNT + ") ";
		sQuery +="FROM "+TRAFFIC_TABLE_NAME;
		sQuery +=" WHERE "+TRAFFIC_TABLE_ROW_TYPE+" = "+type+ " AND " + TRAFFIC_TABLE_ROW_DATE + " >= '" + queryDateFrom + "' AND "+TRAFFIC_TABLE_ROW_DATE+" <= '" +queryDateTo+ "'";
				
		try {
			Cursor hCursor1 = db.rawQuery(sQuery, new String[]{});

			hCursor1.moveToFirst();
			month2 = hCursor1.getFloat(0)/BBM.MEGABYTE;

			hCursor1.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		c = Calendar.getInstance();		
		c.set(Calendar.DAY_OF_MONTH, 1);
		queryDateFrom = String.valueOf(c.get(Calendar.YEAR))+"-"+zeroFiller(2,(c.get(Calendar.MONTH)+1))+"-"+zeroFiller(2,c.get(Calendar.DAY_OF_MONTH));


		//ypologizo tin teleutaia hmeromania tou mina
		c = Calendar.getInstance();		
		c.set(Calendar.DAY_OF_MONTH, 1);
		// First of next month less one day closes the current month's window at its last day, so
		// days still ahead are included.
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);		
		queryDateTo = String.valueOf(c.get(Calendar.YEAR))+"-"+zeroFiller(2,(c.get(Calendar.MONTH)+1))+"-"+zeroFiller(2,c.get(Calendar.DAY_OF_MONTH));

		sQuery = "SELECT SUM(" + TRAFFIC_TABLE_ROW_AMOUNT + ") ";
		sQuery +="FROM "+TRAFFIC_TABLE_NAME;
		sQuery +=" WHERE "+TRAFFIC_TABLE_ROW_TYPE+" = "+type+ " AND " + TRAFFIC_TABLE_ROW_DATE + " >= '" + queryDateFrom + "' AND "+TRAFFIC_TABLE_ROW_DATE+" <= '" +queryDateTo+ "'";

		
		try {
			Cursor hCursor2 = db.rawQuery(sQuery, new String[]{});
			hCursor2.moveToFirst();
			month3 = hCursor2.getFloat(0)/BBM.MEGABYTE;

			hCursor2.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		
		
		// Oldest month comes first; a failed query leaves its slot at 0.
		float[] sum = {month1, month2, month3};

		return sum;
	}
	
}
