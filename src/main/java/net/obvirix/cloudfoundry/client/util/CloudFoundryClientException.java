/*
 * Unchecked exception for client failures, with or without a cause, so callers need not declare
 * it.
 */
package net.obvirix.cloudfoundry.client.util;

public class CloudFoundryClientException extends RuntimeException {

  public CloudFoundryClientException(String message, Throwable t) {
    super(message, t);
  }

  public CloudFoundryClientException(String message) {
    super(message);
  }

}
