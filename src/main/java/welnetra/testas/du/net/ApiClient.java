/*
 * Declares three API calls that each send an ApiRequest and return an ApiResponse, plus get and
 * set access to the RestTemplate that carries them.
 */
package welnetra.testas.du.net;

import welnetra.testas.du.net.dao.ApiRequest;
import welnetra.testas.du.net.dao.ApiResponse;

import org.springframework.web.client.RestTemplate;

/**
 * Api client interface. Declares requests to API
 *
 */
public interface ApiClient {
	
  public ApiResponse login(ApiRequest r);
  public RestTemplate getRestTemplate();
  public void setRestTemplate(RestTemplate restTemplate);
  public ApiResponse registerDevice(ApiRequest r);
  public ApiResponse downloadUpdatedDives(ApiRequest r);
  
}
