package com.dorlabex;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Lets every answer through as a response, so callers test is2xxSuccessful() themselves instead of
 * catching an exception for a 4xx or 5xx.
 */
public class HttpErrorHandler implements ResponseErrorHandler {

	@Override
	public boolean hasError(ClientHttpResponse response) {
		return false;
	}

	@Override
	public void handleError(ClientHttpResponse response) {
	}

}
