package com.prirofen;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.ActionControllerStandIn;
import stubs.FtpStandIn;

/** One set of stand-ins and one worker (ScriptExecutionController.main) for the whole test run, on the shipped config.properties. */
final class WorkerFixture {

	static Properties config;
	static ActionControllerStandIn actionController;
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	/**
	 * Synchronized with the null check, so test classes calling start in any order create the
	 * servers and the worker only once.
	 */
	static synchronized void start() throws Exception {
		if (actionController != null) {
			return;
		}
		config = ActionControllerStandIn.loadConfig();
		FtpStandIn.start(config);
		actionController = new ActionControllerStandIn(config);
		// Both streams are replaced before the worker starts, so all of its output reaches the
		// console buffer.
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
		Thread worker = new Thread(() -> ScriptExecutionController.main(new String[0]), "worker");
		// Daemon, so this thread does not keep the JVM alive once the tests finish.
		worker.setDaemon(true);
		worker.start();
	}

	private static PrintStream tee(PrintStream original) {
		return new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				console.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				original.write(b, off, len);
				console.write(b, off, len);
			}
		}, true);
	}

	/**
	 * scriptversion is both the version and file_location, a path under FtpStandIn.HOME; Runnable
	 * is the status a message needs in order to run.
	 */
	static JSONObject message(String scripttype, String customerName, String scriptversion) {
		return new JSONObject().put("scripttype", scripttype).put("status", "Runnable").put("applicationName", "app")
				.put("customerName", customerName).put("scriptversion", scriptversion).put("file_location", scriptversion);
	}

	static void queue(Object message) {
		// Messages go to the queue named by the Region property.
		actionController.queue(config.getProperty("Region"), message.toString());
	}

	static void putOnFtp(String name, byte[] content) throws Exception {
		Files.write(new File(FtpStandIn.HOME, name).toPath(), content);
	}

	static File scriptFile(String customerName, String scriptversion) {
		return new File(config.getProperty("ScriptJARFolder"), customerName + "/app/" + scriptversion);
	}

	static boolean consoleShows(String text) {
		return console.toString().contains(text);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 200 ms and fails the test after two minutes; a condition that is already
		// true returns without sleeping.
		long deadline = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	static void awaitConsole(String text) throws InterruptedException {
		await("the console to show : " + text, () -> consoleShows(text));
	}
}
