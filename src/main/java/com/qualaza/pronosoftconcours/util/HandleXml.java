/*
 * Builds an XML list of the games of one contest type that have no saved local file yet, and reads
 * those saved files from the app's private storage. createXML picks the list that matches the
 * contest key and calls getFileXml for each game. It writes a <game> element only when getFileXml
 * returns null. The keys are "lf7" and "lf15" for lfGames, "pmu" for pmuGames, and the four "sco"
 * keys for scoreGames. getFileXml opens "<concoursType>_<gameKey>.xml" and returns its text, or
 * null when the file is missing or can't be read.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;
import android.util.Log;

import com.qualaza.pronosoftconcours.objects.LFGame;
import com.qualaza.pronosoftconcours.objects.PMUGame;
import com.qualaza.pronosoftconcours.objects.ScoreGames;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HandleXml {

    /**
     * Only the list chosen by concoursType is read, so the other two may be null. An unmatched key
     * gives "<games></games>". Example: key "lf7", games "a" and "b", with only "lf7_b.xml"
     * stored, gives
     * "<games><game><concours_key>lf7</concours_key><game_key>a</game_key></game></games>".
     */
    static public String createXML(String concoursType, ArrayList<LFGame> lfGames, ArrayList<PMUGame> pmuGames, Context context, ArrayList<ScoreGames> scoreGames) {

        String xmlString = "<games>";
        if (concoursType.equals("lf7") || concoursType.equals("lf15")) {
            for (int i = 0; i < lfGames.size(); i++) {

                // A null result means no stored file or a read error, so such games are listed. A
                // stored but empty file returns "" rather than null, so that game is left out.
                if (HandleXml.getFileXml(lfGames.get(i).getKey(), concoursType, context) == null) {
                    xmlString += "<game>";
                    xmlString += "<concours_key>";
                    xmlString += concoursType;
                    xmlString += "</concours_key>";
                    xmlString += "<game_key>";
                    xmlString += lfGames.get(i).getKey();
                    xmlString += "</game_key>";
                    xmlString += "</game>";
                }

            }
        } else if (concoursType.equals("pmu")) {
            for (int i = 0; i < pmuGames.size(); i++) {

                if (HandleXml.getFileXml(pmuGames.get(i).getKey(), concoursType, context) == null) {
                    xmlString += "<game>";
                    xmlString += "<concours_key>";
                    xmlString += concoursType;
                    xmlString += "</concours_key>";
                    xmlString += "<game_key>";
                    xmlString += pmuGames.get(i).getKey();
                    xmlString += "</game_key>";
                    xmlString += "</game>";

                }

            }
        } else if (concoursType.equals("scol1") || concoursType.equals("scoldc") || concoursType.equals("scoeuro") || concoursType.equals("scocdm")) {

            for (int i = 0; i < scoreGames.size(); i++) {

                if (HandleXml.getFileXml(scoreGames.get(i).getKey(), concoursType, context) == null) {
                    Log.d("KEYKEY", scoreGames.get(i).getKey() + "");
                    xmlString += "<game>";
                    xmlString += "<concours_key>";
                    xmlString += concoursType;
                    xmlString += "</concours_key>";
                    xmlString += "<game_key>";
                    xmlString += scoreGames.get(i).getKey();
                    xmlString += "</game_key>";
                    xmlString += "</game>";
                }

            }
        }


        xmlString += "</games>";

        return xmlString;
    }


    /**
     * The file name is resolved inside the app's private files directory. The two null returns
     * below are what createXML reads as "not stored yet".
     */
    public static String getFileXml(String gameKey, String concoursType, Context context) {

        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(concoursType + "_" + gameKey + ".xml");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";


                // readLine strips line terminators, so the lines are joined with nothing between
                // them: "<a>\n<b>" comes back as "<a><b>".
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();

            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
            return null;
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            return null;
        }

        return ret;

    }


}
