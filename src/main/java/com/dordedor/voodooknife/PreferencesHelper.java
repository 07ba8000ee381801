/*
 * Keeps four purchase flags (ads removed, two guns and the hook) in static fields and mirrors them
 * to a private SharedPreferences file named settings. loadSettings fills the fields from the file
 * and must run before the getters can be trusted; until then each getter returns the field default
 * false. savePurchase updates one field and its stored key together, and saveSettings writes all
 * four fields back; both commit synchronously.
 */
package com.dordedor.voodooknife;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	
	private static boolean disabledADS;
	private static boolean isBoughtGun1;
	private static boolean isBoughtGun2;
	private static boolean isBoughtHook;
	
	private final static String SETTINGS 				= "settings";
	private static final String TAG_DISABLED_ADS 		= "disabledADS";
	private static final String TAG_BUY_GUN_1 			= "gun1";
	private static final String TAG_BUY_GUN_2 			= "gun2";
	private static final String TAG_BUY_HOOK		 	= "hook";
	
	public static boolean isAdsDisabled() {
		return disabledADS;
	}
	
	public static boolean isBoughtGun1() {
		return isBoughtGun1;
	}
	
	public static boolean isBoughtGun2() {
		return isBoughtGun2;
	}
	
	public static boolean isBoughtHook() {
		return isBoughtHook;
	}
	
	public static enum Purchase{
		DISABLE_ADS,
		GUN_1,
		GUN_2,
		HOOK
	}
	
	/**
	 * Writes one flag to both the cache and the file so the getters and the stored value agree. A
	 * null type throws when it is switched on, before anything is committed.
	 */
	public static void savePurchase(Context context, Purchase type, boolean isPurchased) {
		
		SharedPreferences settings 					= context.getSharedPreferences(SETTINGS, 		Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor 			= settings.edit();

		switch (type) {
		case DISABLE_ADS:
			editor.putBoolean(TAG_DISABLED_ADS, isPurchased);
			disabledADS 			= isPurchased;
			break;
		case GUN_1:
			editor.putBoolean(TAG_BUY_GUN_1, isPurchased);
			isBoughtGun1 			= isPurchased;
			break;
		case GUN_2:
			editor.putBoolean(TAG_BUY_GUN_2, isPurchased);
			isBoughtGun2 			= isPurchased;
			break;
		case HOOK:
			editor.putBoolean(TAG_BUY_HOOK, isPurchased);
			isBoughtHook 			= isPurchased;
			break;
		default:
			break;
		}
		
		editor.commit();
	}
	
	public static void loadSettings(Context context){
		
		SharedPreferences settings 			= context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

		// An empty file means no flag was ever stored, so it is cleared and every flag is set to
		// false. These are the same values the branch below would read through its false defaults.
		if(settings.getAll().size() == 0){
			SharedPreferences.Editor editor 			= settings.edit();
			editor.clear();
			editor.commit();

            isBoughtGun1 			= false;
            isBoughtGun2 			= false;
            isBoughtHook 			= false;
			disabledADS 			= false;			
			
		}else{

			disabledADS 			= settings.getBoolean(TAG_DISABLED_ADS, false);
			isBoughtGun1 			= settings.getBoolean(TAG_BUY_GUN_1, false);
			isBoughtGun2 			= settings.getBoolean(TAG_BUY_GUN_2, false);
			isBoughtHook 			= settings.getBoolean(TAG_BUY_HOOK, false);
		}
	}
	
	/**
	 * Writes all four cached flags, overwriting the stored values with whatever is in memory.
	 */
	public static void saveSettings(Context context){
		
		SharedPreferences settings 					= context.getSharedPreferences(SETTINGS, 		Context.MODE_PRIVATE);		
		SharedPreferences.Editor editor 			= settings.edit();
		
		editor.putBoolean	(TAG_DISABLED_ADS, 		disabledADS);
		editor.putBoolean	(TAG_BUY_GUN_1, 		isBoughtGun1);
		editor.putBoolean	(TAG_BUY_GUN_2, 		isBoughtGun2);
		editor.putBoolean	(TAG_BUY_HOOK, 			isBoughtHook);
		
		editor.commit();
	}

}
