/*
 * Implements a Cordova plugin that answers two actions, "getData" and "servicesAvailable", by
 * wrapping each in a Runnable. The Runnable runs on Cordova's thread pool when the account,
 * contacts and phone-state permissions are all held. Otherwise it is parked in pending and run
 * from the permission-result callback. getData combines the first Google account name, the line-1
 * number, the contacts profile name and phone, the static activity value and a Google Play
 * availability flag into one JSON object. Any exception becomes an error callback carrying its
 * message.
 */
package com.dalmevia.plugin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData extends CordovaPlugin {
    
	private static final String TAG = "DeviceData";
    
    /**
     * Public and static, and not assigned anywhere in this class; getData reports whatever value
     * it holds at that moment.
     */
    public static String activity; 
    
    /**
     * Jobs waiting for a permission answer, keyed by the request code that was sent with the
     * request; each entry is removed when its answer arrives.
     */
    private final ConcurrentHashMap<Integer, Runnable> pending = new ConcurrentHashMap<Integer, Runnable>();

    /**
     * Pre-incremented before use, so the first request code is 1.
     */
    private int requests;

    /**
     * hasPermisssion needs every entry granted, and the same array is passed to the permission
     * request.
     */
    private  String [] permissions = {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
	  
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("getData")) {
            runWithPermissions(new Runnable() {
                @Override
                public void run() {
                    // org.json drops a key whose put value is null, so a missing account, number
                    // or profile field is absent from the result rather than set to null.
                    JSONObject deviceData = new JSONObject();
                    try {
                        deviceData.put("email", getEmailAccount());
                        deviceData.put("phone", getPhoneAccount());
                        // getProfileAccount returns [displayName, phone], so the profile is
                        // queried once for each of the two fields.
                        deviceData.put("displayName", getProfileAccount().get(0));
                        deviceData.put("profilePhone", getProfileAccount().get(1));
                        deviceData.put("activity", activity);
                        // Nested object of the form {"googlePlay": true|false}.
                        deviceData.put("services", servicesAvailable());
                        
                        callbackContext.success(deviceData);
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else if (action.equals("servicesAvailable")) {
            runWithPermissions(new Runnable() {
                @Override
                public void run() {
                    try {
                        callbackContext.success(servicesAvailable());
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else {
            // Unknown actions return false, which Cordova treats as an action the plugin does not
            // handle.
            return false;
        }
        // True whether the job started or is waiting for permission; the result always arrives
        // later through callbackContext.
        return true;
    }

    // Without the permissions, the action runs once the user has answered the request.
    private void runWithPermissions(Runnable job) {
        if (hasPermisssion()) {
            cordova.getThreadPool().execute(job);
        } else {
            // Example: the first call without permissions stores its job under 1 and requests with
            // code 1; a second call before the answer uses 2.
            pending.put(++requests, job);
            requestPermissions(requests);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs the stored job whatever grantResults holds, so the getters run whether or not the
        // user granted the permissions.
        cordova.getThreadPool().execute(pending.remove(requestCode));
    }

    public String getMainActivity() {
    	return this.cordova.getActivity().getClass().getSimpleName();
    }
    
    public String getEmailAccount() {
    	// Name of the first "com.google" account, or null when the device has none.
    	Account account = getAccount(AccountManager.get(this.cordova.getActivity()));
    	if (account == null) {
    		return null;
    	}
    	return account.name;
    }
    
    public String getPhoneAccount() throws Exception {
    	try {
    		TelephonyManager tMgr = (TelephonyManager)this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    		return tMgr.getLine1Number();
    	} catch (Exception e) {
    		// Wraps any failure, such as a SecurityException without READ_PHONE_STATE, in a
    		// checked Exception.
    		throw new Exception(e);
    	}
    }
    
    @SuppressLint("InlinedApi")
    public ArrayList<String> getProfileAccount() throws Exception {
    	String phone = null; String displayName = null;
    	
    	ArrayList<String> results = new ArrayList<String>();
    	
    	// Below API 14 the profile is not queried, and both result entries stay null.
    	int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
    	if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		try {
    			// Order matters: the reads below take _ID, DISPLAY_NAME and HAS_PHONE_NUMBER by
    			// column index 0, 1 and 2.
    			final String[] PROJECTION = new String[] {
        	    	    Profile._ID,
        	    	    Profile.DISPLAY_NAME,
        	    	    Profile.HAS_PHONE_NUMBER,
        	    	    Profile.PHOTO_ID,
        	    	};
    			
    			final ContentResolver resolver = this.cordova.getActivity().getContentResolver();
    	    	final Cursor profile = resolver.query(Profile.CONTENT_URI, PROJECTION, null, null, null);

    	    	String profileId = null;
    	    	// Defaults to "0", so the phone lookup runs only when the profile row explicitly
    	    	// reports "1".
    	    	String hasPhone = "0";
    	    	profile.moveToFirst();
    	        // Values are read only when the profile cursor holds exactly one row; zero or
    	        // several rows leave displayName and profileId null and hasPhone "0".
    	        if (profile.getCount() == 1 && profile.getPosition() == 0) { 
    	            profileId = profile.getString(0); 
    	            displayName = profile.getString(1);
    	            hasPhone = profile.getString(2);
    	        }
    	        profile.close();
    	        
    			if (profileId != null && hasPhone.equals("1")) {
    	            // The profile _ID names the contact whose phone data rows are read, so a non-numeric id
    	            // throws NumberFormatException, which is rethrown wrapped.
    	            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(profileId)), Contacts.Data.CONTENT_DIRECTORY);
    	            // Selects only that contact's phone-number data rows.
    	            Cursor phones = resolver.query(uri, null, Phone.MIMETYPE + " = ?", new String[] {Phone.CONTENT_ITEM_TYPE}, null);
    	            phones.moveToFirst();
    	            // As with the profile, a number is read only when exactly one phone row
    	            // exists; a profile with two numbers yields a null phone.
    	            if (phones.getCount() == 1 && phones.getPosition() == 0) { 
    	            	int index = phones.getColumnIndex(Phone.NUMBER);
    	            	phone = phones.getString(index);
    	            }
    	            phones.close();
    			}
    		} catch(Exception e) {
    			throw new Exception(e);
    		}
    	}

    	// Fixed positions: index 0 is the display name and index 1 the phone, and both entries are
    	// added even when null.
    	results.add(displayName);
    	results.add(phone);
    	
    	return results;
    }

    public JSONObject servicesAvailable() throws Exception {
    	JSONObject services = new JSONObject();
    	try {
    		services.put("googlePlay", playServicesAvailable());
    	} catch (Exception e) {
    		// Same wrapping as the other getters, so execute's catch reports the message.
    		throw new Exception(e);
    	}
    	return services;
    }

    private boolean playServicesAvailable() {
    	// Only ConnectionResult.SUCCESS counts; any other status, such as missing or outdated Play
    	// services, gives false.
    	return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.cordova.getActivity().getApplicationContext()) == ConnectionResult.SUCCESS;
    }
    
    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        // An empty array gives null rather than throwing.
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }
    
    /**
     * Check to see if we have required permissions
     */
    @Override
    public boolean hasPermisssion() {
        for(String p : permissions) {
            // Stops at the first missing permission.
            if(!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Requests the permissions this plugin needs.
     * 
     * @param requestCode
     *            The code to get request action with
     */
    @Override
    public void requestPermissions(int requestCode) {
        // The user's answer comes back in onRequestPermissionResult with this same code.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }
}
