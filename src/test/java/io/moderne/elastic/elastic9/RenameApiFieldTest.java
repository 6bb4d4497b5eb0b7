/*
 * Checks the general method-rename recipe on one case: IndicesResponse.valueBody renamed to
 * indices.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RenameApiFieldTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The recipe takes the fully qualified declaring type, then the old method name, then the
        // new one, as the expected output shows.
        spec.recipe(new RenameApiField("co.elastic.clients.elasticsearch.cat.IndicesResponse", "valueBody", "indices"))
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * Expects both a direct call and the method reference IndicesResponse::valueBody to be
     * renamed. The imports, including IndicesRecord and Function, stay as they were because the
     * types in use do not change.
     */
    @Test
    void methodCallAndMemberReference() {
        rewriteRun(
          java(
            """
              import co.elastic.clients.elasticsearch.cat.IndicesResponse;
              import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;
              import java.util.List;
              import java.util.function.Function;

              class A {
                  List<IndicesRecord> records(IndicesResponse response) {
                      Function<IndicesResponse, List<IndicesRecord>> getter = IndicesResponse::valueBody;
                      return response.valueBody();
                  }
              }
              """,
            """
              import co.elastic.clients.elasticsearch.cat.IndicesResponse;
              import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;
              import java.util.List;
              import java.util.function.Function;

              class A {
                  List<IndicesRecord> records(IndicesResponse response) {
                      Function<IndicesResponse, List<IndicesRecord>> getter = IndicesResponse::indices;
                      return response.indices();
                  }
              }
              """
          )
        );
    }
}
