package com.dorlabex.model;

/**
 * The login answer of the build-config service; its id is the session sent as JSESSIONID.
 */
public class UserSession {

	private String id;

	public String getId() {
		return id;
	}

}
