/*
 * Builds client objects from plain String, number and Map arguments as field initializers: a
 * three-dimension dense-vector mapping, a script from a source string, an ingest set processor
 * with a condition, and a search request that boosts one index. The methods only pass client
 * values through, reading the vector's settings, a hit's matched query names, a span term's value
 * and a cat indices body.
 */
package com.example;

import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.mapping.DenseVectorProperty;
import co.elastic.clients.elasticsearch._types.query_dsl.SpanTermQuery;
import co.elastic.clients.elasticsearch.cat.IndicesResponse;
import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.ingest.Processor;
import java.util.List;
import java.util.Map;

public class Search {

    DenseVectorProperty vector = DenseVectorProperty.of(v -> v.dims(3).similarity("cosine").elementType("float"));

    Script script = Script.of(s -> s.source("ctx._source.n++"));

    Processor processor = Processor.of(p -> p.set(st -> st.field("f").if_("ctx.x != null")));

    SearchRequest request = SearchRequest.of(s -> s.indicesBoost(Map.of("books", 2.0)));

    String similarity() {
        // Joins the two settings with no separator between them.
        return vector.similarity() + vector.elementType();
    }

    List<String> matched(Hit<Object> hit) {
        return hit.matchedQueries();
    }

    String term(SpanTermQuery query) {
        return query.value();
    }

    List<IndicesRecord> indices(IndicesResponse response) {
        return response.valueBody();
    }
}
