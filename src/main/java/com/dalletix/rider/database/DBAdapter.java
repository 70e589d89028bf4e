/*
 * Keeps a prebuilt SQLite file holding driver locations, language labels and recurrence schedules,
 * and answers the rider app's lookups against it. prepareDatabase must run before the other
 * methods, because they open the file at pathToSaveDBFile directly and expect its tables to exist.
 * The file is copied from the app assets when it is missing, and nothing here creates the schema.
 * Each query or insert opens its own read-write connection, does one job, and closes the
 * connection again. Errors in most methods are logged and reported through
 * Support.SendErrorLogToServer, and the method then returns whatever it had built so far.
 */
package com.dalletix.rider.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.loc_pojos.Pojo_Location_Data;
import com.dalletix.rider.loc_pojos.Pojo_Nearest_Drivers;
import com.dalletix.rider.model.LabelPojo;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends SQLiteOpenHelper, but every method opens the file by its full path rather than through
 * the helper's getWritableDatabase.
 */
public class DBAdapter extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "DalleTixRider.db";
	private static final int DATABASE_VERSION = 1;	
	private final Context mContext;
	/**
	 * Full path of the database file, set once in the constructor and shared by every method.
	 */
	private String pathToSaveDBFile = "";

	public DBAdapter(Context context, String dbPath) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		// For example, a dbPath of "dir" gives "dir/DalleTixRider.db". The caller must pass the
		// folder without a trailing slash.
		pathToSaveDBFile = (dbPath+"/"+DATABASE_NAME);
	}

	/*
	 * Prepare database
	 */
	public void prepareDatabase() throws IOException {
		// check database exists or not
		boolean dbExist = checkDataBase();
		// An existing file is kept, and only the version check below can replace it with a fresh
		// copy of the asset.
		if(dbExist) {
			Log.d(TAG, "Database exists.");
			// check version is new or not
			int dbVersion = getVersionId();
			// getVersionId returns DATABASE_VERSION, so this comparison is against the same
			// constant.
			if (1 != dbVersion) {
				Log.d(TAG, "Database version is higher than old.");
				deleteDb();
				try {
					copyDataBase();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					// Removes a partly written copy before rethrowing, so a later call sees no
					// file and tries the copy again.
					deleteDb();
					throw e;
				}
			}
		
		} else {
			try {
				//Copy Database From Asset to System Folder
				copyDataBase();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// Same cleanup as above: a half-copied file must not pass the exists check next
				// time.
				deleteDb();
				throw e;
			}
		}
	}

	/*
	 * Check the database exists or not
	 */
	private boolean checkDataBase() {
		boolean checkDB = false;
		String myPath = pathToSaveDBFile;
		try {
			File dbFile = new File(myPath);
			// Only the file's presence is checked. Its contents are not validated.
			checkDB = dbFile.exists();
		} catch (SQLiteException e) {
			Log.d(TAG, e.getMessage());
		}
		return checkDB;
	}

	/*
	 * Copies the database from the assets folder to the database path,
	 * from where it can be accessed and handled. This is done by
	 * transferring bytestream.
	 */
	private void copyDataBase() throws IOException {

		String outFileName = pathToSaveDBFile;
		OutputStream dbOutputStream = new FileOutputStream(outFileName);
		// The source is the bundled asset "sqlite/DalleTixRider.db", copied byte for byte into
		// pathToSaveDBFile.
		String inFileName = "sqlite/"+DATABASE_NAME;
		InputStream initdb = mContext.getAssets().open(inFileName);
		byte[] buffer = new byte[1024];
		int intLength;
		// read returns -1 at end of stream, which ends the loop.
		while ((intLength = initdb.read(buffer)) > 0) {
			dbOutputStream.write(buffer, 0, intLength);
		}
		initdb.close();
		dbOutputStream.flush();
		dbOutputStream.close();
		// Opening and closing the copy once confirms that SQLite can open it. CREATE_IF_NECESSARY
		// creates the file if it is not already there.
		SQLiteDatabase checkDb = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		checkDb.close();
	}

	/**
	 * Does nothing when the file is absent. The result of delete is not checked.
	 */
	public void deleteDb() {
		File dbFile = new File(pathToSaveDBFile);
		if (dbFile.exists()) {
			dbFile.delete();
			Log.d(TAG, "Database deleted."); 
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only logs, because the schema comes from the copied asset and not from SQL run here.
		Log.d(TAG, "onCreate");
	}
	
	private int getVersionId() {
		return DATABASE_VERSION;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}
	
	public void ClearTable(String Name) {
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		// Name is joined into the SQL text rather than bound as a parameter, so it must be a plain
		// table name. WHERE 1 matches every row.
		mydb.execSQL("DELETE FROM "+Name+" WHERE 1");
		mydb.close();
	}
	
	public void Insert_Location(Pojo_Location_Data objCusDet) {	
		String myPath = pathToSaveDBFile;
		// Flag 0 is SQLiteDatabase.OPEN_READWRITE, so the file must already exist.
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		try {
			// Deleting the driver's old row first keeps at most one location row per Driver_ID
			// through this path.
			mydb.execSQL("DELETE FROM User_Locations WHERE Driver_ID=?", new Object[]{String.valueOf(objCusDet.getDriver_id())});
			// Every value is stored as text through String.valueOf. Status is later matched
			// against the string 'true', and coordinates are parsed back with
			// Support.StringToDouble.
			mydb.execSQL("INSERT INTO User_Locations (Driver_ID, Device_ID, Vehicle, Latitude, Longitude, Date_Time, Status, Provider, Vehicle_Name, Driver_Name, Driver_Rating) VALUES (?,?,?,?,?,?,?,?,?,?,?);",
					new Object[]{
					   String.valueOf(objCusDet.getDriver_id()),
					   String.valueOf(objCusDet.getDevice_id()),
					   String.valueOf(objCusDet.getVehicle_class()),
					   String.valueOf(objCusDet.getLatitude()),
					   String.valueOf(objCusDet.getLongitude()),
					   String.valueOf(objCusDet.getDatetime()),
					   String.valueOf(objCusDet.getStatus()),
					   String.valueOf(objCusDet.getProvider()),
					   String.valueOf(objCusDet.getVehicle_class_description()),
					   String.valueOf(objCusDet.getDriver_name()),
					   String.valueOf(objCusDet.getDriver_rating())});
		} catch(Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter Insert_Location";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		// The connection is closed even if the insert failed, because the catch above does not
		// rethrow.
		mydb.close();
	}
	
	public ArrayList<Pojo_Nearest_Drivers> Access_Nearest(double latitude, double longitude, String VehicleCode) {
		
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		Cursor dbCursor = null;
		ArrayList<Pojo_Nearest_Drivers> Obj_List = new ArrayList<>();
		
		try {
			// Selects only drivers whose Status text is exactly 'true' and whose Vehicle matches
			// the requested class.
			dbCursor  = mydb.rawQuery("SELECT * FROM User_Locations WHERE Status = 'true' AND Vehicle = ?", new String[]{String.valueOf(VehicleCode)});
			if (dbCursor.moveToFirst()) {
				do {
					double d_latitude  =  Support.StringToDouble(dbCursor.getString(dbCursor.getColumnIndex("Latitude")));
					double d_longitude =  Support.StringToDouble(dbCursor.getString(dbCursor.getColumnIndex("Longitude")));
					String Date_Time = dbCursor.getString(dbCursor.getColumnIndex("Date_Time")); 
					
					// Rows with an empty Date_Time are skipped. A null value throws here, and the
					// catch ends the whole loop early, also skipping the sort.
					if (!Date_Time.isEmpty()) {
						
						//Call IsDriverAccessDiff function check any diff between user access and driver access
						if(Support.IsDriverAccessDiff(mContext, Date_Time)) {
							// FilterDistance appends the row to Obj_List only when it falls inside
							// the search radius.
							FilterDistance(d_latitude, d_longitude, latitude, longitude, dbCursor, Obj_List);
						}					
					}
				} while (dbCursor.moveToNext());
				
				if(Obj_List.size() > 1) {
			    	// Collections.sort is stable, so after the second sort the list is ordered by
			    	// rating, highest first, and drivers with equal ratings stay in ascending
			    	// distance order.
			    	Collections.sort(Obj_List, Pojo_Nearest_Drivers.SortByDistance);
			        Collections.sort(Obj_List, new Comparator<Pojo_Nearest_Drivers>() {
						@Override
						public int compare(Pojo_Nearest_Drivers e1, Pojo_Nearest_Drivers e2) {
							// The arguments are reversed (e2 against e1) to give descending order
							// by rating.
							return e2.getRating().compareTo(e1.getRating());
						}
					});		        
			        Log.e("Collections",""+Obj_List.toString());
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter Access_Nearest";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
			
		}finally {
			if (dbCursor != null) {
				dbCursor.close();
		    }
		}
		mydb.close();		
		return Obj_List;
	}
	
	//Access driver with other vehicle class
	public ArrayList<Pojo_Nearest_Drivers> Access_Nearest_With_Other_Vehicle_Class(double latitude, double longitude, String VehicleCode) {
		
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		Cursor dbCursor = null;
		ArrayList<Pojo_Nearest_Drivers> Obj_List = new ArrayList<>();
		
		try {
			// Mirrors Access_Nearest, but takes every available driver whose Vehicle differs from
			// VehicleCode. The filtering and the two-stage sort below match it.
			dbCursor  = mydb.rawQuery("SELECT * FROM User_Locations WHERE Status = 'true' AND Vehicle != ?", new String[]{String.valueOf(VehicleCode)});
			if (dbCursor.moveToFirst()) {
				do {
					double d_latitude  =  Support.StringToDouble(dbCursor.getString(dbCursor.getColumnIndex("Latitude")));
					double d_longitude =  Support.StringToDouble(dbCursor.getString(dbCursor.getColumnIndex("Longitude")));
					String Date_Time = dbCursor.getString(dbCursor.getColumnIndex("Date_Time")); 
					
					if (!Date_Time.isEmpty()) {
						
						//Call IsDriverAccessDiff function check any diff between user access and driver access
						if(Support.IsDriverAccessDiff(mContext, Date_Time)) {
							
							FilterDistance(d_latitude, d_longitude, latitude, longitude, dbCursor, Obj_List);
						}					
					}
				} while (dbCursor.moveToNext());
				
				if(Obj_List.size() > 1) {
			    	Collections.sort(Obj_List, Pojo_Nearest_Drivers.SortByDistance);
			        Collections.sort(Obj_List, new Comparator<Pojo_Nearest_Drivers>() {
						@Override
						public int compare(Pojo_Nearest_Drivers e1, Pojo_Nearest_Drivers e2) {
							return e2.getRating().compareTo(e1.getRating());
						}
					});		        
			        Log.e("Collections",""+Obj_List.toString());
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reports under the Access_Nearest method name, so server logs do not tell the two
			// lookups apart.
			String methodName = "android/rider/DBAdapter Access_Nearest";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}finally {
			if (dbCursor != null) {
				dbCursor.close();
		    }
		}
		mydb.close();
		
		return Obj_List;
	}
	
	/**
	 * Reads Driver_ID, Device_ID and Driver_Rating from the cursor's current row, so it must be
	 * called while the cursor sits on the row being tested.
	 */
	private void FilterDistance(double d_latitude, double d_longitude,
			double latitude, double longitude,
			Cursor dbCursor,
			ArrayList<Pojo_Nearest_Drivers> Obj_List) {
		
		//Check distance less than search limit or not
		float result = Support.GetDistance(d_latitude, d_longitude, latitude, longitude);
		// Treats the GetDistance result as meters. For example, 5000 gives 5 km, and 0.621 × 5 =
		// 3.105 miles.
		double Distance = 0.621 * (result/(float)1000);//change kilo meter to miles
		// The limit is read from preferences on every row. An unset or unparsable value goes
		// through Support.StringToDouble.
		double SearchLimit = Support.StringToDouble(Support.GetPref(mContext, "SearchDistanceLimit"));
		
        // The radius is widened by Vars.StepCount. For example, a limit of 3 and a StepCount of 2
        // accept any driver under 5 miles.
        if(Distance < (SearchLimit+Vars.StepCount)){
        	
        	//If distance is below the search limit then add it into the list
        	Pojo_Nearest_Drivers objPojo = new Pojo_Nearest_Drivers();
        	objPojo.setDriver_id(dbCursor.getString(dbCursor.getColumnIndex("Driver_ID")));
        	objPojo.setDevice_id(dbCursor.getString(dbCursor.getColumnIndex("Device_ID")));
        	objPojo.setRating(dbCursor.getString(dbCursor.getColumnIndex("Driver_Rating")));
        	objPojo.setDistance(Distance);			
        	Obj_List.add(objPojo);
        }
	}
		
	public ArrayList<Pojo_Location_Data> Access_Location() {
		
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		Cursor dbCursor = null;
		ArrayList<Pojo_Location_Data> Obj_List = new ArrayList<>();
		
		try {
			// Returns every stored row regardless of Status or vehicle class. Only rows with an
			// empty Date_Time are left out.
			dbCursor  =	mydb.rawQuery("SELECT * FROM User_Locations", null);
			if (dbCursor.moveToFirst()) {
				do {
					String Date_Time = dbCursor.getString(dbCursor.getColumnIndex("Date_Time")); 
					if (!Date_Time.isEmpty()) {
							Pojo_Location_Data objPojo = new Pojo_Location_Data();
							objPojo.setDriver_id(dbCursor.getString(dbCursor.getColumnIndex("Driver_ID")));
							objPojo.setVehicle_class(dbCursor.getString(dbCursor.getColumnIndex("Vehicle")));
							objPojo.setDevice_id(dbCursor.getString(dbCursor.getColumnIndex("Device_ID")));
							objPojo.setLongitude(dbCursor.getString(dbCursor.getColumnIndex("Longitude")));
							objPojo.setLatitude(dbCursor.getString(dbCursor.getColumnIndex("Latitude")));
							objPojo.setProvider(dbCursor.getString(dbCursor.getColumnIndex("Provider")));
							objPojo.setStatus(dbCursor.getString(dbCursor.getColumnIndex("Status")));
							objPojo.setDatetime(dbCursor.getString(dbCursor.getColumnIndex("Date_Time")));
							objPojo.setDriver_name(dbCursor.getString(dbCursor.getColumnIndex("Driver_Name")));
							objPojo.setVehicle_class_description(dbCursor.getString(dbCursor.getColumnIndex("Vehicle_Name")));
							objPojo.setDriver_rating(dbCursor.getString(dbCursor.getColumnIndex("Driver_Rating")));
							Obj_List.add(objPojo);
					}
				} while (dbCursor.moveToNext());					
			}
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter Access_Location";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}finally {
			if (dbCursor != null) {
				dbCursor.close();
		    }
		}
		mydb.close();
		return Obj_List;
	}

	public LatLng Access_Driver_Location(String Device_id) {
		
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		Cursor dbCursor = null;
		LatLng selectedPoint = null;
		double latitude = 0;
		double longitude = 0;
		
		try {
			// If several rows share the Device_ID, the loop overwrites the values each time, so
			// the last row read wins.
			dbCursor  =	mydb.rawQuery("SELECT * FROM User_Locations WHERE Device_ID = ?", new String[]{String.valueOf(Device_id)});
			if (dbCursor.moveToFirst()) {
				do {
					latitude = Support.StringToDouble(dbCursor.getString(dbCursor.getColumnIndex("Latitude")));
					longitude = Support.StringToDouble(dbCursor.getString(dbCursor.getColumnIndex("Longitude")));
				}while (dbCursor.moveToNext());
			}
		}catch (Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter Access_Driver_Location";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}finally {
			if (dbCursor != null) {
				dbCursor.close();
		    }
		}
		mydb.close();
		
		// A coordinate of exactly 0 counts as not found, so no rows, an unparsable value or a
		// position on the equator or prime meridian all return null.
		if(latitude!=0 && longitude!=0) {
			selectedPoint = new LatLng(latitude, longitude);
		}
		return selectedPoint;
	}	
	
	//Insert table for Language
	public void Insert_Language(LabelPojo objCusDet) {	
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		try {
			// Replacing by LabelName keeps at most one translation per label name through this
			// path, whatever the LanguageId.
			mydb.execSQL("DELETE FROM tbl_label WHERE LabelName=?", new Object[]{String.valueOf(objCusDet.LabelName)});
			mydb.execSQL("INSERT INTO tbl_label (LanguageLabelId, LanguageId, LabelName, LabelTranslation) VALUES (?,?,?,?);",
					new Object[]{
					   String.valueOf(objCusDet.LanguageLabelId),
					   String.valueOf(objCusDet.LanguageId),
					   String.valueOf(objCusDet.LabelName),
					   String.valueOf(objCusDet.LabelTranslation)});
		} catch(Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter Insert_Language";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		mydb.close();
	}

	//Get Single label
	public String GetLabel(String labelName) {
		// Stays empty when no row matches or the query fails, so callers get "" rather than null.
		String lable="";
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);			
		try {
			Cursor dbCursor  =	mydb.rawQuery("SELECT LabelTranslation FROM tbl_label WHERE LabelName = ?", new String[]{String.valueOf(labelName)});
			
			if (dbCursor.moveToFirst()) {
				do {
					// With several matches, the last row read wins.
					lable = dbCursor.getString(0);
				} while (dbCursor.moveToNext());					
			}
			// Not reached if the loop throws, so on error the cursor is left unclosed until
			// garbage collection.
			dbCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter GetLabel";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		mydb.close();
		return lable;	
	}

	//Check Empty or not in Language table
	public boolean IsLanguageTableEmpty(){
		// Defaults to true, so a failed count query also reports the table as empty.
		boolean bReturn = true;		
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);			
		try {
			Cursor mcursor = mydb.rawQuery("SELECT count(*) FROM tbl_label", null);
			mcursor.moveToFirst();
			if(mcursor.getInt(0)>0){
				bReturn = false;
			}
			mcursor.close();
		} catch (Exception e){
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter IsLanguageTableEmpty";			
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		mydb.close();
		return bReturn;
	}

	// Insert table Recurrence Schedule
	public void InsertRecurrenceSchedule(String recurrence_date, String data) {

		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		try {

			// Appends without removing earlier rows, so the same date can hold many schedules. The
			// details value is expected to be ScheduleRecurrence JSON.
			mydb.execSQL("INSERT INTO Recurrence_Schedule (recurrence_date, details) VALUES (?,?);",
					new Object[]{String.valueOf(recurrence_date), String.valueOf(data)});
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter /InsertRecurrenceSchedule";
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		mydb.close();
	}

	// Access Recurrence Schedule
	public ArrayList<ScheduleRecurrence> AccessRecurrenceSchedule(String recurrence_date) {

		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		Cursor dbCursor = null;
		ArrayList<ScheduleRecurrence> scheduleRecurrences = new ArrayList<>();

		try {
			// Matches recurrence_date as exact text, so the caller must use the same date format
			// as InsertRecurrenceSchedule.
			dbCursor = mydb.rawQuery("SELECT * FROM Recurrence_Schedule WHERE recurrence_date = ?", new String[]{String.valueOf(recurrence_date)});
			if (dbCursor.moveToFirst()) {
				do {

					String r_date = dbCursor.getString(dbCursor.getColumnIndex("recurrence_date"));
					String v_details = dbCursor.getString(dbCursor.getColumnIndex("details"));
					String v_id = dbCursor.getString(dbCursor.getColumnIndex("id"));

					Gson gson = new Gson();
					// Gson returns null for null JSON text. The next line would then throw, and
					// the catch stops reading further rows.
					ScheduleRecurrence scheduleRecurrence = gson.fromJson(v_details, new TypeToken<ScheduleRecurrence>(){}.getType());
					// The row's id and date replace any values parsed from the JSON, so the table
					// columns are authoritative.
					scheduleRecurrence.id = v_id;
					scheduleRecurrence.recurrence_date = r_date;

					scheduleRecurrences.add(scheduleRecurrence);

				} while (dbCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are reported under the Access_Driver_Location name.
			String methodName = "android/rider/DBAdapter Access_Driver_Location";
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}finally {
			if (dbCursor != null) {
				dbCursor.close();
		    }
		}
		mydb.close();

		return scheduleRecurrences;
	}

	// Access All Recurrence Schedule
	public ArrayList<ScheduleRecurrence> AccessAllRecurrenceSchedule() {

		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		Cursor dbCursor = null;
		ArrayList<ScheduleRecurrence> scheduleRecurrences = new ArrayList<>();

		try {
			// Same row-to-object mapping as AccessRecurrenceSchedule, without a date filter.
			dbCursor = mydb.rawQuery("SELECT * FROM Recurrence_Schedule", null);
			if (dbCursor.moveToFirst()) {
				do {

					String r_date = dbCursor.getString(dbCursor.getColumnIndex("recurrence_date"));
					String v_details = dbCursor.getString(dbCursor.getColumnIndex("details"));
					String v_id = dbCursor.getString(dbCursor.getColumnIndex("id"));

					Gson gson = new Gson();
					ScheduleRecurrence scheduleRecurrence = gson.fromJson(v_details, new TypeToken<ScheduleRecurrence>(){}.getType());
					scheduleRecurrence.id = v_id;
					scheduleRecurrence.recurrence_date = r_date;

					scheduleRecurrences.add(scheduleRecurrence);

				} while (dbCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "android/rider/DBAdapter Access_Driver_Location";
			Support.SendErrorLogToServer(mContext, methodName, e, Thread.currentThread().getStackTrace()[2].getLineNumber());
		}finally {
			if (dbCursor != null) {
				dbCursor.close();
		    }
		}
		mydb.close();
		// Prints the count to standard output on every call.
		System.out.println("scheduleRecurrences "+ scheduleRecurrences.size());

		return scheduleRecurrences;
	}

	/**
	 * Unlike the other methods, this has no catch, so SQL errors reach the caller and the
	 * connection is not closed on failure.
	 */
	public void RemoveRecurrenceSchedule(String id) {
		String myPath = pathToSaveDBFile;
		SQLiteDatabase mydb = SQLiteDatabase.openDatabase(myPath, null, 0);
		// Deletes by the id column, which AccessRecurrenceSchedule copies into
		// ScheduleRecurrence.id.
		mydb.execSQL("DELETE FROM Recurrence_Schedule WHERE id=?", new Object[]{String.valueOf(id)});
		mydb.close();
	}
}
