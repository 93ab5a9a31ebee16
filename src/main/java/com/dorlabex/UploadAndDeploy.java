/*
 * Uploads an API proxy or shared-flow bundle to a gateway management API and deploys it to one
 * environment, putting the previous revision back if the deploy fails. main reads positional
 * arguments into static fields, opens a session with the build service, and then resolves the
 * management host and an Authorization value before any gateway call is made. Every later method
 * reads those shared fields. For proxies the flow records the deployed revision, uploads,
 * undeploys the old revision, deploys the new one, and then registers the org/environment
 * connection with the build service. Shared flows are deployed with override and no separate
 * undeploy.
 */
package com.dorlabex;

import com.dorlabex.model.Env;
import com.dorlabex.model.OrgEnv;
import com.dorlabex.utils.HTTPUtil;
import com.dorlabex.utils.RestUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpMessageConverterExtractor;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestTemplate;

public class UploadAndDeploy {

	/**
	 * Process-wide state filled by main, setApigeeHost and setApigeeAuth, and read by every
	 * request method. The helpers take no parameters for these values, so main's setup calls must
	 * run before any upload or deploy. rev holds the revision that was live before the run, or "0"
	 * when none was found.
	 */
	private static String basicAuth, host, port, proxy, file, org, env, rev, apigeeHost;
	private static String isSAAS, projectName, userName, password, appUserName, appPassword, workspaceId, jsession, gwType;
	
	/**
	 * Arguments 0 to 12 are required; a shorter array throws ArrayIndexOutOfBoundsException before
	 * any request is sent. Indexes 13 and 14 are optional: the catch blocks turn a missing entry
	 * into gateway type "apigee" and an empty deployment type.
	 */
	public static void main(String[] args) throws Exception {
		host = args[0].trim();
		port = args[1].trim();
		appUserName = args[2].trim();
		appPassword = args[3].trim();
		workspaceId = args[4].trim();
		file = args[5].trim(); 
		proxy = args [6].trim();
		org = args[7].trim();
		env = args[8].trim();
		userName = args[9].trim();
		password = args[10].trim();
		isSAAS = args[11].trim();
		projectName = args[12].trim();
		try {
			gwType = args[13].trim();
		}catch(Exception ex) {
			gwType="apigee";
		}
		String deploymentType=null;
		try {
			deploymentType = args[14].trim();
		}catch(Exception ex) {
			deploymentType = "";
		}
		// The session must exist first, because the host and authorization lookups inside
		// setApigeeHost send it to the build service.
		jsession = SessionUtil.getJSession(appUserName, appPassword, workspaceId,host);
		// The comparison is case-sensitive: only the exact string "true" selects "saas", so "TRUE"
		// or "yes" select "onprem".
		setApigeeHost(isSAAS.equals("true") ? "saas":"onprem", org);
		
		// Example: a 15th argument of "SharedFlow" takes the shared-flow path, whatever the
		// gateway type. Otherwise "apigeex", compared ignoring case, picks the org-level
		// deployment lookup and the environment-scoped deploy URLs.
		if(deploymentType.equalsIgnoreCase("sharedflow")){
			uploadDeploySharedflow();
		}else{
			if(gwType!=null && gwType.equalsIgnoreCase("apigeex")) {
				rev = getDeployedRevision();
				deployApigeeXProxy();
			}else {
				rev = getDeployedRevision("apis");
				deployApigeeProxy();
			}
		}
	}

	/**
	 * Requires rev to be set beforehand. A null upload response skips every later step silently,
	 * and a non-201 upload stops the run before the live revision is touched.
	 */
	private static void deployApigeeProxy() throws JsonProcessingException, IOException, Cloud5Exception {
		ResponseEntity<String> httpResponse = upload();
		if (httpResponse != null) {
			if (httpResponse.getStatusCodeValue() != HttpStatus.CREATED.value()){
				throw new Cloud5Exception("upload bundle failed.", "Aura-1000");
			}
			// The new revision number comes from the JSON body of the import response.
			String revision = getRevision(httpResponse.getBody());
			System.out.println("Revision : " + revision);
			// "0" is the sentinel for "nothing deployed here", so there is nothing to undeploy
			// and, further down, nothing to roll back to.
			if (!rev.equals("0")){
				ResponseEntity<String> response = deploy(rev, "undeploy", "apis");
				if (!response.getStatusCode().is2xxSuccessful()) {
					throw new Cloud5Exception("undeploying the current revision failed", "Aura-1000");
				}
			}
			// The new revision is deployed only after the old one is undeployed. If that deploy
			// fails, the previous revision, if any, is redeployed and the exception is still thrown,
			// so the run fails.
			ResponseEntity<String> response = deploy(revision, "deploy", "apis");
			if (!response.getStatusCode().is2xxSuccessful()) {
				//rollback
				if (!rev.equals("0"))
					deploy(rev, "deploy", "apis");
				throw new Cloud5Exception("deployment failed ", "Aura-1000");
			}
			// Runs only after a successful deploy. Its own failures are printed and do not fail
			// the run.
			publishProxyConnections();
		}
	}
	
