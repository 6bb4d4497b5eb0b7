/*
 * Converts string script sources passed to Elasticsearch builder methods into the lambda form that
 * builds a script source. `b.source("s")` becomes `b.source(so -> so.scriptString("s"))`, and the
 * ingest processor condition `p.if_("s")` becomes `p.if_(sc -> sc.source(so ->
 * so.scriptString("s")))`. The visitor rewrites children first, then tests each invocation against
 * the `if_` matcher and after that against the `source(String)` matchers. Templates are parsed
 * against the `elasticsearch-java-9` classpath resource so that the generated lambdas get types.
 */
package io.moderne.elastic.elastic9;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.openrewrite.java.VariableNameUtils;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;

@Value
@EqualsAndHashCode(callSuper = false)
public final class MigrateScriptSource extends Recipe {

    /**
     * `$` separates the nested `Builder` class in the fully-qualified names used by the matchers
     * and type checks.
     */
    private static final String SCRIPT = "co.elastic.clients.elasticsearch._types.Script$Builder";
    private static final String SCRIPT_TRANSFORM = "co.elastic.clients.elasticsearch._types.ScriptTransform$Builder";
    private static final String STORED_SCRIPT = "co.elastic.clients.elasticsearch._types.StoredScript$Builder";
    private static final String TEMPLATE_CONFIG = "co.elastic.clients.elasticsearch.core.msearch_template.TemplateConfig$Builder";
    private static final String RENDER_SEARCH_TEMPLATE_REQUEST = "co.elastic.clients.elasticsearch.core.RenderSearchTemplateRequest$Builder";
    private static final String PHRASE_SUGGEST_COLLATE_QUERY = "co.elastic.clients.elasticsearch.core.search.PhraseSuggestCollateQuery$Builder";
    private static final String SEARCH_TEMPLATE_REQUEST = "co.elastic.clients.elasticsearch.core.SearchTemplateRequest$Builder";
    private static final String SCRIPT_PROCESSOR = "co.elastic.clients.elasticsearch.ingest.ScriptProcessor$Builder";
    private static final String SCRIPT_CONDITION = "co.elastic.clients.elasticsearch.watcher.ScriptCondition$Builder";
    /**
     * One matcher per builder, nine in all, each for the `source(String)` overload only. A
     * `source` call that already takes a lambda does not match, so it is not wrapped a second
     * time.
     */
    private static final List<MethodMatcher> SCRIPT_SOURCE_MATCHERS = Stream.of(
            SCRIPT,
            SCRIPT_TRANSFORM,
            STORED_SCRIPT,
            TEMPLATE_CONFIG,
            RENDER_SEARCH_TEMPLATE_REQUEST,
            PHRASE_SUGGEST_COLLATE_QUERY,
            SEARCH_TEMPLATE_REQUEST,
            SCRIPT_PROCESSOR,
            SCRIPT_CONDITION
    ).map(s -> new MethodMatcher(s + " source(String)")).collect(Collectors.toList());

    /**
     * `if_` is declared on the abstract builder shared by ingest processors, so a single matcher
     * covers every processor type.
     */
    private static final String PROCESSOR_BASE = "co.elastic.clients.elasticsearch.ingest.ProcessorBase$AbstractBuilder";
    private static final MethodMatcher SCRIPT_MATCHER = new MethodMatcher(PROCESSOR_BASE + " if_(String)");

    String displayName = "Migrate script source from String to Script/ScriptSource";

    String description = "Migrates `Script.source(String)` calls to use `ScriptSource.scriptString(String)` wrapper in Elasticsearch Java client 9.x.";

    Set<String> tags = Collections.singleton("elasticsearch");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor runs if any of the nine builder types is referenced or `if_` is called;
        // otherwise the source is left unchanged.
        return Preconditions.check(Preconditions.or(
                new UsesType<>(SCRIPT, false),
                new UsesType<>(SCRIPT_TRANSFORM, false),
                new UsesType<>(STORED_SCRIPT, false),
                new UsesType<>(TEMPLATE_CONFIG, false),
                new UsesType<>(RENDER_SEARCH_TEMPLATE_REQUEST, false),
                new UsesType<>(PHRASE_SUGGEST_COLLATE_QUERY, false),
                new UsesType<>(SEARCH_TEMPLATE_REQUEST, false),
                new UsesType<>(SCRIPT_PROCESSOR, false),
                new UsesType<>(SCRIPT_CONDITION, false),
                new UsesMethod<>(SCRIPT_MATCHER)
        ), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are rewritten before this call is examined, so nested builder calls
                // inside its arguments are already converted.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                if (SCRIPT_MATCHER.matches(method)) {
                    // `if_` is handled first and returns at once; it produces its own inner
                    // `source(...)` call, which is converted there and not through the loop below.
                    return processorBaseToScript(mi, ctx);
                }

                // The first matching builder wins; the loop stops at the first match and converts
                // that call.
                for (MethodMatcher matcher : SCRIPT_SOURCE_MATCHERS) {
                    if (matcher.matches(method)) {
                        return scriptStringToScriptSource(mi, getCursor(), ctx);
                    }
                }

                return mi;
            }

            private J.MethodInvocation processorBaseToScript(J.MethodInvocation method, ExecutionContext ctx) {
                // Picks `sc` for the lambda parameter, or a numbered variant if that name is
                // already taken in scope, so the lambda does not shadow an existing variable.
                String sc = VariableNameUtils.generateVariableName(
                        "sc",
                        getCursor(),
                        VariableNameUtils.GenerationStrategy.INCREMENT_NUMBER
                );

                // `replaceArguments` replaces the whole argument list with one lambda, and the
                // original first argument fills `#{any()}`. For example, `if_("ctx.x > 1")`
                // becomes `if_(sc -> sc.source("ctx.x > 1"))`.
                method = JavaTemplate.builder(String.format("%1$s -> %1$s.source(#{any()})", sc))
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "elasticsearch-java-9"))
                        .build()
                        .apply(getCursor(), method.getCoordinates().replaceArguments(), method.getArguments().get(0));

                // After the template the single argument is the lambda, and its body is the
                // `sc.source(...)` call. The casts rely on that shape, and the body's string
                // argument is then wrapped a second time. A cursor is built with `body` as its
                // value so the inner template can locate it.
                return method.withArguments(ListUtils.map(method.getArguments(), arg -> {
                    J.Lambda lambda = (J.Lambda) arg;
                    J.MethodInvocation body = (J.MethodInvocation) lambda.getBody();
                    return lambda.withBody(scriptStringToScriptSource(body, new Cursor(getCursor(), body), ctx));
                }));
            }

            // `cursor` must point at `method`; it is used only to place the template, while the
            // name lookup uses the visitor's current cursor.
            private J.MethodInvocation scriptStringToScriptSource(J.MethodInvocation method, Cursor cursor, ExecutionContext ctx) {
                String so = VariableNameUtils.generateVariableName(
                        "so",
                        getCursor(),
                        VariableNameUtils.GenerationStrategy.INCREMENT_NUMBER
                );
                // The argument list becomes one lambda: `source("x")` becomes `source(so ->
                // so.scriptString("x"))`, with the original first argument placed at `#{any()}`.
                return JavaTemplate.builder(String.format("%1$s -> %1$s.scriptString(#{any()})", so))
                        .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "elasticsearch-java-9"))
                        .build()
                        .apply(cursor, method.getCoordinates().replaceArguments(), method.getArguments().get(0));
            }
        });
    }
}
