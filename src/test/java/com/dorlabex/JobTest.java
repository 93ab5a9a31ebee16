/*
 * Gives each end-to-end test a fresh server on its own port, started from stubs/server.py with
 * stubs/data.json. After each test the server is stopped, so every test begins with the seed data
 * again. Tests drive the tools through run and check the results in two ways: they read the server
 * back with get and deployed, or they read the files the tools wrote into the per-test temp dir.
 * zip builds the bundles that tests upload.
 */
package com.dorlabex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in of stubs/ on a free port before each test, with its seed data, and runs the
 * tools as their users do: each main in a JVM of its own.
 */
abstract class JobTest {

	/**
	 * The Authorization value the tests send when they read the acme org back from the server
	 * after a tool has run.
	 */
	static final String ACME_AUTH = "Basic YXBpZ2VlLWFkbWluOmFwaWdlZS1wYXNz";
	/**
	 * The build-config login passed to the tools, in the order user name, password, workspace id.
	 */
	static final String[] LOGIN = { "builder", "builder-pass", "ws-1" };

	@TempDir
	Path dir;
	String host;
	private Process standIn;

	@BeforeEach
	void startStandIn() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port, and the socket is closed before the
		// server starts so that the server can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		standIn = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port), "stubs/data.json")
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		host = "http://localhost:" + port;
		// Tries up to 100 connects 100 ms apart, about 10 seconds in all; the first connect that
		// succeeds ends setup, and if none does the test fails.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in did not start");
	}

	@AfterEach
	void stopStandIn() {
		// Stopping the server here and starting a new one in setup keeps changes made by one test
		// out of the next.
		standIn.destroy();
	}

	static class Run {
		int exit;
		String output;
	}

	static Run run(File workDir, String tool, String... args) throws Exception {
		// The child JVM reuses this JVM's classpath, so it finds the compiled tools and their
		// libraries.
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), tool));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
		Run run = new Run();
		// The output is read to its end before waitFor, so a child that fills the pipe cannot
		// block while the parent waits for it.
		run.output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		run.exit = process.waitFor();
		return run;
	}

	Run run(String tool, String... args) throws Exception {
		// Takes a tool's simple name in the com.dorlabex package and runs it in the current
		// directory.
		return run(new File("."), "com.dorlabex." + tool, args);
	}

	String get(String path, String authorization) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
		connection.setRequestProperty("Authorization", authorization);
		// For a 4xx or 5xx answer, getInputStream throws instead of returning the error body, so
		// the test fails at this call.
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/** The revisions of a proxy or shared flow that the stand-in has deployed in an env. */
	List<String> deployed(String org, String auth, String env, String kind, String name) throws Exception {
		JsonNode node = new ObjectMapper().readTree(
				get("/v1/organizations/" + org + "/environments/" + env + "/" + kind + "/" + name + "/deployments", auth));
		List<String> revisions = new ArrayList<>();
		// Expects an object with a revision array whose items hold a name; an answer without that
		// array makes get return null and the loop throw.
		for (JsonNode revision : node.get("revision")) {
			revisions.add(revision.get("name").asText());
		}
		return revisions;
	}

	/** A zip file holding the given entries, each with a line of text. */
	File zip(String name, String... entries) throws Exception {
		// Bundles are written into the per-test temp dir, so no test sees another's files.
		File file = dir.resolve(name).toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Each entry holds the same short XML text, so bundles differ only in their entry
				// names.
				out.write("<x/>".getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	String read(String name) throws Exception {
		return FileUtils.readFileToString(dir.resolve(name).toFile(), StandardCharsets.UTF_8);
	}

}
