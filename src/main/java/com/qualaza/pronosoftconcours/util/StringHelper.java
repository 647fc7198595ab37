/*
 * Formatting and validation helpers: French-style amounts and rank suffixes, labels for contest
 * and sport keys, shortening a match line to fit a reference width, and checks on email and
 * password format. getConcoursKey, getConcoursTitles and getConcoursIndex run in parallel.
 * Position i in the key list matches position i in the title list, and getConcoursIndex returns
 * that position for a key. getGains depends on addVirgule to normalise the decimal part before it
 * groups thousands. All methods are static.
 */
package com.qualaza.pronosoftconcours.util;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringHelper
{
    public static final String HEX_DIGITS = "0123456789ABCDEF";


    /**
     * Replaces the two-character sequence that é becomes when its UTF-8 bytes are read as Latin-1.
     * Other accented characters pass through unchanged.
     */
    public static String decodeUTF8String(String src)
    {

        if(src. contains("Ã©")){
            src = src.replace("Ã©", "é");
        }
        if(src. contains("Ã©")){
            src = src.replace("Ã©", "é");
        }
        return src;

    }

    /**
     * Returns only the French ordinal suffix, not the number: "1" gives "er" and "3" gives "ème".
     * "" is returned unchanged, and non-numeric text throws NumberFormatException.
     */
    public static String handlePosition(String ranking){

        if(!ranking.equals("")){
            if(Integer.parseInt(ranking) == 1){
                ranking ="er";
            }else{
                ranking ="ème";
            }
        }

        return ranking;

    }

    /**
     * Inserts a single space before the last three characters: "12345" becomes "12 345". Only one
     * space is added, so "1234567" becomes "1234 567".
     */
    public static String addSpace(String ranking){

        if(ranking.length()>3) {

            ranking = ranking.substring(0, ranking.length() - 3) + " " + ranking.substring(ranking.length() - 3, ranking.length());
        }
        return ranking;

    }

    /**
     * Example "12.5": addVirgule gives "12,50", the decimals ",50" are split off, "12" needs no
     * grouping, and the result is "12,50". Example "100": addVirgule gives "100,00", and the
     * trailing ",00" is dropped to give "100". At most two spaces are inserted, so "1234567890"
     * becomes "1234 567 890".
     */
    public static String getGains(String winnings){

        String groupedWinnings;
        String virgule="";
        winnings = addVirgule(winnings) ;
        if(winnings.contains(",")){

             virgule = winnings.substring(winnings.indexOf(","));
            winnings = winnings.substring(0,winnings.indexOf(","));

        }

        if(winnings.length()>6){
            groupedWinnings = winnings.substring(0,winnings.length()-6) +" " + winnings.substring(winnings.length()-6,winnings.length()-3)+" " +winnings.substring(winnings.length()-3,winnings.length());
        }else if (winnings.length()>3){

            groupedWinnings = winnings.substring(0,winnings.length()-3) +" " +winnings.substring(winnings.length()-3,winnings.length());

        }else{

            groupedWinnings = winnings;
        }

        String ret =groupedWinnings+ virgule;


        // Whole amounts are shown without decimals.
        if( ret.substring(ret.length()-3,ret.length()).equals(",00")) {

            ret = ret.substring(0, ret.length() - 3);

        }

        return ret;

    }



    public static String replaceVirgule(String winnings){

        String ret = winnings.replace(".",",");

        return ret ;

    }

    /**
     * Turns a dot into a comma and fixes the decimals at two. "2.5" becomes "2,50", "2.567"
     * becomes "2,56" and "7" becomes "7,00". When more than three characters come before the
     * comma, the decimals are dropped entirely: "1234.56" becomes "1234". The length-2 branch and
     * the final else both append ",00".
     */
    public static String addVirgule(String winnings){
        String ret;
        ret = winnings.replace(".", ",");
        if(ret.contains(",")){
            int i =ret.indexOf(",");

            if(i>3){

                ret=ret.substring(0,i);

            }else if(ret.length()-i-1 ==1) {

                ret += "0";

            }else if(ret.length()-i-1 >2){

                ret = ret.substring(0,i+3);

            }
        }else if(ret.length() ==2){

            ret += ",00";

        }else{
            ret += ",00";
        }
        return ret;

    }

    /**
     * Throws StringIndexOutOfBoundsException on an empty string. toUpperCase uses the default
     * locale.
     */
    public static String upperCaseFirstLetter(String string){

        String newString;
        newString = string.substring(0,1).toUpperCase();
        newString += string.substring(1);
        return newString;
    }

    /**
     * An unknown key gives "".
     */
    public static String getSport(String key){

        String sport = "";

        if(key.equals("foot")){
            sport = "Football";
        }else if(key.equals("rugby")){
            sport = "Rugby";
        }else if(key.equals("tennis")){
            sport = "Tennis";
        }else if(key.equals("basket")){
            sport = "Basketball";
        }else if(key.equals("foot_us")){
            sport = "Football US";
        }else if(key.equals("hockey")){
            sport = "Hockey/Glace";
        }else if(key.equals("hand")){
            sport = "Handball";
        }else if(key.equals("volley")){
            sport = "Volley";
        }

        return sport;

    }

    /**
     * An unknown key gives "". "scocdm" and "scocopa" have labels here but no entry in
     * getConcoursKey.
     */
    public static String getConcours(String key){
        String title ="";
        if(key.equals("lf7")){
            title = "Loto Foot 7";
        }else if(key.equals("lf15")){
            title = "Loto Foot 15";
        }else if(key.equals("pmu")){
            title = "Quinté +";
        }else if(key.equals("scol1")){
            title = "Ligue 1";
        }else if(key.equals("scocdm")){
            title = "Mondial 2018";
        }else if(key.equals("scoldc")){
            title = "L.Champions";
        }else if(key.equals("scoeuro")){
            title = "Euro 2020";
        }else if(key.equals("all")){
            title = "tous les concours";
        }else if(key.equals("parions")){
            title = "Parions sport";
        }else if(key.equals("challenge")){
            title = "Challenge";
        }else if(key.equals("scocopa")){
            title = "Copa America";
        }

        return title;
    }
    public static String getConcoursShort(String key){
        String title ="";
        if(key.equals("lf7")){
            title = "LF 7";
        }else if(key.equals("lf15")){
            title = "LF 15";
        }else if(key.equals("pmu")){
            title = "Quinté +";
        }else if(key.equals("scol1")){
            title = "Ligue 1";
        }else if(key.equals("scocdm")){
            title = "Mondial 2018";
        }else if(key.equals("scoldc")){
            title = "L.Champions";
        }else if(key.equals("scoeuro")){
            title = "Euro 2020";
        }else if(key.equals("all")){
            title = "Tous";
        }else if(key.equals("parions")){
            title = "ParionsSport";
        }else if(key.equals("challenge")){
            title = "Challenge";
        }else if(key.equals("scocopa")){
            title = "Copa America";
        }

        return title;
    }

    /**
     * The order must stay aligned with getConcoursKey and with the indexes returned by
     * getConcoursIndex.
     */
    public static List<String> getConcoursTitles(){

        List<String> concoursTitles = new ArrayList<>();
        concoursTitles.add("Tous");
        concoursTitles.add("Loto Foot 7");
        concoursTitles.add("Loto Foot 15");
        concoursTitles.add("ParionsSport 1N2");
        concoursTitles.add("Challenge");
        concoursTitles.add("Ligue 1");
        concoursTitles.add("Euro 2020");
        concoursTitles.add("L. Champions");
        concoursTitles.add("PMU Quinté+");
        return concoursTitles;
    }
    public static List<String> getConcoursKey(){

        List<String> concoursTitles = new ArrayList<>();
        concoursTitles.add("all");
        concoursTitles.add("lf7");
        concoursTitles.add("lf15");
        concoursTitles.add("parions");
        concoursTitles.add("challenge");
        concoursTitles.add("scol1");
        concoursTitles.add("scoeuro");
        concoursTitles.add("scoldc");
        concoursTitles.add("pmu");
        return concoursTitles;
    }

    /**
     * An unknown key, including "scocdm" and "scocopa", returns 0, the same as "all".
     */
    public static int getConcoursIndex(String concoursKey){

        if(concoursKey.equals("pmu")){
            return 8;
        }else if(concoursKey.equals("lf7")){
            return 1;
        }else if(concoursKey.equals("lf15")){
            return 2;
        }else if(concoursKey.equals("scol1")){
            return 5;
        }else if(concoursKey.equals("scoeuro")){
            return 6;
        }else if(concoursKey.equals("scoldc")){
            return 7;
        }else if(concoursKey.equals("all")){
            return 0;
        }else if(concoursKey.equals("parions")){
            return 3;
        }else if(concoursKey.equals("challenge")){
            return 4;
        }

        return 0;

    }
    /**
     * Measures "home score away" against the width of stringSize2, both at text size 64 with the
     * same paint. If the line is too wide, every space is removed. Then one character at a time is
     * cut from the longer team name, or from the away name when the two are equal length, until
     * the line fits. Once shortening has started, the returned text has no spaces.
     */
    public static String handleSizeTeamLF(String teamHome ,String teamAway, String score,  String stringSize2){

        String finalString = teamHome+" "+score+" "+ teamAway;
        Paint mPaint = new Paint();

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5.0F);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextSize(64);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        float stringSize = mPaint.measureText(finalString, 0, finalString.length());
        float size = mPaint.measureText(stringSize2, 0, stringSize2.length());


        if(stringSize>size){
            finalString = finalString.replace(" ", "");
            teamHome = teamHome.replace(" ", "");
            teamAway = teamAway.replace(" ", "");
            score = score.replace(" ", "");
            stringSize = mPaint.measureText(finalString, 0, finalString.length());

        }

        while(stringSize>size){

            // After the replacement neither name contains "Manchester", so this branch runs at
            // most once.
            if(teamHome.contains("Manchester") && teamAway.contains("Manchester")){
                teamHome = teamHome.replace("ester",".");
                teamAway = teamAway.replace("ester",".");
            }else if(teamHome.length()>teamAway.length() && teamHome.length()>1){
                teamHome = teamHome.substring(0,teamHome.length()-1);

            }else if(teamAway.length()>1){

                teamAway = teamAway.substring(0,teamAway.length()-1);

            }else {
                // Reached when neither name can shrink further, so the returned line may still be
                // wider than the reference.
                break;
            }
            finalString = teamHome+score+teamAway;
            stringSize = mPaint.measureText(finalString, 0, finalString.length());

        }


        return finalString;

    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Needs a length from 6 to 30 inclusive plus at least one ASCII lowercase letter, one ASCII
     * uppercase letter and one digit. "abcDE1" passes and "abcdef1" fails.
     */
    public static boolean isMdpValid(String mdp){

        Boolean isCorrect =false;

        if(mdp.length()>=6 && mdp.length()<=30){
            String regexLower = ".*[a-z]+.*";
            String regexUpper = ".*[A-Z]+.*";
            String regexNumber = ".*[0-9]+.*";

            isCorrect = mdp.matches(regexLower) && mdp.matches(regexUpper) && mdp.matches(regexNumber);

        }

       return isCorrect;
    }

}
