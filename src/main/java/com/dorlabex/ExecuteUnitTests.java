/*
 * Runs unit tests for one proxy through the application server, then writes a pass or fail status
 * file and the returned HTML report. Options are -Dname=value arguments read into static fields,
 * with unknown ones ignored. executeUnitTestResult picks one of two URL templates, logs in for a
 * session id and returns the parsed JSON reply, or null. main turns the total and failed counts
 * into a pass percentage and compares it with the -Dpass threshold.
 */
package com.dorlabex;

import com.dorlabex.utils.HTTPUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.http.ResponseEntity;

public class ExecuteUnitTests {
	private static String host ;
	private static String port ;
	private static String proxy ;
	private static String org ;
	private static String env ;
	private static String isSAAS;
	private static String username ;
	private static String password ;
	private static String workspaceId ;
	private static String testSuiteId = null;
	private static String configId = null;
	/**
	 * Defaults to 0, and a threshold of 0 always yields fail, so -Dpass must be positive for a run
	 * to pass.
	 */
	private static int pass = 0;
	/**
	 * With the empty default, output lands at the file system root, e.g. /testunitTestStatus on a
	 * Unix-like system.
	 */
	private static String path="";
	private static String artifactType;

	public static void main(String[] args) throws Exception {



		for(int i=0;i<args.length;i++){
			if(args[i].startsWith("-Dhost=")){
				host = args[i].replace("-Dhost=", "");
			}else if(args[i].startsWith("-Dport=")){
				port = args[i].replace("-Dport=", "");
			}else if(args[i].startsWith("-Dusername=")){
				username = args[i].replace("-Dusername=", "");
			}else if(args[i].startsWith("-Dpassword=")){
				password = args[i].replace("-Dpassword=", "");
			}else if(args[i].startsWith("-DworkspaceId=")){
				workspaceId = args[i].replace("-DworkspaceId=", "");
			}else if(args[i].startsWith("-Dorg=")){
				org= args[i].replace("-Dorg=", "");
			}else if(args[i].startsWith("-Denv=")){
				env = args[i].replace("-Denv=", "");
			}else if(args[i].startsWith("-Dproxy=")){
				proxy = args[i].replace("-Dproxy=", "");
			}else if(args[i].startsWith("-Dpass=")){
				pass = Integer.parseInt(args[i].replace("-Dpass=", ""));
			}else if(args[i].startsWith("-Dpath=")){
				path = args[i].replace("-Dpath=", "");
			}else if(args[i].startsWith("-DisSAAS=")){
				isSAAS = args[i].replace("-DisSAAS=", "");
			}else if(args[i].startsWith("-DtestSuiteId=")){
				testSuiteId = args[i].replace("-DtestSuiteId=", "");
			}else if(args[i].startsWith("-DconfigId=")){
				configId = args[i].replace("-DconfigId=", "");
			}else if(args[i].startsWith("-DartifactType=")){
				artifactType = args[i].replace("-DartifactType=", "");
			}

		}

		// Echoes each argument to the log except the one carrying the password.
		for(int i=0;i<args.length;i++)
			if(!args[i].startsWith("-Dpassword="))
				System.out.println(args[i]);

		Map result = executeUnitTestResult();
		String response = "";

		if(result!=null){
			int total = Integer.parseInt(result.get("total").toString());
			int fail = Integer.parseInt(result.get("failed").toString());
			// Integer arithmetic truncates the failure share. Total 20 and failed 3 give 100 - 15
			// = 85, a pass at threshold 80; total 3 and failed 1 give 100 - 33 = 67. A zero total
			// is checked first and counts as fail, so no division by zero occurs.
			if(total>0 && pass>0 && (100 - 100*fail/total) >=pass){

				response = "pass";
			}else{
				response = "fail";
			}
		}
		// Written before the report, so the status file exists even if the report step fails; it
		// is empty when no result came back.
		FileUtils.writeStringToFile(new File(path+File.separator+env+"unitTestStatus"), response);
		try {
			// Any failure here, a null result included, is swallowed, leaving only the status
			// file.
			FileUtils.writeStringToFile(new File(path+File.separator+"src/gateway/unitTest.html"), (String)result.get("html"));
		} catch (Exception e) {

		}
	}

	private static  Map executeUnitTestResult() {



		String url = "#host#/v1/api/cicd/unittest?org=#org#&env=#env#&proxy=#proxy#&isSaaS=#isSAAS#";

		// Used instead of the plain template only when both configId and testSuiteId are
		// non-empty; they are sent as testsuitId and variableId.
		String testSuiturl = "#host#/v1/api/cicd/unittest?org=#org#&env=#env#&proxy=#proxy#&isSaaS=#isSAAS#&testsuitId=#testSuiteId#&variableId=#configId#";
		url=url.replaceAll("#host#", host).
				replaceAll("#port#", port).
				replaceAll("#org#", org).
				replaceAll("#proxy#", proxy).
				replaceAll("#env#", env).
				replaceAll("#isSAAS#", isSAAS).
		replaceAll("#artifactType#", artifactType);
			

		if(configId!=null && !configId.equals("") && testSuiteId!=null && !testSuiteId.equals("")){
			url=testSuiturl.replaceAll("#host#", host).
					replaceAll("#port#", port).
					replaceAll("#org#", org).
					replaceAll("#proxy#", proxy).
					replaceAll("#env#", env).
					replaceAll("#isSAAS#", isSAAS).
					replaceAll("#testSuiteId#", testSuiteId).
					replaceAll("#configId#", configId);
		}
		
			// A non-empty artifactType is appended as a query parameter to whichever URL was
			// chosen.
			if(artifactType!=null && !artifactType.equals("")) {
				url=url+"&artifactType="+artifactType;
			}
		
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setjSession(SessionUtil.getJSession(username,password,workspaceId,host));
		ResponseEntity<String> response =  hTTPUtil.doGet();
		if(response.getStatusCode().is2xxSuccessful()) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				return mapper.readValue(response.getBody(), Map.class);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

}
