/*
 * Runs VerifyArtifacts for one proxy against acme test, then checks the exit code and the status
 * file. It also reads the server's lists of target servers, caches and KVMs to see which artifacts
 * were created.
 */
package com.dorlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VerifyArtifactsTest extends JobTest {

	private Run verify(String proxy) throws Exception {
		// Arguments in order: host, port, proxy, Apigee user and password, org, env, output
		// folder, SaaS flag.
		return run("VerifyArtifacts", host, "8080", proxy, "apigee-admin", "apigee-pass", "acme", "test",
				dir.toString(), "true");
	}

	private String list(String kind) throws Exception {
		return get("/v1/organizations/acme/environments/test/" + kind + "/", ACME_AUTH);
	}

	@Test
	void missingButConfiguredArtifactsAreCreated() throws Exception {
		assertEquals(0, verify("orders").exit);
		// The status file mirrors the exit code: 0 when all is well, 1 when the job fails.
		assertEquals("0", read("status"));
		// Seeded artifacts stay first and the created ones are appended after them.
		assertEquals("[\"legacy-backend\", \"orders-backend\"]", list("targetservers"));
		assertEquals("[\"session-cache\", \"orders-cache\"]", list("caches"));
		assertEquals("[\"orders-settings\"]", list("keyvaluemaps"));
	}

	@Test
	void artifactWithoutConfigFailsTheJobAfterTheOthersAreCreated() throws Exception {
		Run run = verify("payments");
		assertEquals(1, run.exit);
		assertEquals("1", read("status"));
		// Each artifact that has no config is printed as a JSON pair of its kind and name.
		assertTrue(run.output.contains("\"KVM\":\"payments-keys\""), run.output);
		assertTrue(run.output.contains("\"Cache\":\"payments-sessions\""), run.output);
		// Though the job fails, the artifacts that do have configs are still created.
		assertTrue(list("targetservers").contains("payments-backend"));
		assertTrue(list("caches").contains("payments-cache"));
	}

	@Test
	void unknownProxyOrUnreadableConfigsFailTheJob() throws Exception {
		assertEquals(1, verify("unknown").exit);
		assertEquals("1", read("status"));
		Run run = verify("billing");
		assertEquals(1, run.exit);
		for (String missing : new String[] { "\"Targets\":\"billing-backend\"", "\"KVM\":\"billing-keys\"",
				"\"Cache\":\"billing-cache\"" }) {
			assertTrue(run.output.contains(missing), run.output);
		}
	}

	@Test
	void namesAreRegexesThatExistingArtifactsSatisfy() throws Exception {
		// The catalog names match legacy-backend and session-cache as regexes, so nothing is
		// created and both lists stay unchanged.
		assertEquals(0, verify("catalog").exit);
		assertEquals("0", read("status"));
		assertEquals("[\"legacy-backend\"]", list("targetservers"));
		assertEquals("[\"session-cache\"]", list("caches"));
	}

}
