package com.jalrovik.restclient;

import static com.jalrovik.constants.Constants.APPLICATION_NAME;
import static com.jalrovik.constants.Constants.FORBIDDEN;
import static com.jalrovik.constants.Constants.NOT_FOUND;
import static com.jalrovik.constants.Constants.UNAUTHORIZED;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.authentication.entities.AuthenticationRequest;
import com.jalrovik.authentication.entities.LanguageResource;
import com.jalrovik.authentication.entities.LoginResponseDTO;
import com.jalrovik.authentication.entities.SystemUserResource;
import com.jalrovik.cookie.CookieManager;
import com.jalrovik.log.LoggingHandler;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * RestWebClient is used to provide http rest client functionality. It sends
 * requests to the application server through the injected restTemplate and
 * keeps the session headers and cookies obtained at authentication.
 *
 * @see RestTemplate
 */
@Service
public class RestWebClient {
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private ApplicationProperties applicationProperties;
    @Autowired
    private CookieManager cookieManager;
    @Autowired
    private RestTemplate restTemplate;

    /**
     * These are needed for the X-Abs-Session JSON header property of the headers passed to the server
     */
    private long systemUserID;
    private long languageID;

    /**
     * Replaced as a whole by configureHttpHeaders and sent with every request.
     */
    private HttpHeaders httpHeaders;

    private LoggingHandler logger = new LoggingHandler(getClass());

    /**
     * Default no args constructor of the class.
     */
    private RestWebClient() {
        //keep blank since constructor is private
    }

    /**
     * Returns the base url of the application server (retrieved from application.properties file)
     *
     * @return The base url of the application server
     */
    public String getBaseURL() {
        return getCommunicationProtocol() + "://" + applicationProperties.applicationServerURI;
    }

    /**
     * Gets the communication protocol used to connect to the server
     *
     * @return The HTTP protocol or the HTTPS protocol
     */
    private String getCommunicationProtocol() {
        return applicationProperties.uriSSLEnabled ? "https" : "http";
    }

