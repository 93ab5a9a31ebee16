package com.dorlabex.model;

/**
 * One environment of an org in the proxy connections that UploadAndDeploy publishes.
 */
public class Env {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
