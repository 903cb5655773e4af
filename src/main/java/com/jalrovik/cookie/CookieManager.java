package com.jalrovik.cookie;

import com.jalrovik.log.LoggingHandler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;

/**
 * Singleton service that holds the cookies from the last server responses. The map is concurrent
 * because several request threads may update and read it.
 */
@Service
public class CookieManager {

    private static final String AUTH_TOKEN_EXPIRES = "authTokenExpires";
    private static final String REFRESH_TOKEN_EXPIRES = "refreshTokenExpires";

    private static final int SECONDS_TO_EXPIRATION_FOR_TOKEN = 60;

    private Map<String, HttpCookie> cookiesMap = new ConcurrentHashMap<>();
    private LoggingHandler logger = new LoggingHandler(getClass());

    public void updateCookies(final HttpHeaders httpHeaders) {
        final List<String> cookies = httpHeaders.get(HttpHeaders.SET_COOKIE);
        // Responses without Set-Cookie leave the stored cookies unchanged.
        if (cookies == null) {
            return;
        }
        try {
            updateCookiesMap(cookies);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void updateCookiesMap(List<String> cookies) {
        for (String cookie : cookies) {
            // The map key is the raw text before the first '='. For "authTokenExpires=1700;
            // Path=/" the key is "authTokenExpires". A later cookie with the same name replaces
            // the earlier one.
            final String[] cookieParts = cookie.split("=");

            //use the java standard HttpCookie class to parse the cookie coming from the server
            final java.net.HttpCookie httpCookie =
                    java.net.HttpCookie.parse(cookie).get(0);

            //build the cookie for the outgoing request using the ResponseCookie class of Spring
            final ResponseCookie responseCookieToBeStored =
                    ResponseCookie.fromClientResponse(httpCookie.getName(), httpCookie.getValue())
                            .domain(httpCookie.getDomain())
                            .httpOnly(httpCookie.isHttpOnly())
                            .maxAge(httpCookie.getMaxAge())
                            .path(httpCookie.getPath())
                            .secure(httpCookie.getSecure())
                            .build();
            // java.net.HttpCookie reports -1 when no Max-Age was given, and ResponseCookie then
            // omits the attribute.
            cookiesMap.put(cookieParts[0], responseCookieToBeStored);
        }
        logCookiesMapContentForDebug();
    }

    private void logCookiesMapContentForDebug() {
        // Logs cookie names and values at debug level.
        cookiesMap.entrySet()
                .stream()
                .forEach(cookie -> logger.debug(
                        "Cookie: " + cookie.getKey() + " -> " + cookie.getValue().getName() + " " + cookie.getValue().getValue()));
    }

    public boolean isAuthTokenAboutToExpireOrExpired() {
        HttpCookie authTokenExpiresCookie = cookiesMap.get(AUTH_TOKEN_EXPIRES);
        // With no expiry cookie stored yet, the token is treated as not expiring, so no refresh is
        // triggered.
        if (authTokenExpiresCookie == null) {
            return false;
        }
        // The cookie value must be epoch seconds. A non-numeric value throws NumberFormatException
        // to the caller.
        return isTokenAboutToExpireOrExpired(Long.parseLong(authTokenExpiresCookie.getValue()));
    }

    public boolean isRefreshTokenExpired() {
        HttpCookie refreshTokenExpiresCookie = cookiesMap.get(REFRESH_TOKEN_EXPIRES);
        if (refreshTokenExpiresCookie == null) {
            return false;
        }
        return isTokenExpired(Long.parseLong(refreshTokenExpiresCookie.getValue()));
    }

    private boolean isTokenAboutToExpireOrExpired(long tokenExpirationTime) {
        final long seconds = getSecondsBetweenNowAndTimeInUTC(tokenExpirationTime);
        // Refresh window is under 60 s. An expiry 45 s away gives 45 < 60, so true. An expiry 60 s
        // away gives false.
        return seconds < SECONDS_TO_EXPIRATION_FOR_TOKEN;
    }

    private boolean isTokenExpired(long tokenExpirationTime) {
        final long seconds = getSecondsBetweenNowAndTimeInUTC(tokenExpirationTime);
        // An expiry exactly now (0 s) still counts as valid.
        return seconds < 0;
    }

    /**
     * Computes the seconds left from now until the given time, both taken in UTC
     *
     * @param time The time in seconds (epoch) from the response coming from server when concerning the auth or refresh token cookie
     * @return The seconds between now and the given time as long, negative if the time is in the past
     */

    private long getSecondsBetweenNowAndTimeInUTC(long time) {
        // Epoch seconds carry no zone, so UTC only anchors both sides and the difference does not
        // depend on the host zone.
        final ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        final ZonedDateTime timeInUTC = ZonedDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneId.of("UTC"));

        return ChronoUnit.SECONDS.between(now, timeInUTC);
    }
}