    /**
     * Invoke the server using the URL given but also append the base URL at the start.
     *
     * @param url
     * @param method
     * @param requestBody
     * @param responseClass
     * @param <T>           the generic response class
     * @return The server response as a wrapper around the response body/object
     */
    public <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass) throws Exception {
        // Public calls get the base URL prefix and at most one re-login on an unauthorized
        // response.
        return invoke(getBaseURL() + url, method, requestBody, responseClass, true);
    }

    /**
     * Invoke the server using the URL given
     *
     * @param url                     the request to be sent to the server URL + Endpoint
     * @param method                  HTTP method
     * @param requestBody             payload in the request body
     * @param responseClass           the class of the response returned by the server
     * @param shouldRetryToConnect    true if the method should retry to connect to the server, false otherwise
     * @param <T>                     the generic response class
     * @return the server response as a wrapper around the response body/object
     */
    private <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass, boolean shouldRetryToConnect) throws Exception {
        // httpHeaders must already be built by configureHttpHeaders or testConnectionAndDetails,
        // because the debug line dereferences it.
        final HttpEntity<Object> request = new HttpEntity<>(requestBody, httpHeaders);
        logger.debug("Invoking application server REST endpoint with url = {} and object = {} and headers = {}", url, requestBody != null ? requestBody.toString() : null, httpHeaders.toString());
        try {
            return restTemplate.exchange(url, method, request, responseClass);
        } catch (Exception exception) {
            // Matches "401" anywhere in the exception message. The flag is false on the second
            // attempt, so a request retries at most once.
            if (exception.getMessage().indexOf(UNAUTHORIZED) >= 0 && shouldRetryToConnect) {
                return retryToConnectToServer(url, method, requestBody, responseClass, exception);
            }
            throw exception;   //technically, we just inform the caller what's happened.
        }
    }

    private <T> ResponseEntity<T> retryToConnectToServer(String url, HttpMethod method, Object requestBody, Class<T> responseClass, Exception exception) throws Exception {
        logger.info("Request to server was unauthorized, trying to reconnect");

        // throwException is false here, so connection errors come back as false and the original
        // unauthorized exception is rethrown.
        boolean connectionToServerIsSuccessful = testConnectionAndDetails(authenticationService.getUsername(), authenticationService.getPassword(), false);
        if (!connectionToServerIsSuccessful) {
            logger.info("Reconnection to server failed");
            throw exception;
        }

        logger.info("Reconnection to server was successful");
        // False stops a second 401 from starting another re-login.
        return invoke(url, method, requestBody, responseClass, false);
    }

    public void configureHttpHeaders() {
        httpHeaders = new HttpHeaders();

        //add X-Abs-Session header only if we have valid system user ID and language ID
        if (systemUserID > 0 && languageID > 0) {
            createXAbsSessionHeader(httpHeaders, systemUserID, languageID);
        }
        httpHeaders.add("Content-Type", "application/json");
        httpHeaders.add("Accept", "*/*");
    }

    private void createXAbsSessionHeader(HttpHeaders httpHeaders, long systemUserID, long languageID) {
        final JsonObject xAbsSessionHeader = new JsonObject();
        // -1 is sent as a constant value and not taken from any state.
        xAbsSessionHeader.addProperty("businessUnitID", -1); //disabled
        xAbsSessionHeader.addProperty("languageID", languageID);
        xAbsSessionHeader.addProperty("workstationID", -1); //disabled
        xAbsSessionHeader.addProperty("sysUserID", systemUserID);

        httpHeaders.add("X-Abs-Session", xAbsSessionHeader.toString());
    }

    public boolean testConnectionAndDetails(final String username, final String password, boolean throwException) {
        if (username == null || password == null) {
            return false;
        }

        String url = getBaseURL() + RestApiOperation.AUTHENTICATE.getUrl();
        AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password, APPLICATION_NAME);

        try {
            // The first login needs non-null headers because invoke logs and sends them.
            if (httpHeaders == null) {
                configureHttpHeaders();
            }
            //cannot use retry here since it causes infinite recursion
            ResponseEntity<LoginResponseDTO> response = invoke(url, HttpMethod.POST, authenticationRequest, LoginResponseDTO.class, false);
            // Cookies are stored before the body is checked, so they are kept even when the login
            // is then rejected.
            cookieManager.updateCookies(response.getHeaders());
            LoginResponseDTO loginResponse = response.getBody();
            if (loginResponse == null) {
                return false;
            }

            SystemUserResource systemUser = loginResponse.getSystemUser();
            if (systemUser == null) {
                logger.info("Connection to application server failed because no system user was found");
                return false;
            }
            LanguageResource language = systemUser.getLanguage();
            if (language == null) {
                logger.info("Connection to application server failed because no language was found");
                return false;
            }

            // The IDs and headers change only after both user and language are present. Early
            // returns keep the previous session values.
            this.systemUserID = systemUser.getId();
            this.languageID = language.getId();

            //we reconfigure the headers using newly acquired system user ID and language ID (received from service response)
            configureHttpHeaders();
        } catch (ResourceAccessException ex) {
            // A timeout is never rethrown, even when throwException is true. Other access errors
            // are rethrown only on request.
            if (ex.getCause() instanceof SocketTimeoutException) {
                logger.error("Timeout occurred while waiting for response from application server to validate system user and password combination!");
            } else {
                logger.error(ex.getMessage());
                if (throwException) {
                    throw ex;
                }
            }

            return false;
        } catch (Exception ex) {
            handleException(ex);
            return false;
        }
        return true;
    }

    public void refreshToken() {
        String url = getBaseURL() + RestApiOperation.REFRESH.getUrl();
        try {
            // No retry here, so an unauthorized refresh is only logged and the stored cookies stay
            // as they were.
            ResponseEntity<Object> response = invoke(url, HttpMethod.GET, null, Object.class, false);
            cookieManager.updateCookies(response.getHeaders());

            logger.info("Authentication token successfully refreshed");
        } catch (ResourceAccessException ex) {
            if (ex.getCause() instanceof SocketTimeoutException) {
                logger.error("Timeout occurred while waiting for response from application server to validate system user and password combination!");
            } else {
                logger.error(ex.getMessage());
            }
        } catch (Exception ex) {
            logger.info("An exception has occurred while trying to refresh the authentication token");
            handleException(ex);
        }
    }

    public void logout() {
        String url = getBaseURL() + RestApiOperation.LOGOUT.getUrl();
        try {
            ResponseEntity<Object> response = invoke(url, HttpMethod.DELETE, null, Object.class, false);
            cookieManager.updateCookies(response.getHeaders());

            logger.info("Logout successfully completed");
        } catch (ResourceAccessException ex) {
            if (ex.getCause() instanceof SocketTimeoutException) {
                logger.error("Timeout occurred while waiting for response from application server to log out!");
            } else {
                logger.error(ex.getMessage());
            }
        } catch (Exception ex) {
            logger.info("An exception has occurred while trying to log out");
            handleException(ex);
        }
    }

    public void handleException(Exception ex) {
        String errorMessage = ex.getMessage();
        // Exceptions without a message are not logged at all.
        if (errorMessage == null) {
            return;
        }

        // Checked in the order 401, 404, 403. A message containing several of these codes is
        // reported as the first one that matches.
        if (errorMessage.indexOf(UNAUTHORIZED) >= 0) {
            logger.error("Request is not authorized. Check for valid and active ABSSolute credentials.", ex);
        } else if (errorMessage.indexOf(NOT_FOUND) >= 0) {
            logger.error("URL requested not found. Check for correct URL or application server is deployed correctly. Check ABSSolute application server to be up and running.", ex);
        } else if (errorMessage.indexOf(FORBIDDEN) >= 0) {
            logger.error("URL not allowed to be accessed with current credentials.", ex);
        } else {
            logger.error("There is a HTTP error when calling ABSSolute application server: {} {}", ex.getMessage(), String.valueOf(ex));
        }
    }
}
