/*
 * Holds app settings for the process as one instance created by init, some persisted in the
 * PRONO_PREFS shared preferences and others kept only in memory. The constructor loads the
 * favourite match ids, the device id and the token once. save writes the favourites back, while
 * setDeviceId and the registration-date methods commit immediately and throw when the commit
 * reports failure. Static helpers read and write boolean settings, and the new-version date goes
 * to the default shared preferences, a separate store from PRONO_PREFS.
 */
package com.qualaza.pronosoftconcours.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualaza.pronosoftconcours.util.DateHelper;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Preferences {
	
	public enum PronosticType {
		PRONOS_SPECU,
		PRONOS_BAGGIO
	}
	
	private static Preferences instance = null;
	/**
	 * Stored as one semicolon-separated string; for example, ids 12 and 7 become 12;7 or 7;12
	 * depending on set iteration order.
	 */
	private Set<Integer> favoritsParionsSportMatchUids;
	/**
	 * Kept in memory only; the setter keeps the caller's set object itself.
	 */
	private Set<Integer> registeredGridIds = new HashSet<Integer>();
	/**
	 * deviceId is set in the constructor, to -1 when none is stored; pmuDay lives only in memory
	 * and starts at 0.
	 */
	private int deviceId, pmuDay = 0;
	private String deviceToken;
	private String urlPushed;
	
	/**
	 * These force flags start false on every launch because they are never stored.
	 */
	private boolean forceShowLivescore = false;
	private boolean forceShowPSFavorites = false;
	private boolean forceShowPMUQuinte = false;
	private boolean forceShowPokerFreeRoll = false;
	
	private Context context;
	private PronosticType currentLotofootPronoType;
			
	private String message;
	
	
	private Preferences( Context context ) {
		this.context = context;		
		// The Lotofoot prono type also resets to PRONOS_SPECU with each new instance, since it is
		// not read from storage.
		this.currentLotofootPronoType = PronosticType.PRONOS_SPECU;
			
		SharedPreferences settings = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE );
		
		this.favoritsParionsSportMatchUids = new HashSet<Integer>();
		
		// An empty stored string splits into a single empty element, which the length check skips;
		// a non-numeric piece throws NumberFormatException out of the constructor and so out of
		// init.
		String[] uids = settings.getString( "com.qualaza.ps.favorites", "" ).split(";");
		for ( String uid : uids ) {
			if ( uid.length() > 0 ) {
				favoritsParionsSportMatchUids.add( Integer.parseInt(uid) );				
			}
		}

		this.deviceId = settings.getInt( "com.qualaza.deviceid", -1);
		this.deviceToken = settings.getString( "com.qualaza.devicetoken", "" );
	}

	/**
	 * renvoie la valeur du settings demandé.
	 * @param context
	 * @param setting
	 * @param defaultValue
	 * @return
	 */
	static public boolean getSetting(Context context, String setting, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE );
		return settings.getBoolean(setting, defaultValue);
	}
	
	/**
	 * sauvegarde le setting demandé.
	 * @param setting
	 * @param on
	 * @throws Exception
	 */
	static public void setSetting(Context context, String setting, boolean on) throws Exception {
		SharedPreferences settings = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(setting, on);
		// commit writes synchronously and reports failure, which is turned into an exception
		// instead of being lost.
		if ( !editor.commit() ) {
			throw new Exception("non sauvegardé");
		}
	}
	
	public int getPmuDay() {
		return pmuDay;
	}

	public void setPmuDay(int pmuDay) {
		this.pmuDay = pmuDay;
	}

	public PronosticType getCurrentLotofootPronoType() {
		return currentLotofootPronoType;
	}

	public void setCurrentLotofootPronoType(PronosticType currentPronoType) {
		this.currentLotofootPronoType = currentPronoType;
	}

	/**
	 * Returns null until init has run once.
	 */
	public static Preferences getInstance() {
		return instance;
	}
	
	public Set<Integer> getRegisteredGridIds() {
		return registeredGridIds;
	}

	public void setRegisteredGridIds(Set<Integer> registeredGridIds) {
		this.registeredGridIds = registeredGridIds;
	}

	
	public boolean hasDeviceToken() {
		return deviceToken != null && deviceToken.length() > 0;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	
	public String getUrlPushed() {
		return urlPushed;
	}

	public void setUrlPushed(String urlPushed) {
		this.urlPushed = urlPushed;
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static Preferences init(Context context) {
		if ( instance == null ) {
			instance = new Preferences( context );
		}
		return instance;
	}
	
	
	public int getDeviceId() {
		return deviceId;
	}

	public Date getRegistrationDate() {
		// With no stored value this gives the epoch, new Date(0), rather than null.
		long ms = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE ).getLong( "regdate", 0 );
		Date result = new Date( ms );
		return result;
	}
	
	
	public void setRegistrationDate() throws Exception {
		SharedPreferences	pref = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		Date date = new Date();
		editor.putLong("regdate", date.getTime());
		
		if ( !editor.commit() ) {
			throw new Exception("reg date non sauvegardée");
		}
	}
	
	public void unsetRegistrationDate() throws Exception {
		SharedPreferences	pref = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("regdate");

		if ( !editor.commit() ) {
			throw new Exception("reg date non reseté");
		}
	}

	public void setDeviceId(int id, String deviceToken) throws Exception {
		// The fields change before the write, so memory holds the new id and token even when the
		// commit fails and this throws.
		this.deviceId = id;
		this.deviceToken = deviceToken;

		SharedPreferences settings = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("com.qualaza.deviceid", id);
		editor.putString("com.qualaza.devicetoken", deviceToken);

		if ( !editor.commit() ) {
			throw new Exception("Id non sauvegardé");
		}
	}
	
	public boolean isForceShowLivescore() {
		return forceShowLivescore;
	}

	public void setForceShowLivescore(boolean forceShowLivescore) {
		this.forceShowLivescore = forceShowLivescore;
	}

	public boolean isForceShowPSFavorites() {
		return forceShowPSFavorites;
	}

	public void setForceShowPSFavorites(boolean forceShowPSFavorites) {
		this.forceShowPSFavorites = forceShowPSFavorites;
	}

	public boolean isForceShowPMUQuinte() {
		return forceShowPMUQuinte;
	}

	public void setForceShowPMUQuinte(boolean forceShowPMUQuinte) {
		this.forceShowPMUQuinte = forceShowPMUQuinte;
	}

	public boolean isForceShowPokerFreeRoll() {
		return forceShowPokerFreeRoll;
	}

	public void setForceShowPokerFreeRoll(boolean forceShowPokerFreeRoll) {
		this.forceShowPokerFreeRoll = forceShowPokerFreeRoll;
	}

	public void save() {
		SharedPreferences settings = context.getSharedPreferences( "PRONO_PREFS", Context.MODE_PRIVATE);
		StringBuilder buf = new StringBuilder();
		// i counts the ids already written so the separator goes only between them; an empty set
		// stores an empty string.
		int i = 0;
		for ( Integer uid : favoritsParionsSportMatchUids ) {
			if ( i > 0 ) {
				buf.append(";");	
			}
			i++;
			buf.append(Integer.toString( uid ));
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("com.qualaza.ps.favorites", buf.toString());
		editor.commit();
	}
	
	static public void setDateNewVersion(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor edit = settings.edit();
		
		Date date = new Date();
    	edit.putString( "dateVersion",  DateHelper.formatDateTime(date));
    	
    	// apply writes asynchronously and reports no failure.
    	edit.apply();
	}
	
	static public Date getDateNewVersion(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
		
		String date = settings.getString(  "dateVersion", "" );

    	// A missing value and an unparsable value both give null, so callers must handle null.
    	if ( date.equals( "" ) ) {
    		return null;
    	}

    	try {
			return DateHelper.parseDayTimeDate(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
