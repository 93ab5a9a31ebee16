/*
 * Logs a user in to a workspace on the application server and returns the session id the other
 * tools send on later calls. getJSession posts the user, password and workspace id as JSON.
 */
package com.dorlabex;

import com.dorlabex.model.User;
import com.dorlabex.model.UserSession;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class SessionUtil {
	
	public static String getJSession(String usr,String password,String wrkId,String endPoint) {

		if(endPoint != null) {
			endPoint = endPoint+"/v1/users/login";
		}
		
		

		HttpHeaders headers = new HttpHeaders();

		headers.set("Content-Type", "application/json");

		headers.set("x-apikey", "YOUR_API_KEY");

		RestTemplate restTemplate = new RestTemplate();

		HttpEntity<User> requestEntity = new  HttpEntity<User>(new User(usr,password,wrkId),headers);
		// The body is read as a UserSession and only its id is returned. With RestTemplate's
		// default error handling, an error status surfaces to the caller as an exception.
		ResponseEntity<UserSession> response = restTemplate.exchange(endPoint,HttpMethod.POST,requestEntity,UserSession.class);

		return response.getBody().getId();
	
	}


	public static void main(String[] args) {
		
	}
}
