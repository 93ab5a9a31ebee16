package com.dorlabex.model;

/**
 * A cache of one org and env, as the build-config service keeps it.
 */
public class CacheConfig {

	private String name;
	private String description;
	private int timeoutInSec;
	private String org;
	private String env;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getTimeoutInSec() {
		return timeoutInSec;
	}

	public String getOrg() {
		return org;
	}

	public String getEnv() {
		return env;
	}

}
