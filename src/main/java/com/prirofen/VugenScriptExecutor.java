/*
 * Runs a VuGen script shipped as a zip: runVugenScript stores the region and application name,
 * unpacks the archive next to itself unless a folder of the same base name already exists, and
 * launches mdrv.exe on the single .usr file found at the folder's top level. During unpacking, the
 * entry whose base name matches the VugenHeaderFile property in config.properties gets two C
 * string declarations prepended, built from the stored fields. The run is submitted as a
 * JarExecutor to a one-thread executor and waited on for up to 120 seconds. Afterwards every
 * mdrv.exe and vugen.exe process is force-killed and the elapsed time is printed.
 */
package com.prirofen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VugenScriptExecutor {
	
	/**
	 * Set at the start of runVugenScript and read later by unzip, so they must be assigned before
	 * unzip runs.
	 */
	String region,applicationName;

	/**
	 * Every failure here (missing file, non-zip name, no or several .usr files) is reported on
	 * stderr and the method returns normally, so callers cannot detect it.
	 */
	public void runVugenScript(String fullPath, String region,String applicationName) throws JarExecutorException {
		
		this.region = region;
		this.applicationName = applicationName;
		
        File myFile = new File(fullPath);

        if (!myFile.exists()) {
            System.err.println("ERROR : File does not exist : "+fullPath);
            return;
        }

        String fileName = myFile.getName();
        String scriptFolderName = null;
        // Only a name containing ".zip" is treated as a script; for example "Login.zip" in C:\s
        // gives the folder C:\s\Login.
        if (fileName.contains(".zip")) 
        {
        // unzip if not already unzipped
        String fileNameWithoutZip = fileName.replace(".zip", "");
        String parentPathName = myFile.getParent();
        scriptFolderName = parentPathName + File.separator + fileNameWithoutZip;
        File zippedFolder = new File(scriptFolderName);
        // An existing folder is reused as is, so the header is only rewritten on the first unpack
        // of a given archive.
        if (!zippedFolder.exists() ) {
            unzip(fullPath, parentPathName);
        }

        // check if usr inside
        System.out.println("Checking files inside : "+scriptFolderName);
        File scriptFolder = new File(scriptFolderName);
        File[] filesInsideFolder = scriptFolder.listFiles();
        if (filesInsideFolder == null) {
            System.err.println("ERROR : No script folder " + scriptFolderName + " after unzipping " + fileName);
            return;
        }
        Vector<String> usrFiles = new Vector<String>();

        // Only the folder's direct children are scanned, and any name containing ".usr" counts, so
        // exactly one match is required below.
        for (int i = 0; i < filesInsideFolder.length; i++) {
            String fName =  filesInsideFolder[i].getName();
            if (fName.contains(".usr")) {
                usrFiles.add(fName);
            }
        }

        // sanity check
        String correctUsrFileName = null;
        if (usrFiles.size() == 0) {
            System.err.println("ERROR : No Usr files inside the Vugen script");
            return;
        }

        if (usrFiles.size() > 1) {
            System.err.println("ERROR : More than 1 Usr files inside the Vugen script");
            return;
        }

        // if reached here, can run
        correctUsrFileName = usrFiles.elementAt(0);
        String usrFilePath = scriptFolderName + File.separator + correctUsrFileName;
        
        
        System.out.println("Executing vugen script in folder : "+scriptFolderName);
        Date scriptStartTime = new Date();

      

        System.out.println("ZIP fullPath:"+fullPath);
        ArrayList<String> commands = new ArrayList<String>();
        // Builds the command mdrv.exe -usr <path to the .usr file>.
        commands.add(0, "mdrv.exe");
		commands.add(1, "-usr");
		commands.add(2, usrFilePath);		
		JarExecutor myExecutor =
    			new JarExecutor(commands);
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The executor yields a String, which is printed when the run finishes in time.
		Future<String> future = executor.submit(myExecutor);
		
		
		
		try {
		    System.out.println("Started..");
		    // Blocks at most 120 seconds; a timeout cancels the future, stops the executor and
		    // calls kill on the JarExecutor.
		    System.out.println(future.get(120, TimeUnit.SECONDS));
		    System.out.println("Finished!");
		} catch (TimeoutException e) {
		    future.cancel(true);
		    if(executor != null)
		    {
		    	executor.shutdownNow();
		    	myExecutor.kill();
		        System.out.println("Issued shutdown - waiting");
		    }
		    System.out.println("TIMEOUT after 2 mins - "+e.getMessage());
		} catch (InterruptedException e) {
			future.cancel(true);
			myExecutor.kill();
		    System.out.println("InterruptedException - "+e.getMessage());
		} catch (ExecutionException e) {
			future.cancel(true);
			myExecutor.kill();
		    System.out.println("ExecutionException - "+e.getMessage());
		}
		finally
		{
			try {
				// taskkill /im matches by image name, so every mdrv.exe and vugen.exe on the
				// machine is ended, not only the one started here.
				Runtime.getRuntime().exec("taskkill /im mdrv.exe /f");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				Runtime.getRuntime().exec("taskkill /im vugen.exe /f");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			System.out.println("Cleared all mdrv.exe and vugen.exe processes");
			// Shutting down the executor lets its worker thread end once any running task stops.
			executor.shutdown();
		}

        // All done, print time taken
        Date scriptEndTime = new Date();
        // Integer division truncates, for example 125400 ms gives 125 secs.
        long totalExecutionTime = (scriptEndTime.getTime() - scriptStartTime.getTime()) / 1000;
        System.out.println("Script ran for : "+ totalExecutionTime + " secs");
        }
        else
        {
            System.err.println("ERROR : Vugen files are usually Zipped, but this file is not. Please check "+fileName);
        }
    }

    /**
     * The destination is the zip's own parent folder, so entries are expected to sit under a
     * top-level folder named after the archive.
     */
    private void unzip(String zipFilePath, String destDir) 
    {
    	
    	Properties prop = new Properties();
    	InputStream input = null;
    	//try load config properties file and get vugen header
    	String VugenHeader=null;    	
		try {
			// The file is resolved against the working directory; if it cannot be read,
			// VugenHeader stays null and no entry is rewritten.
			input = new FileInputStream("config.properties");
			prop.load(input);
			VugenHeader = prop.getProperty("VugenHeaderFile");
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        File dir = new File(destDir);
        // create output directory if it doesn't exist
        if(!dir.exists()) dir.mkdirs();
        FileInputStream fis;
        //buffer for read and write data to file
        byte[] buffer = new byte[1024];
        try {
            fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();
            while(ze != null)
            {
                String fileName = ze.getName();
                // Entry names may contain sub-paths, for example "Login/globals.h", which the next
                // check resolves against the destination.
                File newFile = new File(destDir + File.separator + fileName);
                // A failing canonical-path lookup throws IOException, which is caught at the end
                // and stops the whole extraction.
                if (!isInsideDirectory(dir, newFile)) {
                    System.err.println("ERROR : Skipping zip entry outside target folder : " + fileName);
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }
                System.out.println("Unzipping to "+newFile.getAbsolutePath());
                //create directories for sub directories in zip
                new File(newFile.getParent()).mkdirs();
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                
               // read returns -1 at the end of the current entry, so the loop copies just that
               // entry's bytes.
               while ((len = zis.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                
                // The temporary copy sits beside the original with a "1" suffix, for example
                // "Login/globals.h1".
                String newFileName= fileName + "1"; 
                File f = new File(fileName);
                String baseFileName= f.getName();
                // Only the base name is compared, so a header with that name in any sub-folder is
                // rewritten.
                if (baseFileName.equals(VugenHeader))
                {
                	// prepend region and applicationName declarations to the Vugen header file
                	
                	System.out.println(" updating vugen header");
                	File tempNewFile;
                	File tempOldFile;
                	String line;
                	 try {
                		 	tempNewFile = new File(destDir + File.separator + newFileName);
                         	tempOldFile = new File(destDir + File.separator + fileName);
                         	
                         	String outputRegion= " char *region =\"" + region +"\";" ;
                         	String outputapplicationName= " char *applicationName =\"" + applicationName +"\";";
                            // FileWriter truncates any existing temporary file before the two
                            // declarations are written.
                            BufferedWriter out = new BufferedWriter(new FileWriter(tempNewFile));
                             out.write(outputRegion);
                             out.newLine();
                             out.write(outputapplicationName);
                             out.newLine();
                             
                             BufferedReader in = new BufferedReader(new FileReader(tempOldFile));
                            while((line = in.readLine()) != null)
                            {
                                 out.write(line);
                                 out.newLine();
                            }
                            
                            in.close();
                            out.close();
                            
                            //delete old file
                            if (tempOldFile.exists()) { // Check if File does exists
                                // The original has to be removed before renameTo, which otherwise
                                // may fail when the target exists; the rename result is printed.
                                if (tempOldFile.delete()) {
                                	System.out.println("File deleted successfully");
                                } else {
                                    System.out.println("Failed to delete the file");
                                }
                            }
                            //rename new temp file with the same name as the original old file
                            
                            System.out.println(" File updated successfully : " + tempNewFile.renameTo(tempOldFile));
                            
                           
                          
                     }catch(IOException e){
                           System.out.println("Exception Occurred" + e);
                        }		
                	
                }
                // Moving to the next entry also happens after a header rewrite, whose IOExceptions
                // are printed without stopping extraction.
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves both paths canonically so ".." segments and links are applied before comparing.
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as C:\out2\x from matching the base C:\out.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
