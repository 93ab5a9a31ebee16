/*
 * Writes the revision of one proxy currently deployed in one environment to a file named after
 * that environment. main reads twelve positional arguments and logs in to the application server
 * for a session id. It then resolves the management host and the Authorization value into static
 * fields before querying the deployments. The lookup gives "0" when nothing can be read, and the
 * process exits with status 0 once the file is written.
 */
package com.dorlabex;

import com.dorlabex.utils.HTTPUtil;
import com.dorlabex.utils.RestUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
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

public class ProxyVersion {

	/**
	 * Authorization value for the management call; setApigeeAuth sets it before
	 * getDeployedRevision uses it.
	 */
	private static String basicAuth;

	private static String host ;
	private static String port ;
	private static String proxy ;




	private static String org ;
	private static String env ;

	private static String apigeeHost ;
	private static String userName ;
	private static String password ;

	private static String appUserName ;
	private static String appPassword ;

	private static String workspaceId ;
	private static String jsession ;


	/**
	 * Positions differ from DeployRevision: the management user and password are indexes 8 and 9,
	 * the output directory is 10 and the SaaS flag is 11.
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
		userName = args[8].trim();
		password = args[9].trim();
		String path = args[10].trim();
		String isSAAS = args[11].trim();

		jsession = SessionUtil.getJSession(appUserName,appPassword,workspaceId,host);


		// Only "true" selects saas, and this call also sets basicAuth through setApigeeAuth.
		setApigeeHost(isSAAS.equals("true")?"saas":"onprem",org);

		String rev = getDeployedRevision();
		// For env prod the file is path/prodversion, holding for example "5", or "0" when nothing
		// is deployed.
		FileUtils.writeStringToFile(new File(path+File.separator+env+"version"), rev);
		
		// Ends the JVM with status 0 here, so the run reports success even when the revision is
		// "0".
		System.exit(0);
	}


	/**
	 * Keeps the name of the last element in the revision array. A parsing error returns the value
	 * reached so far, which is "0" if no element was read, and a non-2xx reply also gives "0".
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
			try {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode obj = mapper.readTree(response.getBody());
				JsonNode arrNode = obj.get("revision");
				if (arrNode.isArray()) {
					for (final JsonNode objNode : arrNode) {
						revision = objNode.get("name").asText();
					}
				}
			} catch (Exception e) {
				return revision;
			}
		}
		return revision;
	}


	/**
	 * A non-2xx host lookup leaves apigeeHost unset; the auth lookup runs regardless.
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
		setApigeeAuth(type, orgName);



	}

	/**
	 * Errors in the request are only printed. The check below then builds a Basic value from
	 * userName and password, which come from arguments 8 and 9.
	 */
	private static void setApigeeAuth(String type,String orgName){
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
			basicAuth = "Basic "+Base64.getEncoder().encodeToString((userName+":"+password).getBytes());
		}




	}

}
