/*
 * Checks how the span-term recipe rewrites code that reads SpanTermQuery.value() as a String,
 * comparing each input with the exact text expected afterwards.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateSpanTermQueryValueTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Parses sources against the elasticsearch-java classpath so SpanTermQuery and its value()
        // resolve.
        spec.recipe(new MigrateSpanTermQueryValue())
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * A returned value is expected to become a conditional: null when value().isNull() is true,
     * otherwise value()._toJsonString(). The expected text calls value() twice, once for the test
     * and once for the conversion.
     */
    @Test
    void valueToString() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch._types.query_dsl.SpanTermQuery;

              class A {
                  String value(SpanTermQuery q) {
                      return q.value();
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch._types.query_dsl.SpanTermQuery;

              class A {
                  String value(SpanTermQuery q) {
                      return q.value().isNull() ? null : q.value()._toJsonString();
                  }
              }
              """
          )
        );
    }

    /**
     * Equality with null is expected to become value().isNull(), and inequality its negation,
     * whether null is written on the left or the right of the operator.
     */
    @Test
    void nullComparisons() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch._types.query_dsl.SpanTermQuery;

              class A {
                  boolean missing(SpanTermQuery q) {
                      return q.value() == null;
                  }

                  boolean present(SpanTermQuery q) {
                      return null != q.value();
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch._types.query_dsl.SpanTermQuery;

              class A {
                  boolean missing(SpanTermQuery q) {
                      return q.value().isNull();
                  }

                  boolean present(SpanTermQuery q) {
                      return !q.value().isNull();
                  }
              }
              """
          )
        );
    }
}
