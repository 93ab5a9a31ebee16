/*
 * Immutable once built: the constructor sets all three values, and only getters expose them
 * afterwards.
 */
package com.dorlabex.model;

/**
 * The login body sent to the build-config service.
 */
public class User {

	private String userName;
	private String password;
	private String workspaceId;

	/**
	 * No argument is checked, so a null given here comes back unchanged from its getter.
	 */
	public User(String userName, String password, String workspaceId) {
		this.userName = userName;
		this.password = password;
		this.workspaceId = workspaceId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

}
