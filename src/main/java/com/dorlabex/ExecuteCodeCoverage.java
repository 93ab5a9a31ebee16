/*
 * Asks the application server to run a code coverage check for one proxy and turns the reported
 * percentage into a pass or fail status file. Options arrive as -Dname=value arguments in any
 * order; unknown ones are ignored and later duplicates overwrite earlier ones. executeTestResult
 * posts the settings with a fresh session id and returns the parsed JSON reply. It returns null on
 * a non-2xx status or a parse error. main compares the codeCoverage value with the -Dpass
 * threshold and writes the status, plus an HTML link to the report when a result came back.
 */
package com.dorlabex;

import com.dorlabex.model.CodeCoverageVO;
import com.dorlabex.utils.HTTPUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.http.ResponseEntity;

public class ExecuteCodeCoverage {
	private static String host ;
	private static String port ;
	private static String proxy ;
	private static String org ;
	private static String env ;
	private static String userName ;
	private static String password ;
	private static String workspaceId ;
	private static String isSAAS ;
	private static String testSuiteId = null;
	private static String configId = null;
	private static String apigeeUserName ;
	private static String apigeePassword ; 
	

	public static void main(String[] args) throws Exception {
		
		

		// The threshold stays 0 when -Dpass is absent, so any reported coverage of 0 or more
		// passes.
		int pass = 0;
		String path=null;
		

		// Options match on their prefix, which replace then strips. "-Dpass=75" sets pass to 75,
		// and a non-numeric pass value throws NumberFormatException.
		for(int i=0;i<args.length;i++){
			if(args[i].startsWith("-Dhost=")){
				host = args[i].replace("-Dhost=", "");
			}else if(args[i].startsWith("-Dport=")){
				port = args[i].replace("-Dport=", "");
			}else if(args[i].startsWith("-Dusername=")){
				userName = args[i].replace("-Dusername=", "");
			}else if(args[i].startsWith("-Dpassword=")){
				password = args[i].replace("-Dpassword=", "");
			}else if(args[i].startsWith("-DworkspaceId=")){
				workspaceId = args[i].replace("-DworkspaceId=", "");
			}else if(args[i].startsWith("-DapigeeUserName=")){
				apigeeUserName = args[i].replace("-DapigeeUserName=", "");
			}else if(args[i].startsWith("-DapigeePassword=")){
				apigeePassword = args[i].replace("-DapigeePassword=", "");
			}else if(args[i].startsWith("-Dorg=")){
				org = args[i].replace("-Dorg=", "");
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
			}
			

		}



		
		Map result = executeTestResult();
		String response = "";

		if(result!=null){
			// codeCoverage is cast to String, so it must arrive as a JSON string. "72.5" against a
			// pass of 70 gives pass; against 80 it gives fail.
			double total = Double.parseDouble(((String)result.get("codeCoverage")));
			if(total>= pass){
				response = "pass";
			}else{
				response = "fail";
			}



			String html = "<html><body><p>&nbsp;</p><p><strong><a href=\"#URL#\">Download Code Coverage Report&nbsp;</a></strong></p></body></html>";

			// The link target is the reply's downloadURL, and the page is written under
			// src/gateway beneath the given path.
			FileUtils.writeStringToFile(new File(path+File.separator+"src/gateway/codeCoverage.html"), html.replaceAll("#URL#", (String)result.get("downloadURL")));
		}

		// Written even when no result came back, in which case it holds an empty string. For env
		// test the file is named testcodeCoverageStatus.
		FileUtils.writeStringToFile(new File(path+File.separator+env+"codeCoverageStatus"), response);


	}

	/**
	 * The SaaS flag is sent twice: raw as isSaaS, and mapped to saas or onprem as type.
	 */
	private static  Map executeTestResult() {



		String url = "#host#/v1/api/cicd/codecoverage?isSaaS=#isSAAS#&type=#type#";
		url=url.replaceAll("#host#", host).
				replaceAll("#port#", port).
				replaceAll("#isSAAS#", isSAAS).
				replaceAll("#type#", isSAAS.equals("true")?"saas":"onprem");
		
		CodeCoverageVO vo = new CodeCoverageVO();
		vo.setEnv(env);
		vo.setOrg(org);
		vo.setProxy(proxy);
		vo.setUserName(apigeeUserName);
		vo.setPassword(apigeePassword);
		vo.setType(isSAAS);
		// The suite and config ids are sent only when both are given; either one alone is dropped.
		if(testSuiteId!=null && configId!=null){
			vo.setTestSuiteId(testSuiteId);
			vo.setConfigId(configId);
		}
		
		ObjectMapper mapper = new ObjectMapper();
		
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setBody(vo);
		hTTPUtil.setjSession(SessionUtil.getJSession(userName,password,workspaceId,host));
		ResponseEntity<String> response =  hTTPUtil.doPost();
		if(response.getStatusCode().is2xxSuccessful()) {
			try {
				return mapper.readValue(response.getBody(), Map.class);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

}
