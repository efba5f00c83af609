/*
 * The checks of SetupConfig: the keys of setup.yml, the merge of the overrides, and the checks of a
 * replacement policy file.
 */
package com.torvatec.setup.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.test.OpenSearchTestCase;

/**
 * Checks how SetupConfig reads setup.yml against a fixed list of template paths and one known
 * policy, p1. Helpers write setup.yml, and where needed p1.json, into a temporary directory and
 * load it. Accepted input is checked through templateOverrides and customPolicy. Rejected input is
 * checked through words in the SetupConfigException message.
 */
public class SetupConfigTests extends OpenSearchTestCase {

    /**
     * There are two groups, g and h. Group g holds n and m, so h/n shares its last part with g/n,
     * which the precedence test relies on.
     */
    private static final List<String> TEMPLATES = List.of("templates/g/n", "templates/g/m", "templates/h/n");

    private SetupConfig load(Path dir, String yml) throws IOException {
        Files.writeString(dir.resolve(SetupConfig.FILE), yml);
        return SetupConfig.load(dir, TEMPLATES, List.of("p1"), NamedXContentRegistry.EMPTY);
    }

    /**
     * Returns only the message, because each case asserts on a fragment of it.
     */
    private String rejected(String yml) {
        return expectThrows(SetupConfigException.class, () -> load(createTempDir(), yml)).getMessage();
    }

    public void testMissingFileGivesNoOverrides() {
        // With no setup.yml in the directory, loading succeeds with no overrides and no custom
        // policy.
        SetupConfig config = SetupConfig.load(createTempDir(), TEMPLATES, List.of("p1"), NamedXContentRegistry.EMPTY);
        assertTrue(config.templateOverrides("templates/g/n").isEmpty());
        assertNull(config.customPolicy("p1"));
    }

    public void testMostSpecificOverrideWins() throws IOException {
        // There are three levels of one key. g/n takes 4 from its exact key, g/m takes 3 from its
        // group wildcard and h/n takes 2 from the all-wildcard. Values come back as strings.
        SetupConfig config = load(createTempDir(),
                "templates.*.*.settings.index.number_of_shards: 2\n"
                        + "templates.g.*.settings.index.number_of_shards: 3\n"
                        + "templates.g.n.settings.index.number_of_shards: 4\n");
        assertEquals("4", config.templateOverrides("templates/g/n").get("index.number_of_shards"));
        assertEquals("3", config.templateOverrides("templates/g/m").get("index.number_of_shards"));
        assertEquals("2", config.templateOverrides("templates/h/n").get("index.number_of_shards"));
        // A path outside the template list gets no overrides, even from the all-wildcard key.
        assertTrue(config.templateOverrides("templates/ism-config.json").isEmpty());
    }

    /**
     * Each bad key is named in the message. The cases are an unknown top-level key, an unknown
     * group or template, and a wildcard group with a concrete name. They also include a setting
     * missing its index. prefix (which earns a suggestion), a bad codec value, a non-boolean
     * custom flag and a policy not in the list.
     */
    public void testWrongKeysAreNamed() {
        assertTrue(rejected("foo.bar: 1\n").contains("[foo.bar]"));
        assertTrue(rejected("templates.x.n.settings.index.codec: zstd\n").contains("unknown template group [x]"));
        assertTrue(rejected("templates.g.x.settings.index.codec: zstd\n").contains("unknown template [g.x]"));
        assertTrue(rejected("templates.*.n.settings.index.codec: zstd\n").contains("needs its group"));
        assertTrue(rejected("templates.g.n.settings.number_of_shards: 2\n").contains("did you mean [index.number_of_shards]"));
        assertTrue(rejected("templates.g.n.settings.index.codec: zip\n").contains("unknown value [zip]"));
        assertTrue(rejected("policies.p1.custom: maybe\n").contains("must be true or false"));
        assertTrue(rejected("policies.p2.custom: true\n").contains("unknown policy [p2]"));
    }

    private String policyRejected(String policy) throws IOException {
        Path dir = createTempDir();
        // p1.json is written next to setup.yml and enabled through policies.p1.custom.
        Files.writeString(dir.resolve("p1.json"), policy);
        return expectThrows(SetupConfigException.class, () -> load(dir, "policies.p1.custom: true\n")).getMessage();
    }

    private static String policy(String id, long time, String defaultState, String ismTemplate) {
        // The policy has a single state, hot. The ismTemplate fragment is spliced in as written,
        // so an empty string leaves the policy without one.
        return "{\"policy\": {\"policy_id\": \"" + id + "\", \"last_updated_time\": " + time
                + ", \"default_state\": \"" + defaultState + "\", \"states\": [{\"name\": \"hot\", \"actions\": [],"
                + " \"transitions\": []}]" + ismTemplate + "}}";
    }

    public void testReplacementPolicy() throws IOException {
        String ism = ", \"ism_template\": {\"index_patterns\": [\"x-*\"]}";
        Path dir = createTempDir();
        Files.writeString(dir.resolve("p1.json"), policy("p1", 1000, "hot", ism));
        Map<String, Object> custom = load(dir, "policies.p1.custom: true\n").customPolicy("p1");
        assertEquals("p1", ((Map<?, ?>) custom.get("policy")).get("policy_id"));

        // The rejections are a different id, a last-update time one hour ahead and no
        // ism_template. They also cover a default state (cold) that names no state and an unknown
        // field.
        assertTrue(policyRejected(policy("p9", 1000, "hot", ism)).contains("must keep the id"));
        assertTrue(policyRejected(policy("p1", System.currentTimeMillis() + 3_600_000, "hot", ism))
                .contains("a time in the future"));
        assertTrue(policyRejected(policy("p1", 1000, "hot", "")).contains("has no [policy.ism_template]"));
        assertTrue(policyRejected(policy("p1", 1000, "cold", ism)).contains("Index State Management can read"));
        assertTrue(policyRejected("{\"policy\": {\"policy_id\": \"p1\", \"color\": 1}}").contains("unknown field(s) [color]"));
    }
}
