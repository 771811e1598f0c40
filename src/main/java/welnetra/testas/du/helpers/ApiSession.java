/*
 * Holds one ApiClient in a static field shared by all sessions and subclasses. The constructor and
 * getApi each reinstall the client's request factory, and a null client yields a warning or a null
 * result.
 */
package welnetra.testas.du.helpers;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import welnetra.testas.du.net.ApiClient;

/**
 * Application session cache holding the API client.
 */
public class ApiSession {		
	
	public static ApiClient api;

	public ApiSession() {		
		if (api != null)
			configureApi(api);
		else
			Logger.logWarning("API connection was not established.");
		
		Logger.logMessage("Session cache initialized.");
	}
	
	public static ApiClient getApi() {
		if (api != null)
			configureApi(api);
		
		return api;
	}
	
	protected static void configureApi(ApiClient api) {
		// reinstall the request factory on the API's rest template
		RestTemplate restTemplate = api.getRestTemplate();		
		// A new factory is created on every getApi call, so no factory instance is reused.
		restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
		
		api.setRestTemplate(restTemplate);
	}
}
