package com.ixmetor.androidstudio.audioprocessing;

import android.os.AsyncTask;

import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.ServerEndpoint;
import com.ixmetor.androidstudio.enums.TimeoutType;
import com.ixmetor.androidstudio.listing.ListItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It's an AsyncTask that fetches a list of google fonts.
 */

public class FontListTask extends AsyncTask <Void, ListItem, Boolean>{

    protected FontListTask () {
        //We don't do any custom setup here.
    }


    /**
     * Null input publishes nothing. A missing key throws JSONException, and fetchFontList turns
     * that into false. Items published before the throw stay published.
     */
    private void parseFontList (String input) throws JSONException {
        //It takes the json input and parses the different google font. For each font, it publishes the font file url.
        if(input == null){
            return;
        }
        JSONObject response = new JSONObject(input);
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            //For each item, it fetches one font
            JSONObject item = items.getJSONObject(i);
            String family = item.getString("family");
            JSONArray variants = item.getJSONArray("variants");
            JSONObject files = item.getJSONObject("files");
            //For each item, it goes through every variants i.e. styles of a font
            for (int j = 0; j < variants.length(); j++) {
                // The display name is the family and variant joined by a dash. For example, family
                // "Lato" with variant "italic" gives "Lato-italic".
                String variant = family + "-" + variants.getString(j);
                // The files object is keyed by variant name. A variant with no file entry throws
                // and stops the parse.
                String fileLink = files.getString(variants.getString(j));
                //It has two text, the first one is the name used for font, and the second one is the file url to download the font.
                ListItem fontItem = new ListItem(variant, fileLink);
                // Each variant reaches onProgressUpdate on the UI thread as it is parsed, before
                // the whole list is done.
                publishProgress(fontItem);
            }
        }
    }

    protected Boolean fetchFontList (Void...args) {
        try {
            StringBuilder responseText = new StringBuilder();//This string builder stores the downloaded text.
            // sort=alpha asks the service for the fonts in alphabetical order.
            URL postURL = new URL(ServerEndpoint.FONTLISTGOOGLE.getUrl() + "?key=" + AppConfig.FONTAPIKEY() + "&sort=alpha");//We prepare the list request url
            HttpsURLConnection connection = (HttpsURLConnection) postURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true); // We need to read the response
            connection.setConnectTimeout(TimeoutType.CONNECTION.getTimeout());
            connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());
            //We start the connection.
            connection.connect();
            // Cancellation is checked only here, after connecting. Once the read starts, it runs
            // to the end.
            if(isCancelled()){
                return false;
            }
            //We read the response. We do this only if get OK response code.
            //It collects the output and passes the result for processing.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                char[] readBuffer = new char[1024];
                int readSize;
                while ((readSize = in.read(readBuffer)) != -1) {
                    responseText.append(readBuffer, 0, readSize);
                }
                //We process the result and keep publishing as soon as each of them is processed.
                parseFontList(responseText.toString());
            } else {
                // Any other status, such as a refused key or a server error, is a failure.
                return false;
            }
        } catch (MalformedURLException ex) {
            // Every failure is logged and reported as false, and the exception is not passed on.
            Logger.logVerbose(getClass().getName(), ex.toString());
            return false;
        } catch (IOException ex) {
            Logger.logVerbose(getClass().getName(), ex.toString());
            return false;
        } catch (JSONException ex) {
            Logger.logVerbose(getClass().getName(), ex.toString());
            return false;
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        //We fetch the font list by calling another method.
        return fetchFontList(params);
    }
}
