package com.dorlabex.model;

import java.util.List;

/**
 * The proxy connections body: the org, its type (saas or onprem) and the environments the proxy is
 * deployed to.
 */
public class OrgEnv {

	private String name;
	private String type;
	private List<Env> envs;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Env> getEnvs() {
		return envs;
	}

	public void setEnvs(List<Env> envs) {
		this.envs = envs;
	}

}
