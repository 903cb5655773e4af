/*
 * Checks CookieManager's expiry rules by feeding it Set-Cookie headers whose values are epoch
 * seconds counted from now.
 */
package com.jalrovik.cookie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

class CookieManagerTests {

    private final CookieManager cookieManager = new CookieManager();

    private void receiveExpiryCookie(String name, long secondsFromNow) {
        HttpHeaders headers = new HttpHeaders();
        // Max-Age is always 300, so the results show that the expiry comes from the cookie value
        // and not from Max-Age.
        headers.add(HttpHeaders.SET_COOKIE, name + "=" + (Instant.now().getEpochSecond() + secondsFromNow) + "; Path=/; Max-Age=300");
        cookieManager.updateCookies(headers);
    }

    @Test
    void authTokenIsDueForRefreshWithinSixtySecondsOfItsExpiry() {
        // With no cookie received yet, the check reports false.
        assertFalse(cookieManager.isAuthTokenAboutToExpireOrExpired());
        receiveExpiryCookie("authTokenExpires", 120);
        assertFalse(cookieManager.isAuthTokenAboutToExpireOrExpired());
        // 120 s left is outside the refresh window and 45 s is inside it, so the window lies
        // between those two values; the test's name puts it at 60 seconds.
        receiveExpiryCookie("authTokenExpires", 45);
        assertTrue(cookieManager.isAuthTokenAboutToExpireOrExpired());
    }

    @Test
    void refreshTokenExpiresOnlyOnceItsTimeHasPassed() {
        assertFalse(cookieManager.isRefreshTokenExpired());
        receiveExpiryCookie("refreshTokenExpires", 30);
        assertFalse(cookieManager.isRefreshTokenExpired());
        // Five seconds in the past counts as expired, 30 seconds ahead does not; exactly now is
        // not tested.
        receiveExpiryCookie("refreshTokenExpires", -5);
        assertTrue(cookieManager.isRefreshTokenExpired());
    }
}
