/*
 * Sends HTTP GET and form-encoded POST requests and reads response bodies into strings. Both
 * request methods build a new DefaultHttpClient, set 30-second connect and read timeouts, turn off
 * automatic redirects and percent-encode the URL with urlEncode. They return the raw HttpResponse,
 * so the caller handles status codes, 3xx replies and the body; convertStreamToString can turn
 * that body into one string.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import com.calvotor.sgn.appmodulekit.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpManage {
	static final String TAG = "HttpManage";

	/*
	 * Encodes spaces and multibyte characters of the URL; single-byte characters are kept as they are.
	 */
	public static String urlEncode(String url) throws UnsupportedEncodingException {

	    // half space(0x20) is converted to %20 (encoded space)
	    String s = url.replaceAll(" ", "%20");

	    // Spaces are already %20, so URLEncoder never turns them into '+'. A character whose
	    // default-charset encoding is one byte passes through unchanged. That covers '%', '/', '?'
	    // and '&', so escaped sequences and query strings are kept. Any other character is
	    // percent-encoded as UTF-8. For example, "a b/é" becomes "a%20b/%C3%A9" when the default
	    // charset is UTF-8.
	    StringBuffer sb = new StringBuffer();
	    for(int i=0; i<s.length(); i++){
	        char ch = s.charAt(i);
	        byte[] bytes = String.valueOf(ch).getBytes();
	        if(bytes == null || bytes.length <= 0) throw new UnsupportedEncodingException();
	        if(bytes.length == 1){
	            sb.append(ch);
	        } else {
	            sb.append(URLEncoder.encode(new String(bytes),"UTF-8"));
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * HTTPクライアントの初期化
	 */
	private HttpClient initHttpClient(String url){

		// Returns null if the DefaultHttpClient constructor throws; the url is only logged and is
		// not applied to the client.
		HttpClient httpclient = null;
		
		try{
			DebugLog.i(TAG, "url:" +url);
			httpclient = new DefaultHttpClient();
		}catch(Exception ex){
			ex.printStackTrace();
		}
				
		return httpclient;
	}

	/**
	 * Postコネクションの作成をする
	 */
	public HttpResponse createPostHttpClientConnection(ArrayList<NameValuePair> params,String url) 
			throws SSLHandshakeException, UnsupportedEncodingException,	
			ClientProtocolException, IOException {

		//パラメータ関係
        boolean	isParams = false;
        // A null list sends a POST with no body, while an empty list still attaches an empty form
        // entity.
        if(params != null){
        	isParams = true;
        }

		//コネクション定義
		HttpClient httpClient = this.initHttpClient(url);
		
		HttpParams httpParams = httpClient.getParams();
		// Both values are in milliseconds: 30 seconds to connect, and 30 seconds of socket
		// inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		
        //リダイレクト抑制
        HttpClientParams.setRedirecting(httpParams, false);
        
        //Post定義
        HttpPost httpPost = new HttpPost(urlEncode(url));
        {
        	httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        	httpPost.setHeader("Charset","UTF-8");
        }
     
        //パラメータセット
        if(isParams){
        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");  
        	httpPost.setEntity(entity);
        }
        
		// Blocks until the response arrives; with redirects disabled, a 3xx response is returned
		// as it is rather than followed.
		return httpClient.execute(httpPost);
	}
	
	/**
	 * Getコネクションの作成をする
	 */
	public HttpResponse createGetHttpClientConnection(String url)
			throws SSLHandshakeException, UnsupportedEncodingException,
			ClientProtocolException, IOException {


		//コネクション定義
		HttpClient httpClient = this.initHttpClient(url);
		
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		
        //リダイレクト抑制
        HttpClientParams.setRedirecting(httpParams, false);
        
        HttpGet httpGet = new HttpGet(urlEncode(url));
        {
        	httpGet.setHeader("Charset","UTF-8");
        }
     
		return httpClient.execute(httpGet);
	}
	
	/**
	 * HttpInputStream->String
	 * @param - is
	 * @return String
	 */
    public static String convertStreamToString(InputStream is) {
    	
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
    		// readLine drops line terminators, so "a\nb" comes back as "ab"; bytes are decoded
    		// with the platform default charset.
    		while ((line = reader.readLine()) != null) {
    			sb.append(line);
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			// Runs even when reading fails, in which case the text read so far is returned.
    			is.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return sb.toString();
    }
}
