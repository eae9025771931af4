/*
 * Runs uidesign scripts, whose browser steps travel inline in the message, through the worker
 * against a local HTML page, then reads back what ActionControllerStandIn recorded. run queues the
 * steps under a fresh scriptid and waits until there is one transaction record per step, each with
 * at least one log and a non-empty screenshot tied to its _id. The tests then check each record's
 * status and its first log line.
 */
package com.prirofen;

import static com.prirofen.WorkerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UIDesignJobTest {

	/**
	 * A file: URI, so the Get step opens the page with no web server involved.
	 */
	private static final String PAGE = new File("src/test/resources/page.html").toURI().toString();

	@BeforeAll
	static void startWorker() throws Exception {
		start();
	}

	/**
	 * As the tests use it, navigate holds the URL for a Get step and an element's XPath for a
	 * Click step; every step gets an sla of 5000.
	 */
	private static JSONObject step(String transactionName, String methods, String navigate, String xpath) {
		return new JSONObject().put("transactionName", transactionName).put("methods", methods).put("navigate", navigate)
				.put("xpath", xpath).put("sla", 5000);
	}

	/** Queues a uidesign script and returns the transaction records the stand-in got for it, once each is logged and screenshotted. */
	private static List<JSONObject> run(JSONObject... steps) throws Exception {
		// The nanoTime suffix keeps records of other runs on the shared ActionControllerStandIn
		// out of this run's filter.
		String scriptID = "script" + System.nanoTime();
		JSONObject message = message("uidesign", "customer", "1").put("transaction", new JSONArray(steps))
				.put("customerid", new JSONObject().put("$oid", "customer1")).put("appid", new JSONObject().put("$oid", "app1"))
				.put("scriptid", new JSONObject().put("$oid", scriptID));
		queue(message);
		// A screenshot counts only once its saved file has bytes, so run does not return while an
		// upload is still being written.
		await("the logs and screenshots of " + steps.length + " transactions", () -> {
			List<JSONObject> records = records(scriptID);
			return records.size() == steps.length && records.stream().allMatch(record -> logsOf(record).size() > 0
					&& actionController.screenshots.stream().anyMatch(shot -> shot.get("esResponseID").equals(record.getString("_id"))
							&& new File(shot.get("file")).length() > 0));
		});
		// Read again after the wait; the list keeps the order in which records arrived, and the
		// tests index it by step.
		return records(scriptID);
	}

	private static List<JSONObject> records(String scriptID) {
		return actionController.transactions.stream().filter(record -> record.getString("scriptID").equals(scriptID))
				.collect(Collectors.toList());
	}

	private static List<String> logsOf(JSONObject record) {
		// Logs are matched on their transcation_id field against the _id that
		// ActionControllerStandIn gave the record.
		return actionController.logs.stream().filter(log -> log.get("transcation_id").equals(record.getString("_id")))
				.map(log -> log.get("log")).collect(Collectors.toList());
	}

	/**
	 * The status must appear twice: on the transaction record and as the first log kept for it.
	 */
	private static void assertOutcome(String status, JSONObject record) {
		assertEquals(status, record.getString("status"));
		assertEquals(status, logsOf(record).get(0));
	}

	@Test
	void getAndClickPassWithScreenshotsAndLogs() throws Exception {
		List<JSONObject> records = run(step("Open", "Get", PAGE, "//h1[@id='title']"),
				step("Next", "Click", "//a[@id=\"next\"]", "//p[@id=\"details\"]"));

		assertEquals("Open", records.get(0).getString("transactionName"));
		assertOutcome("PASS", records.get(0));
		assertEquals("Next", records.get(1).getString("transactionName"));
		assertOutcome("PASS", records.get(1));
		// Clicking the link moves to the #details anchor, so the recorded url is the page URL with
		// that fragment.
		assertTrue(records.get(1).getString("url").endsWith("page.html#details"));
		assertEquals("app", records.get(1).getString("applicationName"));
	}

	@Test
	void clickOnAMissingElementIsAnIncorrectResult() throws Exception {
		List<JSONObject> records = run(step("Open", "Get", PAGE, "//h1[@id=\"title\"]"),
				step("Missing", "Click", "//a[@id=\"missing\"]", "//p[@id=\"details\"]"));

		assertOutcome("PASS", records.get(0));
		// Clicking an element the page lacks fails only that step; the earlier Get step stays
		// PASS.
		assertOutcome("FAIL-IncorrectResult", records.get(1));
	}
}
