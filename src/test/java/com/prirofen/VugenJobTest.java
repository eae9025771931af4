/*
 * Tests VugenScript jobs. queueZip builds a zip in memory with one top-level folder, serves it
 * over FTP under a fresh customer and returns the folder the worker should unpack it into. The
 * tests then wait for the console to show the run line or the worker's error, and check the files
 * inside that folder.
 */
package com.prirofen;

import static com.prirofen.WorkerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VugenJobTest {

	@BeforeAll
	static void startWorker() throws Exception {
		start();
	}

	/** Puts a zip of the given entries (name, content, name, content...) on the FTP stand-in and queues it. */
	private static File queueZip(String name, String... entries) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The folder entry comes first, so every file unpacks under one folder beside the
			// downloaded zip.
			out.putNextEntry(new ZipEntry(name + "/"));
			// entries must have an even length, since each name is read together with the content
			// that follows it.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(name + "/" + entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		putOnFtp(name + ".zip", zip.toByteArray());
		String customer = "vugen" + System.nanoTime();
		queue(message("VugenScript", customer, name + ".zip"));
		// For name x this is ScriptJARFolder/customer/app/x, the folder next to x.zip.
		return new File(scriptFile(customer, name + ".zip").getParentFile(), name);
	}

	/** Threads of executors left idle, waiting for a task that never comes. */
	private static long idleExecutorThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
				frame -> frame.getClassName().equals(LinkedBlockingQueue.class.getName()) && frame.getMethodName().equals("take"))).count();
	}

	@Test
	void zipIsUnzippedItsHeaderRewrittenAndRun() throws Exception {
		// The baseline is taken before queueing; the later wait passes once this run's executor
		// has shut down and the count falls back to it.
		long idleThreads = idleExecutorThreads();
		String name = "gzipUpload" + System.nanoTime();
		File folder = queueZip(name, name + ".usr", "[General]\n", "globals.h", "#include \"lrun.h\"\n");

		awaitConsole("mdrv.exe stand-in: ran " + new File(folder, name + ".usr").getPath());
		await("the run's executor to end", () -> idleExecutorThreads() <= idleThreads);
		// The worker puts the configured region and the message's applicationName ahead of the
		// original globals.h lines, each with a leading space.
		assertEquals(Arrays.asList(" char *region =\"" + config.getProperty("Region") + "\";", " char *applicationName =\"app\";",
				"#include \"lrun.h\""), Files.readAllLines(new File(folder, "globals.h").toPath()));
	}

	@Test
	void zipWithTwoUsrFilesIsReportedAndNotRun() throws Exception {
		File folder = queueZip("twice" + System.nanoTime(), "a.usr", "", "b.usr", "");

		awaitConsole("ERROR : More than 1 Usr files inside the Vugen script");
		// b.usr exists, so the check runs after unzipping and stops the job before the run.
		assertTrue(new File(folder, "b.usr").exists());
		assertFalse(consoleShows("mdrv.exe stand-in: ran " + folder.getPath()));

		// A second message reuses the folder name as its customer, to show that content that is
		// not a zip gets its own console report.
		putOnFtp("broken.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
		queue(message("VugenScript", folder.getName(), "broken.zip"));
		awaitConsole("after unzipping broken.zip");
	}
}
