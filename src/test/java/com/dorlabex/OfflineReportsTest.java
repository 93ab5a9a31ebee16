/*
 * Runs the two tools that work only on local files, CleanCode and FindMetadata, each in its own
 * JVM with the temp dir as its working directory, and checks the reports, the files left on disk
 * and the printed output.
 */
package com.dorlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineReportsTest {

	@TempDir
	Path dir;

	private File write(String name, String text) throws Exception {
		File file = dir.resolve(name).toFile();
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		// Returns the canonical file, so its path compares equal to the canonical paths that
		// CleanFromCode records.
		return file.getCanonicalFile();
	}

	private List<String> reports() throws Exception {
		List<String> reports = new ArrayList<>();
		// Gathers every .txt report in the temp dir and sorts their contents, so the assertion
		// depends on neither file names nor listing order.
		for (File file : dir.toFile().listFiles((d, name) -> name.endsWith(".txt"))) {
			reports.add(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		}
		Collections.sort(reports);
		return reports;
	}

	@Test
	void cleanCodeReportsAndDeletesUnusedPoliciesAndOrphanedScripts() throws Exception {
		String config = FileUtils.readFileToString(new File("config.properties"), StandardCharsets.UTF_8);
		// CleanCode runs in the temp dir, so it reads this copy of the project's
		// config.properties.
		write("config.properties", config);
		write("apiproxy/proxies/default.xml", "<ProxyEndpoint><PreFlow><Request>\n<Step>\n<Name>VerifyKey</Name>\n"
				+ "</Step>\n</Request></PreFlow></ProxyEndpoint>");
		File used = write("apiproxy/policies/VerifyKey.xml", "<Javascript><ResourceURL>jsc://check.js</ResourceURL></Javascript>");
		File unused = write("apiproxy/policies/Legacy.xml", "<Javascript><ResourceURL>jsc://legacy.js</ResourceURL></Javascript>");
		File usedScript = write("apiproxy/resources/jsc/check.js", "check();");
		File orphan = write("apiproxy/resources/jsc/legacy.js", "legacy();");

		assertEquals(0, JobTest.run(dir.toFile(), "com.dorlabex.utils.CleanCode").exit);
		// After sorting, the report of unused files comes first, because an absolute path sorts
		// before the letter V of the policy list.
		assertEquals(Arrays.asList(unused + "\n" + orphan + "\n", "VerifyKey\n"), reports());
		// While deleteFiles is false, the unused files are only reported and stay on disk.
		assertTrue(unused.exists() && orphan.exists());

		// Relies on the copied config holding exactly deleteFiles=false; otherwise replace changes
		// nothing and the files stay.
		write("config.properties", config.replace("deleteFiles=false", "deleteFiles=true"));
		assertEquals(0, JobTest.run(dir.toFile(), "com.dorlabex.utils.CleanCode").exit);
		assertFalse(unused.exists() || orphan.exists());
		assertTrue(used.exists() && usedScript.exists());
	}

	@Test
	void findMetadataListsKvmAndCacheNames() throws Exception {
		String policies = "C:\\clean\\Payment_rev2\\apiproxy\\policies";
		write(policies + "/Settings.xml", "<KeyValueMapOperations mapIdentifier=\"orders-settings\"/>");
		write(policies + "/Lookup.xml", "<LookupCache>\n  <CacheResource>orders-cache</CacheResource>\n</LookupCache>");
		// The tool gets no arguments, so the policies are written where it looks, at this path
		// resolved against its working directory.
		JobTest.Run run = JobTest.run(dir.toFile(), "com.dorlabex.utils.FindMetadata");
		assertTrue(run.output.contains("kvm resource : orders-settings"), run.output);
		assertTrue(run.output.contains("cache resource : orders-cache"), run.output);
	}

}
