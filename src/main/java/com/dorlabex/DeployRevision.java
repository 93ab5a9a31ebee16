/*
 * Replaces the revision of one proxy deployed in one environment on an Apigee management server
 * with a revision read from a file. main takes twelve positional arguments and logs in to the
 * application server for a session id. It then asks that server for the management host and an
 * Authorization value, which are kept in static fields. Those fields must be set before the
 * deployment lookup and the deploy calls, which read them. The revision now deployed is undeployed
 * first, then the one from the file is deployed, and "0" on either side skips that step.
 */
package com.dorlabex;

import com.dorlabex.utils.HTTPUtil;
import com.dorlabex.utils.RestUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class DeployRevision {

	/**
	 * Authorization header value sent with every management call; setApigeeAuth fills it, either
	 * from the server reply or from the basic credentials.
	 */
	private static String basicAuth;

	private static String host ;
    private static String port ;

	private static String proxy ;
	private static String org ;
	private static String env ;
	private static String rev ;


	/**
	 * Base URL of the management API, taken as-is from the body of the host lookup; it stays null
	 * if that lookup is not 2xx.
	 */
	private static String apigeeHost ;
	private static String userName ;
	private static String password ;

	private static String appUserName ;
	private static String appPassword ;

	private static String workspaceId ;
	private static String jsession ;


	/**
	 * Arguments are positional: host, port, app user, app password, workspace id, proxy, org, env,
	 * revision file path, management user, management password, SaaS flag. With fewer than twelve,
	 * the first missing index throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		host = args[0].trim();
		port = args[1].trim();
		appUserName = args[2].trim();
		appPassword = args[3].trim();
		workspaceId = args[4].trim();
		proxy = args[5].trim();
		org = args[6].trim();
		env = args[7].trim();
		String revisionPath = args[8].trim();
		userName = args[9].trim();
		password = args[10].trim();
		String isSAAS = args[11].trim();
		
		// The session id must exist before setApigeeHost runs, because both of its lookups send
		// it.
		jsession = SessionUtil.getJSession(appUserName,appPassword,workspaceId,host);
	

		// Only the exact string "true" selects "saas"; any other value, including "TRUE", selects
		// "onprem".
		setApigeeHost(isSAAS.equals("true")?"saas":"onprem",org);
	
		

		System.out.println("Revision File Path : " + revisionPath);
		
		
		// The content is trimmed, so a trailing newline neither enters the URL nor stops a "0" from
		// skipping the deploy.
		String revision = FileUtils.readFileToString(new File(revisionPath)).trim();
		// rev holds the revision currently deployed, or "0" when none is listed or the lookup is
		// not 2xx.
		rev = getDeployedRevision();
		System.out.println("Revision : " + revision);
		
		ResponseEntity<String> response=null;
		// The undeploy must succeed before the new revision goes out; a non-2xx reply stops the
		// run before any deploy is attempted.
		if(!rev.equals("0") ) {
			response = deploy(rev,"undeploy");
			if(!response.getStatusCode().is2xxSuccessful()) {
				throw new Exception();
			}
		}
		if(!revision.equals("0") ) {
			// If the deploy is not 2xx, the previous revision, if any, is deployed again, and the
			// run fails.
			response = deploy(revision,"deploy");
			if(!response.getStatusCode().is2xxSuccessful()) {
				// re-deploy the previously deployed revision
				if(!rev.equals("0") )
					deploy(rev,"deploy");
				throw new Exception();
			}
		}


	}

	/**
	 * Posts a deploy or undeploy request for one revision with the stored host and Authorization
	 * value, and returns the response for the caller to check. For example, org o1, proxy p1,
	 * version 4, action deploy and env test give
	 * <host>/v1/organizations/o1/apis/p1/revisions/4/deployments?action=deploy&env=test.
	 */
	private static ResponseEntity<String> deploy(String version,String action){
		String url = "#host#/v1/organizations/#org#/apis/#proxy#/revisions/#version#/deployments?action=#action#&env=#env#";
		url=url.replaceAll("#host#", apigeeHost).
				replaceAll("#org#", org).
				replaceAll("#proxy#", proxy).
				replaceAll("#version#", version).
				replaceAll("#action#", action).
				replaceAll("#env#", env);


		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setBasicAuth(basicAuth);
		return hTTPUtil.doPost();


	}


	/**
	 * Returns the name of the last entry in the reply's revision array, so
	 * [{"name":"3"},{"name":"5"}] gives "5". A non-2xx reply, an empty array or a non-array value
	 * leaves "0".
	 */
	private static String getDeployedRevision() throws JsonProcessingException, IOException {
		String url = "#host#/v1/organizations/#org#/environments/#env#/apis/#proxy#/deployments";
		url=url.replaceAll("#host#", apigeeHost).
				replaceAll("#org#", org).
				replaceAll("#proxy#", proxy).
				replaceAll("#env#", env);



		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setBasicAuth(basicAuth);
		ResponseEntity<String> response =  hTTPUtil.doGet();
		String revision = "0";
		if(response.getStatusCode().is2xxSuccessful()) {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode obj = mapper.readTree(response.getBody());
			JsonNode arrNode = obj.get("revision");
			if (arrNode.isArray()) {
				for (final JsonNode objNode : arrNode) {
					revision = objNode.get("name").asText();
				}
			}
			
		}
		return revision;
	}


	/**
	 * Stores the body of the host lookup as apigeeHost and then calls setApigeeAuth
	 * unconditionally. Key and TLS exceptions from that call are printed, and the run goes on with
	 * whatever basicAuth holds.
	 */
	private static void setApigeeHost(String type,String orgName) {
		String url = "#host#/v1/apigee/host?type=#type#&org=#org#";
		url=url.replaceAll("#host#", host).replaceAll("#port#", port).replaceAll("#org#", orgName).replaceAll("#type#", type);
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setjSession(jsession);
		ResponseEntity<String> response =  hTTPUtil.doGet();
		if(response.getStatusCode().is2xxSuccessful()) {
			apigeeHost = response.getBody();
		}
		try {
			setApigeeAuth(type, orgName);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Fetches the Authorization value from the application server, sending the session id as a
	 * JSESSIONID header. Any exception inside the request is printed and falls through to the
	 * fallback below.
	 */
	private static void setApigeeAuth(String type,String orgName) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		String url = "#host#/v1/apigee/authorization?type=#type#&org=#org#";
		url=url.replaceAll("#host#", host).replaceAll("#port#", port).replaceAll("#org#", orgName).replaceAll("#type#", type);

		RestTemplate restTemplate = new RestUtil().getRestTemplate();
		restTemplate.setErrorHandler(new HttpErrorHandler());
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);

			headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));

			headers.set("JSESSIONID", jsession);

			HttpEntity<String> httpEntity = new HttpEntity<String>(headers);
			ResponseEntity<String> resp = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<String>() {
			});
			if(resp.getStatusCode().is2xxSuccessful()) {

				basicAuth = resp.getBody();


			}



		} catch (Exception ex) {
			ex.printStackTrace();



		}
		// fall back to basic credentials when no authorization was returned
		if(basicAuth==null || basicAuth.trim().equals("")) {
			// For example, user u and password p give "Basic dTpw".
			basicAuth = "Basic "+Base64.getEncoder().encodeToString((userName+":"+password).getBytes());
		}




	}

}
