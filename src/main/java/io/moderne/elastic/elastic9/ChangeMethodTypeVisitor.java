/*
 * Retypes matching method invocations in the tree without changing their source text: when an
 * argument index is set, the parameter type at that index becomes the new type; otherwise the
 * return type does, unless it already is of that type. Children are visited first through super,
 * and invocations with no attributed method type pass through unchanged. The recipes run it on a
 * single invocation and treat an identical returned instance as no change.
 */
package io.moderne.elastic.elastic9;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
@AllArgsConstructor
class ChangeMethodTypeVisitor extends JavaIsoVisitor<ExecutionContext> {

    MethodMatcher matcher;

    JavaType newJavaType;

    /**
     * Null selects return-type mode; when an index is given, the return type is never touched.
     */
    @Nullable
    Integer argumentIndex;

    public ChangeMethodTypeVisitor(MethodMatcher matcher, JavaType newJavaType) {
        this.matcher = matcher;
        this.newJavaType = newJavaType;
        this.argumentIndex = null;
    }

    @Override
    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

        if (mi.getMethodType() == null) {
            return mi;
        }

        if (matcher.matches(mi)) {
            if (argumentIndex != null) {
                return mi.withMethodType(mi.getMethodType().withParameterTypes(ListUtils.map(mi.getMethodType().getParameterTypes(), (index, type) -> {
                    if (index.equals(argumentIndex)) {
                        return newJavaType;
                    }
                    return type;
                })));
            }
            if (!TypeUtils.isOfType(mi.getMethodType().getReturnType(), newJavaType)) {
                return mi.withMethodType(mi.getMethodType().withReturnType(newJavaType));
            }
        }
        return mi;
    }

}
