package net.obvirix.cloudfoundry.client.util;

/**
 * Thrown when the server does not accept the user name and password.
 */
public class LoginFailedException extends CloudFoundryClientException {

  public LoginFailedException(String message) {
    super(message);
  }

}
