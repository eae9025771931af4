/*
 * Runs a JAR as a child process through JarExecutor on a single worker thread and waits at most 15
 * minutes for its String result. On timeout, interruption or failure it cancels the task and kills
 * the process, then prints how long the run took.
 */
package com.prirofen;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SeleniumScriptExecutor {
	
	public void runSelenium(String fullPath, String region) throws JarExecutorException {
		Date scriptStartTime = new Date();
		System.out.println("JAR fullPath:" +fullPath);
		// run executable
		ArrayList<String> args = new ArrayList<String>();
		args.add(0, "java");
		args.add(1, "-jar");
		args.add(2, fullPath);
		// The region becomes the JAR's first program argument, after "java -jar <path>".
		args.add(region);
		JarExecutor myExecutor = new JarExecutor(args);
		ExecutorService executor = Executors.newSingleThreadExecutor();
	    Future<String> future = executor.submit(myExecutor);
	    try {
	        System.out.println("Started..");
	        // 15*60 is 900 seconds, and get blocks the calling thread until the result arrives or
	        // that limit passes.
	        System.out.println(future.get(15*60, TimeUnit.SECONDS));
	        System.out.println("Finished!");
	    } catch (TimeoutException e) {
	        // cancel(true) interrupts the worker thread, and kill() stops the child process
	        // itself.
	        future.cancel(true);
	        if(executor != null){
	        	executor.shutdownNow();
		        myExecutor.kill();
		        System.out.println("Issued shutdown - waiting");
	        }
	        System.out.println("TIMEOUT after 15 mins - "+e.getMessage());
	    } catch (InterruptedException e) {
			future.cancel(true);
			myExecutor.kill();
			System.out.println("InterruptedException - "+e.getMessage());
		} catch (ExecutionException e) {
			future.cancel(true);
			myExecutor.kill();
			System.out.println("ExecutionException - "+e.getMessage());
		}        
	    executor.shutdown();
	    
	    Date scriptEndTime = new Date();
        long diff = scriptEndTime.getTime() - scriptStartTime.getTime();
        // Integer division truncates, so 1999 ms prints as 1 sec.
        long diffSec = diff/1000;
        System.out.println("Script ran for : " + diffSec +" secs");
		
	}
	
}
