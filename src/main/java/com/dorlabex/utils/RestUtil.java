package com.dorlabex.utils;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Hands out the RestTemplate that the tools call the build-config service and Apigee with. It
 * runs on Apache HttpClient, which returns a 401 to a POST as a response, where the JDK's
 * connection throws.
 */
public class RestUtil {

	public RestTemplate getRestTemplate() {
		return new RestTemplate(new HttpComponentsClientHttpRequestFactory());
	}

}