	/**
	 * Same sequence as deployApigeeProxy, with three differences: the upload must answer 200
	 * rather than 201, undeploy is an HTTP DELETE, and deploy is a POST to the environment-scoped
	 * deployments path.
	 */
	private static void deployApigeeXProxy() throws JsonProcessingException, IOException, Cloud5Exception {
		// Reloads the deployed revision from the org-wide deployments list, replacing the value
		// main stored.
		rev = getDeployedRevision();
		ResponseEntity<String> httpResponse = upload();
		if (httpResponse != null) {
			if (httpResponse.getStatusCodeValue() != HttpStatus.OK.value()){
				throw new Cloud5Exception("upload bundle failed.", "Aura-1000");
			}
			String revision = getRevision(httpResponse.getBody());
			System.out.println("Revision : " + revision);
			if (!rev.equals("0")){
				ResponseEntity<String> response = undeploy(rev, "apis");
				if (!response.getStatusCode().is2xxSuccessful()) {
					throw new Cloud5Exception("undeploying the current revision failed", "Aura-1000");
				}
			}
			ResponseEntity<String> response = deploy(revision, "apis");
			if (!response.getStatusCode().is2xxSuccessful()) {
				//rollback
				if (!rev.equals("0"))
					deploy(rev, "apis");
				throw new Cloud5Exception("deployment failed ", "Aura-1000");
			}
			publishProxyConnections();
		}
	}
	
	/**
	 * Tells the build service that this proxy now has a connection to exactly one org and
	 * environment, the ones given on the command line. The payload's org type uses the same
	 * "true"-means-saas rule as main.
	 */
	public static void publishProxyConnections(){
		OrgEnv orgEnv = new OrgEnv();
		orgEnv.setName(org);
		orgEnv.setType(isSAAS.equals("true") ? "saas" : "onprem");
		List<Env> envs = new ArrayList<Env>();
		Env envObj = new Env();
		envObj.setName(env);
		envs.add(envObj);
		orgEnv.setEnvs(envs);
		
		String url = "#host#/v1/buildconfig/proxies/#proxyName#/proxyconnections";
		// replaceAll treats each value as a regex replacement string, so a '$' or '\' in host or
		// proxy is interpreted rather than copied.
		url = url.replaceAll("#host#", host).replaceAll("#port#", port).replaceAll("#proxyName#", proxy);
		System.out.println("BUILDHUB HOST : "+ url);
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setjSession(jsession);
		hTTPUtil.setBody(orgEnv);
		try {
			hTTPUtil.doPost();
			System.out.println("published Proxy Connections for Org : "+org +" Env : "+ env);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the proxy flows, this one never undeploys. The deploy URL carries override=true, and
	 * the previous revision from the "sharedflows" lookup is used only for rollback.
	 */
	private static boolean uploadDeploySharedflow() throws Exception {
		rev = getDeployedRevision("sharedflows");
		String url = "#host#/v1/organizations/#org#/sharedflows?action=import&name=#proxy#&validate=true";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy);
		ResponseEntity<String> httpResponse= uploadFile(url, file);

		if (httpResponse != null) {
			if (httpResponse.getStatusCodeValue() != HttpStatus.CREATED.value()){
				
				throw new Cloud5Exception("upload bundle failed.", "Aura-1000");
			}
			String revision = getRevision(httpResponse.getBody());
			System.out.println("Revision : "+ revision);
			ResponseEntity<String> response = deploySharedFlow(revision, "deploy", "sharedflows");
			// A failed deploy redeploys the previous revision, if any, and the run fails.
			if(!response.getStatusCode().is2xxSuccessful()){
				//revert to previous functional revison
				if (!rev.equals("0"))
					deploySharedFlow(rev, "deploy", "sharedflows");
				throw new Cloud5Exception("deployment failed ", "Aura-1000");
				}	}
		return true;
	}
	
	/**
	 * Imports the bundle at the path given in argument 5 under the proxy name, with validate=true,
	 * into the org's apis collection.
	 */
	private static ResponseEntity<String> upload() throws Cloud5Exception, IOException {
			String url = "#host#/v1/organizations/#org#/apis?action=import&name=#proxy#&validate=true";
			url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
					.replaceAll("#proxy#", proxy);
			return uploadFile(url, file);
	}
	
	
	/**
	 * Org-scoped deployment call: action is "deploy" or "undeploy" and travels as a query
	 * parameter with the environment. type selects the collection, here always "apis".
	 */
	private static ResponseEntity<String> deploy(String version, String action, String type) {
		String url = "#host#/v1/organizations/#org#/"+ type +"/#proxy#/revisions/#version#/deployments?action=#action#&env=#env#";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy).replaceAll("#version#", version).replaceAll("#action#", action)
				.replaceAll("#env#", env);
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setBasicAuth(basicAuth);
		return hTTPUtil.doPost();
	}
	
