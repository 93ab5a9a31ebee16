package com.dorlabex.utils;

import com.dorlabex.HttpErrorHandler;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * One call at a time to a URL, with the body sent as JSON. The Authorization and JSESSIONID
 * headers are added when the call is made, so they are sent even after setHeaders replaces the
 * headers. A non-2xx answer comes back as a response, not as an exception.
 */
public class HTTPUtil {

	private String uRL;
	private String basicAuth;
	private String jSession;
	private Object body;
	private HttpHeaders headers = new HttpHeaders();

	public void setuRL(String uRL) {
		this.uRL = uRL;
	}

	public void setBasicAuth(String basicAuth) {
		this.basicAuth = basicAuth;
	}

	public void setjSession(String jSession) {
		this.jSession = jSession;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}

	public ResponseEntity<String> doGet() {
		return exchange(HttpMethod.GET);
	}

	public ResponseEntity<String> doPost() {
		return exchange(HttpMethod.POST);
	}

	public ResponseEntity<String> doDelete() {
		return exchange(HttpMethod.DELETE);
	}

	private ResponseEntity<String> exchange(HttpMethod method) {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.putAll(headers);
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		if (basicAuth != null) {
			requestHeaders.set("Authorization", basicAuth);
		}
		if (jSession != null) {
			requestHeaders.set("JSESSIONID", jSession);
		}
		RestTemplate restTemplate = new RestUtil().getRestTemplate();
		restTemplate.setErrorHandler(new HttpErrorHandler());
		return restTemplate.exchange(uRL, method, new HttpEntity<Object>(body, requestHeaders), String.class);
	}

}
