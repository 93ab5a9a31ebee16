/*
 * A plain mutable bean: each of the eight fields has a getter and a setter, no setter checks or
 * trims its argument, and any field never set reads back as null.
 */
package com.dorlabex.model;

/**
 * The body of a code coverage run: which proxy in which org and env, and the Apigee credentials to
 * read it with.
 */
public class CodeCoverageVO {

	/**
	 * Every field is a String, so ids such as testSuiteId and configId are carried as text and are
	 * never parsed here.
	 */
	private String env;
	private String org;
	private String proxy;
	private String userName;
	private String password;
	private String type;
	private String testSuiteId;
	private String configId;

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTestSuiteId() {
		return testSuiteId;
	}

	public void setTestSuiteId(String testSuiteId) {
		this.testSuiteId = testSuiteId;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

}
