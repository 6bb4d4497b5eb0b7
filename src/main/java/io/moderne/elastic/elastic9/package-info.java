/**
 * Makes this package's types, fields included, non-null unless annotated otherwise.
 */
@NullMarked
@NonNullFields
package io.moderne.elastic.elastic9;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
