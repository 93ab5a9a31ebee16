/*
 * Checks that the target servers, caches and key value maps a proxy needs exist in one Apigee
 * environment, and creates any missing ones from a config service. main reads nine positional
 * arguments into static fields, then resolves the Apigee host and Authorization value, fetches the
 * proxy's artifact list and runs the target, cache and KVM steps in turn. Each step lists what
 * Apigee already has, takes the difference from the proxy's list, fetches a config for each
 * missing name and posts it to Apigee. Failures of the three steps are gathered into one message,
 * and the outcome is written as "0" or "1" to a status file and used as the exit code.
 */
package com.dorlabex;

import com.dorlabex.ApigeeService.CacheService;
import com.dorlabex.ApigeeService.KVMService;
import com.dorlabex.ApigeeService.TargetConnection;
import com.dorlabex.model.CacheConfig;
import com.dorlabex.model.KVMConfig;
import com.dorlabex.model.ProxyArtifacts;
import com.dorlabex.model.TargetConfig;
import com.dorlabex.utils.HTTPUtil;
import com.dorlabex.utils.RestUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class VerifyArtifacts {
	
	private static String host = "";
	private static String port = "";
	/**
	 * Config service endpoint for the proxy's artifact list; main fills in #proxy# and #host#
	 * before getProxyArtifacts reads it.
	 */
	private static String uri = "#host#/v1/buildconfig/proxies/#proxy#/proxyartifacts";
	private static String	org	= "";
	private static String	env	= "";
	private static String userName = "";
	private static String password = "";
	private static String path;
	private static String apigeeHost;
	private static String isSAAS;
	
	/**
	 * Replaced as a whole by getProxyArtifacts; the create methods read its lists afterwards.
	 */
	private static ProxyArtifacts proxyArtifacts = new ProxyArtifacts();
	/**
	 * Full Authorization header value for Apigee calls, null until setApigeeAuth runs.
	 */
	private static String basicAuth = null;
	
	public static void main(String[] args) {
		
		// Any exception, including too few arguments, goes to the catch below and ends with status
		// "1".
		try {
			host = args[0].trim();
			port = args[1].trim();
			final String proxy = args[2].trim();
			userName = args[3].trim();
			password = args[4].trim();
			org = args[5].trim();
			env = args[6].trim();
			path = args[7].trim();
			isSAAS = args[8].trim();
			
			// Only the exact string "true" selects "saas". This must run before the create
			// methods, because it sets apigeeHost and basicAuth, which they use.
			setApigeeHost(isSAAS.equals("true") ? "saas" : "onprem", org);
			
			// replaceAll reads "$" and "\" in the replacement specially, so a proxy or host value
			// with those characters is not inserted literally.
			uri = uri.replaceAll("#proxy#", proxy);
			uri = uri.replaceAll("#host#", host);
			uri = uri.replaceAll("#port#", port);
			 // Each step runs in its own try so that one failing step does not skip the others;
			 // the map holds one message per failed step.
			 Map missingArtifacts = new HashMap();
			 boolean fail = false;
			 
			 getProxyArtifacts();
			 
			 try{
					createTargets();
				}catch(Cloud5Exception e){
					fail = true;
					missingArtifacts.put("Targets", e.getMessage());
				}
				
				try {
					createCache();
				} catch (Cloud5Exception e) {
					fail = true;
					missingArtifacts.put("Cache", e.getMessage());
				}
				try {
					createKVM();
				} catch (Cloud5Exception e) {
					fail = true;
					missingArtifacts.put("KVM", e.getMessage());
				}
				
				// For example, if caches a and b have no config, the message becomes {"Cache":"a ,
				// b"} followed by the suffix. With several failed steps, the key order follows the
				// HashMap.
				if(fail){
					ObjectMapper mapper = new ObjectMapper();
					throw new Cloud5Exception(mapper.writeValueAsString(missingArtifacts)+ " config not avalable on server", "Aura-1000");
				}
			 
			// Reached only when the artifact fetch and all three steps succeed.
			FileUtils.writeStringToFile(new File(path+File.separatorChar+"status"), "0");
			System.exit(0);
				
		} catch (Exception e) {
			e.printStackTrace();
			try {
				FileUtils.writeStringToFile(new File(path+File.separatorChar+"status"), "1");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.exit(1);
		}
	}

	/**
	 * Names missing from Apigee are looked up in the config service. Found ones are posted to
	 * Apigee. Names with no config, or one that cannot be read, are joined as "a , b" and thrown
	 * together after the loop.
	 */
	private static void createTargets() throws Cloud5Exception {
		//get TargetList from apigee
		List<String> apigeeTargets = getApigeeList(apigeeHost + "v1/o/" + org + "/environments/" + env + "/targetservers/");	
		// A null result means nothing is missing, so the whole block is skipped.
		List<String> targetList = getMissingItems(apigeeTargets, proxyArtifacts.getTargetServers());
		if(targetList != null){
			HTTPUtil http = new HTTPUtil();
			boolean isFail = false;
			String missingList = "";
			String delimiter="";
			for(String target : targetList){
				// One HTTPUtil is reused for the whole loop; each lookup and post resets its URL
				// before the request.
				http.setuRL(host+"/v1/config/targets/"+target+"?org="+org+"&env="+env);
				
				ResponseEntity<String> response = http.doGet();
				String targetString = response.getBody();
				
				if(response.getStatusCode().is2xxSuccessful()){
					ObjectMapper mapper = new ObjectMapper();
					
					try {
						TargetConfig targetConfig = mapper.readValue(targetString,TargetConfig.class);
						TargetConnection targetConnection = new TargetConnection();
						http.setBasicAuth(basicAuth);
						http.setBody(targetConnection.getTargetBody(targetConfig));
						String targetURL = targetConnection.getTargetURL(targetConfig);
						// The URL template from TargetConnection carries a #host# placeholder that
						// is filled with the Apigee base URL.
						http.setuRL(targetURL.replaceAll("#host#", apigeeHost));
						
						response = http.doPost();
						if(!response.getStatusCode().is2xxSuccessful())
							throw new Cloud5Exception("not able to create resource " + target +" in Apigee","Apigee-1000");
						
					} catch (JsonParseException e) {
						e.printStackTrace();
						isFail = true; missingList += delimiter + target; delimiter = " , ";
					} catch (JsonMappingException e) {
						e.printStackTrace();
						isFail = true; missingList += delimiter + target; delimiter = " , ";
					} catch (IOException e) {
						e.printStackTrace();
						isFail = true; missingList += delimiter + target; delimiter = " , ";
					}
				}else{
					isFail = true;
					missingList += delimiter + target;
					delimiter = " , ";
				}
			}
			
			// Reported once, after every missing name has been tried, so one bad entry does not
			// stop the rest.
			if(isFail )
				throw new Cloud5Exception(missingList, "Aura-1000");
		}
	}

	/**
	 * Same flow as createTargets, but for key value maps, using KVMConfig and KVMService. Its
	 * parse errors are recorded without printing a stack trace.
	 */
	private static void createKVM() throws Cloud5Exception{
		//get KVMList from apigee
		List<String> apigeeKVM = getApigeeList(apigeeHost + "v1/organizations/" + org + "/environments/" + env + "/keyvaluemaps/");	
		List<String> kvmList = getMissingItems(apigeeKVM, proxyArtifacts.getKvms());
		if(kvmList != null){
			HTTPUtil http = new HTTPUtil();
			boolean isFail = false;
			String missingList = "";
			String delimiter="";
			for(String kvm : kvmList){
				http.setuRL(host+"/v1/config/kvms/"+kvm+"?org="+org+"&env="+env);
				
				ResponseEntity<String> response = http.doGet();
				String kvmString = response.getBody();
				
				if(response.getStatusCode().is2xxSuccessful()){
					ObjectMapper mapper = new ObjectMapper();
					
					try {
						KVMConfig kvmConfig = mapper.readValue(kvmString, KVMConfig.class);
						KVMService kvmService = new KVMService();
						http.setBasicAuth(basicAuth);
						http.setBody(kvmService.getKVMBody(kvmConfig));
						http.setuRL( kvmService.getKVMURL(kvmConfig).replaceAll("#host#", apigeeHost));
						
						response = http.doPost();
						if(!response.getStatusCode().is2xxSuccessful())
							throw new Cloud5Exception("not able to create resource " + kvm +" in Apigee","Apigee-1000");
						
					} catch (JsonParseException | JsonMappingException e) {
						isFail = true; missingList += delimiter + kvm; delimiter = " , ";
					} catch (IOException e) {
						isFail = true; missingList += delimiter + kvm; delimiter = " , ";
					}
				}else{
					isFail = true;
					missingList += delimiter + kvm;
					delimiter = " , ";
				}
			}
			
			if(isFail)
				throw new Cloud5Exception(missingList, "Aura-1000");
		}
	}

	/**
	 * Same flow as createTargets, but for caches, using CacheConfig and CacheService.
	 */
	private static void createCache() throws Cloud5Exception{
		//get CacheList from apigee
		List<String> apigeeCache = getApigeeList(apigeeHost + "v1/organizations/" + org + "/environments/" + env + "/caches/");	
		List<String> cacheList = getMissingItems(apigeeCache, proxyArtifacts.getCaches());
		if(cacheList != null){
			HTTPUtil http = new HTTPUtil();
			boolean isFail = false;
			String missingList = "";
			String delimiter="";
			for(String cache : cacheList){
				http.setuRL(host+"/v1/config/caches/"+cache+"?org="+org+"&env="+env);
				
				ResponseEntity<String> response = http.doGet();
				String cacheString = response.getBody();
				
				if(response.getStatusCode().is2xxSuccessful()){
					
					ObjectMapper mapper = new ObjectMapper();
					
					try {
						CacheConfig cacheConfig = mapper.readValue(cacheString, CacheConfig.class);
						CacheService cacheService = new CacheService();
						http.setBasicAuth(basicAuth);
						http.setBody(cacheService.getCacheBody(cacheConfig));
						http.setuRL( cacheService.getCacheURL(cacheConfig).replaceAll("#host#", apigeeHost));
						
						response = http.doPost();
						if(!response.getStatusCode().is2xxSuccessful())
							throw new Cloud5Exception("not able to create resource " + cache +" in Apigee","Apigee-1000");
						
					} catch (JsonParseException e) {
						e.printStackTrace();
						isFail = true; missingList += delimiter + cache; delimiter = " , ";
					} catch (JsonMappingException e) {
						e.printStackTrace();
						isFail = true; missingList += delimiter + cache; delimiter = " , ";
					} catch (IOException e) {
						e.printStackTrace();
						isFail = true; missingList += delimiter + cache; delimiter = " , ";
					}
				}else{
					isFail = true;
					missingList += delimiter + cache;
					delimiter = " , ";
				}
			}
			
			if(isFail )
				throw new Cloud5Exception(missingList, "Aura-1000");
		}
	}

	/**
	 * Fetches a JSON array of names with the shared basic auth and turns it into a list by plain
	 * text handling, not JSON parsing.
	 */
	private static List<String> getApigeeList(String url) {
		
		HTTPUtil http  = new HTTPUtil();
		http.setuRL(url);
		http.setBasicAuth(basicAuth);
		
		ResponseEntity<String> response = http.doGet();
		String body = response.getBody();
		
		// Strips brackets and quotes, then splits on commas. For example, ["t1", "t2"] gives t1
		// and t2. An empty array "[]" gives one empty name, and a name holding a comma or quote
		// would be split or changed.
		body = body.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
		String[] items = body.split(",");
		List<String> names = new ArrayList<>();
		for(int i=0;i<items.length; i++)
			names.add(items[i].trim());
		
		return names;
	}

	/**
	 * The config service is called without setting an auth header here.
	 */
	private static void getProxyArtifacts() throws IOException{
		HTTPUtil http  = new HTTPUtil();
		http.setuRL(uri);
		
		ResponseEntity<String> response = http.doGet();
		String body = response.getBody();
		
		ObjectMapper mapper = new ObjectMapper();
		
		// If parsing fails, the error is passed on and the run fails.
		proxyArtifacts = mapper.readValue(body, ProxyArtifacts.class);
		
	}
	
	/**
	 * Returns the proxy names that have no match among the Apigee names, or null when there are
	 * none.
	 */
	private static List<String> getMissingItems(List<String> apigeeList, List<String> proxyList){
		try{
			List<String> list = new ArrayList<>();
			for(String item : proxyList){
				boolean found = false;
				for(String apigeeItem : apigeeList){
					// matches treats the proxy name as a regular expression that must cover the
					// whole Apigee name. For example, the proxy name "t.1" is counted as found if
					// Apigee has "tx1".
					if(apigeeItem.matches(item))
						found = true;
				}
				if(!found)
					list.add(item);
			}
			
			// An empty result is turned into null; callers test for null rather than for
			// emptiness.
			return (list.size()>0) ? list : null;
		}catch(Exception e){
			// Any exception, such as a null list or an invalid pattern, also yields null, which
			// callers treat as nothing to create.
			return null;
		}
	}	

	/**
	 * Asks the config service for the Apigee base URL for this org and deployment type. Callers
	 * append "v1/..." directly to it, so the returned body is expected to end with a slash.
	 */
	private static void setApigeeHost(String type, String orgName) {
		String url = "#host#/v1/apigee/host?type=#type#&org=#org#";
		url = url.replaceAll("#host#", host)
				.replaceAll("#port#", port)
				.replaceAll("#org#", orgName)
				.replaceAll("#type#", type);
				
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		ResponseEntity<String> response = hTTPUtil.doGet();
		// On a non-2xx reply, apigeeHost keeps its previous value.
		if(response.getStatusCode().is2xxSuccessful())
			apigeeHost = response.getBody();
		
		//Set Apigee Authorization
		setApigeeAuth(type, orgName);
	}

	private static void setApigeeAuth(String type, String orgName) {
		String url = "#host#/v1/apigee/authorization?type=#type#&org=#org#";
		url = url.replaceAll("#host#", host)
				.replaceAll("#port#", port)
				.replaceAll("#org#", orgName)
				.replaceAll("#type#", type);
		
		RestTemplate restTemplate = new RestUtil().getRestTemplate();
		// A custom error handler is set before the exchange runs.
		restTemplate.setErrorHandler(new HttpErrorHandler());
		
		try{
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
			HttpEntity<String> httpEntity = new HttpEntity<String>(headers);
			
			 ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, new ParameterizedTypeReference<String>() { });
			
			 // On success, the body is used as the complete Authorization header value.
			 if(response.getStatusCode().is2xxSuccessful())
		        	basicAuth = response.getBody();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Falls back to HTTP Basic from the command-line credentials when the service gives
		// nothing. For example, user "u" with password "p" gives "Basic dTpw". getBytes uses the
		// platform default charset.
		if(basicAuth == null || basicAuth.trim().equals("")){
			basicAuth = "Basic "+Base64.getEncoder().encodeToString(
					(userName+":"+password).getBytes());
		}
	}
}
