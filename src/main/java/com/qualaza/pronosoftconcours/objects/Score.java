/*
 * Holds one match between a home and an away team, with an id, result scores kept as strings, a
 * remaining_time count and, for each side, a list of prono strings. Each constructor leaves some
 * fields unset. The six-argument one never sets date or the two prono lists. The no-argument one
 * sets nothing, so strings and lists stay null and remaining_time stays 0 until the setters run.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;

public class Score {
     private String team_home;
     private String team_away;
     private String date;
     /**
      * Null until setScoreHomePronos is called; the setter stores the caller's list reference and
      * the getter returns that same list, so a change made through one reference shows through the
      * other.
      */
     private ArrayList<String> ScoreHomePronos;
     private ArrayList<String> ScoreAwayPronos;
     private String id;

     /**
      * The result scores are strings, not numbers, so callers compare or parse them themselves;
      * neither constructor checks their format.
      */
     private String scoreHomeResult;
     private String scoreAwayResult;
     private int remaining_time;

     public Score(String team_home, String team_away,
                  String id,
                  String scoreHomeResult, String scoreAwayResult, int remaining_time){
          this.team_home = team_home;
          this.team_away = team_away;
          this.id = id;
          this.scoreHomeResult = scoreHomeResult;
          this.scoreAwayResult = scoreAwayResult;
          this.remaining_time = remaining_time;

     }
     public Score(){

     }

     public String getDate() {
          return date;
     }

     public void setDate(String date) {
          this.date = date;
     }

     public String getTeam_home() {
          return team_home;
     }

     public void setTeam_home(String team_home) {
          this.team_home = team_home;
     }

     public String getTeam_away() {
          return team_away;
     }

     public void setTeam_away(String team_away) {
          this.team_away = team_away;
     }

     public ArrayList<String> getScoreHomePronos() {
          return ScoreHomePronos;
     }

     public void setScoreHomePronos(ArrayList<String> scoreHomePronos) {
          ScoreHomePronos = scoreHomePronos;
     }

     public ArrayList<String> getScoreAwayPronos() {
          return ScoreAwayPronos;
     }

     public void setScoreAwayPronos(ArrayList<String> scoreAwayPronos) {
          ScoreAwayPronos = scoreAwayPronos;
     }

     public String getId() {
          return id;
     }

     public void setId(String id) {
          this.id = id;
     }

     public String getScoreHomeResult() {
          return scoreHomeResult;
     }

     public void setScoreHomeResult(String scoreHomeResult) {
          this.scoreHomeResult = scoreHomeResult;
     }

     public String getScoreAwayResult() {
          return scoreAwayResult;
     }

     public void setScoreAwayResult(String scoreAwayResult) {
          this.scoreAwayResult = scoreAwayResult;
     }

     public int getRemaining_time() {
          return remaining_time;
     }

     public void setRemaining_time(int remaining_time) {
          this.remaining_time = remaining_time;
     }
}
