/*
 * Runs an external command, built from a list of arguments, as a child process and reports PASS or
 * FAIL. call() reads the child's standard output on the calling thread while a second thread
 * copies its standard error into memory, and it echoes and keeps both as logs. It then waits up to
 * 900 seconds for the child and checks the exit code. A nonzero exit or an I/O error marks FAIL
 * and forcibly destroys the process, and kill() can destroy it from another thread.
 */
package com.prirofen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class JarExecutor implements Callable<String> {

	private BufferedReader error;
	private BufferedReader op;
	/**
	 * Set from the child's exit code only after the wait in call(); it stays 0 until then.
	 */
	private int exitVal;

	private List<String> actualArgs;
	private String executionStatus = "PASS";
	private String errorMessage, executionLog, errorLog;
	private Process command;

	public JarExecutor(List<String> args) {
		this.actualArgs = args;
	}

	/**
	 * Reads the remaining lines from the two readers that call() assigns, so call() must run
	 * first; each line is prefixed with a newline.
	 */
	public String getExecutionLog() {
		String error = "";
		String line;

		try {
			while ((line = this.error.readLine()) != null) {
				error += "\n" + line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String output = "";
		try {
			while ((line = op.readLine()) != null) {
				output += "\n" + line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "exitVal: " + exitVal + ", error: " + error + ", output: " + output;
	}

	@Override
	public String call() {
		this.executionStatus = "PASS";
		System.out.println(actualArgs.toString());
		try {
			Runtime runtime = Runtime.getRuntime();
			// The list is passed as separate arguments, so no shell splits or interprets them.
			this.command = runtime.exec(this.actualArgs.toArray(new String[0]));
			// drain the error stream while the output is read, so that a child writing much to it does not block
			ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			Thread errorDrain = new Thread(() -> {
				try {
					command.getErrorStream().transferTo(errorStream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			errorDrain.start();

			String line;
			executionLog = "";
			op = new BufferedReader(new InputStreamReader(command.getInputStream()));
			try {
				if (op != null) {

					System.out.println("--------------InputStream----------------------");
					while ((line = op.readLine()) != null) {
						System.out.println(line);
						executionLog = executionLog + "\n" + line;
					}
					System.out.println("-----------------------------------------------");

				} else {
					System.out.println("op is null");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			errorLog = "";
			// Joining the drain thread makes sure the buffer holds the child's whole error output
			// before it is read back.
			errorDrain.join();
			error = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errorStream.toByteArray())));

			try {
				if (error != null) {
					System.out.println("--------------ErrorStream----------------------");
					while ((line = error.readLine()) != null) {
						System.out.println(line);
						errorLog = errorLog + "\n" + line;
					}
					System.out.println("-----------------------------------------------");
				} else {
					System.out.println("error is null");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			System.out.println("JarExecutor - Before wait for");

			// wait for 900 seconds max
			command.waitFor(900, TimeUnit.SECONDS);
			System.out.println("JarExecutor - After 900s wait");
			exitVal = command.exitValue();
			// A nonzero exit is turned into an IOException so it takes the same FAIL-and-destroy
			// path as an I/O error.
			if (exitVal != 0) {
				throw new IOException("Failed to execure jar ");
			}
		} catch (InterruptedException e) {
			this.executionStatus = "FAIL";
			errorMessage = e.getMessage();
		} catch (IOException e) {
			this.executionStatus = "FAIL";
			errorMessage = e.getMessage();
			System.out.println("JarExecutor - Inside IOException() ");
			if (command != null) {
				command.destroyForcibly();
				System.out.println("JarExecutor - Destroyed the process");
			}

		}
		return this.executionStatus;
	}

	public void kill() {
		System.out.println("Inside kill()");
		if (command != null) {
			command.destroyForcibly();
			System.out.println("Destroyed the process");
		}

	}
}
