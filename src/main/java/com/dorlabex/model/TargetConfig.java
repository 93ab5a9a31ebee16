package com.dorlabex.model;

/**
 * A target server of one org and env, as the build-config service keeps it.
 */
public class TargetConfig {

	private String name;
	private String host;
	private int port;
	private String org;
	private String env;

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getOrg() {
		return org;
	}

	public String getEnv() {
		return env;
	}

}
