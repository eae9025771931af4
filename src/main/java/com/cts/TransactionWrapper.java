/*
 * Times named browser transactions and posts each result as a JSON record to a remote server. The
 * constructor starts a BrowserMob proxy that callers fetch through getProxy. startTransactionEx
 * records a start time in the shared map, and endTransactionEx must later be called with the same
 * name to compute the elapsed time and send it. Callers must supply a WebDriver to
 * endTransactionEx.
 */
package com.cts;

import java.util.HashMap;
import java.util.Map;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.BrowserMobProxyServer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.openqa.selenium.WebDriver;

public class TransactionWrapper {

	private String applicationName, region, serverUrlPrefix, scriptID, customerID;
	private BrowserMobProxy proxy;
	private Map<String, Long> transactionStartTimes = new HashMap<String, Long>();

	public TransactionWrapper(String applicationName, String region, String serverUrlPrefix, String scriptID,
			String customerID) {
		this.applicationName = applicationName;
		this.region = region;
		this.serverUrlPrefix = serverUrlPrefix;
		this.scriptID = scriptID;
		this.customerID = customerID;
		this.proxy = new BrowserMobProxyServer();
		// Port 0 lets the proxy pick any free port, so the printed port is the one actually bound.
		this.proxy.start(0);
		System.out.println("BrowserMob proxy started on port : " + proxy.getPort());
	}

	public BrowserMobProxy getProxy() {
		return proxy;
	}

	public void startTransactionEx(String transactionName) {
		// Starting the same name again overwrites the earlier start time.
		transactionStartTimes.put(transactionName, System.currentTimeMillis());
	}

	// posts the timed transaction and returns the server's record (with its "_id"), or null when the post fails
	public String endTransactionEx(String transactionName, String status, long sla, WebDriver driver) {
		// If the name was never started, the map returns null and unboxing throws a
		// NullPointerException before the try. Entries are not removed, so ending a name twice
		// measures both times from the same start.
		long responseTime = System.currentTimeMillis() - transactionStartTimes.get(transactionName);
		JSONObject record = new JSONObject();
		record.put("applicationName", applicationName);
		record.put("region", region);
		record.put("scriptID", scriptID);
		record.put("customerID", customerID);
		record.put("transactionName", transactionName);
		record.put("status", status);
		record.put("sla", sla);
		record.put("responseTime", responseTime);
		try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
			// Read inside the try, so a driver failure is caught and the method returns null.
			record.put("url", driver.getCurrentUrl());
			HttpPost httpPost = new HttpPost(serverUrlPrefix + "/seleniumAPI/addTransaction");
			httpPost.setEntity(new StringEntity(record.toString(), ContentType.APPLICATION_JSON));
			try (CloseableHttpResponse httpResponse = httpclient.execute(httpPost)) {
				String response = EntityUtils.toString(httpResponse.getEntity());
				System.out.println("Transaction " + transactionName + " : " + status + " in " + responseTime + " ms");
				// Integer division keeps any 2xx code: 201 / 100 is 2 and is returned, while 404 /
				// 100 is 4 and is logged as an error.
				if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
					return response;
				}
				System.err.println("ERROR : /seleniumAPI/addTransaction returned : " + response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
}
