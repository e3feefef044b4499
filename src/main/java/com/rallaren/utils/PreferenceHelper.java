package com.rallaren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PreferenceHelper {
	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Sharedpref file name
	private static final String PREF_NAME = "electrician_waker";

	// All Shared Preferences Keys
	private static final String IS_PREFERENCE_CREATED = "iscreateIn";

	// Keys for the stored driver data
	public static final String KEY_DRIVERID = "driver_id";
	public static final String KEY_DRIVERNAME = "driver_name";
	public static final String KEY_DRIVERMOBILE = "driver_mobile_no";
	public static final String KEY_DRIVEREMAIL = "driver_email";
    public static final String KEY_DRIVERPICURL = "driver_picurl";
    public static final String KEY_LATITUDE = "driver_current_latitude";
    public static final String KEY_LONGITUDE = "driver_current_longitude";
    public static final String KEY_ADDRESS = "driver_current_address";
    public static final String KEY_ISLOGIN = "driver_isLogin";
    public static final String KEY_ISONLINE = "driver_isOnline";
	// Constructor

	public PreferenceHelper(Context context) {
		_context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	/***
	 * Create login session
	 * */
	public void createWakerInfo(String driver_id, String driver_name, String driver_mobile, String driver_picurl, String driver_email, String driver_islogin) {
		// Marking the profile as created
		editor.putBoolean(IS_PREFERENCE_CREATED, true);
        editor.putString(KEY_DRIVERID, driver_id);
        editor.putString(KEY_DRIVERNAME, driver_name);
        editor.putString(KEY_DRIVERMOBILE, driver_mobile);
        editor.putString(KEY_DRIVERPICURL, driver_picurl);
        editor.putString(KEY_DRIVEREMAIL, driver_email);
        editor.putString(KEY_ISLOGIN, driver_islogin);
		// commit changes
		editor.commit();
	}
	
	/**
	 * Store current location of the driver
	 * */
    public void putCurrentLocation(String latitude, String longitude, String address){
    	 editor.putString(KEY_LATITUDE, latitude);
    	 editor.putString(KEY_LONGITUDE, longitude);
    	 editor.putString(KEY_ADDRESS, address);
         // commit changes
         editor.commit();
    }
    
    /**
	 * Get Latitude
	 * */
    public String getDriverlatitude(){
    	return pref.getString(KEY_LATITUDE, null);
    }
    
    /**
	 * Get Longitude
	 * */
    public String getDriverlongitude(){
    	return pref.getString(KEY_LONGITUDE, null);
    }
    
    /**
	 * Get Address
	 * */
    public String getDriverAddress(){
    	return pref.getString(KEY_ADDRESS, null);
    }
    


	public void logoutSession() {
		// Resetting the session values in Shared preferences
        editor.putBoolean(IS_PREFERENCE_CREATED, false);
        editor.putString(KEY_DRIVERID, "0");
        editor.putString(KEY_DRIVERNAME, "");
        editor.putString(KEY_DRIVERMOBILE, "");
        editor.putString(KEY_DRIVERPICURL, "");
        editor.putString(KEY_DRIVEREMAIL, "");
        editor.putString(KEY_ISLOGIN, "0");
        editor.putString(KEY_ISONLINE, "0");
		// commit changes
		editor.commit();
	}

	/**
	 * Quick check whether the profile was created
	 */
	public boolean checkProfileCreated() {
		return isProfilecreated();
	}

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getDriverDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		// user driver id
        user.put(KEY_DRIVERID, pref.getString(KEY_DRIVERID, null));

		// user driver name
		user.put(KEY_DRIVERNAME, pref.getString(KEY_DRIVERNAME, null));

		// driver mobile number
		user.put(KEY_DRIVERMOBILE, pref.getString(KEY_DRIVERMOBILE, null));

        // driver pic url
        user.put(KEY_DRIVERPICURL, pref.getString(KEY_DRIVERPICURL, null));
        
		// driver email 
		user.put(KEY_DRIVEREMAIL, pref.getString(KEY_DRIVEREMAIL, null));
   
		// return user
		return user;
	}

	
	/**
	 * Get Driver id 
	 * */
	public String getDriverid() {
		return pref.getString(KEY_DRIVERID, null);
	}


	/**
	 * Get Driver name
	 * */
	public String getDrivername() {
		return pref.getString(KEY_DRIVERNAME, null);
	}

	/**
	 * Get Mobile Number
	 * */
	public String getDrivermobile() {
		return pref.getString(KEY_DRIVERMOBILE, null);
	}
	/**
	 * Get Email
	 * */
	public String getDriveremail() {
		return pref.getString(KEY_DRIVEREMAIL, null);
	}

    /**
     * Get Profile Pic
     * */
    public String getDriverpic() {
        return pref.getString(KEY_DRIVERPICURL, null);
    }
    
    
    /**
	 * Get Driver's is Login or not ?
	 **/
	public String getisLogin() {
		return pref.getString(KEY_ISLOGIN, "0");     
	}
	
	/**
	 * Set DriverOnline
	 **/
	public void putisOnline(String isOnline) {
		  editor.putString(KEY_ISONLINE, isOnline);
		  // commit changes
		  editor.commit();
	}
	
	/**
	 * Get DriverOnline
	 **/
	public String getisOnline() {
		return pref.getString(KEY_ISONLINE, "0");
	}
	
	public void clearAllData(){
		editor.clear();
		editor.commit();
	}

	/**
	 * Get whether the profile was created
	 * **/
	public boolean isProfilecreated() {
		return pref.getBoolean(IS_PREFERENCE_CREATED, false);
	}
	

}
