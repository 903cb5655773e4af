/*
 * Keeps the system user's session with the application server alive. A scheduled check chooses
 * between a full login and a token refresh from the expiries held by CookieManager, and a
 * context-closed listener logs out. All HTTP calls go through RestWebClient, which is fetched from
 * an ObjectProvider at each use because the two beans depend on each other. The only state kept
 * here is the logged-in flag.
 */
package com.jalrovik.authentication;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.cookie.CookieManager;
import com.jalrovik.restclient.RestWebClient;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Holds the system user's credentials and keeps the session with the application server: login at
 * start, token refresh, logout at stop.
 */
@Service
public class AuthenticationService {
    @Autowired
    private ApplicationProperties applicationProperties;
    @Autowired
    private CookieManager cookieManager;
    /**
     * Looked up when used, since RestWebClient autowires this service.
     */
    @Autowired
    private ObjectProvider<RestWebClient> restWebClient;

    /**
     * Starts false, so the first check logs in. It is set only from the result of a login attempt,
     * so a failed login is tried again on the next check.
     */
    private boolean loggedIn;

    /**
     * Returns the system user's name
     *
     * @return The decrypted value of abs.sysuser.username
     */
    public String getUsername() {
        return applicationProperties.systemUserUsername;
    }

    /**
     * Returns the system user's password
     *
     * @return The decrypted value of abs.sysuser.password
     */
    public String getPassword() {
        return applicationProperties.systemUserPassword;
    }

    /**
     * Logs in when not logged in or when the refresh token has expired, else refreshes the
     * authentication token when it is about to expire. Runs at start, then every 30 seconds.
     */
    @Scheduled(fixedDelay = 30000)
    public void checkSession() {
        // A full login is needed when the session was never established or its refresh token has
        // passed its expiry. A refresh is tried only while the refresh token is still valid.
        if (!loggedIn || cookieManager.isRefreshTokenExpired()) {
            // The login answer supplies the user and language ids that later requests carry in
            // their session header, as AuthenticationServiceTests checks.
            loggedIn = restWebClient.getObject().testConnectionAndDetails(getUsername(), getPassword(), false);
        } else if (cookieManager.isAuthTokenAboutToExpireOrExpired()) {
            // The refresh leaves loggedIn unchanged, so the next check decides again from the
            // cookie expiries.
            restWebClient.getObject().refreshToken();
        }
    }

    /**
     * Logs out of the application server when the application shuts down.
     */
    @EventListener(ContextClosedEvent.class)
    public void logout() {
        restWebClient.getObject().logout();
    }
}
