/*
 * Checks how the dense-vector similarity recipe rewrites client code, comparing each source with
 * the exact text expected after the run; a lone source string means no change is allowed.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateDenseVectorSimilarityTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The elasticsearch-java classpath lets the parser resolve DenseVectorProperty and its
        // builder.
        spec.recipe(new MigrateDenseVectorSimilarity())
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * The lowercase literal "cosine" is expected to become DenseVectorSimilarity.Cosine, with the
     * new import sorted after DenseVectorProperty. The other builder call, dims(3), stays as
     * written, and the getter gains jsonValue() so it keeps returning a String.
     */
    @Test
    void builderAndGetter() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;

              class A {
                  String similarity() {
                      DenseVectorProperty p = DenseVectorProperty.of(b -> b.dims(3).similarity("cosine"));
                      return p.similarity();
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorSimilarity;

              class A {
                  String similarity() {
                      DenseVectorProperty p = DenseVectorProperty.of(b -> b.dims(3).similarity(DenseVectorSimilarity.Cosine));
                      return p.similarity().jsonValue();
                  }
              }
              """
          )
        );
    }

    /**
     * The literal "dot-product" is expected to stay a String argument.
     */
    @Test
    void unknownValueLeftAsIs() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;

              class A {
                  DenseVectorProperty p = DenseVectorProperty.of(b -> b.similarity("dot-product"));
              }
              """
          )
        );
    }
}
