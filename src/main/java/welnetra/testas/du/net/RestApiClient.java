/*
 * Sends each API call as an HTTP POST to one configured endpoint, picking the operation by an
 * action query parameter and reading the reply body as an ApiResponse. The constructor sets up the
 * RestTemplate and base URL, and the three request methods share both. The setter swaps the
 * template for every later call.
 */
package welnetra.testas.du.net;

import welnetra.testas.du.net.dao.ApiRequest;
import welnetra.testas.du.net.dao.ApiResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestApiClient implements ApiClient {

  private RestTemplate restTemplate;
  private String baseUrl;

  public RestApiClient() {
    restTemplate = new RestTemplate(); // Create a new RestTemplate instance
    // Both converters are appended after the template's default ones, and RestTemplate tries
    // converters in list order.
    restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    baseUrl = System.getProperty("service.url", "https://service.example/ajax.php");
  }

  @Override
  public ApiResponse login(ApiRequest apiRequest) {
	  HttpHeaders headers = new HttpHeaders();
	
	  HttpEntity<?> entity = new HttpEntity(apiRequest, headers);
	  // RestTemplate's default error handler throws on 4xx and 5xx replies, so callers only get a
	  // body for successful responses, and that body may be null.
	  ResponseEntity<ApiResponse> response = restTemplate.exchange(
      baseUrl.concat("?action=loginEmail"), HttpMethod.POST, entity, ApiResponse.class);
	  return response.getBody();
  }

  public RestTemplate getRestTemplate() {
	  return restTemplate;
  }

  /**
   * A replacement template does not get the String and Gson converters the constructor added.
   */
  public void setRestTemplate(RestTemplate restTemplate) {
	  this.restTemplate = restTemplate;
  }

  @Override
  public ApiResponse registerDevice(ApiRequest apiRequest) {
	  HttpHeaders headers = new HttpHeaders();
	  HttpEntity<?> entity = new HttpEntity(apiRequest, headers);
	  ResponseEntity<ApiResponse> response = restTemplate.exchange(
      baseUrl.concat("?action=registerDevice"), HttpMethod.POST, entity, ApiResponse.class);
	  return response.getBody();
  }

  @Override
  public ApiResponse downloadUpdatedDives(ApiRequest apiRequest) {
	  HttpHeaders headers = new HttpHeaders();
	  HttpEntity<?> entity = new HttpEntity(apiRequest, headers);
	  ResponseEntity<ApiResponse> response = restTemplate.exchange(
      baseUrl.concat("?action=downloadUpdatedDives"), HttpMethod.POST, entity, ApiResponse.class);
	  return response.getBody();
  }  
}
