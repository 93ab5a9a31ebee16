/*
 * Each test first deploys a bundle of four policies to acme test. It then runs ExecuteUnitTests or
 * ExecuteCodeCoverage against the server with a pass threshold in percent. Finally it reads the
 * status file and HTML page the tool wrote under the temp dir.
 */
package com.dorlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteRunsTest extends JobTest {

	@BeforeEach
	void deployBundle() throws Exception {
		// four policies, of which the seeded test cases run VerifyKey, AssignOrder and Quota: 75 %
		assertEquals(0, UploadAndDeployTest.uploadAndDeploy(host, zip("orders.zip", "apiproxy/policies/VerifyKey.xml",
				"apiproxy/policies/AssignOrder.xml", "apiproxy/policies/Quota.xml", "apiproxy/policies/Unused.xml"),
				"orders", "acme", "apigee-admin", "apigee-pass").exit);
	}

	private void unitTests(String pass) throws Exception {
		// -Dpath points the tool at the temp dir, where it writes its status file and its
		// src/gateway page.
		run("ExecuteUnitTests", "-Dhost=" + host, "-Dusername=builder", "-Dpassword=builder-pass",
				"-DworkspaceId=ws-1", "-Dorg=acme", "-Denv=test", "-Dproxy=orders", "-DisSAAS=true", "-Dpass=" + pass,
				"-Dpath=" + dir);
	}

	private void codeCoverage(String apigeePassword, String pass) throws Exception {
		run("ExecuteCodeCoverage", "-Dhost=" + host, "-Dusername=builder", "-Dpassword=builder-pass",
				"-DworkspaceId=ws-1", "-DapigeeUserName=apigee-admin", "-DapigeePassword=" + apigeePassword,
				"-Dorg=acme", "-Denv=test", "-Dproxy=orders", "-DisSAAS=true", "-Dpass=" + pass, "-Dpath=" + dir);
	}

	@Test
	void unitTestStatusFollowsThePassRate() throws Exception {
		// two of the three seeded cases pass: 67 %
		unitTests("67");
		// A threshold of 67 passes and 68 fails, so a two-of-three run, about 66.7 %, counts as
		// reaching 67.
		assertEquals("pass", read("testunitTestStatus"));
		assertTrue(read("src/gateway/unitTest.html").contains("<td>quota is enforced</td><td>fail</td>"));
		unitTests("68");
		assertEquals("fail", read("testunitTestStatus"));
	}

	@Test
	void codeCoverageStatusFollowsTheCoverage() throws Exception {
		codeCoverage("apigee-pass", "75");
		assertEquals("pass", read("testcodeCoverageStatus"));
		String page = read("src/gateway/codeCoverage.html");
		// Takes the link target out of the page: the text after the host up to the first closing
		// quote and bracket.
		String report = page.substring(page.indexOf(host) + host.length(), page.indexOf("\">"));
		// The report link is read with no Authorization, and it shows the one policy that no test
		// case runs.
		assertTrue(get(report, null).contains("Unused: not covered"));
		codeCoverage("apigee-pass", "76");
		assertEquals("fail", read("testcodeCoverageStatus"));
	}

	@Test
	void wrongApigeeCredentialsLeaveTheCoverageStatusEmpty() throws Exception {
		// With wrong Apigee credentials the status file is written empty; a threshold of 0 shows
		// that an empty status is not a pass.
		codeCoverage("wrong", "0");
		assertEquals("", read("testcodeCoverageStatus"));
	}

}
