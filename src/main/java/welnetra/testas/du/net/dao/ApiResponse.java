package welnetra.testas.du.net.dao;

/**
 * Api response data/data access object
 *
 */
public class ApiResponse {
  
  public String data;  
  /**
   * Starts empty, so status stays non-null when a reply has no status field.
   */
  public String status = "";
}
