package com.dorlabex.ApigeeService;

import com.dorlabex.model.CacheConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Apigee management call that creates a cache in the config's org and env. The URL keeps a
 * #host# placeholder for the Apigee host, which ends in "/".
 */
public class CacheService {

	public Map<String, Object> getCacheBody(CacheConfig cacheConfig) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("name", cacheConfig.getName());
		body.put("description", cacheConfig.getDescription());
		body.put("expirySettings", Collections.singletonMap("timeoutInSec",
				Collections.singletonMap("value", cacheConfig.getTimeoutInSec())));
		return body;
	}

	public String getCacheURL(CacheConfig cacheConfig) {
		String url = "#host#v1/organizations/#org#/environments/#env#/caches";
		return url.replaceAll("#org#", cacheConfig.getOrg()).replaceAll("#env#", cacheConfig.getEnv());
	}

}