	/**
	 * action is accepted but the URL template has no #action# placeholder, so every call deploys.
	 * override=true is sent on each request.
	 */
	private static ResponseEntity<String> deploySharedFlow(String version, String action, String type) {
		String url = "#host#/v1/organizations/#org#/environments/#env#/"+ type +"/#proxy#/revisions/#version#/deployments?override=true";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy).replaceAll("#version#", version).replaceAll("#action#", action)
				.replaceAll("#env#", env);
				HTTPUtil hTTPUtil = new HTTPUtil();
				hTTPUtil.setuRL(url);
				hTTPUtil.setBasicAuth(basicAuth);
				return hTTPUtil.doPost();
	}
	
	/**
	 * Environment-scoped deploy used by the "apigeex" path; the revision goes in the path and
	 * there is no query string.
	 */
	private static ResponseEntity<String> deploy(String version, String type) {
		String url = "#host#/v1/organizations/#org#/environments/#env#/"+ type +"/#proxy#/revisions/#version#/deployments";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy).replaceAll("#version#", version)
				.replaceAll("#env#", env);
				HTTPUtil hTTPUtil = new HTTPUtil();
				hTTPUtil.setuRL(url);
				hTTPUtil.setBasicAuth(basicAuth);
				return hTTPUtil.doPost();
	}
	
	/**
	 * Same URL as the environment-scoped deploy; only the HTTP method, DELETE, differs.
	 */
	private static ResponseEntity<String> undeploy(String version, String type) {
		String url = "#host#/v1/organizations/#org#/environments/#env#/"+ type +"/#proxy#/revisions/#version#/deployments";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy).replaceAll("#version#", version)
				.replaceAll("#env#", env);
				HTTPUtil hTTPUtil = new HTTPUtil();
				hTTPUtil.setuRL(url);
				hTTPUtil.setBasicAuth(basicAuth);
				return hTTPUtil.doDelete();
	}
	
	/**
	 * Example: {"revision":"5"} yields "5", and a numeric 5 also yields "5" through asText. A body
	 * without "revision" leads to a NullPointerException, and that or any parse error is rethrown
	 * as Cloud5Exception carrying its message.
	 */
	private static String getRevision(String body)
			throws JsonProcessingException, IOException, Cloud5Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode obj = mapper.readTree(body);
			JsonNode rev = obj.get("revision");
			return rev.asText();
		} catch (Exception e) {
			throw new Cloud5Exception(e.getMessage(), "Aura-1000");
		}
	}
	
	/**
	 * Returns "0" for any non-2xx answer. On success the body must hold a "revision" array, and
	 * the last element's "name" wins. Example: [{"name":"3"},{"name":"4"}] gives "4".
	 */
	private static String getDeployedRevision(String type)
			throws JsonProcessingException, IOException {
		
		String url = "#host#/v1/organizations/#org#/environments/#env#/"+ type +"/#proxy#/deployments";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy).replaceAll("#env#", env);
				HTTPUtil hTTPUtil = new HTTPUtil();
				hTTPUtil.setuRL(url);
				hTTPUtil.setBasicAuth(basicAuth);
		ResponseEntity<String> response = hTTPUtil.doGet();
		String revision = "0";
		if (response.getStatusCode().is2xxSuccessful()) {
				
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
	 * No status check: the body is parsed whatever the answer. The first entry whose "environment"
	 * equals env supplies the result. Example: with env "prod" and entries (test, 2) and (prod,
	 * 7), the method returns "7". A missing or non-array "deployments" field gives "0".
	 */
	private static String getDeployedRevision()
			throws JsonProcessingException, IOException {
		
		String url = "#host#/v1/organizations/#org#/apis/#proxy#/deployments";
		url = url.replaceAll("#host#", apigeeHost).replaceAll("#org#", org)
				.replaceAll("#proxy#", proxy).replaceAll("#env#", env);
				HTTPUtil hTTPUtil = new HTTPUtil();
				hTTPUtil.setuRL(url);
				hTTPUtil.setBasicAuth(basicAuth);
		ResponseEntity<String> response = hTTPUtil.doGet();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode deploymentsObj = mapper.readTree(response.getBody());
		JsonNode deploymentsArr = deploymentsObj.get("deployments");
		if (deploymentsArr != null && deploymentsArr.isArray()) {
			for (final JsonNode deployment : deploymentsArr) {
				String envStr = deployment.get("environment").asText();
				String rev = deployment.get("revision").asText();
				if (env.equals(envStr)) {
					return rev;
				}
			}
		}
		// no deployment in this environment yet
		return "0";
	}
	
	/**
	 * Sends the file as the raw request entity with the given headers. Each call builds its own
	 * client and shuts down its connection manager in finally, whether execute returns or throws.
	 */
	public static HttpResponse doPOST1(String url, Map<String, String> headers, File attachment) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			if (headers != null) {
				for (String header : headers.keySet()) {
					httpPost.addHeader(new BasicHeader(header, headers.get(header)));
				}
			}
			httpPost.setEntity(new FileEntity(attachment));
			return httpclient.execute(httpPost);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		
		
	}
	

	
	
	/**
	 * A non-2xx answer leaves apigeeHost unchanged. setApigeeAuth runs in every case, so the host
	 * and credential lookups always happen together.
	 */
	private static void setApigeeHost(String type, String org) {
		String url = "#host#/v1/apigee/host?type=#type#&org=#org#";
		url = url.replaceAll("#host#", host)
				.replaceAll("#port#", port).replaceAll("#org#", org).replaceAll("#type#", type);
		HTTPUtil hTTPUtil = new HTTPUtil();
		hTTPUtil.setuRL(url);
		hTTPUtil.setjSession(jsession);
		hTTPUtil.setHeaders(new HttpHeaders());
		ResponseEntity<String> response = hTTPUtil.doGet();
		if (response.getStatusCode().is2xxSuccessful()) {
			apigeeHost = response.getBody();
		}
		setApigeeAuth(type, org);
	}
	
	/**
	 * The build service may return a ready Authorization header value. Exceptions from the
	 * exchange are only printed, so they fall through to the fallback below.
	 */
	private static void setApigeeAuth(String type, String org) {
		
		String url = "#host#/v1/apigee/authorization?type=#type#&org=#org#";
		url = url.replaceAll("#host#", host)
				.replaceAll("#port#", port).replaceAll("#org#", org).replaceAll("#type#", type);
		
		RestTemplate restTemplate = new RestUtil().getRestTemplate();
		restTemplate.setErrorHandler(new HttpErrorHandler());
		
		
		try
		{
			
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
			// The session id is sent as a plain request header named JSESSIONID, not as a cookie.
			headers.set("JSESSIONID", jsession);
			HttpEntity<String> httpEntity = new HttpEntity<String>(headers);
			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity,
					new ParameterizedTypeReference<String>() {});
			
			if (response.getStatusCode().is2xxSuccessful()) {
				basicAuth = response.getBody();
			} 
			
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
	
		
		// Fallback when the service gave nothing usable: Basic auth built from arguments 9 and 10
		// joined by a colon, encoded with the platform default charset.
		if (basicAuth == null || basicAuth.trim().equals("")) {
			basicAuth = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes());
		}
	}
	
	
	/**
	 * Streams the file without buffering: setBufferRequestBody(false) writes the callback's copy
	 * straight to the connection instead of holding the whole bundle in memory.
	 */
	private static void uploadFile1(String url, String fileName) throws IOException {
		
		InputStream fis = new FileInputStream(new File(fileName));
		RequestCallback requestCallback = new RequestCallback() {
			@Override
			public void doWithRequest(ClientHttpRequest request) throws IOException {
				request.getHeaders().add("Content-type", "application/octet-stream");
				request.getHeaders().add("Authorization", basicAuth);
				IOUtils.copy(fis, request.getBody());
			}
		};
		
		ClientHttpResponse response = null;
		RestTemplate restTemplate = new RestUtil().getRestTemplate();
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setBufferRequestBody(false);
		restTemplate.setRequestFactory(requestFactory);
		HttpMessageConverterExtractor<String> responseExtractor = new HttpMessageConverterExtractor<String>(String.class,
				restTemplate.getMessageConverters());
		restTemplate.execute(url, HttpMethod.POST, requestCallback, responseExtractor);
		System.out.println(response.getBody());
	}

	/**
	 * Multipart upload with one part named "file". FileSystemResource reads the file from disk
	 * when the request body is written, not when this method builds it.
	 */
	private static ResponseEntity<String> uploadFile(String url, String fileName) {

		HttpHeaders headers = new HttpHeaders();
	    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
	    headers.set("Authorization", basicAuth);
		
	    MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
	    body.add("file", new FileSystemResource(new File(fileName)));
		RestTemplate restTemplate = new RestUtil().getRestTemplate();
		
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(body, headers);
	    return restTemplate.postForEntity(url, requestEntity, String.class);
	}
	
}
