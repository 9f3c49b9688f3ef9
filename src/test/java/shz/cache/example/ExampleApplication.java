/*
 * Spring Boot demo: BookService counts how often find's body really runs and embeds that count in
 * each reply. main looks up each id argument, calls update on the first, looks it up again, and
 * prints the total body runs.
 */
package shz.cache.example;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

import shz.cache.CacheKey;
import shz.cache.Cacheable;
import shz.cache.DelCache;

/**
 * Example host: Spring Boot picks CacheAutoConfiguration up from the jar's registration. Arguments
 * are ids to look up; options such as --local-cache.enabled=false go to Spring.
 */
@SpringBootApplication
public class ExampleApplication {

    @Component
    public static class BookService {
        private final AtomicInteger bodyRuns = new AtomicInteger();

        public int bodyRuns() {
            return bodyRuns.get();
        }

        @Cacheable(name = "example-book")
        public String find(@CacheKey Long id) {
            // A cached reply repeats an earlier run number, while a fresh run shows a new one.
            return "book " + id + " (body run " + bodyRuns.incrementAndGet() + ")";
        }

        /**
         * The empty body makes visible that only the annotation removes the example-book entry for
         * the id.
         */
        @DelCache(name = "example-book")
        public void update(@CacheKey Long id) {
        }
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context once the output is printed.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            BookService books = context.getBean(BookService.class);
            List<String> ids = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            for (String id : ids) {
                // Long.valueOf throws NumberFormatException for an id that is not a number.
                System.out.println("find(" + id + ") = " + books.find(Long.valueOf(id)));
            }
            // With no ids there is nothing to update, so only the run count is printed.
            if (!ids.isEmpty()) {
                Long first = Long.valueOf(ids.get(0));
                books.update(first);
                System.out.println("update(" + first + "), then find(" + first + ") = " + books.find(first));
            }
            System.out.println("body runs: " + books.bodyRuns());
        }
    }
}
