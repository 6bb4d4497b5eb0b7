/*
 * Rewrites callers of `Hit.matchedQueries()` so that code written for a `List<String>` result
 * works with a `Map<String, Double>` result. Each method invocation is checked twice. First it is
 * checked as a Collection call whose receiver is `matchedQueries()`: `contains` becomes
 * `containsKey`, `size` and `isEmpty` keep their names, and `iterator` and `stream` are routed
 * through `keySet()`. Then it is checked as the `matchedQueries()` call itself: a for-each
 * iterable gains `.keySet()`, and any other use is wrapped in `new ArrayList<>(...keySet())`.
 * Calls whose type already reports the Map return are left as they are.
 */
package io.moderne.elastic.elastic9;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public final class MigrateMatchedQueries extends Recipe {

    /**
     * Serves both as the precondition for the whole recipe and as the test for whether a receiver
     * or call is the one to migrate.
     */
    private static final MethodMatcher MATCHED_QUERIES =
            new MethodMatcher("co.elastic.clients.elasticsearch.core.search.Hit matchedQueries()");
    /**
     * The `true` argument makes the matcher accept overrides, so `contains` called on a `List` or
     * `Set` also counts as the `Collection` method.
     */
    private static final MethodMatcher LIST_CONTAINS =
            new MethodMatcher("java.util.Collection contains(..)", true);
    private static final MethodMatcher LIST_SIZE =
            new MethodMatcher("java.util.Collection size()", true);
    private static final MethodMatcher LIST_ISEMPTY =
            new MethodMatcher("java.util.Collection isEmpty()", true);
    private static final MethodMatcher LIST_ITERATOR =
            new MethodMatcher("java.util.Collection iterator()", true);
    private static final MethodMatcher LIST_STREAM =
            new MethodMatcher("java.util.Collection stream()", true);

    /**
     * `Map<String, Double>` built from shallow classes with no owner. It is compared against call
     * return types to spot code that is already migrated, and it is stamped onto rewritten calls.
     */
    private static final JavaType MAP_RETURN_TYPE =
            new JavaType.Parameterized(null,
                    JavaType.ShallowClass.build("java.util.Map"),
                    Arrays.asList(JavaType.ShallowClass.build("java.lang.String"),
                            JavaType.ShallowClass.build("java.lang.Double")));

    String displayName = "Migrate `matchedQueries` from List to Map";

    String description = "In Elasticsearch Java Client 9.0, `Hit.matchedQueries()` changed from returning `List<String>` to `Map<String, Double>`. " +
                         "This recipe migrates the usage by adding `.keySet()` for iterations and using `new ArrayList<>(result.keySet())` for assignments.";

    Set<String> tags = new HashSet<>(Arrays.asList("elasticsearch", "migration"));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor runs only on sources that call `matchedQueries()`; other sources are
        // returned untouched.
        return Preconditions.check(
                new UsesMethod<>(MATCHED_QUERIES),
                new JavaVisitor<ExecutionContext>() {

                    @Override
                    public J visitMethodInvocation(J.MethodInvocation mi, ExecutionContext ctx) {
                        // Handles a `matchedQueries()` call used as a receiver, e.g.
                        // `hit.matchedQueries().contains("q")`. Each branch returns without
                        // calling super, so the receiver is not reached again by the second block
                        // below and is not also wrapped in an ArrayList.
                        if (mi.getSelect() instanceof J.MethodInvocation) {
                            J.MethodInvocation select = (J.MethodInvocation) mi.getSelect();
                            if (MATCHED_QUERIES.matches(select)) {
                                // The receiver already returns the Map type, so nothing is
                                // rewritten and the children are still visited.
                                if (select.getMethodType() != null && TypeUtils.isOfType(MAP_RETURN_TYPE, select.getMethodType().getReturnType())) {
                                    return super.visitMethodInvocation(mi, ctx);
                                } else if (LIST_CONTAINS.matches(mi)) {
                                    // Only the name changes, and the arguments are kept:
                                    // `hit.matchedQueries().contains("q")` becomes
                                    // `hit.matchedQueries().containsKey("q")`.
                                    return mi.withSelect(withMapReturnType(select)).withName(mi.getName().withSimpleName("containsKey"));
                                } else if (LIST_SIZE.matches(mi) || LIST_ISEMPTY.matches(mi)) {
                                    // `Map` has `size()` and `isEmpty()` with the same meaning, so
                                    // only the receiver's return type is updated.
                                    return mi.withSelect(withMapReturnType(select));
                                } else if (LIST_ITERATOR.matches(mi) || LIST_STREAM.matches(mi)) {
                                    // keySet()
                                    J.MethodInvocation withKeySet = JavaTemplate.apply(
                                            "#{any(java.util.Map)}.keySet()",
                                            new Cursor(getCursor(), select),
                                            select.getCoordinates().replace(),
                                            withMapReturnType(select));
                                    // `hit.matchedQueries().stream()` becomes
                                    // `hit.matchedQueries().keySet().stream()`. The template
                                    // cursor above was built on `select`, so the replacement lands
                                    // on the receiver and not on `mi`.
                                    return mi.withSelect(withKeySet);
                                }
                            }
                        }
                        // Reached for a bare `matchedQueries()` call, or for a receiver whose
                        // outer method is none of the matched Collection methods. For example, in
                        // `hit.matchedQueries().get(0)` the `get` call falls to super, and the
                        // receiver then arrives here and gets wrapped.
                        if (MATCHED_QUERIES.matches(mi)) {
                            if (mi.getMethodType() != null && TypeUtils.isOfType(MAP_RETURN_TYPE, mi.getMethodType().getReturnType())) {
                                // The two-level cursor check below asks whether this exact call is
                                // the iterable of a for-each loop.
                                return super.visitMethodInvocation(mi, ctx);
                            } else if (getCursor().getParent(2) != null && getCursor().getParent(2).getValue() instanceof J.ForEachLoop.Control && ((J.ForEachLoop.Control) getCursor().getParent(2).getValue()).getIterable() == mi) {
                                // `for (String q : hit.matchedQueries())` becomes `for (String q :
                                // hit.matchedQueries().keySet())`; no copy is needed because a
                                // `Set` can be iterated directly.
                                return JavaTemplate.apply(
                                        "#{any(java.util.Map)}.keySet()",
                                        getCursor(),
                                        mi.getCoordinates().replace(),
                                        withMapReturnType(mi));
                            } else {
                                // The import is queued only if `ArrayList` is still referenced
                                // once the visit completes.
                                maybeAddImport("java.util.ArrayList");
                                // Keeps list semantics for assignments and arguments:
                                // `List<String> n = hit.matchedQueries();` becomes `List<String> n
                                // = new ArrayList<>(hit.matchedQueries().keySet());`.
                                return JavaTemplate
                                        .builder("new ArrayList<>(#{any(java.util.Map)}.keySet())")
                                        .imports("java.util.ArrayList")
                                        .build()
                                        .apply(getCursor(),
                                                mi.getCoordinates().replace(),
                                                withMapReturnType(mi));
                            }
                        }
                        return super.visitMethodInvocation(mi, ctx);
                    }
                }
        );
    }

    /**
     * A call with no type information is returned unchanged. Otherwise the return type is swapped
     * for the Map type, so the `#{any(java.util.Map)}` template parameter accepts the call.
     */
    private static J.MethodInvocation withMapReturnType(J.MethodInvocation method) {
        return method.getMethodType() == null ? method : method.withMethodType(method.getMethodType().withReturnType(MAP_RETURN_TYPE));
    }
}
