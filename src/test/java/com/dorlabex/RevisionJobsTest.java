/*
 * Runs ProxyVersion and DeployRevision with positional arguments: host, port, the build-config
 * login, proxy, org, env, and then the Apigee user and password and a SaaS flag. Each test checks
 * either the testversion file the tool writes or the revisions the server reports as deployed
 * afterwards.
 */
package com.dorlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class RevisionJobsTest extends JobTest {

	private Run proxyVersion(String org, String user, String password, String isSaaS) throws Exception {
		// ProxyVersion takes the output folder before the SaaS flag, and DeployRevision takes the
		// revision file after the env.
		return run("ProxyVersion", host, "8080", LOGIN[0], LOGIN[1], LOGIN[2], "orders", org, "test", user, password,
				dir.toString(), isSaaS);
	}

	private Run deployRevision(String revision) throws Exception {
		return deployRevision(revision, "acme", "apigee-admin", "apigee-pass", "true");
	}

	private Run deployRevision(String revision, String org, String user, String password, String isSaaS)
			throws Exception {
		// DeployRevision reads the revision to deploy from a file, so the text is written there
		// exactly as given, trailing newline included.
		FileUtils.writeStringToFile(dir.resolve("revision").toFile(), revision, StandardCharsets.UTF_8);
		return run("DeployRevision", host, "8080", LOGIN[0], LOGIN[1], LOGIN[2], "orders", org, "test",
				dir.resolve("revision").toString(), user, password, isSaaS);
	}

	@Test
	void proxyVersionSavesTheDeployedRevision() throws Exception {
		assertEquals(0, proxyVersion("acme", "apigee-admin", "apigee-pass", "true").exit);
		// The seed data has revision 1 of orders deployed in acme test.
		assertEquals("1", read("testversion"));
	}

	@Test
	void orgWithoutStoredAuthorizationIsServedWithTheCommandLineCredentials() throws Exception {
		// For onsite with isSaaS false, right credentials read revision 3, and wrong ones leave 0
		// in the file instead of failing the run.
		proxyVersion("onsite", "ops", "ops-pass", "false");
		assertEquals("3", read("testversion"));
		proxyVersion("onsite", "ops", "wrong", "false");
		assertEquals("0", read("testversion"));
	}

	@Test
	void deployRevisionSwapsInTheRevisionOfTheFile() throws Exception {
		assertEquals(0, deployRevision("2").exit);
		assertEquals(Arrays.asList("2"), deployed("acme", ACME_AUTH, "test", "apis", "orders"));
	}

	@Test
	void revisionFileHoldingZeroOnlyUndeploys() throws Exception {
		// A revision of 0 undeploys the current revision and deploys none in its place.
		assertEquals(0, deployRevision("0").exit);
		assertEquals(Collections.emptyList(), deployed("acme", ACME_AUTH, "test", "apis", "orders"));
	}

	@Test
	void revisionFileEndingInANewlineIsReadWithTheCommandLineCredentials() throws Exception {
		assertEquals(0, deployRevision("0\n", "onsite", "ops", "ops-pass", "false").exit);
		// This Authorization value reads the onsite org, which has no stored authorization of its
		// own.
		assertEquals(Collections.emptyList(), deployed("onsite", "Basic b3BzOm9wcy1wYXNz", "test", "apis", "orders"));
	}

	@Test
	void failedDeployFailsTheJobAndRedeploysThePreviousRevision() throws Exception {
		// Revision 9 is one the server refuses; the job exits non-zero and revision 1 is deployed
		// again.
		assertNotEquals(0, deployRevision("9").exit);
		assertEquals(Arrays.asList("1"), deployed("acme", ACME_AUTH, "test", "apis", "orders"));
	}

}
