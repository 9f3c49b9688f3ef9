/*
 * Boots the example application and checks caching through its registered auto-configuration, once
 * enabled and once turned off by option.
 */
package shz.cache.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import shz.cache.example.ExampleApplication.BookService;

class ExampleApplicationTest {

    @Test
    void cachesThroughTheRegisteredAutoConfiguration() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            BookService books = context.getBean(BookService.class);
            String first = books.find(101L);
            // 101 runs the body once (run 1), the repeat is cached, 102 is run 2, update drops
            // 101, and the next 101 is run 3.
            assertEquals(first, books.find(101L));
            assertEquals(1, books.bodyRuns());
            assertNotEquals(first, books.find(102L));
            books.update(101L);
            assertNotEquals(first, books.find(101L));
            assertEquals(3, books.bodyRuns());
        }
    }

    @Test
    void disabledCachingRunsTheBodyEveryCall() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--local-cache.enabled=false")) {
            BookService books = context.getBean(BookService.class);
            books.find(201L);
            books.find(201L);
            // With caching turned off, both equal calls reach the body.
            assertEquals(2, books.bodyRuns());
        }
    }
}
