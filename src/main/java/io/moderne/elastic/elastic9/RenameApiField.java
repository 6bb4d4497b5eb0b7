/*
 * Renames every call and method reference whose target matches a configured class and method name,
 * keeping the rest of the expression intact. The recipe's three options are joined into a single
 * MethodMatcher pattern. That pattern both filters which source files are visited and picks out
 * the nodes to change. For each match, the attributed method type and the visible name are both
 * switched to the new name, so the tree stays consistent for later recipes.
 */
package io.moderne.elastic.elastic9;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

@EqualsAndHashCode(callSuper = false)
@Value
public class RenameApiField extends Recipe {
    @Option(
            displayName = "Fully qualified class name",
            description = "The fully qualified name of the class containing the field to rename.",
            example = "co.elastic.clients.elasticsearch.snapshot.RepositoryVerifyIntegrityResponse"
    )
    String fullyQualifiedName;

    @Option(
            displayName = "Field name",
            description = "The name of the field/method to rename.",
            example = "valueBody"
    )
    String field;

    @Option(
            displayName = "New field name",
            description = "The new name for the field/method.",
            example = "result"
    )
    String newField;

    String displayName = "Rename `Elasticsearch valueBody()` methods";

    String description = "In Elasticsearch Java Client 9.0, the generic `valueBody()` method and `valueBody(...)` builder methods have been replaced with specific getter and setter methods that better reflect the type of data being returned. " +
            "Similarly, for `GetRepositoryResponse`, the `result` field also got altered to `repositories`.";

    Set<String> tags = new HashSet<>(Arrays.asList("elasticsearch", "migration"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The wildcard after the class name widens the declaring-type pattern past the exact
        // class, and (..) accepts any argument list, so overloads such as valueBody() and
        // valueBody(x) are all caught.
        MethodMatcher matcher = new MethodMatcher(fullyQualifiedName + "* " + field + "(..)");

        // The UsesMethod precondition skips whole source files that never call a matching method,
        // so the visitor below only walks files where a rename can happen.
        return Preconditions.check(new UsesMethod<>(matcher), new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Children are visited first, so matching calls nested in the receiver or
                // arguments are renamed before this invocation is tested.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                if (matcher.matches(mi)) {
                    // A successful match needs an attributed method type, so requireNonNull is
                    // expected to pass here. Both the type's name and the identifier are updated;
                    // changing only the identifier would leave type-based matchers still seeing
                    // the old name.
                    return mi.withMethodType(Objects.requireNonNull(mi.getMethodType()).withName(newField))
                            .withName(mi.getName().withSimpleName(newField));
                }

                return mi;
            }

            @Override
            public J.MemberReference visitMemberReference(J.MemberReference memberRef, ExecutionContext ctx) {
                J.MemberReference mr = super.visitMemberReference(memberRef, ctx);

                // This covers references such as Response::valueBody, renaming the reference
                // identifier together with its method type, just as for invocations.
                if (matcher.matches(mr)) {
                    return mr.withMethodType(Objects.requireNonNull(mr.getMethodType()).withName(newField))
                            .withReference(mr.getReference().withSimpleName(newField));
                }

                return mr;
            }
        });
    }
}
