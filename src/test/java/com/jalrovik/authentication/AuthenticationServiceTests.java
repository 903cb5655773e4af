/*
 * Tests the session life cycle and the retry after an unauthorized request, using a mock server
 * bound to the application's RestTemplate. Each test scripts the server's answers in order,
 * MockRestServiceServer expects them in that order by default, and verify fails if any scripted
 * answer was not used. The expiries the client sees come from Set-Cookie headers in those answers,
 * which is how the tests steer checkSession between login and refresh.
 */
package com.jalrovik.authentication;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withUnauthorizedRequest;

import com.jalrovik.restclient.RestWebClient;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.bean.override.mockito.MockReset;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * The session with the application server, through the Spring context with its RestTemplate bound
 * to a mock server; the password setting is ENC(...) and must arrive decrypted.
 */
@SpringBootTest(properties = {"jasypt.encryptor.password=0123456789abcdef0123456789abcdef",
        "abs.sysuser.password=ENC(ErHBfZFT4NAFgZms+o2EnF0EYfPT7WohTHsHLsNm50UJWmcWT09iY+OS6lwWlFlU)"})
class AuthenticationServiceTests {

    // Ids 7 and 2 are the values that later requests must carry in their session header as
    // sysUserID and languageID. The name and code members are extra and are not mapped.
    private static final String LOGIN_RESPONSE = "{\"systemUser\":{\"id\":7,\"name\":\"uhfc\",\"language\":{\"id\":2,\"code\":\"EN\"}}}";

    /**
     * Keeps the scheduled session check from running by itself; the tests call it.
     */
    @MockitoBean(reset = MockReset.NONE)
    private TaskScheduler taskScheduler;

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private RestWebClient restWebClient;
    @Autowired
    private RestTemplate restTemplate;

    private MockRestServiceServer server;

    @BeforeEach
    void bindMockServer() {
        // Binding again before each test replaces the previous mock on the shared RestTemplate, so
        // expectations never carry over from one test to the next.
        server = MockRestServiceServer.bindTo(restTemplate).build();
    }

    private String url(String path) {
        // Built from the client's own base URL, so the expected URLs follow the configured server
        // URI and scheme.
        return restWebClient.getBaseURL() + path;
    }

    private static HttpHeaders expiryCookies(long authTokenExpires, long refreshTokenExpires) {
        HttpHeaders headers = new HttpHeaders();
        // Expiries are sent as epoch seconds in the cookie values, the form in which CookieManager
        // reads them.
        headers.add(HttpHeaders.SET_COOKIE, "authTokenExpires=" + authTokenExpires + "; Path=/");
        headers.add(HttpHeaders.SET_COOKIE, "refreshTokenExpires=" + refreshTokenExpires + "; Path=/");
        return headers;
    }

    @Test
    void sessionIsScheduledLogsInRefreshesLogsInAgainAndLogsOutAtClose() {
        // The @Scheduled method was handed to the mocked scheduler with a 30-second fixed delay,
        // so it is registered but never runs by itself.
        verify(taskScheduler).scheduleWithFixedDelay(any(Runnable.class), any(Instant.class), eq(Duration.ofSeconds(30)));
        long now = Instant.now().getEpochSecond();
        // Check 1: not logged in, and the login gets 401, so loggedIn stays false.
        server.expect(requestTo(url("/auth/authenticate"))).andRespond(withUnauthorizedRequest());
        // Check 2: logs in again. In strict mode the body must hold exactly the decrypted
        // credentials and the application name, with no extra members. The auth token then expires
        // in 30 s and the refresh token in an hour.
        server.expect(requestTo(url("/auth/authenticate")))
                .andExpect(method(HttpMethod.POST))
                .andExpect(content().json("{\"username\":\"uhfc\",\"password\":\"changeit\",\"applicationName\":\"UHFC\"}", true))
                .andRespond(withSuccess(LOGIN_RESPONSE, MediaType.APPLICATION_JSON).headers(expiryCookies(now + 30, now + 3600)));
        // Check 3: 30 s left falls inside the refresh window and the refresh token is still valid,
        // so a refresh is sent carrying ids 7 and 2. Its answer dates the refresh token one second
        // in the past.
        server.expect(requestTo(url("/auth/refresh")))
                .andExpect(method(HttpMethod.GET))
                .andExpect(header("X-Abs-Session", allOf(containsString("\"languageID\":2"), containsString("\"sysUserID\":7"))))
                .andRespond(withSuccess().headers(expiryCookies(now + 300, now - 1)));
        // Check 4: the expired refresh token forces a full login even though loggedIn is true.
        server.expect(requestTo(url("/auth/authenticate")))
                .andRespond(withSuccess(LOGIN_RESPONSE, MediaType.APPLICATION_JSON).headers(expiryCookies(now + 300, now + 3600)));
        // Logout must be sent as a DELETE.
        server.expect(requestTo(url("/auth/logout"))).andExpect(method(HttpMethod.DELETE)).andRespond(withSuccess());

        // Four checks, one for each scripted step before logout.
        for (int check = 0; check < 4; check++) {
            authenticationService.checkSession();
        }
        // Publishing the event by hand runs logout without closing the test context, which other
        // tests share.
        context.publishEvent(new ContextClosedEvent(context));
        // Confirms that all five requests were made, in the scripted order.
        server.verify();
    }

    @Test
    void unauthorizedRequestLogsInOnceAndIsRepeatedOnce() throws Exception {
        restWebClient.configureHttpHeaders();
        // First invoke: the 401 leads to one login, and the repeated request carries the new
        // session header and succeeds.
        server.expect(requestTo(url("/readers"))).andRespond(withUnauthorizedRequest());
        server.expect(requestTo(url("/auth/authenticate"))).andRespond(withSuccess(LOGIN_RESPONSE, MediaType.APPLICATION_JSON));
        server.expect(requestTo(url("/readers")))
                .andExpect(header("X-Abs-Session", containsString("\"sysUserID\":7")))
                .andRespond(withSuccess("[]", MediaType.APPLICATION_JSON));
        // Second invoke: 401, then a login, then another 401 on the repeat. Nothing further is
        // scripted, so the client must stop after one retry.
        server.expect(requestTo(url("/readers"))).andRespond(withUnauthorizedRequest());
        server.expect(requestTo(url("/auth/authenticate"))).andRespond(withSuccess(LOGIN_RESPONSE, MediaType.APPLICATION_JSON));
        server.expect(requestTo(url("/readers"))).andRespond(withUnauthorizedRequest());

        assertEquals("[]", restWebClient.invoke("/readers", HttpMethod.GET, null, String.class).getBody());
        // The 401 of the repeated request reaches the caller as
        // HttpClientErrorException.Unauthorized.
        assertThrows(HttpClientErrorException.Unauthorized.class, () -> restWebClient.invoke("/readers", HttpMethod.GET, null, String.class));
        server.verify();
    }
}
