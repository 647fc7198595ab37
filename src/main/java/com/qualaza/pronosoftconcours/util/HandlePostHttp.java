/*
 * Handles network traffic and XML for the account side of the app. Raw POST helpers send XML or
 * plain requests and return the response body, or null on failure. Login XML is built, and the
 * server's login response is parsed into the static User fields. Images are cached in private
 * storage, and the user's checked preferences are sent to the server. The login handlers cast the
 * context to Activity and push UI work through runOnUiThread, so they are meant to run off the UI
 * thread with an Activity context. All network calls here block, because Android rejects network
 * I/O on the main thread.
 */
package com.qualaza.pronosoftconcours.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.LoginActivity;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.objects.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class HandlePostHttp {
    /**
     * Sends the XML as the single form field "xml" and returns the body as text. It returns null
     * when any caught exception occurs. An unknown host returns null right away without a stack
     * trace, and handleXmlResponse reads that null as "no internet".
     */
    public static String sendXml(String xml, String url) {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        String response = null;
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("xml", xml));

        try {

            httppost.setEntity(new UrlEncodedFormEntity(postParameters));

            HttpResponse http_response = httpclient.execute(httppost);

            HttpEntity httpEntity = http_response.getEntity();
            response = EntityUtils.toString(httpEntity);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();

        }
        Log.d("response", "" + response);

        return response;
    }

    /**
     * Posts to the URL with no body, so any parameters must already be in the query string. It
     * returns null if a caught exception occurs.
     */
    public static String sendHttp(String url){

        String response = null;

        try{
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            response = EntityUtils.toString(httpEntity);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    public static void getUserinfos(){
        StackOverflowXmlParser parser = new StackOverflowXmlParser();
        // Needs User's user id set first, which handleXmlResponse2 does just before calling this.
        String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_user_infos.php?user_id=" + User.getUser_id());

        Document doc = parser.getDomElement(xml); // getting DOM
        NodeList nl = doc.getElementsByTagName("followed_user_ids");
        ArrayList<String> listId = new ArrayList<String>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            // listId is replaced on each pass, so when several followed_user_ids elements exist,
            // only the ids of the last one are kept.
            listId = parser.getValues(e, "id");
        }

        nl = doc.getElementsByTagName("avatar");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
        }
        // With no followed_user_ids element, this stores an empty list.
        User.setFollowed_user_id(listId);

    }

    public static Drawable getImg(String url, Context context) {
        Log.d("URL", url);
        Drawable d = null;
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File path = new File(directory, url.substring(url.lastIndexOf("/")));

        try {

            Bitmap b = BitmapFactory.decodeStream(new FileInputStream(path));
            d = new BitmapDrawable(context.getResources(), b);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (d == null) {
            Log.d("DOWNLOAD IMG", "DL");
            try {
                // Any download or decode failure is swallowed by the outer catch, leaving d null.
                d = Drawable.createFromStream((InputStream) new URL(url).getContent(), "src name");
                Bitmap bitmapImg = ((BitmapDrawable) d).getBitmap();

                ContextWrapper cw2 = new ContextWrapper(context);
                directory = cw2.getDir("imageDir", Context.MODE_PRIVATE);
                File mypath = new File(directory, url.substring(url.lastIndexOf("/")));

                Log.d("path", mypath.toString());
                FileOutputStream fos = null;
                try {

                    fos = new FileOutputStream(mypath);

                    // Use the compress method on the BitMap object to write image to the OutputStream
                    bitmapImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }

        }
        return d;
    }

    /**
     * Builds a document of the form <login><username/><password/><device_id/></login> and returns
     * it serialized. It also stores the password in User as a side effect, before the XML is
     * built.
     */
    public static String createLoginXml(String username, String password) throws Exception{
        DocumentBuilderFactory dbFactory =  DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();

        Element root = doc.createElement("login");
        doc.appendChild(root);

        User.setPassword(password);

        Element tagUsername = doc.createElement("username");
        root.appendChild(tagUsername);
        tagUsername.setTextContent(username);

        Element tagPassword = doc.createElement("password");
        root.appendChild(tagPassword);
        tagPassword.setTextContent(password);

        Element tagDevice = doc.createElement("device_id");
        root.appendChild(tagDevice);
        // User's device id should be set before this call, because its value is copied into the
        // request.
        tagDevice.setTextContent(User.getDevice_id());

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        transformer.transform(new DOMSource(doc), result);

        return writer.toString();
    }

    /**
     * Returns false for a null response after scheduling a toast and a return to LoginActivity.
     * Otherwise each login_response element is applied in order, so the last element decides the
     * result. A document with no such element returns true without changing User.
     */
    public static Boolean handleXmlResponse(String xml, final Context context){

        Log.d("LOGINLOGIN", "77777777");
        Boolean isConnect = true;
        if(xml == null){
            ((Activity) context).runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(context, "Pas de connexion internet",
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }

            });
            return false;
        }

        final StackOverflowXmlParser parser = new StackOverflowXmlParser();
        Document doc = parser.getDomElement(xml); // getting DOM
        NodeList nl = doc.getElementsByTagName("login_response");
        for (int i = 0; i < nl.getLength(); i++) {
            final Element e = (Element) nl.item(i);
            if(parser.getValue(e, "status").equals("LOGIN_SUCCESS")){
                User.setSession_id(parser.getValue(e, "session_id"));
                User.setPseudo(parser.getValue(e, "username"));
                User.setUser_id(parser.getValue(e, "user_id"));
                Log.d("SETUSERID", "444444");
                // The count fields must be integers, or parseInt throws and stops the login.
                User.setNb_followed_user(Integer.parseInt(parser.getValue(e, "nb_followed_users")));
                User.setNb_followers(Integer.parseInt(parser.getValue(e, "nb_followers")));
                User.setNb_views(Integer.parseInt(parser.getValue(e, "nb_views")));
                isConnect = true;
            }
            else{
                isConnect =  false;
                ((Activity) context).runOnUiThread(new  Runnable(){
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        Toast.makeText(context,
                                parser.getValue(e, "message"),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }


        return isConnect;
    }

    /**
     * Behaves the same as handleXmlResponse, except that a successful login also loads the
     * followed-user list through getUserinfos. That is one more blocking request, and it runs
     * after user_id is set.
     */
    public static Boolean handleXmlResponse2(String xml, final Context context){

        Log.d("LOGINLOGIN", "77777777");
        Boolean isConnect = true;
        if(xml == null){
            ((Activity) context).runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(context, "Pas de connexion internet",
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                }

            });
            return false;
        }
        Log.d("XMLXML", "" + xml);
        final StackOverflowXmlParser parser = new StackOverflowXmlParser();
        Document doc = parser.getDomElement(xml); // getting DOM
        NodeList nl = doc.getElementsByTagName("login_response");
        for (int i = 0; i < nl.getLength(); i++) {
            final Element e = (Element) nl.item(i);
            if(parser.getValue(e, "status").equals("LOGIN_SUCCESS")){
                User.setSession_id(parser.getValue(e, "session_id"));
                User.setPseudo(parser.getValue(e, "username"));
                User.setUser_id(parser.getValue(e, "user_id"));
                Log.d("SETUSERID", "444444");
                User.setNb_followed_user(Integer.parseInt(parser.getValue(e, "nb_followed_users")));
                User.setNb_followers(Integer.parseInt(parser.getValue(e, "nb_followers")));
                User.setNb_views(Integer.parseInt(parser.getValue(e, "nb_views")));
                getUserinfos();
                isConnect = true;
            }
            else{
                isConnect =  false;
                ((Activity) context).runOnUiThread(new  Runnable(){
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        Toast.makeText(context,
                                parser.getValue(e, "message"),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }


        return isConnect;
    }

        /**
         * Serializes only the checked entries of each list into <user_prefs> with four list
         * sections in a fixed order. An empty or unchecked list still produces its empty section.
         * It then posts the XML with the session id in the URL, so a login must have set the
         * session id first. The server reply is not used.
         */
        public static void changeSettings(List<Book> listBooks, List<PsGame> psGames, List<LikeQualaza> likes, List<Sport> sports){

            String xmlSettings = "<user_prefs><user_id>" + User.getUser_id() + "</user_id><book_list>";
            for(int i = 0; i < listBooks.size(); i++){
                if(listBooks.get(i).getIsChecked()){
                    xmlSettings += "<book>" + listBooks.get(i).getKey() + "</book>";
                }
            }
            xmlSettings += "</book_list>";
            xmlSettings += "<ps_game_list>";
            for(int i = 0; i < psGames.size(); i++){
                if(psGames.get(i).getIsChecked()){
                    xmlSettings += "<ps_game>" + psGames.get(i).getKey() + "</ps_game>";
                }
            }
            xmlSettings += "</ps_game_list>";
            xmlSettings += "<like_qualaza_list>";
            for(int i = 0; i < likes.size(); i++){
                if(likes.get(i).getIsChecked()){
                    xmlSettings += "<like_qualaza>" + likes.get(i).getKey() + "</like_qualaza>";
                }
            }
            xmlSettings += "</like_qualaza_list>";
            xmlSettings += "<sport_list>";
            for(int i = 0; i < sports.size(); i++){
                if(sports.get(i).getIsChecked()){
                    xmlSettings += "<sport>" + sports.get(i).getKey() + "</sport>";
                }
            }
            xmlSettings += "</sport_list>";
            xmlSettings += "</user_prefs>";

            sendXml(xmlSettings, Config.getServer_url() + "set_user_prefs.php?sid=" + User.getSession_id());
        }
}
