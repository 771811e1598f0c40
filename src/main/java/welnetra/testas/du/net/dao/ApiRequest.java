package welnetra.testas.du.net.dao;

/**
 * Api request data/data access object
 *
 */
public class ApiRequest {

  /**
   * Payload sent as the request body; its format is up to the caller.
   */
  public String data;
}
