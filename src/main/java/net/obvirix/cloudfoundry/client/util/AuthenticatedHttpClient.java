/*
 * Sends HTTP requests to a web application that needs form login, keeping the session in one
 * shared HttpClient. executeMethod logs in first when auto-login is on and no login has succeeded
 * yet, runs the request without following redirects, and on a 302 logs in again and reruns it
 * once. login posts the credentials and counts as success only on a 302 whose location contains
 * /index.jsp or /home.html; logout calls the logout URL and clears the logged-in flag.
 */
package net.obvirix.cloudfoundry.client.util;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticatedHttpClient {

  private Log logger = LogFactory.getLog(getClass());
  private HttpClient httpClient;
  private final String userName;
  private final String password;
  private final int port;
  private final String host;
  private final String context;
  /**
   * Set only by a successful login and cleared by logout; executeMethod reads it to decide whether
   * to log in first.
   */
  private boolean loggedIn = false;
  private boolean useSsl;
  /**
   * When false, executeMethod skips the up-front login, though a 302 reply still triggers a login
   * and retry.
   */
  private boolean enableAutoLogin = true;

  public AuthenticatedHttpClient(String userName, String password, String host, int port,
      String context, boolean useSsl) {
    this.userName = userName;
    this.password = password;
    this.host = host;
    this.port = port;
    this.context = context;
    this.useSsl = useSsl;
    this.httpClient = new HttpClient();
  }

  public void setUserAgent(String userAgent) {
    // This parameter sets the User-Agent header for every request made through this client.
    httpClient.getParams().setParameter("http.useragent", userAgent);
  }

  public void logout() throws HttpException, IOException {
    GetMethod gm = new GetMethod(String.format("%s://%s:%s/%s/j_acegi_logout", makeHttp(), host,
        port, context));
    int logoutStatus = httpClient.executeMethod(gm);
    gm.releaseConnection();
    // The assert runs only with assertions enabled; otherwise any logout status is accepted and
    // loggedIn is still cleared.
    assert HttpStatus.SC_OK == logoutStatus;
    loggedIn = false;
  }

  private String makeHttp() {
    return useSsl ? "https" : "http";
  }

  public void login() throws IOException, HttpException {
    logger.debug("Logging in");
    PostMethod login = new PostMethod(String.format("%s://%s:%s/%s/j_acegi_security_check",
        makeHttp(), host, port, context));
    login.addParameter("j_username", userName);
    login.addParameter("j_password", password);
    int loginStatus = httpClient.executeMethod(login);
    // Response headers stay readable on the method after its connection is released.
    login.releaseConnection();
    // A successful form login answers with a redirect, so any other status, including 200, counts
    // as failure.
    if (HttpStatus.SC_MOVED_TEMPORARILY != loginStatus) {
      throw new LoginFailedException("Could not login. Got status code: " + loginStatus);
    }
    Header locationHeader = login.getResponseHeader("location");
    String redirectLocation = locationHeader.getValue();
    logger.debug("Redirect to=" + redirectLocation);
    // The redirect target separates success from failure: only a location naming one of these two
    // pages marks the client as logged in.
    if (!StringUtils.contains(redirectLocation, "/index.jsp")
        && !StringUtils.contains(redirectLocation, "/home.html")) {
      throw new LoginFailedException("login failed: " + redirectLocation);
    }
    loggedIn = true;
  }

  public int executeMethod(HttpMethod method) throws HttpException, IOException {
    logger.debug("Executing method: " + method.getURI());
    if (enableAutoLogin && !loggedIn) {
      login();
    }

    // A GET would otherwise follow the 302 to the login page, and the retry below never happen.
    method.setFollowRedirects(false);
    int statusCode = httpClient.executeMethod(method);
    // Any 302 is taken as a lost session: log in again and rerun the same method once; a second
    // 302 is returned to the caller unchanged.
    if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
      Header locationHeader = method.getResponseHeader("location");
      String redirectLocation = locationHeader.getValue();
      logger.debug("Got a 302, logging in again");
      logger.debug("Redirect to=" + redirectLocation);
      // Freed before login so the connection is available for the login request and the rerun.
      method.releaseConnection();
      login();
      logger.debug("Rexecuting method");
      statusCode = httpClient.executeMethod(method);
    }
    // The connection is left open so the caller can read the response body; releasing it is up to
    // the caller.
    return statusCode;
  }

  public void setEnableAutoLogin(boolean enabled) {
    enableAutoLogin = enabled;
  }

}
