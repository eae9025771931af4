/*
 * Checks that a JmeterScript message makes the worker fetch plan.jmx over FTP and run it, by
 * waiting until the results CSV holds two successful rows for the sampled page.
 */
package com.prirofen;

import static com.prirofen.WorkerFixture.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMeterJobTest {

	@BeforeAll
	static void startWorker() throws Exception {
		start();
	}

	@Test
	void planRunsAndWritesBothSamples() throws Exception {
		// plan.jmx: one thread, two loops of an HTTP sampler against the stand-in, results in target/jmeter-results.csv
		File results = new File("target/jmeter-results.csv");
		// Removing the old CSV keeps rows from an earlier run from meeting the count of two.
		results.delete();
		putOnFtp("plan.jmx", Files.readAllBytes(new File("src/test/resources/plan.jmx").toPath()));

		// A nanoTime customer name gives each run its own script folder.
		queue(message("JmeterScript", "jmeter" + System.nanoTime(), "plan.jmx"));

		await("two successful samples in " + results, () -> {
			try {
				return results.exists() && Files.readAllLines(results.toPath()).stream()
						.filter(line -> line.contains("Action Controller page,200,OK")).count() == 2;
			} catch (Exception e) {
				return false;
			}
		});
	}
}
