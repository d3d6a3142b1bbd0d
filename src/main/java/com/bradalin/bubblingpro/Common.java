/*
 * Keeps app settings as static getters and setters over the private SharedPreferences file
 * "AppInfo". initPreferences must run before any other method, since all of them use the static
 * preferences field. Each setter writes one key with commit, which saves synchronously and whose
 * success flag is ignored.
 */
package com.bradalin.bubblingpro;

import android.content.Context;
import android.content.SharedPreferences;

public class Common {
	static SharedPreferences preferences;
	public static void initPreferences(Context context)
	{
		preferences = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);	
	}

	/**
	 * Before any value is stored, reads return defaults: 0 for mode, noiseItem and the counters, 5
	 * for minutes, true for lite.
	 */
	public static int getMode()
	{
		return preferences.getInt("mode", 0);
	}
	
	public static int getNoiseItem()
	{
		return preferences.getInt("noiseItem", 0);
	}
	
	public static void setNoiseItem(int noiseItem)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("noiseItem",noiseItem);
		editor.commit();
	}
	
	public static void setMode(int mode)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("mode",mode);
		editor.commit();
	}
	
	public static int getMinutes()
	{
		return preferences.getInt("minutes", 5);
	}
	
	public static void setMinutes(int minutes)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("minutes",minutes);
		editor.commit();
	}
	
	public static boolean isLite() {
		boolean lite = preferences.getBoolean("lite",true);
		return lite;
	}

	public static void setLite(boolean lite)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("lite",lite);
		editor.commit();
	}
	
	public static int getListened() {
		return preferences.getInt("listened", 0);
	}
	
	public static void setListened(int listened) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("listened",listened);
		editor.commit();
	}
	
	public static int getPlayed() {
		return preferences.getInt("played", 0);
	}
	
	public static void setPlayed(int played) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("played",played);
		editor.commit();
	}
}
