/*
 * Checks the worker's selenium path end to end and how it handles messages it must not run. The
 * first test packs the nested Script class into an executable jar, serves it over FTP and waits
 * for the script's region line on the console. The second queues five bad or skipped messages,
 * checks each one's console report, checks that no folder was made for them and checks that the
 * worker logged in only once.
 */
package com.prirofen;

import static com.prirofen.WorkerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkerTest {

	/** The Selenium script packed into the test's jar; it logs more to its error stream than a pipe holds. */
	public static class Script {
		public static void main(String[] args) {
			// This prints 131072 characters; the stdout line after it appears only if the worker
			// keeps reading the error stream while the process runs.
			System.err.println("x".repeat(1 << 17));
			System.out.println("Selenium script ran in region " + args[0]);
		}
	}

	@BeforeAll
	static void startWorker() throws Exception {
		start();
	}

	@Test
	void seleniumJarIsDownloadedAndRunWithTheRegion() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Script.class.getName());
		// For the nested class this is com/prirofen/WorkerTest$Script.class, read back from the
		// test classpath so the jar holds the compiled Script.
		String entry = Script.class.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(Script.class.getResourceAsStream("/" + entry).readAllBytes());
		}
		putOnFtp("script.jar", jar.toByteArray());
		String customer = "selenium" + System.nanoTime();

		queue(message("selenium", customer, "script.jar"));

		awaitConsole("Selenium script ran in region " + config.getProperty("Region"));
		// Byte-for-byte equality checks that the download ran in binary mode.
		assertArrayEquals(jar.toByteArray(), Files.readAllBytes(scriptFile(customer, "script.jar").toPath()));
	}

	@Test
	void logsInOnceAndRunsNothingItMustNot() throws Exception {
		// rules.jar exists on FTP, so the messages that use it fail for their own reason rather
		// than for a missing file.
		putOnFtp("rules.jar", new byte[] { 1 });
		String draft = "draft" + System.nanoTime(), unknown = "unknown" + System.nanoTime();

		queue("not a message");
		queue(message("selenium", draft, "rules.jar").put("status", "Draft"));
		// applicationName reuses the draft name, so any folder built from it, whether in the
		// working directory or the script folder, would fail the checks below.
		queue(message("selenium", "..", "rules.jar").put("applicationName", draft));
		queue(message("selenium", unknown, "nowhere.jar"));
		queue(message("NoSuchType", unknown, "rules.jar"));

		// The NoSuchType message was queued last on a first-in first-out queue, so once its error
		// shows, the four messages before it have been handled.
		awaitConsole("ERROR : Unknown script type : NoSuchType");
		assertTrue(consoleShows("ERROR while parsing JSON response from Action Controller, JSON Message : not a message"));
		assertTrue(consoleShows("Skipping due to status : Draft"));
		assertTrue(consoleShows("Invalid path element : .."));
		assertTrue(consoleShows("ERROR while running JAR file, error message : java.io.IOException: FTP download of nowhere.jar failed"));
		// The failed download of nowhere.jar must end that job before any jar is launched.
		assertFalse(consoleShows("Unable to access jarfile"));
		assertFalse(new File(config.getProperty("ScriptJARFolder"), draft).exists());
		assertFalse(new File(draft).exists());
		// one login, whose token every poll carried: the stand-in hands messages only to a token it issued
		assertEquals(1, actionController.tokens.size());
	}
}
