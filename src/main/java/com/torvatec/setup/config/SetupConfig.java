/*
 * Loads the setup file of a directory, checks every key against the bundled template ids and
 * policy ids, and keeps the parsed settings with the bytes of each policy file that replaces a
 * bundled one. The only way to build an instance with a file is load. It reads the bytes once,
 * hashes them and parses them, then checks one key at a time. Each policy that is switched on is
 * read, checked against the ism-config mapping and parsed by Index State Management before its
 * bytes are kept. After load, templateOverrides merges the wildcard, group and exact keys for one
 * template, and describeOverrides and log print them. customPolicy parses the kept bytes again, so
 * edits made on disk after load have no effect.
 */
package com.torvatec.setup.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.hash.MessageDigests;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.LoggingDeprecationHandler;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.xcontent.DeprecationHandler;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParser;
import org.opensearch.index.seqno.SequenceNumbers;
import org.opensearch.indexmanagement.indexstatemanagement.model.Policy;

/**
 * The parsed content of the setup configuration file: optional index template setting overrides and
 * optional replacements of the bundled ISM policies.
 *
 * <p>The file is loaded with {@code Settings.Builder.loadFromStream}, and every key is then checked:
 * an unknown key or a value that does not fit is rejected with an error that names the file and
 * the key.
 *
 * <pre>{@code
 * # Keys of the file. A group or a template name can be the wildcard *; when several keys set the
 * # same setting, the most specific one wins:
 * #
 * #   templates.*.*.settings.<setting>             every template
 * #   templates.<group>.*.settings.<setting>       every template of the group
 * #   templates.<group>.<name>.settings.<setting>  the named template
 * #
 * # Only the settings of SupportedSetting can be changed.
 * #
 * #   policies.<policy-id>.custom: true|false
 * #
 * # When true, the bundled ISM policy is replaced with <policy-id>.json of the same directory,
 * # which holds only the policy object.
 * }</pre>
 */
public final class SetupConfig {

    /** The directory the setup configuration lives in, under the configuration directory. */
    public static final String DIRECTORY = "torvatec-indexer-setup";

    /** The file name of the setup configuration file. */
    public static final String FILE = "setup.yml";

    /** A setup configuration with no file: every value is its default. */
    public static final SetupConfig EMPTY =
            new SetupConfig(null, null, Settings.EMPTY, Map.of());

    // Prefixes of the setup.yml keys:
    //   templates.<group>.<name>.settings.<setting>
    //   policies.<policy-id>.custom
    private static final String TEMPLATES = "templates.";
    private static final String POLICIES = "policies.";
    private static final String SETTINGS = "settings.";
    /**
     * CUSTOM starts with a dot, so it also marks where the policy id ends: for policies.p1.custom,
     * the part after the prefix is p1.custom and the id is p1.
     */
    private static final String CUSTOM = ".custom";

    /** The wildcard of a group or a template name in a key. */
    private static final String ANY = "*";

    /** Prefix of the classpath of the bundled templates: {@code templates/<group>/<name>}. */
    private static final String TEMPLATES_PATH = "templates/";

    /** Prefix of the index settings. */
    private static final String INDEX_PREFIX = "index.";

    /** The name of the field that carries the policy in a policy file. */
    private static final String POLICY_FIELD = "policy";

    /** The field that names the policy, and the id a replacement one must keep. */
    private static final String POLICY_ID_FIELD = "policy_id";

    /** The field that timestamps the policy, in epoch milliseconds. */
    private static final String LAST_UPDATED_TIME_FIELD = "last_updated_time";

    /** The field that holds the ISM templates of a policy. */
    private static final String ISM_TEMPLATE_FIELD = "ism_template";

    /** The bundled {@code ism-config.json}, whose mapping lists the fields of an ISM policy. */
    private static final String ISM_CONFIG_TEMPLATE = "templates/ism-config.json";

    /** The path of {@link #FILE}. */
    private final Path file;

    /** SHA-256 of {@link #file}, or null when there is none. */
    private final String hash;

