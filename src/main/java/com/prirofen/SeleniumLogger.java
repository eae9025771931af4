/*
 * Sends one log entry per call to the server's Selenium log endpoint as a form-encoded POST,
 * authorized with the bearer token given at construction, and prints the server's reply. Any
 * failure is printed and swallowed, so the caller never sees an error.
 */
package com.prirofen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class SeleniumLogger {

	/**
	 * The token is set once at construction; a later renewal elsewhere does not reach this object.
	 */
	String region, serverUrlPrefix, jwtToken;
	public SeleniumLogger(String region, String serverUrlPrefix, String jwtToken) {
		this.region = region;
		this.serverUrlPrefix = serverUrlPrefix;
		this.jwtToken = jwtToken;
	}
	
	public void logPost(String transcation_id, String log, String post_date) {
		
		try {
			String urlString = serverUrlPrefix + "/seleniumAPI/addSeleniumLog";
			// A new client is built on each call, so no connection is shared between log posts.
			CloseableHttpClient httpclient = HttpClients.custom().build();
			System.out.println("Before HTTP POST TO : " + urlString);
			HttpPost httpPost = new HttpPost(urlString);

			// add request parameters or form parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("transcation_id", transcation_id));
			params.add(new BasicNameValuePair("log", log));
			params.add(new BasicNameValuePair("post_date", post_date));

			// UrlEncodedFormEntity sends the three values as name=value pairs joined by &, so
			// spaces and symbols in the log text are percent-escaped.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			httpPost.setHeader("Authorization", "Bearer " + jwtToken);
			CloseableHttpResponse httpResponse = httpclient.execute(httpPost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			StringBuffer response = new StringBuffer();

			String inputLine;
			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine);
			}

			reader.close();
			// post request close
			httpclient.close();
			System.out.println(response.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		
	}
}
