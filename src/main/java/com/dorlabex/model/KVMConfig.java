package com.dorlabex.model;

import java.util.Map;

/**
 * A key value map of one org and env, with its entries, as the build-config service keeps it.
 */
public class KVMConfig {

	private String name;
	private boolean encrypted;
	private Map<String, String> entries;
	private String org;
	private String env;

	public String getName() {
		return name;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public Map<String, String> getEntries() {
		return entries;
	}

	public String getOrg() {
		return org;
	}

	public String getEnv() {
		return env;
	}

}