    /** The overrides, every key checked. */
    private final Settings settings;

    /** The replacement ISM policies, by policy id. */
    private final Map<String, PolicyFile> policies;

    /**
     * Instances come only from load or EMPTY. Fields are stored as given, so load hands over
     * Map.copyOf of the policies it collected.
     */
    private SetupConfig(
            Path file, String hash, Settings settings, Map<String, PolicyFile> policies) {
        this.file = file;
        this.hash = hash;
        this.settings = settings;
        this.policies = policies;
    }

    /**
     * Loads and checks the setup configuration file found in a directory.
     *
     * @param directory the directory that holds {@link #FILE}, and the replacement policies.
     * @param templates the names of every bundled template, to check the override targets.
     * @param policies the IDs of every bundled ISM policy, to check the files that replace one.
     * @param xContentRegistry used to validate the content of a replacement ISM policy.
     * @return the configuration, with no overrides and no hash when the directory holds no file
     * @throws SetupConfigException the file exists but is not a valid setup configuration.
     */
    public static SetupConfig load(
            Path directory,
            Collection<String> templates,
            Collection<String> policies,
            NamedXContentRegistry xContentRegistry) {
        // The replacement policy files are resolved against this same directory, next to this
        // file.
        Path file = directory.resolve(FILE);

        // Absent is not wrong: every key has a default.
        try {
            // NOFOLLOW_LINKS lets this call tell an absent file apart from an unreadable one. A
            // dangling symbolic link still exists as a link, so it does not raise
            // NoSuchFileException. It then fails the regular-file check below.
            Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            // A null hash is the mark that log uses to report that no file was found.
            return new SetupConfig(file, null, Settings.EMPTY, Map.of());
        } catch (IOException e) {
            throw new SetupConfigException(
                    "["
                            + file
                            + "] cannot be read, check the permissions of its directory: "
                            + e,
                    e);
        }
        // isRegularFile follows links, so a link to a regular file is accepted, while a directory
        // or a dangling link is rejected.
        if (!Files.isRegularFile(file)) {
            throw new SetupConfigException("[" + file + "] exists but is not a regular file");
        }

        // Read once: the bytes feed the digest and the parser alike, so they cannot diverge.
        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new SetupConfigException("[" + file + "] cannot be read: " + e, e);
        }

        Settings settings;
        try {
            // acceptNullValues is false, so a key with a null value fails here and not later.
            // Nested YAML maps become dotted keys, which the prefix checks below match.
            settings =
                    Settings.builder()
                            .loadFromStream(FILE, new ByteArrayInputStream(content), false)
                            .build();
        } catch (Exception e) {
            throw new SetupConfigException(
                    "[" + file + "] is not a valid YAML settings file: " + describe(e), e);
        }

        // The group.name ids that a templates key may name, for example g.n for templates/g/n.
        Set<String> overridable = overridable(templates);
        // Taken once, so every last_updated_time of every policy file in this load is compared
        // with the same instant.
        long now = System.currentTimeMillis();
        Map<String, PolicyFile> customPolicies = new HashMap<>();

