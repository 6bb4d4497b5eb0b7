/*
 * Adapts callers of `SpanTermQuery.value()` to a `FieldValue` return. Null checks are rewritten:
 * `q.value() == null` becomes `q.value().isNull()`, and `!=` becomes `!q.value().isNull()`. Every
 * other use becomes `q.value().isNull() ? null : q.value()._toJsonString()`. A single
 * `ChangeMethodTypeVisitor`, built once per `getVisitor` call, is shared by both visit methods and
 * applied to the matched call before the template inserts it.
 */
package io.moderne.elastic.elastic9;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

@Value
@EqualsAndHashCode(callSuper = false)
public final class MigrateSpanTermQueryValue extends Recipe {

    private static final String FIELD_VALUE = "co.elastic.clients.elasticsearch._types.FieldValue";
    /**
     * The target type handed to `ChangeMethodTypeVisitor`, built from the fully-qualified name
     * above.
     */
    private static final JavaType FIELD_VALUE_TYPE = JavaType.buildType(FIELD_VALUE);

    private static final MethodMatcher MATCHER = new MethodMatcher("co.elastic.clients.elasticsearch._types.query_dsl.SpanTermQuery value()");

    String displayName = "Migrate `SpanTermQuery.value()` from String to FieldValue";

    String description = "In Elasticsearch 9, `SpanTermQuery.value()` returns a `FieldValue` instead of `String`. " +
                         "This recipe updates calls to handle the new return type by checking if it's a string and extracting the string value.";

    Set<String> tags = new HashSet<>(Arrays.asList("elasticsearch", "migration"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        ChangeMethodTypeVisitor changeMethodType =
                new ChangeMethodTypeVisitor(MATCHER, FIELD_VALUE_TYPE);

        return Preconditions.check(new UsesMethod<>(MATCHER), new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitBinary(J.Binary binary, ExecutionContext ctx) {
                // Only `==` and `!=` comparisons are candidates for the `isNull()` form; other
                // operators go straight to super.
                if (binary.getOperator() == J.Binary.Type.Equal || binary.getOperator() == J.Binary.Type.NotEqual) {
                    // The prefix passed to the template: `==` gives `""` and `!=` gives `"!"`.
                    String negated = binary.getOperator() == J.Binary.Type.Equal ? "" : "!";

                    // Takes the operand opposite a `null` literal, so `null == q.value()` and
                    // `q.value() == null` both select `q.value()`. If neither side is `null`,
                    // `expression` stays null, and the `instanceof` test below fails.
                    Expression expression = null;
                    if (J.Literal.isLiteralValue(binary.getLeft(), null)) {
                        expression = binary.getRight();
                    }
                    if (J.Literal.isLiteralValue(binary.getRight(), null)) {
                        expression = binary.getLeft();
                    }
                    if (expression instanceof J.MethodInvocation && MATCHER.matches(expression)) {
                        // The call is re-typed first so that the template receives a `FieldValue`
                        // expression.
                        expression = (Expression) changeMethodType.visit(expression, ctx, getCursor().getParentTreeCursor());

                        // The whole binary is replaced and returned without visiting its children,
                        // so the `value()` call inside is not also given the ternary wrapping:
                        // `q.value() != null` becomes `!q.value().isNull()`.
                        return JavaTemplate.builder(negated + "#{any()}.isNull()")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "elasticsearch-java-9"))
                                .build()
                                .apply(getCursor(), binary.getCoordinates().replace(), expression);
                    }
                }
                // Any other binary descends normally, so `value()` calls inside it reach
                // `visitMethodInvocation`.
                return super.visitBinary(binary, ctx);
            }

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                if (!MATCHER.matches(mi)) {
                    return mi;
                }

                // Re-types the call, then compares by identity: getting the same instance back
                // means no change was made, and the call is left as written.
                J.MethodInvocation migrated = (J.MethodInvocation) changeMethodType.visit(mi, ctx, getCursor().getParentTreeCursor());
                if (mi == migrated) {
                    return mi;
                }

                // `#{v:any()}` names the parameter so that `#{v}` reuses the same expression,
                // which places the call in both positions: `String s = q.value();` becomes `String
                // s = q.value().isNull() ? null : q.value()._toJsonString();`.
                return JavaTemplate.builder("#{v:any()}.isNull() ? null : #{v}._toJsonString()")
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "elasticsearch-java-9"))
                        .build()
                        .apply(getCursor(), mi.getCoordinates().replace(), migrated);
            }
        });
    }
}
