/*
 * Checks how the matched-queries recipe rewrites uses of Hit.matchedQueries() that treat the call
 * as returning a List of names, so that they work instead with a Map whose keys are those names.
 * Each use is expected to change to suit its context: assignment, collection methods, iteration
 * and indexing. A last test parses against another client classpath to show that code already
 * written for the Map result is not touched.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateMatchedQueriesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The default parser uses the elasticsearch-java classpath; the last test swaps it for its
        // own.
        spec.recipe(new MigrateMatchedQueries())
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * Assigning to List<String> is expected to copy the keys into a new ArrayList, whose import is
     * added in its own group above java.util.List.
     */
    @Test
    void assignmentCopiesKeys() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch.core.search.Hit;
              import java.util.List;

              class A {
                  List<String> names(Hit<Object> hit) {
                      List<String> names = hit.matchedQueries();
                      return names;
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch.core.search.Hit;

              import java.util.ArrayList;
              import java.util.List;

              class A {
                  List<String> names(Hit<Object> hit) {
                      List<String> names = new ArrayList<>(hit.matchedQueries().keySet());
                      return names;
                  }
              }
              """
          )
        );
    }

    /**
     * Expects contains to become containsKey, and size and isEmpty to stay since a Map has both.
     * Stream and the for-each loop are expected to go through keySet(), and get(0), which a Set
     * lacks, to read from an ArrayList copy of the keys.
     */
    @Test
    void collectionCallsAndLoops() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch.core.search.Hit;

              class A {
                  void use(Hit<Object> hit) {
                      boolean found = hit.matchedQueries().contains("q");
                      int size = hit.matchedQueries().size();
                      boolean none = hit.matchedQueries().isEmpty();
                      long count = hit.matchedQueries().stream().count();
                      for (String name : hit.matchedQueries()) {
                          System.out.println(name);
                      }
                      String first = hit.matchedQueries().get(0);
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch.core.search.Hit;

              import java.util.ArrayList;

              class A {
                  void use(Hit<Object> hit) {
                      boolean found = hit.matchedQueries().containsKey("q");
                      int size = hit.matchedQueries().size();
                      boolean none = hit.matchedQueries().isEmpty();
                      long count = hit.matchedQueries().keySet().stream().count();
                      for (String name : hit.matchedQueries().keySet()) {
                          System.out.println(name);
                      }
                      String first = new ArrayList<>(hit.matchedQueries().keySet()).get(0);
                  }
              }
              """
          )
        );
    }

    @Test
    void codeOnClient9IsLeftAlone() {
        rewriteRun(
          spec -> spec.parser(JavaParser.fromJavaVersion()
            .classpathFromResources(new InMemoryExecutionContext(), "elasticsearch-java-9")),
          java(
            """
              import co.elastic.clients.elasticsearch.core.search.Hit;
              import java.util.Map;

              class A {
                  void use(Hit<Object> hit) {
                      Map<String, Double> scores = hit.matchedQueries();
                      int size = hit.matchedQueries().size();
                  }
              }
              """
          )
        );
    }
}
