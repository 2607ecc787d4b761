/*
 * Table name and column definition pieces for an SQLite gps_points table, kept as strings for
 * building schema statements.
 */
package com.obrivio.constants;

public class DBConstants {
	
	public class Tables{
		public static final String GPSPoints = "gps_points";
	}
	
	public class Columns{
		public static final String id = "_id";;
		public static final String idParams = "integer primary key autoincrement";
		public static final String message = "message";
		public static final String messageParams = "category text not null";
	}
}
