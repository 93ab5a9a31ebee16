package com.dorlabex.model;

import java.util.List;

/**
 * The target servers, caches and KVMs a proxy needs, as the build-config service lists them. Each
 * name is matched as a regex against the names in Apigee.
 */
public class ProxyArtifacts {

	private List<String> targetServers;
	private List<String> caches;
	private List<String> kvms;

	public List<String> getTargetServers() {
		return targetServers;
	}

	public List<String> getCaches() {
		return caches;
	}

	public List<String> getKvms() {
		return kvms;
	}

}
