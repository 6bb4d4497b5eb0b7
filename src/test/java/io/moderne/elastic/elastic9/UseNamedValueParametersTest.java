/*
 * Checks how the named-value recipe rewrites Map arguments given to SearchRequest's indicesBoost
 * builder method.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class UseNamedValueParametersTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new UseNamedValueParameters())
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * Inline single-entry maps from Map.of and Collections.singletonMap become NamedValue.of with
     * the same key and value, and the now unused Collections import is dropped. A Map variable is
     * expected to become its first entry via entrySet().stream().findFirst(), so the result
     * carries only one entry, and Optional.get() throws NoSuchElementException on an empty map.
     */
    @Test
    void inlineMapsAndMapVariable() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch.core.SearchRequest;
              import java.util.Collections;
              import java.util.Map;

              class A {
                  SearchRequest request(Map<String, Double> boosts) {
                      return SearchRequest.of(s -> s
                              .indicesBoost(Map.of("a", 2.0), Collections.singletonMap("b", 1.5))
                              .indicesBoost(boosts));
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch.core.SearchRequest;
              import co.elastic.clients.util.NamedValue;

              import java.util.Map;

              class A {
                  SearchRequest request(Map<String, Double> boosts) {
                      return SearchRequest.of(s -> s
                              .indicesBoost(NamedValue.of("a", 2.0), NamedValue.of("b", 1.5))
                              .indicesBoost(boosts.entrySet().stream().findFirst().map(entry -> NamedValue.of(entry.getKey(), entry.getValue())).get()));
                  }
              }
              """
          )
        );
    }
}
