/*
 * Keeps the signed-in user's state in static fields shared across the whole process: ids, pseudo,
 * password, session, device data, follow counts and lists of sports, books, games and likes.
 * decoUser resets only the login fields and leaves the counts, lists and device data in place.
 * Avatars are read from app-private JPEG files named from a user id and an avatar version. Because
 * of this, setUser_id and setVersion_avatar decide which file the one-argument getAvatar opens.
 */
package com.qualaza.pronosoftconcours.objects;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class User {

     /**
      * Starts as "1", and decoUser sets it back to "1", so it is null only if setUser_id is given
      * null.
      */
     static String user_id = "1";
     static String pseudo;
     static String password;
     static String device_id;
     static String device_token;
     static String session_id;
     static int nb_followed_user;
     static int nb_followers;
     static int nb_views;
     static Drawable avatar;
     /**
      * These lists start empty, not null; each setter stores the caller's list itself, so later
      * changes to that list show through the matching getter.
      */
     static ArrayList<String> followed_user_id = new ArrayList<>();
     static int version_avatar = 0;
     static SharedPreferences settings;
     static ArrayList<Sport> sportList = new ArrayList<>();
     static ArrayList<Book> bookList = new ArrayList<>();
     static ArrayList<PsGame> psGameList = new ArrayList<>();
     static ArrayList<LikeQualaza> likeQualazaList = new ArrayList<>();



     /**
      * Clears session_id, pseudo and password and puts user_id back to "1". Device ids, counts,
      * lists and version_avatar keep their values, so the next avatar lookup uses id "1" with the
      * old version.
      */
     public static void decoUser(){
          session_id = null;
          pseudo = null;

          password = null;

          user_id = "1";

          Log.d("SETUSERID","55555555");
     }


     public static String getDevice_id() {
          return device_id;
     }

     public static String getDevice_token() {
          return device_token;
     }

     public static void setDevice_token(String device_token) {
          User.device_token = device_token;
     }

     public static void setDevice_id(String device_id) {
          User.device_id = device_id;
     }

     public static ArrayList<Sport> getSportList() {
          return sportList;
     }

     public static void setSportList(ArrayList<Sport> sportList) {
          User.sportList = sportList;
     }

     public static ArrayList<Book> getBookList() {
          return bookList;
     }

     public static void setBookList(ArrayList<Book> bookList) {
          User.bookList = bookList;
     }

     public static ArrayList<PsGame> getPsGameList() {
          return psGameList;
     }

     public static void setPsGameList(ArrayList<PsGame> psGameList) {
          User.psGameList = psGameList;
     }

     public static ArrayList<LikeQualaza> getLikeQualazaList() {
          return likeQualazaList;
     }

     public static void setLikeQualazaList(ArrayList<LikeQualaza> likeQualazaList) {
          User.likeQualazaList = likeQualazaList;
     }

     public static int getVersion_avatar() {
          return version_avatar;
     }

     public static void setVersion_avatar(int version_avatar) {
          User.version_avatar = version_avatar;
     }

     public static ArrayList<String> getFollowed_user_id() {
          return followed_user_id;
     }

     public static void setFollowed_user_id(ArrayList<String> followed_user_id) {
          User.followed_user_id = followed_user_id;
     }

     public static String getUser_id() {
          return user_id;
     }

     public static void setUser_id(String user_id) {
          User.user_id = user_id;
          Log.d("SETUSERID","66666666");
     }

     public static String getPseudo() {
          return pseudo;
     }

     public static void setPseudo(String pseudo) {
          User.pseudo = pseudo;
     }

     public static String getSession_id() {
          return session_id;
     }

     public static void setSession_id(String session_id) {
          User.session_id = session_id;
     }

     public static String getPassword() {
          return password;
     }

     public static void setPassword(String password) {
          User.password = password;
     }

     public static int getNb_followed_user() {
          return nb_followed_user;
     }

     public static void setNb_followed_user(int nb_followed_user) {
          User.nb_followed_user = nb_followed_user;
     }

     public static int getNb_followers() {
          return nb_followers;
     }

     public static void setNb_followers(int nb_followers) {
          User.nb_followers = nb_followers;
     }

     public static int getNb_views() {
          return nb_views;
     }

     public static void setNb_views(int nb_views) {
          User.nb_views = nb_views;
     }

     /**
      * Builds the path from the current user_id and version_avatar; for example, user "42" with
      * version 3 gives avatar_42_3.jpg in imageDir. Unlike the three-argument overload, it does
      * not check that the file exists first and returns null through the FileNotFoundException
      * instead.
      */
     public static Drawable getAvatar(Context context) {
          Drawable avatar = null;

          ContextWrapper cw = new ContextWrapper(context);

          // app-private "imageDir" directory

          File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

          File path = new File(directory , "avatar_"+getUser_id()+"_"+getVersion_avatar()+".jpg");

          // Load image avatar
          try {
               // BitmapFactory.decodeStream returns null for data it cannot decode, and that
               // result is still wrapped in a BitmapDrawable, so a non-null drawable does not
               // prove the file held an image.
               Bitmap b =  BitmapFactory.decodeStream(new FileInputStream(path));
               avatar = new BitmapDrawable(context.getResources(), b);
          } catch (FileNotFoundException e) {
               e.printStackTrace();
               return null;
          }

          return avatar;
     }

     /**
      * Looks up any user's avatar by the given id and version instead of the static ones, and
      * returns null when the file is missing or cannot be opened.
      */
     public static Drawable getAvatar(Context context, String user_id, int version_avatar) {
          Drawable avatar = null;

          ContextWrapper cw = new ContextWrapper(context);

          // app-private "imageDir" directory

          File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

          File path = new File(directory , "avatar_"+user_id+"_"+version_avatar+".jpg");
          // With this check, a missing file logs a short message instead of a stack trace; the
          // catch still covers a file that disappears between the check and the open.
          if (path.exists()) {
               // Load image avatar
               try {
                    Bitmap b = BitmapFactory.decodeStream(new FileInputStream(path));
                    avatar = new BitmapDrawable(context.getResources(), b);
               } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
               }

               return avatar;
          } else {

               Log.d("FILE", "NOT EXIST");
               return null;
          }
     }

     public static void setAvatar(Drawable avatar) {
          User.avatar = avatar;
     }
}
