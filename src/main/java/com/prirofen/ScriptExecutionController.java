/*
 * Runs a worker loop that pulls script jobs for one region from a server and executes them.
 * initialize() reads settings from config.properties once. startExecution() then loops forever: it
 * makes sure a login token is current, polls the region queue with that token, unwraps and parses
 * the JSON job, and dispatches on its scripttype. uidesign jobs go to UIScriptExecutor along with
 * the token; other types are first fetched by FTP into a local folder tree and passed to
 * SeleniumScriptExecutor, VugenScriptExecutor or JMeterScriptExecutor. The token and its expiry
 * time are the state shared by authenticate(), checkTimeout() and the polling request.
 */
package com.prirofen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptExecutionController {
	/**
	 * Filled by initialize() from config.properties; a key missing there leaves its field null.
	 */
	private String serverUrlPrefix, region, userDataProfileLocation, scriptJARFolder,
			      chromeDriverPath, ftpHost, ftpUsername, ftpPassword, 
			      nodeEmail, nodePassword, jwtToken;
	/**
	 * jwtTokenExpiresIn is an absolute time in milliseconds; it starts at 0, so the first
	 * checkTimeout() reports expiry and forces a login.
	 */
	private long jwtTokenCreatedTimestamp, jwtTokenExpiresIn, expiresTimeout;

	public static void main(String[] args) {

		ScriptExecutionController sc = new ScriptExecutionController();
		sc.initialize();
		sc.startExecution();
	}

	private void startExecution() {
		// Never exits. A pass waits 5 seconds after a failed login or a reply with no job, and 2
		// seconds after a failed poll or after a job is run or skipped by status; a parse failure
		// or a missing JSON field moves straight to the next pass.
		while (true) {

			boolean isValid = authenticate();
			if (!isValid) {
				try {
					System.out.println("sleep  for 5 secs ");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			String urlString = serverUrlPrefix + "/worker/getMessageFromRegionQueue?regionQueueName=" + this.region;

			URL url = null;
			HttpURLConnection conn = null;
			String line;
			BufferedReader rd = null;

			String jsonString = "";

			try {
				url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				
				conn.setRequestProperty("Authorization", "Bearer " + jwtToken);
				conn.setRequestProperty("Accept", "application/json");

				// HttpURLConnection.getInputStream throws IOException for an error status, so such
				// replies land in the IOException branch with a null result.
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
				int responseCode = conn.getResponseCode();
                System.out.println("Response code : " + responseCode);
				
				while ((line = rd.readLine()) != null) {
					jsonString += line;
				}
				System.out.println("Response from worker /getMessageFromRegionQueue : " + jsonString);

			} catch (HttpHostConnectException ex) {
				System.err.println("ERROR : Connection to /getMessageFromRegionQueue FAILED");
				// null marks a failed poll, which is checked below so the loop waits and retries;
				// an empty reply is handled separately.
				jsonString = null;
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				jsonString = null;
			} catch (ProtocolException e) {
				e.printStackTrace();
				jsonString = null;
			} catch (IOException e) {
				System.out.println("ERROR : Action Controller URL not accessible and returned error : IOException");
				jsonString = null;
			} finally {
				try {
					if (rd != null) {
						rd.close();
					}
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			if (jsonString == null) {
                System.err.println("ERROR : JSON string is null, skipping execution");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
					
			// An empty body, a body containing 'No messages received', or one containing
			// 'ERROR:null' in single quotes all count as no job.
			if (!jsonString.equals("") && !jsonString.contains("No messages received")
					&& !jsonString.contains("'ERROR:null'")) {
				// unwrap the quoted payload: escaped quotes become real quotes, bare quotes are dropped
				String jsonStringNew = jsonString.replace("\\\"", "\0").replace("\"", "").replace("\0", "\"").replace("\\\\", "\\");
				System.out.println("JSON from queue : " + jsonString);
				System.out.println("After change : " + jsonStringNew);

				JSONObject myJsonObject = null;
				JSONObject myScriptJsonObject = null;
				try {
					myJsonObject = new JSONObject(jsonStringNew);
				} catch (Exception e1) {
					e1.printStackTrace();
					System.out.println("ERROR while parsing JSON response from Action Controller, JSON Message : "
							+ jsonStringNew);
					// A reply that is not valid JSON skips the job and polls again at once,
					// without waiting.
					continue;
				}

				System.out.println(" Displaying document inside selenium controller");
				System.out.println(myJsonObject.toString());
				try {
					// get() throws JSONException when a key is absent; the outer catch handles it,
					// which also skips the wait at the end of this pass.
					String scripttype = myJsonObject.get("scripttype").toString();
					System.out.println(" Script type is ");
					System.out.println(scripttype);
					String applicationName = myJsonObject.get("applicationName").toString();
					String customerName = myJsonObject.get("customerName").toString();
					String scriptversion = myJsonObject.get("scriptversion").toString();

					// Only a status of exactly Runnable is executed; any other status is logged
					// and skipped.
					if (myJsonObject.get("status").toString().equals("Runnable")) {
						try {
							String fileFullPath = null;
							if (scripttype.equals("uidesign")) {
								myScriptJsonObject = new JSONObject(jsonStringNew);
								UIScriptExecutor obj = new UIScriptExecutor(jwtToken);
								obj.runCustomSelenium(myScriptJsonObject);
							} else {
								String remoteFileLocation = myJsonObject.getString("file_location");
								// The file is fetched before the type is checked, so a job of
								// unknown type still downloads it; the script version is used as
								// the local file name.
								fileFullPath = downloadFileFromFTP(customerName, applicationName,
										remoteFileLocation, scriptversion);
								if (scripttype.equals("selenium") || scripttype.equals("scripts") || scripttype.equals("SeleniumScript")) {
									System.err.println("Selenium JAR will be executed");
									SeleniumScriptExecutor sse = new SeleniumScriptExecutor();
									sse.runSelenium(fileFullPath, region);
								} else if (scripttype.equals("VugenScript")) {
									System.err.println("Vugen script will be executed");
									VugenScriptExecutor vse = new VugenScriptExecutor();
									vse.runVugenScript(fileFullPath, region, applicationName);
								} else if (scripttype.equals("JmeterScript")) {
									System.out.println("JMeter script will be executed");
									JMeterScriptExecutor jse = new JMeterScriptExecutor();
									jse.runJMeterScript(fileFullPath,region);
								} else {
									System.err.println("ERROR : Unknown script type : " + scripttype);
								}
							}
						} catch (JarExecutorException e) {
							e.printStackTrace();
							System.out.println("ERROR while running JAR file, error message : " + e.getMessage());
						} 
						catch (Exception e) {
							e.printStackTrace();
							System.out.println("ERROR while running JAR file, error message : " + e.getMessage());
						}
					} else {
						System.out.println("Skipping due to status : " + myJsonObject.get("status").toString());
					}
					Thread.sleep(2000);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private void initialize() {
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream("config.properties");

			// load a properties file
			prop.load(input);

			this.serverUrlPrefix = prop.getProperty("ServerURLPrefix");
			this.region = prop.getProperty("Region");
			this.scriptJARFolder = prop.getProperty("ScriptJARFolder");
			this.chromeDriverPath = prop.getProperty("ChromeDriverPath");

			this.ftpHost = prop.getProperty("ftpHost");
			this.ftpUsername = prop.getProperty("ftpUsername");
			this.ftpPassword = prop.getProperty("ftpPassword");

			this.nodeEmail = prop.getProperty("nodeEmail");
			this.nodePassword = prop.getProperty("nodePassword");
			
			// Read as milliseconds, because it is added to System.currentTimeMillis() at login;
			// 3600000 keeps a token for one hour. A missing or non-numeric value throws
			// NumberFormatException, which is not an IOException and is not caught here.
			this.expiresTimeout = Long.parseLong(prop.getProperty("expiresTimeout"));
			
			this.jwtToken = null;
			
			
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

		System.out.println("------- Initialized variables --------");
		System.out.println("Region : " + this.region);
		System.out.println("ServerURLPrefix : " + this.serverUrlPrefix);
		System.out.println("ScriptJARFolder : " + this.scriptJARFolder);
		System.out.println("FTP Host : " + this.ftpHost);
		System.out.println("FTP Username : " + this.ftpUsername);
		System.out.println("jwt expiresTimeout : " + this.expiresTimeout);
		
	}

	/**
	 * Builds the path scriptJARFolder/customer/application/version and downloads the remote file
	 * only if nothing exists there yet, so a later job with the same three names reuses the local
	 * copy without contacting FTP.
	 */
	private String downloadFileFromFTP(String customerName, String applicationName, String remoteFileLocation,
			String scriptFileName) throws JarExecutorException {
		// Each name is checked before it becomes a path segment, so none can step above
		// scriptJARFolder or add extra folder levels.
		checkPathSegment(customerName);
		checkPathSegment(applicationName);
		checkPathSegment(scriptFileName);
		String customerFilePath = scriptJARFolder + "/" + customerName;
		File myFolder = new File(customerFilePath);
		System.out.println(customerFilePath + "" + myFolder.exists());
		if (!myFolder.exists()) {
			// mkdir creates one level only, which is why the customer folder is made before the
			// application folder.
			myFolder.mkdir();
		}

		String applicationFilePath = scriptJARFolder + "/" + customerName + "/" + applicationName;
		myFolder = new File(applicationFilePath);
		System.out.println(applicationFilePath + "" + myFolder.exists());
		if (!myFolder.exists()) {
			myFolder.mkdir();
		}

		String fullPath = applicationFilePath + "/" + scriptFileName;
		File scriptFile = new File(fullPath);
		System.out.println(fullPath + "" + scriptFile.exists());
		if (!scriptFile.exists()) {
			FTPDownloader ftpDownloader = null;
			try {
				ftpDownloader = new FTPDownloader(ftpHost, ftpUsername, ftpPassword);

				ftpDownloader.downloadFile(remoteFileLocation, fullPath);

				System.out.println("FTP File downloaded successfully");
			} catch (Exception e) {
				// a failed or partial download is neither run nor kept
				scriptFile.delete();
				throw new JarExecutorException(e);
			} finally {
				if (ftpDownloader != null) {
					ftpDownloader.disconnect();
				}
			}

		}
		return fullPath;
	}

	/**
	 * Rejects a name equal to "..", or one containing a forward slash, the platform separator or a
	 * NUL character; "a/b" and ".." fail while "v1.2" passes.
	 */
	private static void checkPathSegment(String segment) throws JarExecutorException {
		if (segment.equals("..") || segment.indexOf('/') >= 0 || segment.indexOf(File.separatorChar) >= 0
				|| segment.indexOf('\0') >= 0) {
			throw new JarExecutorException(new IllegalArgumentException("Invalid path element : " + segment));
		}
	}
	
	/**
	 * Returns true at once while the current token has not expired. Otherwise it posts the node's
	 * email and password as JSON to /login/login and, if the reply does not contain 'Invalid
	 * credentials', takes data.token from it and sets a new expiry.
	 */
	private boolean authenticate() {
		boolean isAuthenticationSuccess = false;
		boolean isJWTExpired = this.checkTimeout();
		if (!isJWTExpired) {
			return true;
		}
		
		if (jwtToken == null || isJWTExpired) {
			JSONObject jsonTokenObj = null;
			try {
				System.out.println("------------ GET NEW TOKEN ------------------");
				
				String urlString = serverUrlPrefix + "/login/login";
				CloseableHttpClient httpclient = HttpClients.custom().build();
				HttpPost httpPost = new HttpPost(urlString);
				
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", this.nodeEmail);
				jsonObj.put("password", this.nodePassword);
                
				StringEntity entity = new StringEntity(jsonObj.toString());
				
				httpPost.setEntity(entity);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				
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
				System.out.println("---- StartTestService SERVLET : RECIEVED NEW TOKEN :------");
				
				String responseString = response.toString();
				// A reply not shaped as {"data":{"token":...}} throws and is caught below as a
				// failed login, leaving the old token and expiry unchanged.
				if (responseString != null && !responseString.contains("Invalid credentials")) {
					jsonTokenObj = new JSONObject(responseString);
					
					JSONObject data = (JSONObject) jsonTokenObj.get("data");
					this.jwtToken = data.getString("token");
					jwtTokenCreatedTimestamp = System.currentTimeMillis();
					jwtTokenExpiresIn= jwtTokenCreatedTimestamp + this.expiresTimeout;
					System.out.println("New JWT Token Generated");
					isAuthenticationSuccess = true;
				} else {
					System.err.println("ERROR : Invalid credentials for SeleniumController, Authentication failed /login/login");
					isAuthenticationSuccess = false;
				}
			} 
			catch (HttpHostConnectException ex) {
				System.err.println("ERROR : Request /login/login FAILED");
				ex.printStackTrace();
				isAuthenticationSuccess = false;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				isAuthenticationSuccess = false;
			}
		}
		return isAuthenticationSuccess;
	}
	
	private boolean checkTimeout() {
		// Only a time strictly after the expiry counts as expired, so a token is still used at its
		// exact expiry millisecond.
		if (System.currentTimeMillis() > jwtTokenExpiresIn) {
			return true;
		}
		return false;
	}
}
