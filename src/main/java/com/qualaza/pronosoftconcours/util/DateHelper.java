/*
 * Converts the server's "yyyy-MM-dd HH:mm:ss" timestamp text into Date objects and French display
 * text: weekday and month names, short date forms and a remaining-time label. Most methods build a
 * new SimpleDateFormat on each call and parse the input. On a ParseException they print the stack
 * trace and return null or an empty string instead of throwing. It also stores and clears a
 * registration timestamp in the "PRONO_PREFS" shared preferences under the key "regdate". The
 * default time zone and locale apply unless a method sets them.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateHelper {

	
	/**
	 * Dates more than three days in the past (259200000 ms = 3 × 86400000) go through getDate; all
	 * other dates, future ones included, become a French weekday plus the time. Unparseable input
	 * returns "".
	 */
	public static String handleDate( String date ) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate = null;
		String finalDate = "";
		try {
			tempDate = format.parse( date );
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		
		if ( tempDate != null ) {
		
			// Calendar in the default zone, used only to read the weekday of the parsed date.
			Calendar now = new GregorianCalendar();
			now.setTime( tempDate );
			// on enleve 3 jours
			if ( System.currentTimeMillis() > ( tempDate.getTime() + 259200000 ) )
				finalDate = getDate( date );
			else {
				// Index 10 is the space before the hour and length-3 drops ":ss", so "… 18:30:00"
				// becomes " 18:30", then " 18h30". The leading space stays, which gives two spaces
				// after the weekday, as in "Lundi  18h30".
				finalDate = date.substring( 10, date.length()-3 ).replace(":", "h");
				
				
				switch( now.get( Calendar.DAY_OF_WEEK ) ) {
				
					case Calendar.SUNDAY: {
						finalDate = "Dimanche " +finalDate;
						break;
					}
					case Calendar.MONDAY: {
						finalDate = "Lundi " +finalDate;
						break;
					}
					case Calendar.TUESDAY: {
						finalDate = "Mardi " + finalDate;
						break;
					}
					case Calendar.WEDNESDAY: {
						finalDate = "Mercredi " + finalDate;
						break;
					}
					case Calendar.THURSDAY: {
						finalDate = "Jeudi " + finalDate;
						break;
					}
					case Calendar.FRIDAY: {
						finalDate = "Vendredi " + finalDate;
						break;
					}
					case Calendar.SATURDAY: {
						finalDate = "Samedi " + finalDate;
						break;
					}
				}
			}
		}
		return finalDate;
	}
	/**
	 * Same rules as handleDate, but the weekday prefix ends in "à" with no space. The kept leading
	 * space of the time separates them: "Lundi à 18h30".
	 */
	public static String handleDate2( String date ) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate = null;
		String finalDate = "";
		try {
			tempDate = format.parse( date );
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		
		if ( tempDate != null ) {
		
			Calendar now = new GregorianCalendar();
			now.setTime( tempDate );
			// on enleve 3 jours
			if ( System.currentTimeMillis() > ( tempDate.getTime() + 259200000 ) )
				finalDate = getDate( date );
			else {
				finalDate = date.substring( 10, date.length()-3 ).replace(":", "h");
				
				
				switch( now.get( Calendar.DAY_OF_WEEK ) ) {
				
					case Calendar.SUNDAY: {
						finalDate = "Dimanche à" +finalDate;
						break;
					}
					case Calendar.MONDAY: {
						finalDate = "Lundi à" +finalDate;
						break;
					}
					case Calendar.TUESDAY: {
						finalDate = "Mardi à" + finalDate;
						break;
					}
					case Calendar.WEDNESDAY: {
						finalDate = "Mercredi à" + finalDate;
						break;
					}
					case Calendar.THURSDAY: {
						finalDate = "Jeudi à" + finalDate;
						break;
					}
					case Calendar.FRIDAY: {
						finalDate = "Vendredi à" + finalDate;
						break;
					}
					case Calendar.SATURDAY: {
						finalDate = "Samedi à" + finalDate;
						break;
					}
				}
			}
		}
		return finalDate;
	}

	/**
	 * Formats epoch milliseconds with the caller's pattern in the default zone and locale; an
	 * invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
	 */
	public static String getDateFromMls(long milliSeconds, String format) {
		// Create a calendar object that will convert the date and time value in milliseconds to date.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());

	}

	/**
	 * Reformats to "dd/MM HH:mm", then turns ':' into 'h' and the one space into " à ", giving the
	 * form "dd/MM à HHhmm".
	 */
	public static String getDate( String date ) {
		

		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM HH:mm");
		String finalDate = null;
		try {
			finalDate = newFormat.format( oldFormat.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate.replace( ":", "h" ).replace( " ", " à " );
	}
	

	/**
	 * Returns null when parsing fails, so callers must check the result.
	 */
	public static Date getDateFromString( String date ) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate = null;
		
		try {
			tempDate = format.parse( date );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return tempDate;
		
	}

	/**
	 * Formats the current instant as Paris wall-clock text, then parses it back with the same
	 * Paris-zoned formatter. The result is the current instant with its milliseconds dropped, not
	 * shifted to another zone.
	 */
	public static Date getUTCDate() {
		SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmtDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
		String gmtTime = gmtDateFormat.format(new Date());
		
		Date date = null;
		try {
			date = gmtDateFormat.parse(gmtTime);
		} catch (ParseException e) {
			
			e.printStackTrace();
		}

        return date;
	}

	/**
	 * Takes a count of seconds. Zero gives "En cours" and negative values give "Terminé". Day and
	 * hour labels need strictly more than one unit, so 86400 gives "24 heures" and 3600 gives "60
	 * minutes".
	 */
	public static String getTimeRemaining( int time ) {
		
		String time_remaining = "";

		if(time==0) {
			time_remaining = "En cours";
		}else if(time<0) {
			time_remaining = "Terminé";

		}else if ( (time/86400.0) > 1.0 ) {
			// Integer division truncates: 90000 s is 1.04 days, which gives "1 jour", and 200000 s
			// gives "2 jours".
			time_remaining = ( time/86400 ) + " jour" + ( time/86400 > 1 ? "s" : "" );
		} else if ( (time/3600.0) > 1.0 ) {
			time_remaining = ( time/3600 ) + " heure" + ( time/3600 > 1 ? "s" : "" );
		} else {
			// Values under 60 give "0 minute", because 59/60 is 0 and the plural needs more than
			// 1.
			time_remaining = ( time/60 ) + " minute" + ( time/60 > 1 ? "s" : "" );
		}
		
		return time_remaining;
	}
	
	/**
	 * Parses "dd-MM-yy". SimpleDateFormat places two-digit years in a window from 80 years before
	 * to 20 years after the present. Returns null on failure.
	 */
	public static Date getDateinDate( String date ) {
		
		SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yy");
		Date finalDate = null;
		try {
			finalDate =  newFormat.parse( date );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate;
	}
	
	/**
	 * Full timestamp to "dd/MM/yy"; null when parsing fails.
	 */
	public static String getDateFormat( String date ) {
		
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yy");
		String finalDate = null;
		try {
			finalDate = newFormat.format( oldFormat.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate;
	}
	
	/**
	 * Same as getDateFormat but with dots as separators.
	 */
	public static String getDateWithPoint( String date ) {

		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newFormat = new SimpleDateFormat("dd.MM.yy");
		String finalDate = null;
		try {
			finalDate = newFormat.format( oldFormat.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return finalDate;
	}

	/**
	 * Expects "yyyy-MM". parse stops after the month, so a full timestamp also works. Parsing is
	 * lenient by default, so month 13 rolls over to January of the next year. Returns null on
	 * failure.
	 */
	public static String getMonth( String date ) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		Date tempDate = null;
		String finalDate = null;
		
		try {
			tempDate = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if ( tempDate != null ) {
			
			Calendar now = new GregorianCalendar();
			now.setTime(tempDate);

			switch( now.get( Calendar.MONTH ) ) {
			
				case Calendar.JANUARY: {
					finalDate = "Janvier";
					break;
				}
				case Calendar.FEBRUARY: {
					finalDate = "Février";
					break;
				}
				case Calendar.MARCH: {
					finalDate = "Mars";
					break;
				}
				case Calendar.APRIL: {
					finalDate = "Avril";
					break;
				}
				case Calendar.MAY: {
					finalDate = "Mai";
					break;
				}
				case Calendar.JUNE: {
					finalDate = "Juin";
					break;
				}
				case Calendar.JULY: {
					finalDate = "Juillet";
					break;
				}
				case Calendar.AUGUST: {
					finalDate = "Août";
					break;
				}
				case Calendar.SEPTEMBER: {
					finalDate = "Septembre";
					break;
				}
				case Calendar.OCTOBER: {
					finalDate = "Octobre";
					break;
				}
				case Calendar.NOVEMBER: {
					finalDate = "Novembre";
					break;
				}
				case Calendar.DECEMBER: {
					finalDate = "Décembre";
					break;
				}
			}
		}

		return finalDate;
	}

	/**
	 * Same month names as getMonth, but a full timestamp is required; "yyyy-MM" alone fails and
	 * gives null.
	 */
	public static String getMonth2( String date ) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate = null;
		String finalDate = null;

		try {
			tempDate = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if ( tempDate != null ) {

			Calendar now = new GregorianCalendar();
			now.setTime(tempDate);

			switch( now.get( Calendar.MONTH ) ) {

				case Calendar.JANUARY: {
					finalDate = "Janvier";
					break;
				}
				case Calendar.FEBRUARY: {
					finalDate = "Février";
					break;
				}
				case Calendar.MARCH: {
					finalDate = "Mars";
					break;
				}
				case Calendar.APRIL: {
					finalDate = "Avril";
					break;
				}
				case Calendar.MAY: {
					finalDate = "Mai";
					break;
				}
				case Calendar.JUNE: {
					finalDate = "Juin";
					break;
				}
				case Calendar.JULY: {
					finalDate = "Juillet";
					break;
				}
				case Calendar.AUGUST: {
					finalDate = "Août";
					break;
				}
				case Calendar.SEPTEMBER: {
					finalDate = "Septembre";
					break;
				}
				case Calendar.OCTOBER: {
					finalDate = "Octobre";
					break;
				}
				case Calendar.NOVEMBER: {
					finalDate = "Novembre";
					break;
				}
				case Calendar.DECEMBER: {
					finalDate = "Décembre";
					break;
				}
			}
		}

		return finalDate;
	}
	
	/**
	 * Parses "yyyy-MM" and prints only the year, so leniency can change it: month 13 gives the
	 * following year.
	 */
	public static String getYear( String date ) { 
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy");
		String finalDate = null;
		try {
			finalDate = newFormat.format( format.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate;
	}

	/**
	 * Weekday name only; returns "" on parse failure, while getDayNumber returns null.
	 */
	public static String getDayString( String date ) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate = null;
		String finalDate = "";
		try {
			tempDate = format.parse( date );
		} catch (ParseException e) {

			e.printStackTrace();
		}

		if ( tempDate != null ) {

			Calendar now = new GregorianCalendar();
			now.setTime( tempDate );

			switch( now.get( Calendar.DAY_OF_WEEK ) ) {

				case Calendar.SUNDAY: {
					finalDate = "Dimanche";
					break;
				}
				case Calendar.MONDAY: {
					finalDate = "Lundi";
					break;
				}
				case Calendar.TUESDAY: {
					finalDate = "Mardi";
					break;
				}
				case Calendar.WEDNESDAY: {
					finalDate = "Mercredi";
					break;
				}
				case Calendar.THURSDAY: {
					finalDate = "Jeudi";
					break;
				}
				case Calendar.FRIDAY: {
					finalDate = "Vendredi";
					break;
				}
				case Calendar.SATURDAY: {
					finalDate = "Samedi";
					break;
				}
			}

		}
		return finalDate;
	}

	
	/**
	 * Two-digit, zero-padded day of month ("05") taken from a full timestamp.
	 */
	public static String getDayNumber( String date ) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newFormat = new SimpleDateFormat("dd");
		String finalDate = null;
		try {
			finalDate = newFormat.format( format.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate;
	}

	/**
	 * Same output as getDayNumber, from "dd-MM-yy" input.
	 */
	public static String getDayNumber2( String date ) {

		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy");
		SimpleDateFormat newFormat = new SimpleDateFormat("dd");
		String finalDate = null;
		try {
			finalDate = newFormat.format( format.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return finalDate;
	}

	/**
	 * Keeps the colon ("18:30"), unlike the 'h' form built by handleDate.
	 */
	public static String getHour( String date ) {
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newFormat = new SimpleDateFormat("HH:mm");
		String finalDate = null;
		try {
			finalDate = newFormat.format( format.parse( date ) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return finalDate;
	}
	
	/**
	 * Today's date in the default zone as "yyyy-MM-dd", also written to the debug log.
	 */
	public static String getNow(){
		Calendar c = Calendar.getInstance();
	      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	      String formattedDate = df.format(c.getTime());
		Log.d("DATEDATE",""+formattedDate);

		return formattedDate;
	}

	public static Date getRegistrationDate(Context context) {
		SharedPreferences pref = context.getSharedPreferences("PRONO_PREFS", Context.MODE_PRIVATE);
		// A missing key defaults to 0, so this returns the epoch Date and never null; a stored 0
		// and "never set" look the same.
		long lDate = pref.getLong("regdate",0);
		Date result = new Date(lDate);

		return result;
	}

	public static void setRegistrationDate(Context context) throws Exception {
		SharedPreferences pref = context.getSharedPreferences("PRONO_PREFS", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		Date date = new Date();

		editor.putLong("regdate", date.getTime());
		// commit writes synchronously and returns false on failure, which becomes a checked
		// Exception.
		if(!editor.commit())
			throw new Exception("reg date non sauvegardée");
	}
	public static void unsetRegistrationDate(Context context) throws Exception {
		SharedPreferences pref = context.getSharedPreferences("PRONO_PREFS", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		editor.remove("regdate");
		// Removing an absent key still commits successfully.
		if(!editor.commit())
			throw new Exception("reg date non resetée");
	}

	/**
	 * Locale.FRANCE with the default time zone; output uses the pattern that parseDayTimeDate
	 * reads back.
	 */
	public static String formatDateTime(Date date) {
		DateFormat dateFormatDayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);

		return dateFormatDayTime.format(date);
	}
	/**
	 * Unlike the other parsers here, this passes ParseException to the caller instead of returning
	 * null.
	 */
	public static Date parseDayTimeDate(String content) throws ParseException {
		DateFormat dateFormatDayTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);

		return dateFormatDayTime.parse(content);
	}

}
