/*
 * Moves DenseVectorProperty element-type code from String to the DenseVectorElementType enum,
 * visiting only sources that call the builder setter or the getter. For each matching invocation,
 * ChangeMethodTypeVisitor first retypes it. A builder call's string literal is then replaced by an
 * enum constant. A getter call is instead wrapped as elementType().jsonValue(), so surrounding
 * code still receives a String. A builder call whose argument is not converted is returned as it
 * was, with the type change dropped.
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
public class MigrateDenseVectorElementType extends Recipe {

    private static final String DENSE_VECTOR_PROPERTY = "co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty";
    private static final String BUILDER = DENSE_VECTOR_PROPERTY + "$Builder";
    private static final String DENSE_VECTOR_ELEMENT = "co.elastic.clients.elasticsearch._types.mapping.DenseVectorElementType";

    /**
     * Target type for both the builder parameter and the getter return, built from its fully
     * qualified name.
     */
    private static final JavaType DENSE_VECTOR_ELEMENT_TYPE = JavaType.buildType(DENSE_VECTOR_ELEMENT);

    // Method matchers
    private static final MethodMatcher BUILDER_METHOD = new MethodMatcher(
            BUILDER + " elementType(java.lang.String)"
    );
    private static final MethodMatcher GETTER_METHOD = new MethodMatcher(
            DENSE_VECTOR_PROPERTY + " elementType()"
    );

    String displayName = "Migrate DenseVectorProperty.elementType from String to DenseVectorElementType enum";

    String description = "In Elasticsearch 9, `DenseVectorProperty.elementType()` returns `DenseVectorElementType` enum instead of `String`, and the builder method `elementType(String)` now accepts the enum type. This recipe handles both builder calls and getter calls.";

    Set<String> tags = new HashSet<>(Arrays.asList("elasticsearch", "migration"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Preconditions skip any source file that calls neither matched method.
        return Preconditions.check(
                Preconditions.or(
                        new UsesMethod<>(BUILDER_METHOD),
                        new UsesMethod<>(GETTER_METHOD)
                ),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // super runs first, so nested invocations are already rewritten when the
                        // matchers test this one.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        // Handle builder method: .elementType("value") -> .elementType(DenseVectorElementType.Value)
                        if (BUILDER_METHOD.matches(mi)) {
                            return handleBuilderMethod(mi, ctx);
                        }

                        // Handle getter method: .elementType() -> .elementType().jsonValue()
                        if (GETTER_METHOD.matches(mi)) {
                            return handleGetterMethod(mi, ctx);
                        }

                        return mi;
                    }

                    private J.MethodInvocation handleBuilderMethod(J.MethodInvocation mi, ExecutionContext ctx) {
                        // Index 0 retypes the single String parameter of elementType(String) to
                        // the enum.
                        ChangeMethodTypeVisitor changeBuilderMethodType = new ChangeMethodTypeVisitor(BUILDER_METHOD, DENSE_VECTOR_ELEMENT_TYPE, 0);
                        // The parent cursor is passed so the nested visitor, starting at mi, sees
                        // this visitor's ancestors.
                        J.MethodInvocation migrated = (J.MethodInvocation) changeBuilderMethodType.visit(mi, ctx, getCursor().getParentTreeCursor());

                        // An identical instance means nothing was retyped, for instance because
                        // the invocation has no attributed method type.
                        if (migrated == mi) {
                            return mi;
                        }

                        maybeAddImport(DENSE_VECTOR_ELEMENT);

                        // Transform the argument from String to DenseVectorElementType enum
                        J.MethodInvocation converted = migrated.withArguments(ListUtils.mapFirst(migrated.getArguments(), argument -> {
                            // mapFirst touches only the first argument, the one String the builder
                            // method takes; anything but a literal, such as a variable or
                            // constant, is left as is.
                            if (argument instanceof J.Literal) {
                                J.Literal literal = (J.Literal) argument;
                                // Only non-null String literals qualify, which excludes the null
                                // literal and other literal kinds.
                                if (literal.getType() == JavaType.Primitive.String && literal.getValue() != null) {
                                    String enumValue = convertToEnumName(literal.getValue().toString());
                                    if (enumValue != null) {
                                        // Example: "BYTE" maps to Byte, so the argument becomes
                                        // DenseVectorElementType.Byte, parsed against the
                                        // elasticsearch-java-9 classpath resources so the new
                                        // field access is type-attributed.
                                        return JavaTemplate.builder("DenseVectorElementType." + enumValue)
                                                .imports(DENSE_VECTOR_ELEMENT)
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

                    // The getter is retyped to return the enum, then wrapped in jsonValue() to
                    // yield a String again.
                    private J.MethodInvocation handleGetterMethod(J.MethodInvocation mi, ExecutionContext ctx) {
                        ChangeMethodTypeVisitor changeGetterMethodType = new ChangeMethodTypeVisitor(GETTER_METHOD, DENSE_VECTOR_ELEMENT_TYPE);
                        J.MethodInvocation migrated = (J.MethodInvocation) changeGetterMethodType.visit(mi, ctx, getCursor().getParentTreeCursor());

                        // If the return type is already the enum, the same instance comes back and
                        // no wrapper is added, so a getter wrapped on an earlier pass is not
                        // wrapped again.
                        if (mi == migrated) {
                            return mi;
                        }
                        // The template's #{any()} takes the retyped invocation, and the result
                        // replaces the original in place, e.g. p.elementType() becomes
                        // p.elementType().jsonValue().
                        return JavaTemplate.builder("#{any()}.jsonValue()")
                                .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "elasticsearch-java-9"))
                                .build()
                                .apply(getCursor(), mi.getCoordinates().replace(), migrated);
                    }

                    // Matching is case-insensitive through toLowerCase; null tells the caller to
                    // keep the literal, so any string other than bit, byte or float stays a String
                    // argument.
                    private @Nullable String convertToEnumName(String value) {
                        // Convert common vector element type strings to enum names
                        switch (value.toLowerCase()) {
                            case "bit":
                                return "Bit";
                            case "byte":
                                return "Byte";
                            case "float":
                                return "Float";
                            default:
                                // Unknown values are left unchanged
                                return null;
                        }
                    }
                }
        );
    }
}
