/*
 * Starts the whole application on a random port with abs.language=DE and checks that the error
 * page for an unknown path is served in German. The scheduler is mocked so that no session check
 * reaches the application server during the test.
 */
package com.jalrovik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "abs.language=DE")
class WebLanguageTests {

    /**
     * Keeps the session check from calling the application server.
     */
    @MockitoBean
    private TaskScheduler taskScheduler;

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void errorPageIsServedInConfiguredLanguage() {
        HttpHeaders headers = new HttpHeaders();
        // Asking for HTML makes Spring Boot answer with its HTML error page instead of a JSON
        // error body.
        headers.setAccept(List.of(MediaType.TEXT_HTML));
        ResponseEntity<String> response = restTemplate.exchange("/unknown", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
        // The request carries no session, so the resolver's default applies, and for DE that
        // default is German, written as "de".
        assertEquals("de", response.getHeaders().getFirst(HttpHeaders.CONTENT_LANGUAGE));
    }
}
