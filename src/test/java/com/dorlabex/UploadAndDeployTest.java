/*
 * Drives UploadAndDeploy with a zip built in the temp dir and checks which revision the server
 * reports as deployed. The cases cover a classic proxy imported twice, an Apigee X proxy, a shared
 * flow, a shared-flow deploy the server refuses, and a file that is not a zip. uploadAndDeploy is
 * also used by RemoteRunsTest to set up its bundle.
 */
package com.dorlabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class UploadAndDeployTest extends JobTest {

	/**
	 * The smallest proxy bundle the tests deploy: a root XML and one policy.
	 */
	static final String[] PROXY = { "apiproxy/orders.xml", "apiproxy/policies/VerifyKey.xml" };

	static Run uploadAndDeploy(String host, File bundle, String name, String org, String user, String password,
			String... gateway) throws Exception {
		// Thirteen fixed arguments, with test as the env and true as the SaaS flag; the gateway
		// values are appended after them.
		String[] args = { host, "8080", LOGIN[0], LOGIN[1], LOGIN[2], bundle.toString(), name, org, "test", user,
				password, "true", "project" };
		String[] all = Arrays.copyOf(args, args.length + gateway.length);
		System.arraycopy(gateway, 0, all, args.length, gateway.length);
		// The tool runs in the project directory and gets the bundle by its absolute temp-dir
		// path.
		return run(new File("."), "com.dorlabex.UploadAndDeploy", all);
	}

	@Test
	void classicProxyGivenTwiceEndsWithTheSecondImportDeployed() throws Exception {
		File bundle = zip("orders.zip", PROXY);
		assertEquals(0, uploadAndDeploy(host, bundle, "orders", "acme", "apigee-admin", "apigee-pass").exit);
		// Revision 3 after the first import and 4 after the second, with only the newest deployed
		// each time.
		assertEquals(Arrays.asList("3"), deployed("acme", ACME_AUTH, "test", "apis", "orders"));
		Run second = uploadAndDeploy(host, bundle, "orders", "acme", "apigee-admin", "apigee-pass");
		assertEquals(0, second.exit);
		// The second run still publishes the proxy connections for the org and env.
		assertTrue(second.output.contains("published Proxy Connections for Org : acme Env : test"), second.output);
		assertEquals(Arrays.asList("4"), deployed("acme", ACME_AUTH, "test", "apis", "orders"));
	}

	@Test
	void apigeeXProxyIsSwappedThroughItsResources() throws Exception {
		String auth = "Basic eC1hZG1pbjp4LXBhc3M=";
		// The trailing apigeex argument switches the tool to the Apigee X calls.
		assertEquals(0, uploadAndDeploy(host, zip("orders.zip", PROXY), "orders", "acme-x", "x-admin", "x-pass",
				"apigeex").exit);
		// Apigee X deployments are read at the org-level apis path, whose JSON has a shape that
		// deployed does not parse.
		assertEquals("{\"deployments\": [{\"environment\": \"test\", \"apiProxy\": \"orders\", \"revision\": \"2\"}]}",
				get("/v1/organizations/acme-x/apis/orders/deployments", auth));
	}

	@Test
	void sharedFlowIsImportedAndDeployed() throws Exception {
		assertEquals(0, uploadAndDeploy(host, zip("security.zip", "sharedflowbundle/policies/CheckToken.xml"),
				"security", "acme", "apigee-admin", "apigee-pass", "apigee", "sharedflow").exit);
		assertEquals(Arrays.asList("2"), deployed("acme", ACME_AUTH, "test", "sharedflows", "security"));
	}

	@Test
	void sharedFlowDeployThatTheGatewayRefusesFailsTheJob() throws Exception {
		// Built by hand to use the staging env, where the server refuses the shared-flow deploy;
		// uploadAndDeploy always uses test.
		assertNotEquals(0, run("UploadAndDeploy", host, "8080", LOGIN[0], LOGIN[1], LOGIN[2],
				zip("security.zip", "sharedflowbundle/policies/CheckToken.xml").toString(), "security", "acme", "staging",
				"apigee-admin", "apigee-pass", "true", "project", "apigee", "sharedflow").exit);
	}

	@Test
	void fileThatIsNoZipIsRefusedAndTheDeploymentStays() throws Exception {
		File bundle = dir.resolve("orders.zip").toFile();
		// The file only has a zip name; the job must fail and leave revision 1 deployed.
		FileUtils.writeStringToFile(bundle, "not a zip", StandardCharsets.UTF_8);
		assertNotEquals(0, uploadAndDeploy(host, bundle, "orders", "acme", "apigee-admin", "apigee-pass").exit);
		assertEquals(Arrays.asList("1"), deployed("acme", ACME_AUTH, "test", "apis", "orders"));
	}

}
