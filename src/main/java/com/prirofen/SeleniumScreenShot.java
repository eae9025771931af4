/*
 * Takes a screenshot of a ChromeDriver session and uploads it as a multipart POST to the server
 * given by serverUrlPrefix. The upload is tagged with the stored customer and application IDs and
 * with the "_id" read from a JSON response string. The constructor only stores configuration.
 * screenShot captures the image and parses the response, then hands both to postScreenshotNode,
 * which sends the request and prints the server's reply. Errors in either method are printed and
 * swallowed, so callers never see a failure.
 */
package com.prirofen;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.chrome.ChromeDriver;

public class SeleniumScreenShot {
	String appname;
	String region;
	String screenshotPath;
	String serverUrlPrefix;
	String jwtToken;
	String customerID;
	String applicationID;
	
	public SeleniumScreenShot(String applicationName, String region,String screenshotPath, String serverUrlPrefix, String jwtToken, String customerID, String applicationID){
		this.appname = applicationName;
		this.region = region;
		this.screenshotPath = screenshotPath;
		this.serverUrlPrefix=serverUrlPrefix;
		this.jwtToken = jwtToken;
		this.customerID = customerID;
		this.applicationID = applicationID;
	}
	
	
    /**
     * The uploaded part takes the name of the temporary file the driver writes, not the
     * timestamp-based names built in this method.
     */
    public void screenShot(ChromeDriver driver, String transactionName, String esResponse) {
		
				
		Date date = new Date(0);
		String timestamp=new Timestamp(System.currentTimeMillis()).toString();
		
        // Drops the last six characters and then the colons, so "10:15:30.123" becomes "10:15:"
        // and then "1015".
        timestamp=timestamp.substring(0,timestamp.length()-6);
        timestamp=timestamp.replaceAll(":","");
        
        String filestamp=appname+" "+region+" "+transactionName + " " + timestamp;
        String filename = filestamp + ".png";
        long start_time = date.getTime();
        Timestamp tz = new Timestamp(start_time);
        String filenamenew=appname+region+transactionName+new Timestamp(start_time)+"."+"png";
		
		try {
			// The cast works because ChromeDriver implements TakesScreenshot; OutputType.FILE
			// makes the driver write the image to a file and return it.
			File screenshotFile = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
	    	JSONObject esResponseObject = new JSONObject(esResponse);
			// getString throws if "_id" is absent or not a string, and the catch below then skips
			// the upload entirely.
			String resID = esResponseObject.getString("_id");
			postScreenshotNode(screenshotFile, screenshotFile.getName(),this.customerID,this.applicationID, resID);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Builds and sends one multipart POST to serverUrlPrefix plus "/fileupload/uploadScreenshots",
	 * then reads the whole reply body into memory and prints it.
	 */
	private void postScreenshotNode(File file, String filename, String customerID, String applicationID, String resID){
		
		try{
			String urlString = serverUrlPrefix+ "/fileupload/uploadScreenshots";
			CloseableHttpClient httpclient=HttpClients.custom().build();
			System.out.println("Before HTTP POST TO : "+urlString);
			HttpPost httpPost = new HttpPost(urlString);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The image goes in the "photo" field as generic binary, with the caller's filename as
			// the part's file name.
			builder.addBinaryBody(
			    "photo", 
			    file, 
			    ContentType.DEFAULT_BINARY, 
			    filename 
			);
			builder.addPart("applicationID",new StringBody(applicationID, ContentType.MULTIPART_FORM_DATA));
			builder.addPart("customerID",new StringBody(customerID, ContentType.MULTIPART_FORM_DATA));
			builder.addPart("esResponseID",new StringBody(resID, ContentType.MULTIPART_FORM_DATA));
			HttpEntity entity = builder.build();
			httpPost.setEntity(entity);
			CloseableHttpResponse httpResponse = httpclient.execute(httpPost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			
            StringBuffer response = new StringBuffer();
            String inputLine;
            // Line breaks are dropped, so a multi-line reply is printed as one joined line.
            while((inputLine = reader.readLine()) != null) 
            {
            	response.append(inputLine);
            }
            
            reader.close();

			httpclient.close();
			System.out.println(response.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) {}
}
