/*
 * Supplies an extra setting for each index name the provider is asked about: names matching either
 * wildcard pattern get an auto-expand-replicas range of 0-1, and every other name gets no
 * additional setting.
 */
package com.torvatec.setup.index;

import java.util.List;

import org.opensearch.common.regex.Regex;
import org.opensearch.common.settings.Settings;
import org.opensearch.index.shard.IndexSettingProvider;

/**
 * Gives the internal indices matching {@link #PATTERNS} auto-expanding replicas, so that they
 * allocate on a single node cluster and get a replica once another node joins.
 */
public class InternalIndexReplicas implements IndexSettingProvider {

  /**
   * The number of replicas ranges from zero to one.
   */
  public static final String AUTO_EXPAND_REPLICAS = "0-1";

  /**
   * The internal indices which get the auto-expanding replicas.
   */
  public static final List<String> PATTERNS = List.of(
      ".opendistro-ism-managed-index-history-*",
      ".ds-security-auditlogs-*");

  /**
   * Built once and shared across calls, so each matching index receives the same immutable
   * Settings instance.
   */
  private static final Settings SETTINGS =
      Settings.builder().put("index.auto_expand_replicas", AUTO_EXPAND_REPLICAS)
          .build();

  @Override
  public Settings getAdditionalIndexSettings(final String indexName,
                                             final boolean isDataStreamIndex,
                                             final Settings templateAndRequestSettings) {
    // Only the name decides; isDataStreamIndex and the template settings are ignored. For example,
    // .ds-security-auditlogs-000001 matches the second pattern.
    return Regex.simpleMatch(PATTERNS, indexName) ? SETTINGS : Settings.EMPTY;
  }

}
