/*
 * Runs one scripted browser check described by a JSON document and records the timing and outcome
 * of each step. The constructor loads settings from config.properties into static fields.
 * runCustomSelenium then starts headless Chrome, routed through the BrowserMob proxy taken from a
 * new TransactionWrapper, and walks the "transaction" array. Each "Get" or "Click" step goes to
 * getFunction or clickFunction. These time the step between startTransactionEx and
 * endTransactionEx, sort the result into PASS or a FAIL kind, post it through SeleniumLogger and
 * take screenshots. All state is static and shared by every instance, so the constructor must run
 * before runCustomSelenium, and both helpers depend on the wrapper and logger that
 * runCustomSelenium sets.
 */
package com.prirofen;

import com.cts.TransactionWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.client.ClientUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class UIScriptExecutor {
	
	/**
	 * Replaced at the start of every runCustomSelenium call; both helpers use it to time steps and
	 * to pause, and runCustomSelenium takes the browser proxy from it.
	 */
	private static TransactionWrapper myTransactionWrapper;
	private static String applicationName;
	private static String serverUrlPrefix;
	/**
	 * Think time parsed from config; each step pauses once in its helper's finally block and again
	 * in the main loop, so a Get or Click step waits twice this value.
	 */
	private static long standardThinkTime;
	private static String region;
	private static String userDataProfileLocation;
	private static String chromeDriverPath;
	private static String screenshotPath;
	/**
	 * Kept from the constructor argument and passed to both SeleniumScreenShot and SeleniumLogger
	 * for their server calls.
	 */
	private static String jwtToken;
	
	private static SeleniumLogger mySeleniumLogger;
	
	
	//Constructor
	UIScriptExecutor(String Token){

		Properties prop = new Properties();
		InputStream input = null;
		try {
			// The path is relative, so the file is looked up in the process working directory; if
			// it cannot be opened, the error is only printed and the static fields keep their
			// earlier values (null or 0 on first use).
			input = new FileInputStream("config.properties");

			// load a properties file
			prop.load(input);
			serverUrlPrefix = prop.getProperty("ServerURLPrefix");
			// Long.parseLong throws NumberFormatException when the key is missing or not a number;
			// the catch below handles only IOException, so that error escapes the constructor.
			standardThinkTime = Long.parseLong(prop.getProperty("standardThinkTime"));
			region = prop.getProperty("Region");
			chromeDriverPath = prop.getProperty("ChromeDriverPath");
			screenshotPath = prop.getProperty("screenshotPath");
			// The token is stored only after the file has loaded successfully.
			jwtToken = Token;
			} catch (IOException ex) {
			ex.printStackTrace();
			} finally {
			if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			}
		System.out.println("-------  ScriptExecutor ---- Initialized variables --------");
		System.out.println("serverUrlPrefix : "+ serverUrlPrefix);
		System.out.println("Region : "+ region);
		System.out.println("chromeDriverPath : "+ chromeDriverPath);
		System.out.println("screenshotPath : "+ screenshotPath);
	}
	
	/**
	 * The document needs a "transaction" array, an "applicationName" string and "customerid",
	 * "appid" and "scriptid" objects, each holding an "$oid" string; a missing key throws
	 * JSONException before any browser starts.
	 */
	public void runCustomSelenium(JSONObject scriptDoc) throws InterruptedException, JSONException{
        
		System.out.println("JSON from Queue : "+scriptDoc);
		
		JSONArray transaction = scriptDoc.getJSONArray("transaction");

		applicationName= scriptDoc.getString("applicationName");
		JSONObject tempObj = (JSONObject) scriptDoc.get("customerid");
		String customerID = tempObj.getString("$oid");
		
		tempObj = (JSONObject) scriptDoc.get("appid");
		String applicationID = tempObj.getString("$oid");
		
		tempObj = (JSONObject) scriptDoc.get("scriptid");
		String scriptID = tempObj.getString("$oid");
		
		SeleniumScreenShot sc = new SeleniumScreenShot(applicationName, region,screenshotPath, serverUrlPrefix, jwtToken, customerID, applicationID);
		
		mySeleniumLogger = new SeleniumLogger(region, serverUrlPrefix, jwtToken);
		
		System.setProperty("webdriver.chrome.driver",chromeDriverPath);
		
		System.out.println("-------- STARTING MEASUREMENTS ---------- ");
		System.out.println("Region : "+ region);
		System.out.println("Chrome Driver location : "+ chromeDriverPath);
		System.out.println("transaction : "+ transaction);
		System.out.println("----------------------------------------- ");
		
		// A fresh wrapper is created per run, and its proxy captures the traffic of this run only.
		myTransactionWrapper = new TransactionWrapper(applicationName, region,serverUrlPrefix, scriptID, customerID);
	
		// get the BrowserMob proxy object
		BrowserMobProxy proxy = myTransactionWrapper.getProxy();
		// you can now use STANDARD selenium to create a proxy configuration
		// configuration that will route traffic through BrowserMob Proxy
		Proxy seleniumProxy = ClientUtil.createSeleniumProxy(proxy);
		try {
			String hostIp = Inet4Address.getLocalHost().getHostAddress();
			seleniumProxy.setHttpProxy(hostIp + ":" + proxy.getPort());
			seleniumProxy.setSslProxy(hostIp + ":" + proxy.getPort());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DesiredCapabilities capabilities = DesiredCapabilities.chrome();
		// Certificate errors are accepted so that HTTPS pages reached through the proxy still
		// load.
		capabilities.setCapability("acceptSslCerts", true);
		capabilities.setCapability("acceptInsecureCerts", true);
		capabilities.setCapability(CapabilityType.PROXY, seleniumProxy);
		
		capabilities.setCapability(CapabilityType.SUPPORTS_APPLICATION_CACHE, true);
		// The driver service uses the configured executable on any free port, so parallel runs do
		// not collide on a fixed port.
		ChromeDriverService service = new ChromeDriverService.Builder()
		.usingDriverExecutable(new File(chromeDriverPath))
		.usingAnyFreePort().build();
		ChromeOptions options = new ChromeOptions();
		// The Chrome binary path is fixed, and the flags below run it headless at 1920x1080 with a
		// 0.65 scale factor.
		options.setBinary("/usr/bin/google-chrome");
		options.addArguments("--no-sandbox");
		options.addArguments("enable-automation"); 
		options.addArguments("--headless");
		options.addArguments("--disable-dev-shm-usage");
		
		options.addArguments("--window-size=1920x1080"); 
		options.addArguments("--disable-notifications"); 
		options.addArguments("--disable-extenstions"); 
		options.addArguments("--disable-gpu"); 
		options.addArguments("--dns-prefetch-disable");
		options.addArguments("disable-infobars");
		options.addArguments("force-device-scale-factor=0.65");
		options.addArguments("high-dpi-support=0.65");
		
		options.setPageLoadStrategy(PageLoadStrategy.NORMAL);
		
		capabilities.setCapability(ChromeOptions.CAPABILITY, options);
		
		ChromeDriver driver = new ChromeDriver(service, capabilities);
		// Waits in the helpers give up after 30 seconds with a TimeoutException, which the helpers
		// record as FAIL-TransactionTimeout.
		WebDriverWait wait = new WebDriverWait(driver, 30);
		
		try{			
				// Steps run in array order; a step without "methods", or with a value other than
				// Get or Click, does nothing but still pauses.
				for(int i=0; i<transaction.length(); i++){
					JSONObject eachTransaction = transaction.getJSONObject(i);
					if (eachTransaction.has("methods")){
						
						if (eachTransaction.getString("methods").equalsIgnoreCase("Get")){
						System.out.println("Navigating to : " + eachTransaction.toString());
		
				
						getFunction(driver,eachTransaction,wait,sc);
					
						}else if (eachTransaction.getString("methods").equalsIgnoreCase("Click")){
							System.out.println("else if block");
							clickFunction(driver,eachTransaction,wait,sc);
						}else{
							System.out.println("else block");
						}
						
					}
					
					myTransactionWrapper.pause(standardThinkTime);
					
		 	}  // for loop closing
				
			}//try block closing
			catch(Exception ex){
				System.out.println("Exception");
				ex.printStackTrace();

	}finally{
		System.out.println("finally block");
		// The browser is closed and the driver quit before the proxy is stopped, so the proxy
		// outlives all browser traffic.
		driver.close();
		driver.quit();
		proxy.stop();
	}
		
	}// runCustomSelenium() closing

	

	/**
	 * Runs one click step: "navigate" holds an XPath of the element to click, and "xpath"
	 * optionally names an element whose presence marks the step complete.
	 */
	private static void clickFunction(ChromeDriver driver,JSONObject myDoc, WebDriverWait wait, SeleniumScreenShot sc) throws NumberFormatException, JSONException {
		System.out.println("inside click function");
		
		// Reading through toString accepts both a number and a numeric string, e.g. 5000 or "5000"
		// both give 5000; a bad value throws here, outside the try, so no transaction is started.
		long sla = Long.parseLong(myDoc.get("sla").toString());
		System.out.println(" Sla : "+sla);
		
		String esResponse = null;
		JSONObject esResponseObject = null;
		String transcation_id = null;
		try {
			// Timing starts before the click, so the recorded duration covers the click plus the
			// wait below.
			myTransactionWrapper.startTransactionEx(myDoc.getString("transactionName"));
		
			// If no element matches, findElement throws NoSuchElementException at once, which is
			// recorded as FAIL-IncorrectResult.
			driver.findElement(By.xpath(myDoc.getString("navigate"))).click();
			System.out.println("after clicking");
			///////wait until
			
			String xpathForValidation = myDoc.getString("xpath");
			
			// A blank "xpath" skips the wait, so the transaction ends right after the click; a
			// missing "xpath" key throws JSONException, which ends up in the generic FAIL branch.
			if(xpathForValidation== null || xpathForValidation.trim().equals("")){
				//do nothing
			}else{
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathForValidation)));
				System.out.println("after wait until");

			}
			
			// On success the screenshot is taken here and again in the finally block, both times
			// with the same response.
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "PASS",sla, driver);
			sc.screenShot(driver,myDoc.getString("transactionName"), esResponse);
			System.out.println("esResponse "+esResponse);
	    	// The response is expected to be JSON whose "_id" identifies the stored transaction
	    	// for the log posts.
	    	esResponseObject = new JSONObject(esResponse);
			transcation_id = esResponseObject.getString("_id");
			mySeleniumLogger.logPost(transcation_id, "PASS", new Date().toString());
		}catch (org.openqa.selenium.TimeoutException e) {	
			e.printStackTrace();
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "FAIL-TransactionTimeout",sla, driver);
	    	esResponseObject = new JSONObject(esResponse);
			transcation_id = esResponseObject.getString("_id");
			mySeleniumLogger.logPost(transcation_id, "FAIL-TransactionTimeout", new Date().toString());
			mySeleniumLogger.logPost(transcation_id, e.getMessage(), new Date().toString());
			
			e.printStackTrace();

		}catch (org.openqa.selenium.NoSuchElementException e) {	
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "FAIL-IncorrectResult",sla, driver);
	    	esResponseObject = new JSONObject(esResponse);
			transcation_id = esResponseObject.getString("_id");
			mySeleniumLogger.logPost(transcation_id, "FAIL-IncorrectResult", new Date().toString());
			mySeleniumLogger.logPost(transcation_id, e.getMessage(), new Date().toString());
			e.printStackTrace();
		} catch (Exception e) {
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "FAIL",
					sla, driver);
	    	esResponseObject = new JSONObject(esResponse);
			transcation_id = esResponseObject.getString("_id");
			mySeleniumLogger.logPost(transcation_id, "FAIL", new Date().toString());
			mySeleniumLogger.logPost(transcation_id, e.getMessage(), new Date().toString());
			e.printStackTrace();
		} finally{
			// esResponse is still null here if no end call succeeded, so the screenshot gets null.
			sc.screenShot(driver,myDoc.getString("transactionName"), esResponse);
			myTransactionWrapper.pause(standardThinkTime);
		}

	}


	/**
	 * Runs one navigation step: "navigate" holds the URL to load, and the optional "xpath" check
	 * and the PASS/FAIL handling match clickFunction.
	 */
	private static void getFunction(ChromeDriver driver, JSONObject myDoc, WebDriverWait wait,SeleniumScreenShot sc) throws NumberFormatException, JSONException {
		System.out.println("inside getfunction");

		long sla = Long.parseLong(myDoc.get("sla").toString());
		System.out.println(" Sla : "+sla);
		
		String esResponse = null;
		JSONObject esResponseObject = null;
		String transcation_id = null;

		
		try {
			myTransactionWrapper.startTransactionEx(myDoc.getString("transactionName"));
			String navigateURL = myDoc.getString("navigate");
			System.out.println("-- Navigate to : "+navigateURL);
			
			// With the NORMAL page load strategy, get returns only after the page has loaded, so
			// load time is part of the measured transaction.
			driver.get(navigateURL);	
			System.out.println("- after navigating");
		
			///////wait until
			String xpathForValidation = myDoc.getString("xpath");
			
			
			if(xpathForValidation== null || xpathForValidation.trim().equals("")){
				//do nothing
			}else{
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathForValidation)));
				System.out.println("after wait until");

			}
			
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "PASS",
					sla, driver);
			// Only the PASS path checks for a null response; in that case it skips the screenshot
			// and the log post, and the finally block still tries a screenshot with null.
			if(esResponse == null){
				System.err.println("ERROR : esResponse = null, endTransactionEx() returned Null");
			}
			else{			
				sc.screenShot(driver,myDoc.getString("transactionName"), esResponse);
				System.out.println("after endTransaction");

		    	esResponseObject = new JSONObject(esResponse);
				transcation_id = esResponseObject.getString("_id");
				mySeleniumLogger.logPost(transcation_id, "PASS", new Date().toString());
			}
		 } catch (org.openqa.selenium.TimeoutException e) {
			
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "FAIL-TransactionTimeout",
					sla, driver);
			
			e.printStackTrace();
	    	esResponseObject = new JSONObject(esResponse);
			transcation_id = esResponseObject.getString("_id");
			mySeleniumLogger.logPost(transcation_id, "FAIL-TransactionTimeout", new Date().toString());
			mySeleniumLogger.logPost(transcation_id, e.getMessage(), new Date().toString());
			
		 } catch(org.openqa.selenium.NoSuchElementException e){
			esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "FAIL-IncorrectResult",
					sla, driver);

			e.printStackTrace();
	    	esResponseObject = new JSONObject(esResponse);
			transcation_id = esResponseObject.getString("_id");
			mySeleniumLogger.logPost(transcation_id, "FAIL-IncorrectResult", new Date().toString());
			mySeleniumLogger.logPost(transcation_id, e.getMessage(), new Date().toString());
			
		 }
		 catch(Exception e){
			 esResponse = myTransactionWrapper.endTransactionEx(myDoc.getString("transactionName"), "FAIL", sla, driver);
			 e.printStackTrace();
	    	 esResponseObject = new JSONObject(esResponse);
			 transcation_id = esResponseObject.getString("_id");
			 mySeleniumLogger.logPost(transcation_id, "FAIL", new Date().toString());
			 mySeleniumLogger.logPost(transcation_id, e.getMessage(), new Date().toString());
			 			 
		 }
		 finally {
			sc.screenShot(driver,myDoc.getString("transactionName"), esResponse);
			
			myTransactionWrapper.pause(standardThinkTime);
		} 

	}
	

}
