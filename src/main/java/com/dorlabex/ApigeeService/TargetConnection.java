package com.dorlabex.ApigeeService;

import com.dorlabex.model.TargetConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Apigee management call that creates a target server in the config's org and env. The URL
 * keeps a #host# placeholder for the Apigee host, which ends in "/".
 */
public class TargetConnection {

	public Map<String, Object> getTargetBody(TargetConfig targetConfig) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("name", targetConfig.getName());
		body.put("host", targetConfig.getHost());
		body.put("port", targetConfig.getPort());
		body.put("isEnabled", true);
		return body;
	}

	public String getTargetURL(TargetConfig targetConfig) {
		String url = "#host#v1/organizations/#org#/environments/#env#/targetservers";
		return url.replaceAll("#org#", targetConfig.getOrg()).replaceAll("#env#", targetConfig.getEnv());
	}

}
