package com.calretro.busquery.apiai;

import java.util.ArrayList;

//-- Posts queries to the API.AI query service in a worker thread; the reply lands in ApiAiRequest.g_response
public class HttpPostThread extends Thread {

	private ArrayList message;
	private String developerAccessToken;

	public HttpPostThread(ArrayList message, String developerAccessToken) {
		this.message = message;
		this.developerAccessToken = developerAccessToken;
	}

	@Override
	public void run() {
		ApiAiRequest.g_response = ApiAiRequest.httpPostInside(message, developerAccessToken);
	}
}
