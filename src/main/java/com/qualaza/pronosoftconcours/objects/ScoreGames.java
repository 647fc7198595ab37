/*
 * Extends SuperGame with a match count, two point values and the list of Score entries for one
 * game, plus isModified and isClear flags that both start false. The full constructor assigns the
 * inherited key, title, shortTitle, status and nbPoints fields directly. Every other inherited
 * field, and scoresList, keeps its default until a setter runs.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;

public class ScoreGames extends SuperGame {
     private int nbr_match;
     private int nbr_points_score;
     private int nbr_points_result;
     /**
      * Null after either constructor, so setScoresList must be called before anything iterates the
      * result of getScoresList.
      */
     private ArrayList<Score> scoresList;
     private Boolean isModified = false;

     private Boolean isClear = false;


     public ScoreGames(
          int nbr_match,
          int nbr_points_score,
          int nbr_points_result,
          String key,
          String title,
          String shortTitle,
          String status,
          String nb_points
     ){
          this.nbr_match = nbr_match;
          this.nbr_points_score = nbr_points_score;
          this.nbr_points_result = nbr_points_result;
          this.status = status;
          this.nbPoints = nb_points;
          this.title = title;
          this.shortTitle = shortTitle;
          this.key = key;

     }

     /**
      * Leaves the ints at 0 and the strings and scoresList null, while isModified and isClear
      * still start false from their initializers.
      */
     public ScoreGames(){

     }


     public Boolean getModified() {
          return isModified;
     }

     public void setModified(Boolean modified) {
          isModified = modified;
     }

     public Boolean getClear() {
          return isClear;
     }

     public void setClear(Boolean clear) {
          isClear = clear;
     }

     public ArrayList<Score> getScoresList() {
          return scoresList;
     }

     public void setScoresList(ArrayList<Score> scoresList) {
          this.scoresList = scoresList;
     }

     public int getNbr_match() {
          return nbr_match;
     }

     public void setNbr_match(int nbr_match) {
          this.nbr_match = nbr_match;
     }

     public int getNbr_points_score() {
          return nbr_points_score;
     }

     public void setNbr_points_score(int nbr_points_score) {
          this.nbr_points_score = nbr_points_score;
     }

     public int getNbr_points_result() {
          return nbr_points_result;
     }

     public void setNbr_points_result(int nbr_points_result) {
          this.nbr_points_result = nbr_points_result;
     }


     @Override
     protected Object clone() throws CloneNotSupportedException {
          return super.clone();
     }
}
