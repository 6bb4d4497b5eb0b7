/*
 * Checks how the script-source recipe rewrites plain script strings passed to the client's
 * builders, comparing the input with the exact text expected afterwards.
 */
package io.moderne.elastic.elastic9;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;

class MigrateScriptSourceTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The client classpath lets the Script and Processor builders resolve.
        spec.recipe(new MigrateScriptSource())
          .parser(JavaParser.fromJavaVersion().classpath("elasticsearch-java"));
    }

    /**
     * Expects Script's source string to be wrapped in a source builder via scriptString, and the
     * set processor's if_ string to become a script built the same way, nested one level deeper.
     */
    @Test
    void scriptSourceAndProcessorCondition() {
        rewriteRun(
          // The templates' lambda parameters (so, sc) reach the after tree as identifiers with no type.
          spec -> spec.afterTypeValidationOptions(TypeValidation.all().identifiers(false)),
          java(
            """
              import co.elastic.clients.elasticsearch._types.Script;
              import co.elastic.clients.elasticsearch.ingest.Processor;

              class A {
                  Script script = Script.of(s -> s.source("ctx._source.n++"));
                  Processor processor = Processor.of(p -> p.set(st -> st.field("f").if_("ctx.x != null")));
              }
              """,
            """
              import co.elastic.clients.elasticsearch._types.Script;
              import co.elastic.clients.elasticsearch.ingest.Processor;

              class A {
                  Script script = Script.of(s -> s.source(so -> so.scriptString("ctx._source.n++")));
                  Processor processor = Processor.of(p -> p.set(st -> st.field("f").if_(sc -> sc.source(so -> so.scriptString("ctx.x != null")))));
              }
              """
          )
        );
    }
}
