/* Stand-in for the Index State Management policy model: no registry serves that plugin, and on a node the plugin provides the real class. */
package org.opensearch.indexmanagement.indexstatemanagement.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opensearch.core.xcontent.XContentParser;

/**
 * An ISM policy as far as the setup reads one: its id, its states and the state it starts in.
 * Parsing rejects unknown fields and a default state that names none of the states.
 *
 * @param id the policy id.
 * @param defaultState the state a managed index starts in.
 * @param states the names of the states.
 */
public record Policy(String id, String defaultState, List<String> states) {

    /**
     * Parses a policy object.
     *
     * @param parser a parser on the start of the policy object.
     * @param id the policy id.
     * @param seqNo the sequence number of the policy document.
     * @param primaryTerm the primary term of the policy document.
     * @return the policy.
     * @throws IOException the content cannot be read.
     * @throws IllegalArgumentException the content is not a policy.
     */
    public static Policy parse(XContentParser parser, String id, long seqNo, long primaryTerm)
            throws IOException {
        expect(parser.currentToken(), XContentParser.Token.START_OBJECT, "policy");
        String defaultState = null;
        List<String> states = new ArrayList<>();
        while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
            String field = parser.currentName();
            XContentParser.Token token = parser.nextToken();
            switch (field) {
                case "policy_id", "description" -> parser.textOrNull();
                case "last_updated_time", "schema_version" -> parser.longValue();
                case "default_state" -> defaultState = parser.text();
                case "error_notification", "user", "ism_template" -> parser.skipChildren();
                case "states" -> {
                    expect(token, XContentParser.Token.START_ARRAY, "states");
                    while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                        states.add(parseState(parser));
                    }
                }
                default -> throw new IllegalArgumentException("Invalid field: [" + field + "] found in Policy.");
            }
        }
        if (defaultState == null) {
            throw new IllegalArgumentException("Policy [" + id + "] has no default_state");
        }
        if (!states.contains(defaultState)) {
            throw new IllegalArgumentException(
                    "Policy [" + id + "]: default_state [" + defaultState + "] is not one of the states " + states);
        }
        return new Policy(id, defaultState, List.copyOf(states));
    }

    /** Reads one state object and returns its name. */
    private static String parseState(XContentParser parser) throws IOException {
        expect(parser.currentToken(), XContentParser.Token.START_OBJECT, "state");
        String name = null;
        while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
            String field = parser.currentName();
            XContentParser.Token token = parser.nextToken();
            switch (field) {
                case "name" -> name = parser.text();
                case "actions", "transitions" -> {
                    expect(token, XContentParser.Token.START_ARRAY, field);
                    parser.skipChildren();
                }
                default -> throw new IllegalArgumentException("Invalid field: [" + field + "] found in State.");
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("A state has no name");
        }
        return name;
    }

    private static void expect(XContentParser.Token actual, XContentParser.Token expected, String what) {
        if (actual != expected) {
            throw new IllegalArgumentException("[" + what + "] must start with " + expected + ", not " + actual);
        }
    }
}
