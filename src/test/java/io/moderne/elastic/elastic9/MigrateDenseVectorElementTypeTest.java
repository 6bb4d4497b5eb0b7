/*
 * Checks, through the OpenRewrite test harness, how the dense-vector element-type recipe rewrites
 * client code. Each test gives Java source and, where a change is expected, the exact text it must
 * become. A test with a single source string asserts that the recipe leaves that source untouched.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateDenseVectorElementTypeTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Parses test sources against the elasticsearch-java classpath so the client types in them
        // resolve.
        spec.recipe(new MigrateDenseVectorElementType())
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * Expects the literal "BYTE" to become DenseVectorElementType.Byte with its import added, and
     * the getter to gain jsonValue() so the method still returns a String.
     */
    @Test
    void builderAndGetter() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;

              class A {
                  String elementType() {
                      DenseVectorProperty p = DenseVectorProperty.of(b -> b.elementType("BYTE"));
                      return p.elementType();
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorElementType;
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;

              class A {
                  String elementType() {
                      DenseVectorProperty p = DenseVectorProperty.of(b -> b.elementType(DenseVectorElementType.Byte));
                      return p.elementType().jsonValue();
                  }
              }
              """
          )
        );
    }

    /**
     * Neither the literal "int8" nor a String parameter is rewritten.
     */
    @Test
    void unknownValueAndVariableLeftAsIs() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;

              class A {
                  DenseVectorProperty p = DenseVectorProperty.of(b -> b.elementType("int8"));

                  DenseVectorProperty q(String type) {
                      return DenseVectorProperty.of(b -> b.elementType(type));
                  }
              }
              """
          )
        );
    }
}
