/*
 * Builds and runs one HTTP GET or POST with the Android port of Apache HttpClient, then keeps the
 * status code, reason phrase and body text for the caller to read. Callers construct it with a
 * base url, add params or headers, call setMethod, optionally set entity and the timeouts, then
 * call Execute and read getResponse, getResponseCode and getErrorMessage. The Context constructor
 * reads a stored API key and device ID from the "Reg" shared preferences and sends them as
 * headers. When no key is stored it sends x-generated-code instead. A key returned in the
 * x-generated-api-key response header is saved back to the same preferences, so later clients
 * built with a Context send x-api-key.
 */
package com.zalrafen.wcfclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenApplication;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RestClient {

	/**
	 * Query parameters: only the GET branch of Execute reads them, and POST ignores them.
	 */
	private ArrayList<NameValuePair> params;
	/**
	 * Request headers, copied in insertion order onto both GET and POST requests.
	 */
	private ArrayList<NameValuePair> headers;

	private String url;

	private int responseCode;
	private String message;

	/**
	 * Body text of the last response; it keeps its earlier value when a response has no entity.
	 */
	private String response;

	/**
	 * Only set by the Context constructor, and saveApiKey needs it, so clients built from a url
	 * alone never store a returned key.
	 */
	private Context context;

	private String methodName;

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return message;
	}

	public int getResponseCode() {
		return responseCode;
	}
	
	public RestClient(Context context, String urlString ) {
		this(urlString);
		this.context = context;

		// Preferences are read once, at construction, so a key saved later reaches only clients
		// created after the save.
		SharedPreferences r = context.getSharedPreferences("Reg", Context.MODE_PRIVATE);
		String apiKey = r.getString("ApiKey", null);
		String deviceId = r.getString("DeviceID", null);
				
		if (deviceId != null) {
			AddHeader("x-device-id", deviceId);
		}
		
		if( apiKey != null ) {
			AddHeader("x-api-key",apiKey);
		}
		else {
			// The code starts as the current date in yyyyMMdd form, and the device ID and the
			// customer code are appended to it.
			String generatedCode = new SimpleDateFormat("yyyyMMdd").format(new Date());
			ZalrafenDB adb = ((ZalrafenApplication) context.getApplicationContext()).adb;

			if (adb != null) {
				generatedCode += deviceId;
				generatedCode += adb.getSystemOptions().CustomerCode;
			} else {
				// Without the application's database the header is still added, but with an empty
				// value.
				generatedCode = "";
			}
			
			AddHeader("x-generated-code", generatedCode);
		}
	}


	/**
	 * Used alone, this constructor adds no headers from preferences.
	 */
	public RestClient(String urlString) {
		url = urlString;

		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
	}
	
	/**
	 * The method name is appended straight after the base url with no separator, so one of the two
	 * must carry any slash.
	 */
	public void setMethod( String methodName ) {
		this.methodName = methodName;
	}

	//Add parameter requests (Will be placed in URL)
	public void AddParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}

	//Add Header
	public void AddHeader(String name, String value)
	{
		headers.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Request body for POST; GET ignores it, and a null or empty string sends no body at all.
	 */
	public String entity;
	public enum RequestMethod
	{
		GET,
		POST
	}
	
	public void Execute(RequestMethod method) throws Exception, IOException, ClientProtocolException {
		
		HttpUriRequest request = null;

		switch(method) {
		case GET:
		{	
				String combinedParams = "";
				// Only values are URL-encoded, not names; for example params a=1 and b="x y" give
				// "?a=1&b=x+y".
				if(!params.isEmpty()){
					combinedParams = "?";
					for(NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						// The length test is above one once a pair follows the leading "?", so '&'
						// goes only between pairs.
						if(combinedParams.length() > 1)
							combinedParams  +=  "&" + paramString;
						else
							combinedParams += paramString;
					}
				}
				HttpGet httpGet = new HttpGet(url + methodName + combinedParams);

				for(NameValuePair h : headers) {
					httpGet.addHeader(h.getName(), h.getValue());
				}
				request = httpGet;
			break;
		}
		case POST:
		{
			HttpPost httpPost = new HttpPost(url + methodName);
			
			for(NameValuePair h : headers) {
				httpPost.addHeader(h.getName(), h.getValue());
			}

			// The body is sent as UTF-8 text.
			if (entity != null && !entity.equals("")) {
				StringEntity entityTemp = new StringEntity(this.entity, "UTF-8");
				httpPost.setEntity(entityTemp);
			}
			request = httpPost;
			break;
		}
		}	
		executeRequest( request );
	}
	
	/**
	 * Timeouts are in milliseconds, and zero leaves that timeout at the client default.
	 */
	public int ConnectionTimeout = 0;
	public int SocketTimeout = 0;
	private void executeRequest(HttpUriRequest request) throws Exception, IOException, ClientProtocolException{
		CloseableHttpClient client;
        // A new client is built for each request and closed in the finally block below.
        if (ConnectionTimeout == 0 && SocketTimeout == 0){
            client = HttpClientBuilder.create().build();
        }else
        {
        	RequestConfig.Builder configBuilder = RequestConfig.custom();
        	// Only non-zero values are set; for example ConnectionTimeout 5000 with SocketTimeout
        	// 0 sets only the connect timeout.
        	if (ConnectionTimeout != 0)
				configBuilder.setConnectTimeout(ConnectionTimeout);
        	if (SocketTimeout != 0)
				configBuilder.setSocketTimeout(SocketTimeout);
			RequestConfig config = configBuilder.build();
        	client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        }

		try {
		HttpResponse httpResponse;
		
		httpResponse = client.execute(request);
		// The status code and phrase are stored before the body is read, so they are set even if
		// reading the body throws.
		responseCode = httpResponse.getStatusLine().getStatusCode();
		message = httpResponse.getStatusLine().getReasonPhrase();

		Header[] headers = httpResponse.getHeaders("x-generated-api-key");
		// Only the first x-generated-api-key header is used, and empty values are ignored.
		if (headers != null && headers.length > 0) {
			String genApiKey = headers[0].getValue();
			if (genApiKey != null && !genApiKey.isEmpty()) {
				saveApiKey(genApiKey);
			}
		}

		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {

			InputStream instream = entity.getContent();
			String temp = convertStreamToString(instream);

			instream.close();

			Header contentType = entity.getContentType();

			// HTML bodies are turned into plain text with Html.fromHtml; any other content type is
			// kept as read.
			if (contentType != null && contentType.getValue() != null && contentType.getValue().toLowerCase().contains("text/html")) {
				temp =  Html.fromHtml(temp).toString();
			}

			response = temp;
		}
		} finally {
			client.close();
		}
	}

	/**
	 * Reads the stream line by line, ending each line with "\n", so the result always ends in a
	 * newline and "\r\n" endings become "\n". An IOException while reading is printed and the text
	 * read so far is returned. It closes the stream itself.
	 */
	private static String convertStreamToString(InputStream is) {    
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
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
		return sb.toString();
	}

	private void saveApiKey(String apiKey) {
		// apply() writes the key asynchronously; the stored key replaces any earlier one.
		if (context != null && apiKey != null && !apiKey.isEmpty()) {
			SharedPreferences r = context.getSharedPreferences("Reg", Context.MODE_PRIVATE);
			r.edit().putString("ApiKey", apiKey).apply();
		}
	}

}
