/*
 * Moves DenseVectorProperty similarity code from String to the DenseVectorSimilarity enum,
 * visiting only sources that call the builder setter or the getter. Two ChangeMethodTypeVisitor
 * instances, created once per getVisitor call, retype matched invocations: the builder's first
 * parameter or the getter's return. A builder call with a recognised string literal then gets the
 * matching enum constant as its argument. A getter call is wrapped in jsonValue(), so code around
 * it still gets a String. A builder call that cannot be converted is returned untouched, type
 * included.
 */
package io.moderne.elastic.elastic9;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.Value;

import org.jspecify.annotations.Nullable;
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
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

@Value
public class MigrateDenseVectorSimilarity extends Recipe {

    private static final String DENSE_VECTOR_PROPERTY = "co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty";
    private static final String BUILDER = DENSE_VECTOR_PROPERTY + "$Builder";
    /**
     * Target type for the builder parameter and the getter return alike, built from the fully
     * qualified name.
     */
    private static final String DENSE_VECTOR_SIMILARITY = "co.elastic.clients.elasticsearch._types.mapping.DenseVectorSimilarity";

    private static final JavaType DENSE_VECTOR_SIMILARITY_TYPE = JavaType.buildType(DENSE_VECTOR_SIMILARITY);

    // Method matchers
    private static final MethodMatcher BUILDER_METHOD = new MethodMatcher(
            BUILDER + " similarity(java.lang.String)"
    );
    private static final MethodMatcher GETTER_METHOD = new MethodMatcher(
            DENSE_VECTOR_PROPERTY + " similarity()"
    );

    String displayName = "Migrate DenseVectorProperty.similarity from String to DenseVectorSimilarity enum";

    String description = "In Elasticsearch 9, `DenseVectorProperty.similarity()` returns `DenseVectorSimilarity` enum instead of `String`, and the builder method `similarity(String)` now accepts the enum type. This recipe handles both builder calls and getter calls.";

    Set<String> tags = new HashSet<>(Arrays.asList("elasticsearch", "migration"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Index 0 targets the one String parameter of similarity(String); both visitors are built
        // here once and reused for each matched invocation.
        ChangeMethodTypeVisitor changeBuilderMethodType = new ChangeMethodTypeVisitor(BUILDER_METHOD, DENSE_VECTOR_SIMILARITY_TYPE, 0);
        ChangeMethodTypeVisitor changeGetterMethodType = new ChangeMethodTypeVisitor(GETTER_METHOD, DENSE_VECTOR_SIMILARITY_TYPE);
        // Files that call neither matched method are skipped before this visitor runs.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(BUILDER_METHOD),
                        new UsesMethod<>(GETTER_METHOD)
                ),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // super first, so nested invocations are rewritten before this one is
                        // tested.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        // Handle builder method: .similarity("value") -> .similarity(DenseVectorSimilarity.Value)
                        if (BUILDER_METHOD.matches(mi)) {
                            return handleBuilderMethod(mi, ctx);
                        }

                        // Handle getter method: .similarity() -> .similarity().jsonValue()
                        if (GETTER_METHOD.matches(mi)) {
                            return handleGetterMethod(mi, ctx);
                        }

                        return mi;
                    }

                    private J.MethodInvocation handleBuilderMethod(J.MethodInvocation mi, ExecutionContext ctx) {
                        // Runs the shared visitor on mi alone, starting from the parent cursor so
                        // its ancestor path matches this visitor's.
                        J.MethodInvocation migrated = (J.MethodInvocation) changeBuilderMethodType.visit(mi, ctx, getCursor().getParentTreeCursor());

                        // The same instance back means nothing was retyped, e.g. when mi has no
                        // attributed method type.
                        if (migrated == mi) {
                            return mi;
                        }

                        // Asks for the enum's import in the enclosing file; the template also
                        // declares it so the snippet parses.
                        maybeAddImport(DENSE_VECTOR_SIMILARITY);

                        // Transform the argument from String to DenseVectorSimilarity enum
                        J.MethodInvocation converted = migrated.withArguments(ListUtils.mapFirst(migrated.getArguments(), argument -> {
                            // Only the first argument is mapped, the single String the builder
                            // takes; non-literals such as variables or concatenations stay as they
                            // are.
                            if (argument instanceof J.Literal) {
                                J.Literal literal = (J.Literal) argument;
                                // Null literals and non-String literals fall through unchanged.
                                if (literal.getType() == JavaType.Primitive.String && literal.getValue() != null) {
                                    String enumValue = convertToEnumName(literal.getValue().toString());
                                    if (enumValue != null) {
                                        // Example: "dot_product" gives DotProduct, so
                                        // similarity("dot_product") becomes
                                        // similarity(DenseVectorSimilarity.DotProduct), attributed
                                        // against the elasticsearch-java-9 classpath resources.
                                        return JavaTemplate.builder("DenseVectorSimilarity." + enumValue)
                                                .imports(DENSE_VECTOR_SIMILARITY)
                                                .javaParser(JavaParser.fromJavaVersion()
                                                .classpathFromResources(ctx, "elasticsearch-java-9"))
                                                .build()
                                                .apply(new Cursor(getCursor(), argument), argument.getCoordinates().replace());
                                    }
                                }
                            }
                            return argument;
                        }));
                        // A value with no constant keeps the String call, type included, so the
                        // source is not reported as changed.
                        return converted == migrated ? mi : converted;
                    }

                    private J.MethodInvocation handleGetterMethod(J.MethodInvocation mi, ExecutionContext ctx) {
                        // Sets the getter's return type to the enum unless it already is.
                        J.MethodInvocation migrated = (J.MethodInvocation) changeGetterMethodType.visit(mi, ctx, getCursor().getParentTreeCursor());

                        // An already enum-typed getter comes back as the same instance, so a
                        // getter wrapped on an earlier pass is not wrapped again.
                        if (mi == migrated) {
                            return mi;
                        }

                        // Add .jsonValue() to convert the enum back to a String
                        return JavaTemplate.builder("#{any()}.jsonValue()")
                                .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "elasticsearch-java-9"))
                                .build()
                                .apply(getCursor(), mi.getCoordinates().replace(), migrated);
                    }

                    // Lowercasing makes the match case-insensitive, so "L2_NORM" and "l2_norm"
                    // both give L2Norm; any other string returns null and the literal is kept.
                    private @Nullable String convertToEnumName(String value) {
                        // Convert common similarity strings to enum names
                        switch (value.toLowerCase()) {
                            case "cosine":
                                return "Cosine";
                            case "dot_product":
                                return "DotProduct";
                            case "l2_norm":
                                return "L2Norm";
                            case "max_inner_product":
                                return "MaxInnerProduct";
                            default:
                                // Unknown values are left unchanged
                                return null;
                        }
                    }
                }
        );
    }
}