        // One key at a time: the first wrong key stops the load, and its message names the key.
        for (String key : settings.keySet()) {
            // Only IllegalArgumentException is wrapped with the key. A SetupConfigException from
            // loadPolicy is not one, so it passes through with its own message, which already
            // names the policy file.
            try {
                if (key.startsWith(TEMPLATES)) {
                    validateTemplateKey(key, settings, overridable);
                } else if (key.startsWith(POLICIES)) {
                    String rest = key.substring(POLICIES.length());
                    // The length check rejects an empty id: policies..custom leaves .custom, whose
                    // length equals CUSTOM.length().
                    if (!rest.endsWith(CUSTOM) || rest.length() == CUSTOM.length()) {
                        throw new IllegalArgumentException(
                                "unknown key, expected [policies.<policy-id>" + CUSTOM + "]");
                    }
                    String policy = rest.substring(0, rest.length() - CUSTOM.length());
                    if (!policies.contains(policy)) {
                        throw new IllegalArgumentException("unknown policy [" + policy + "]");
                    }
                    // With false, nothing is recorded and the bundled policy stays. The file is
                    // read only when the switch is true.
                    if (parseSwitch(settings.get(key))) {
                        customPolicies.put(
                                policy, loadPolicy(directory, policy, now, xContentRegistry));
                    }
                } else {
                    // Any top-level key other than templates or policies, such as index.codec
                    // written without its template path.
                    throw new IllegalArgumentException("unknown key");
                }
            } catch (IllegalArgumentException e) {
                throw new SetupConfigException(
                        "[" + key + "] in [" + file + "]: " + e.getMessage(), e);
            }
        }
        // The digest comes from the same bytes that were parsed, so the logged hash matches the
        // settings that are in use.
        return new SetupConfig(file, sha256(content), settings, Map.copyOf(customPolicies));
    }

    /**
     * The overrides of a bundled template, to merge onto its settings.
     *
     * @param template the classpath of the template, under templates/.
     * @return the merged overrides, or empty when none applies.
     */
    public Settings templateOverrides(String template) {
        // The template id comes from the same helper that built the set of known ids, so a key
        // that passed the check in load matches here. A path that is not templates/<group>/<name>
        // gets no overrides.
        String id = templateId(template);
        if (id == null || settings.isEmpty()) {
            return Settings.EMPTY;
        }
        // The group is the text before the first dot of the id. Example: with
        // templates.*.*.settings.index.number_of_shards: 2 and
        // templates.g.n.settings.index.number_of_shards: 3, getByPrefix strips each prefix to
        // index.number_of_shards. The exact key is put last, so templates/g/n gets 3 and any other
        // template gets 2.
        String group = id.substring(0, id.indexOf('.'));

        // Least to most specific: each one overrides the previous one.
        return Settings.builder()
                .put(settings.getByPrefix(TEMPLATES + ANY + "." + ANY + "." + SETTINGS))
                .put(settings.getByPrefix(TEMPLATES + group + "." + ANY + "." + SETTINGS))
                .put(settings.getByPrefix(TEMPLATES + id + "." + SETTINGS))
                .build();
    }

    /**
     * The overrides of a bundled template, to log what an index is created with.
     *
     * @param template the classpath of the template, under templates/.
     * @return the overrides in [key = value] notation, or the empty string when none applies.
     */
    public String describeOverrides(String template) {
        // Uses the same merge as templateOverrides, so the log shows exactly what is applied.
        Settings overrides = templateOverrides(template);
        if (overrides.isEmpty()) {
            return "";
        }
        // Sorted by key. Example: {index.codec=zstd, index.number_of_shards=3} gives [index.codec
        // = zstd, index.number_of_shards = 3].
        List<String> values =
                new TreeSet<>(overrides.keySet())
                        .stream().map(key -> key + " = " + overrides.get(key)).toList();
        return "Overrides of [" + file + "] in effect for this index: " + values;
    }

    /**
     * The replacement of a bundled ISM policy, parsed from the content read at load time.
     *
     * @param policy the ID of the bundled ISM policy.
     * @return the content of the replacement policy file, or null when none replaces it
     */
    public Map<String, Object> customPolicy(String policy) {
        // Each call parses the bytes kept at load time again and returns a new map. Those bytes
        // already parsed once during load.
        PolicyFile file = policies.get(policy);
        return file == null ? null : parsePolicy(file.file(), file.content());
    }

    /**
     * Logs the setup configuration file: its digest, every override and the replaced policies.
     *
     * @param log the logger.
     */
    public void log(Logger log) {
        // The hash is null only for a file that was not found, and for EMPTY.
        if (hash == null) {
            log.info(
                    "Setup configuration file [{}] not found. Using the bundled defaults.",
                    file);
            return;
        }
        // Sorted, for a stable log.
        Set<String> overrides = new TreeSet<>();
        // Only template keys are counted as overrides. Policy switches are reported through the
        // policies map, which holds only the switches that are true.
        for (String key : settings.keySet()) {
            if (key.startsWith(TEMPLATES)) {
                overrides.add(key);
            }
        }
        log.info(
                "Setup configuration file [{}], sha256 [{}]: {} index template setting override(s),"
                        + " {} replaced ISM policy(ies).",
                file,
                hash,
                overrides.size(),
                policies.size());
        for (String key : overrides) {
            log.info("Index template setting override: [{}] = [{}]", key, settings.get(key));
        }
        // Sorted by policy id, for a stable log.
        for (String policy : new TreeSet<>(policies.keySet())) {
            PolicyFile policyFile = policies.get(policy);
            log.info(
                    "ISM policy [{}] is replaced by the policy in [{}], sha256 [{}].",
                    policy,
                    policyFile.file(),
                    policyFile.hash());
            // Logged once for each replaced policy, each time log is called.
            log.warn(
                    "ISM policy [{}] no longer follows the default policy: changes a new version"
                            + " makes to the default one do not reach [{}].",
                    policy,
                    policyFile.file());
        }
    }

    /** A replacement ISM policy: its file, its content at the time it was read, and that digest. */
    private record PolicyFile(Path file, byte[] content, String hash) {}

    /** Checks one templates.* key of {@link #FILE}. */
    private static void validateTemplateKey(
            String key, Settings settings, Set<String> overridable) {
        // The limit of 3 keeps the dots of the setting name. templates.g.n.settings.index.codec
        // gives [g, n, settings.index.codec]. templates.g.settings.x gives [g, settings, x], whose
        // third part fails the check below.
        String[] parts = key.substring(TEMPLATES.length()).split("\\.", 3);
        if (parts.length < 3 || !parts[2].startsWith(SETTINGS)) {
            throw new IllegalArgumentException(
                    "unknown key, expected [templates.<group>.<name>." + SETTINGS + "<setting>]");
        }
        String group = parts[0];
        String name = parts[1];
        String setting = parts[2].substring(SETTINGS.length());

        // A wildcard group only accepts the wildcard name, so templates.*.*.settings.<setting> is
        // the only form that has no group.
        if (ANY.equals(group)) {
            // Any group: the name must be the wildcard too.
            if (!ANY.equals(name)) {
                throw new IllegalArgumentException(
                        "unknown key, a template name needs its group: use [templates.<group>."
                                + name
                                + "] or [templates.*.*]");
            }
        } else {
            // A group is known when it starts at least one id, so templates.g.*.settings... needs
            // some g.<name> among the bundled templates.
            if (overridable.stream().noneMatch(id -> id.startsWith(group + "."))) {
                throw new IllegalArgumentException("unknown template group [" + group + "]");
            }
            // The wildcard name is accepted once the group is known.
            if (!ANY.equals(name) && !overridable.contains(group + "." + name)) {
                throw new IllegalArgumentException(
                        "unknown template [" + group + "." + name + "]");
            }
        }

        // Nothing else can be changed.
        SupportedSetting supported = SupportedSetting.fromKey(setting);
        // Matched by exact key. Example: settings.number_of_shards finds nothing, but
        // index.number_of_shards is supported, so the message suggests that key.
        if (supported == null) {
            // Suggest the key with its index. prefix, when that one is supported.
            SupportedSetting prefixed = SupportedSetting.fromKey(INDEX_PREFIX + setting);
            throw new IllegalArgumentException(
                    "unsupported setting ["
                            + setting
                            + "]"
                            + (prefixed == null
                                    ? ""
                                    : ", did you mean [" + prefixed.key() + "]?"));
        }

        // Reads the value from the overrides under the prefix of this key, to validate it.
        String prefix = key.substring(0, key.length() - setting.length());
        try {
            // The prefix is the key without its setting, such as templates.g.n.settings. After
            // getByPrefix strips it, the Settings holds index.codec together with the other
            // settings of the same template key. read parses only its own key, so a bad value
            // fails here at load time.
            supported.read(settings.getByPrefix(prefix));
        } catch (IllegalArgumentException e) {
            // Keeps the setting's own message, such as the list of accepted values, and load then
            // adds the key and the file.
            throw new IllegalArgumentException("invalid value: " + e.getMessage(), e);
        }
    }

    /** Reads a policies.* setting as a boolean switch: only true or false. */
    private static boolean parseSwitch(String value) {
        // The match is exact: True, yes, 1 or any other text is rejected and not read as false.
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException(
                "invalid value [" + value + "], must be true or false");
    }

    /**
     * Reads and validates the replacement policy of a policy, and returns it with its digest.
     *
     * <p>The content is validated twice: first its structure is checked as a map, so a mistake
     * names the file and the field; then it is parsed as a {@link Policy}, so a file Index State
     * Management cannot read fails here.
     */
    private static PolicyFile loadPolicy(
            Path directory, String policy, long now, NamedXContentRegistry xContentRegistry) {
        // Example: policy p1 is read from p1.json in the directory of the setup file.
        Path file = directory.resolve(policy + ".json");
        // Thrown as a SetupConfigException, so load's per-key catch does not wrap it. The message
        // names the switch itself.
        if (!Files.isRegularFile(file)) {
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "] not found, and [policies."
                            + policy
                            + CUSTOM
                            + "] is true");
        }

        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new SetupConfigException("policy file [" + file + "] cannot be read: " + e, e);
        }

        // The structure check runs first, so a wrong field gets a message that names it before the
        // broader ISM parse runs.
        validatePolicy(file, policy, parsePolicy(file, content), now);
        // A file Index State Management cannot read is rejected here.
        parseAsIndexStateManagement(file, policy, content, xContentRegistry);
        // The kept bytes and their hash are the same bytes that passed both checks.
        return new PolicyFile(file, content, sha256(content));
    }

    /**
     * Parses a replacement policy file the way Index State Management parses a policy, discarding
     * the result.
     */
    private static void parseAsIndexStateManagement(
            Path file, String policy, byte[] content, NamedXContentRegistry xContentRegistry) {
        try (XContentParser parser =
                JsonXContent.jsonXContent.createParser(
                        xContentRegistry,
                        LoggingDeprecationHandler.INSTANCE,
                        new ByteArrayInputStream(content))) {
            // Moves to the start of the policy object.
            parser.nextToken();
            // The three tokens are the start of the root object, the field name policy and the
            // start of its object. validatePolicy already made sure the root holds only that one
            // object.
            parser.nextToken();
            parser.nextToken();
            Policy.parse(
                    parser,
                    policy,
                    SequenceNumbers.UNASSIGNED_SEQ_NO,
                    SequenceNumbers.UNASSIGNED_PRIMARY_TERM);
        } catch (Exception e) {
            // Any failure is caught, including the parser's own exceptions. describe joins the
            // messages of the cause chain.
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "] is not a policy Index State Management can read: "
                            + describe(e),
                    e);
        }
    }

    /**
     * Reads a JSON file as a map of the top-level fields of its root object.
     *
     * @param file the file.
     * @param content its content, read once by the caller.
     */
    private static Map<String, Object> parsePolicy(Path file, byte[] content) {
        // An empty registry and a handler that throws on deprecations, since only plain JSON
        // fields are read here.
        try (XContentParser parser =
                JsonXContent.jsonXContent.createParser(
                        NamedXContentRegistry.EMPTY,
                        DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
                        new ByteArrayInputStream(content))) {
            // map reads the root object into a map of its top-level fields, with nested objects as
            // maps and arrays as lists.
            return parser.map();
        } catch (Exception e) {
            throw new SetupConfigException(
                    "policy file [" + file + "] cannot be read as JSON: " + describe(e), e);
        }
    }

    /**
     * Checks the structure of a replacement policy: only the policy object, only the fields of the
     * mapping in {@link #ISM_CONFIG_TEMPLATE}, the id of the default policy, and last_updated_time
     * values that are not in the future.
     */
    private static void validatePolicy(
            Path file, String policy, Map<String, Object> content, long now) {
        // A missing field and a value that is not an object are rejected alike.
        Object definition = content.get(POLICY_FIELD);
        if (!(definition instanceof Map)) {
            throw new SetupConfigException(
                    "policy file [" + file + "] has no [" + POLICY_FIELD + "] object");
        }
        // Every root field other than policy is reported, sorted by name.
        Set<String> unknown = new TreeSet<>(content.keySet());
        unknown.remove(POLICY_FIELD);
        if (!unknown.isEmpty()) {
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "] has unknown field(s) "
                            + unknown
                            + ": the file holds only the ["
                            + POLICY_FIELD
                            + "] object");
        }

        // The cast holds, since definition is a Map built by the parser, whose keys are field
        // names.
        @SuppressWarnings("unchecked")
        Map<String, Object> policyObject = (Map<String, Object>) definition;
        // Read from the bundled mapping on each call.
        Set<String> known = policyFields();
        unknown = new TreeSet<>(policyObject.keySet());
        unknown.removeAll(known);
        if (!unknown.isEmpty()) {
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "] has unknown field(s) "
                            + unknown
                            + " in ["
                            + POLICY_FIELD
                            + "], which can only hold "
                            + new TreeSet<>(known));
        }

        // A missing id or one that is not a string never equals the policy id, so both are
        // rejected.
        Object policyId = policyObject.get(POLICY_ID_FIELD);
        if (!policy.equals(policyId)) {
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "] must keep the id of the default policy: ["
                            + POLICY_FIELD
                            + "."
                            + POLICY_ID_FIELD
                            + "] is ["
                            + policyId
                            + "], expected ["
                            + policy
                            + "]");
        }
        // Example: last_updated_time given as a date string is rejected here, since the parser
        // reads it as a String and not as a Number.
        if (!(policyObject.get(LAST_UPDATED_TIME_FIELD) instanceof Number)) {
            throw new SetupConfigException(
                    "policy file [" + file + "] has no [" + POLICY_FIELD + "." + LAST_UPDATED_TIME_FIELD
                            + "] in epoch milliseconds");
        }
        checkNotInTheFuture(
                file,
                POLICY_FIELD + "." + LAST_UPDATED_TIME_FIELD,
                policyObject.get(LAST_UPDATED_TIME_FIELD),
                now);

        // A single object is wrapped into a list of one. A missing field and an empty list are
        // both rejected below.
        Object managedIndices = policyObject.get(ISM_TEMPLATE_FIELD);
        // One ISM template or a list of them.
        @SuppressWarnings("unchecked")
        List<Object> filters =
                managedIndices instanceof List
                        ? (List<Object>) managedIndices
                        : managedIndices == null ? List.of() : List.of(managedIndices);
        if (filters.isEmpty()) {
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "] has no ["
                            + POLICY_FIELD
                            + "."
                            + ISM_TEMPLATE_FIELD
                            + "]: the backing indices that a rollover creates would get no policy,"
                            + " and would never be deleted");
        }
        // An entry that is not an object, or has no last_updated_time, is skipped by this check.
        // The path in the message carries its index, such as
        // policy.ism_template[1].last_updated_time.
        for (int i = 0; i < filters.size(); i++) {
            if (!(filters.get(i) instanceof Map<?, ?> filter)
                    || !filter.containsKey(LAST_UPDATED_TIME_FIELD)) {
                continue;
            }
            checkNotInTheFuture(
                    file,
                    POLICY_FIELD + "." + ISM_TEMPLATE_FIELD + "[" + i + "]." + LAST_UPDATED_TIME_FIELD,
                    filter.get(LAST_UPDATED_TIME_FIELD),
                    now);
        }
    }

    /** Rejects a last_updated_time that has not happened yet. */
    private static void checkNotInTheFuture(Path file, String field, Object value, long now) {
        // Example: a value the JSON parser read as a string fails here.
        if (!(value instanceof Number)) {
            throw new SetupConfigException(
                    "policy file [" + file + "] has no [" + field + "] in epoch milliseconds");
        }
        // longValue truncates a fractional number.
        long time = ((Number) value).longValue();
        // A time equal to now is accepted.
        if (time > now) {
            throw new SetupConfigException(
                    "policy file ["
                            + file
                            + "]: ["
                            + field
                            + "] is ["
                            + time
                            + "] ("
                            + Instant.ofEpochMilli(time)
                            + "), a time in the future. The policy would not apply to the indices"
                            + " created until then. Set it to the time of the edit in milliseconds"
                            + " (date +%s%3N).");
        }
    }

    /** The fields of an ISM policy, read from the mapping in {@link #ISM_CONFIG_TEMPLATE}. */
    private static Set<String> policyFields() {
        // Any failure, including a missing resource or a missing level of the mapping, ends in the
        // catch below. It throws IllegalStateException and not SetupConfigException, since the
        // fault is in the bundled mapping and not in the user's file.
        try (InputStream is =
                        SetupConfig.class
                                .getClassLoader()
                                .getResourceAsStream(ISM_CONFIG_TEMPLATE);
                XContentParser parser =
                        JsonXContent.jsonXContent.createParser(
                                NamedXContentRegistry.EMPTY,
                                DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
                                is)) {
            // Walks down to the properties of the policy object.
            Map<String, Object> mapping = parser.map();
            // Follows template.mappings.properties.policy.properties. A missing level yields null,
            // and the next lookup throws, which ends in the catch.
            for (String field : List.of("template", "mappings", "properties", POLICY_FIELD, "properties")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) mapping.get(field);
                mapping = next;
            }
            // The keys of the properties map are the field names that the policy mapping declares.
            return mapping.keySet();
        } catch (Exception e) {
            throw new IllegalStateException(
                    "The fields of a policy cannot be read from the mapping in ["
                            + ISM_CONFIG_TEMPLATE
                            + "]",
                    e);
        }
    }

    /**
     * @param content a file content.
     * @return the SHA-256 of the content, in hexadecimal.
     */
    private static String sha256(byte[] content) {
        // Hex of the 32-byte digest, used for the file and for each policy file in log.
        return MessageDigests.toHexString(MessageDigests.sha256().digest(content));
    }

    /**
     * Collects the group and name of every bundled template: the targets an override can name.
     *
     * @param templates the classpath of every bundled template.
     * @return every group.name of the bundled templates.
     */
    private static Set<String> overridable(Collection<String> templates) {
        // Sorted and de-duplicated. A path that templateId rejects is left out, so it can never be
        // the target of an override.
        Set<String> ids = new TreeSet<>();
        for (String template : templates) {
            String id = templateId(template);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * @param template the classpath of a template, under templates/.
     * @return the group and the name of a bundled template, joined by a dot, or null.
     */
    private static String templateId(String template) {
        // Example: templates/g/n gives g.n. templates/ism-config.json has one part, so it gives
        // null.
        if (template == null || !template.startsWith(TEMPLATES_PATH)) {
            return null;
        }
        // split drops trailing empty strings, so templates/g/ gives [g] and then null.
        // templates/g/n/x gives three parts and null.
        String[] parts = template.substring(TEMPLATES_PATH.length()).split("/");
        return parts.length == 2 ? parts[0] + "." + parts[1] : null;
    }

    /**
     * @param error an exception.
     * @return the messages of the error and of its causes, joined and de-duplicated.
     */
    private static String describe(Throwable error) {
        StringBuilder message = new StringBuilder();
        // The identity set stops the walk on a cycle of causes.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            // A message already contained in the text is skipped. For an exception "bad" caused by
            // another "bad", the result is bad and not bad: bad.
            if (t.getMessage() != null && message.indexOf(t.getMessage()) < 0) {
                if (!message.isEmpty()) {
                    message.append(": ");
                }
                message.append(t.getMessage());
            }
        }
        // With no message anywhere in the chain, the class name from toString is used instead.
        return message.length() > 0 ? message.toString() : error.toString();
    }
}
