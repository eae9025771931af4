/*
 * Runs one JMeter test plan file inside this process. It reads the JMeter home and properties
 * paths from config.properties, sets up JMeter's global settings, loads the plan into a tree,
 * configures an engine with it and runs it. It then prints the elapsed wall-clock time. Errors
 * while reading the config or while loading and running the plan are printed and execution carries
 * on; a missing script file prints an error and returns.
 */
package com.prirofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;

public class JMeterScriptExecutor {
	/**
	 * Kept across calls, so a key absent from a later load keeps its earlier value.
	 */
	Properties prop = new Properties();
	InputStream input = null;

	private String JMeterHome;
	private String JMeterProperty;

	public void runJMeterScript(String fullPath, String region) throws JarExecutorException {
		File myScriptFile = new File(fullPath);

		try {
			input = new FileInputStream("config.properties");

			// load a properties file
			prop.load(input);

			JMeterHome = prop.getProperty("JMeterHome");
			JMeterProperty = prop.getProperty("JMeterProperty");

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (!myScriptFile.exists()) {
			System.err.println("ERROR : File does not exist : " + fullPath);
			return;
		}

		System.out.println(myScriptFile.getAbsolutePath());
		System.out.println("Executing jmeter script  : " + myScriptFile);

		Date scriptStartTime = new Date();

		StandardJMeterEngine jmeter = new StandardJMeterEngine();

		// These JMeter settings are static and global; SaveService.loadProperties below reads from
		// them, so they must be set before the plan is loaded.
		JMeterUtils.loadJMeterProperties(JMeterProperty);
		JMeterUtils.setJMeterHome(JMeterHome);
		JMeterUtils.initLogging();
		JMeterUtils.initLocale();

		try {
			SaveService.loadProperties();

			HashTree testPlanTree = SaveService.loadTree(myScriptFile);

			jmeter.configure(testPlanTree);

			System.out.println("\t" + new Date().toString() + " Running jmeter file");

			jmeter.run();

			System.out.println("\t" + new Date().toString() + " Jmeter file completed");

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Date scriptEndTime = new Date();
		// Integer division truncates, so a run of 2999 ms reports 2 secs.
		long totalExecutionTime = (scriptEndTime.getTime() - scriptStartTime.getTime()) / 1000;
		System.out.println("Script ran for : " + totalExecutionTime + " secs");

	}
}
