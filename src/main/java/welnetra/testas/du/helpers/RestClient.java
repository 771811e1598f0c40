/*
 * Sends form-encoded POST requests to a backend and turns the replies into a JSONObject or a file
 * on disk. Each public method first passes its URL through backendUrl, builds the body from a
 * string map with UTF-8 form encoding, and runs it on a fresh DefaultHttpClient. Failure is
 * reported by returning null or false rather than by throwing. readStream is the shared helper
 * that turns a response body into text for the two JSON methods.
 */
package welnetra.testas.du.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	
	public static String lastMessage = "";

    /** The given URL, or the one the backend.url setting names (tests and local runs). */
    private static String backendUrl(String url) {
        return System.getProperty("backend.url", url);
    }

    /**
     * Reads the whole stream line by line and adds '\n' after each line, so a body of "a\nb" comes
     * back as "a\nb\n". A read error is printed and the text read so far is returned, and the
     * stream is closed in every case.
     */
    private static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line = "";
        StringBuilder total = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
            	total.append(line + '\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return total.toString();
    }

    /**
     * Returns the reply parsed as one JSON object. It returns null when the reply has no body, the
     * request fails or the body is not a JSON object. The HTTP status is not checked, so any
     * status whose body parses is returned.
     */
    public static JSONObject postJson(String url, HashMap<String,String> data) {
    	url = backendUrl(url);
    	HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);	

        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        
        // A null or empty map still sends a POST, with an empty form body.
        if (data != null && !data.isEmpty())
	        for (Map.Entry<String, String> entry: data.entrySet())
	        	pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        
        try {
	        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
	        HttpResponse response = httpclient.execute(post);	        
	        HttpEntity entity = response.getEntity();
	
	        if (entity != null) 
	        {
	        	InputStream is = entity.getContent();	
	            String result = readStream(is);               
	            JSONObject json = new JSONObject(result);
                is.close();
                
                return json;
	        }
        }
        catch (ClientProtocolException e)
        {
            Log.i("RestClient", "Error: ClientProtocolException.");
        }
        catch (IOException e)
        {
            Log.i("RestClient", "Error: IOException.");
        }
        catch (JSONException e) {
            Log.i("RestClient", "Error: JSONException.");
        }
        
        return null;
    }
    
    /**
     * Works like postJson, but first adds the image file as a Base64 text field named "image",
     * ahead of the entries of data. Returns null at once when the file cannot be decoded as a
     * bitmap.
     */
    public static JSONObject postImage(String url, HashMap<String, String> data, File image) {
    	url = backendUrl(url);
    	HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);	
		
		Bitmap bm = BitmapFactory.decodeFile(image.getPath());
		if (bm == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The file is always re-encoded as PNG, whatever its own format. PNG is lossless, so the
		// quality value 100 has no effect. Base64.DEFAULT breaks the text into lines, which the
		// form encoding then escapes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] imageBytes = baos.toByteArray();
		String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
		
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("image", encodedImage));
        
        if (data != null && !data.isEmpty())
	        for (Map.Entry<String, String> entry: data.entrySet())
	        	pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        
        try {
	        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
	        HttpResponse response = httpclient.execute(post);	        
	        HttpEntity entity = response.getEntity();
	
	        if (entity != null) 
	        {
	        	InputStream is = entity.getContent();	
	            String result = readStream(is);               
                
                // Logs the request's "action" entry, or null when no map was given, and the raw
                // reply before parsing.
                Logger.logMessageWithTag("RestClient", data != null ? data.get("action") : null);
                Logger.logMessageWithTag("RestClient", result);
                
	            JSONObject json = new JSONObject(result);
                is.close();
                
                return json;
	        }
        }
        catch (ClientProtocolException e)
        {
            Log.i("RestClient", "Error: ClientProtocolException.");
        }
        catch (IOException e)
        {
            Log.i("RestClient", "Error: IOException.");
        }
        catch (JSONException e) {
            Log.i("RestClient", "Error: JSONException.");
        }
        
        return null;
    }
    
    /**
     * Writes the reply body to the path in file and returns true only for a 200 reply with a body.
     * Any other status, a failed request or a write error returns false. An existing file at that
     * path is overwritten.
     */
    public static boolean downloadFile(String url, HashMap<String, String> data, String file) {
    	url = backendUrl(url);
    	HttpClient httpclient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);	
		
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        
        if (data != null && !data.isEmpty())
	        for (Map.Entry<String, String> entry: data.entrySet())
	        	pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        
        try {
	        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
	        HttpResponse response = httpclient.execute(post);	        
	        HttpEntity entity = response.getEntity();
	
	        if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	        {
	        	InputStream is = entity.getContent();	            
	            
	            // load file	            
	            OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
	            byte[] buffer = new byte[8192];
	            int count;
	            
	            // read returns -1 only at end of stream, and count may be smaller than the
	            // 8192-byte buffer, so only the first count bytes of each chunk are written.
	            while ((count = is.read(buffer)) != -1) 
                    output.write(buffer, 0, count);
	            
	            is.close();	            
	            output.close();
	            
	            return true;
	        }
        }
        catch (ClientProtocolException e) {
            Log.i("RestClient", "Error: ClientProtocolException.");
        }
        catch (IOException e) {
            Log.i("RestClient", "Error: IOException.");
        }
        catch (Exception e) {
    		Log.i("RestClient", "Error: " + e.getMessage());
    	}
        
        return false;
    }
}
