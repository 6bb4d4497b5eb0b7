/*
 * Rewrites the Map arguments of indicesBoost on the search and async-search request builders, and
 * of dynamicTemplates on the put-mapping builder, into NamedValue expressions. Files that use none
 * of the three builder types are skipped. In each matched call, every argument is examined in
 * turn. An inline single-entry map built with Map.of or Collections.singletonMap becomes
 * NamedValue.of(key, value). Any other Map-typed argument is wrapped in a stream expression that
 * turns its first entry into a NamedValue. Templates are parsed against the elasticsearch-java-9
 * classpath resource so that the generated NamedValue code is type-attributed, and imports are
 * added or dropped as the rewrite requires.
 */
package io.moderne.elastic.elastic9;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@EqualsAndHashCode(callSuper = false)
@Value
public class UseNamedValueParameters extends Recipe {
    /**
     * Nested builder classes are named with $ as the separator, which is the form type matching
     * expects.
     */
    private static final String SEARCH_REQUEST = "co.elastic.clients.elasticsearch.core.SearchRequest$Builder";
    private static final String SUBMIT_REQUEST = "co.elastic.clients.elasticsearch.async_search.SubmitRequest$Builder";
    private static final String PUT_MAPPING_REQUEST = "co.elastic.clients.elasticsearch.indices.PutMappingRequest$Builder";

    /**
     * Each signature is one Map followed by a Map varargs array, so one or more Map arguments can
     * appear in a call.
     */
    private static final MethodMatcher SEARCH_REQUEST_INDICES_BOOST =
            new MethodMatcher(SEARCH_REQUEST + " indicesBoost(java.util.Map, java.util.Map[])");
    private static final MethodMatcher SUBMIT_REQUEST_INDICES_BOOST =
            new MethodMatcher(SUBMIT_REQUEST + " indicesBoost(java.util.Map, java.util.Map[])");
    private static final MethodMatcher PUT_MAPPING_REQUEST_DYNAMIC_TEMPLATES =
            new MethodMatcher(PUT_MAPPING_REQUEST + " dynamicTemplates(java.util.Map, java.util.Map[])");

    String displayName = "Use NamedValue parameters instead of Map";
    String description = "Migrates `indicesBoost` and `dynamicTemplates` parameters from `Map` to `NamedValue` in Elasticsearch Java client 9.x.";
    Set<String> tags = Collections.singleton("elasticsearch");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(SEARCH_REQUEST, false),
                        new UsesType<>(SUBMIT_REQUEST, false),
                        new UsesType<>(PUT_MAPPING_REQUEST, false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Matching is done on the unvisited invocation, before super runs, so the
                        // original Map-typed signature is still attributed.
                        if (SEARCH_REQUEST_INDICES_BOOST.matches(method) ||
                                SUBMIT_REQUEST_INDICES_BOOST.matches(method) ||
                                PUT_MAPPING_REQUEST_DYNAMIC_TEMPLATES.matches(method)) {

                            method = method.withArguments(ListUtils.map(method.getArguments(), arg -> {
                                // The inline check must come first because Map.of(...) is itself
                                // Map-typed; in the reverse order, inline maps would take the
                                // stream path instead of becoming NamedValue.of(key, value).
                                if (isInlineMapCreation(arg)) {
                                    return transformInlineMapToNamedValue(arg, ctx);
                                } else if (TypeUtils.isAssignableTo("java.util.Map", arg.getType())) {
                                    return transformMapVariableToStream(arg, ctx);
                                }
                                return arg;
                            }));
                        }
                        // Calling super after replacing the arguments means the rewritten argument
                        // trees are visited too.
                        return super.visitMethodInvocation(method, ctx);
                    }

                    private boolean isInlineMapCreation(Expression expr) {
                        if (expr instanceof J.MethodInvocation) {
                            J.MethodInvocation mi = (J.MethodInvocation) expr;
                            // Only the two-argument, single-entry forms match. A call such as
                            // Map.of(k1, v1, k2, v2) is not treated as inline, so it falls to the
                            // Map-typed branch.
                            return new MethodMatcher("java.util.Map of(*, *)").matches(mi) ||
                                    new MethodMatcher("java.util.Collections singletonMap(*, *)").matches(mi);
                        }
                        return false;
                    }

                    private Expression transformInlineMapToNamedValue(Expression mapExpr, ExecutionContext ctx) {
                        if (mapExpr instanceof J.MethodInvocation) {
                            J.MethodInvocation mi = (J.MethodInvocation) mapExpr;
                            // The matchers already require exactly two arguments, so this guard
                            // only protects direct calls with other trees.
                            if (mi.getArguments().size() >= 2) {
                                Expression key = mi.getArguments().get(0);
                                Expression value = mi.getArguments().get(1);

                                // These imports are removed only if nothing else in the file still
                                // refers to Map or Collections after the replacement.
                                maybeRemoveImport("java.util.Map");
                                maybeRemoveImport("java.util.Collections");
                                return createNamedValueExpression(
                                        "NamedValue.of(#{any()}, #{any()})",
                                        mapExpr, ctx, key, value);
                            }
                        }
                        return mapExpr;
                    }

                    // Takes the first entry of a Map variable and turns it into a NamedValue
                    private Expression transformMapVariableToStream(Expression mapVar, ExecutionContext ctx) {
                        // The placeholder is typed with the argument's parameterized type, for
                        // example Map<String, Double>, so the lambda's entry types are known.
                        // Otherwise it falls back to Map<String, ?>. For boosts this yields
                        // boosts.entrySet().stream().findFirst().map(entry ->
                        // NamedValue.of(entry.getKey(), entry.getValue())).get(), which throws
                        // NoSuchElementException at runtime when the map is empty.
                        return createNamedValueExpression(
                                "#{any(" +
                                        (mapVar.getType() instanceof JavaType.Parameterized ?
                                                mapVar.getType().toString() :
                                                "java.util.Map<String, ?>") +
                                        ")}.entrySet().stream().findFirst().map(entry -> NamedValue.of(entry.getKey(), entry.getValue())).get()",
                                mapVar, ctx, mapVar
                        );
                    }

                    // Shared by both rewrite paths. It requests the NamedValue import, builds the
                    // template against the Elasticsearch 9 classpath, and replaces expr in place
                    // with the result.
                    private Expression createNamedValueExpression(String template, Expression expr, ExecutionContext ctx, Object... params) {
                        maybeAddImport("co.elastic.clients.util.NamedValue");

                        return JavaTemplate.builder(template)
                                .imports("co.elastic.clients.util.NamedValue")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "elasticsearch-java-9"))
                                .build()
                                .apply(new Cursor(getCursor(), expr), expr.getCoordinates().replace(), params);
                    }
                }
        );
    }
}
