package com.dorlabex.ApigeeService;

import com.dorlabex.model.KVMConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Apigee management call that creates a key value map, with its entries, in the config's org
 * and env. The URL keeps a #host# placeholder for the Apigee host, which ends in "/".
 */
public class KVMService {

	public Map<String, Object> getKVMBody(KVMConfig kvmConfig) {
		List<Map<String, String>> entry = new ArrayList<>();
		if (kvmConfig.getEntries() != null) {
			for (Map.Entry<String, String> e : kvmConfig.getEntries().entrySet()) {
				Map<String, String> item = new LinkedHashMap<>();
				item.put("name", e.getKey());
				item.put("value", e.getValue());
				entry.add(item);
			}
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("name", kvmConfig.getName());
		body.put("encrypted", kvmConfig.isEncrypted());
		body.put("entry", entry);
		return body;
	}

	public String getKVMURL(KVMConfig kvmConfig) {
		String url = "#host#v1/organizations/#org#/environments/#env#/keyvaluemaps";
		return url.replaceAll("#org#", kvmConfig.getOrg()).replaceAll("#env#", kvmConfig.getEnv());
	}

}
