/*
 * Example of the host's part: starts one OpenSearch node on 127.0.0.1 with the setup plugin and
 * the netty4, reindex and painless modules loaded from the classpath. The node's home directory is
 * the first argument, so config/torvatec-indexer-setup/setup.yml can be placed there and the data
 * survives a restart.
 */
package com.torvatec.setup.example;

import com.torvatec.setup.SetupPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.opensearch.Version;
import org.opensearch.common.logging.LogConfigurator;
import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.index.reindex.ReindexModulePlugin;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessModulePlugin;
import org.opensearch.plugins.PluginInfo;
import org.opensearch.transport.Netty4ModulePlugin;

/** A single local node with the setup plugin. */
public final class LocalNode extends Node {

    private LocalNode(Environment environment, List<Class<?>> plugins) {
        super(
                environment,
                plugins.stream()
                        .map(p -> new PluginInfo(p.getName(), "classpath plugin", "NA", Version.CURRENT, "21",
                                p.getName(), List.of(), false))
                        .toList(),
                true);
    }

    /**
     * Starts the node and keeps it running until the process is stopped.
     *
     * @param args the path.home of the node; further arguments are node settings as key=value.
     * @throws Exception the node cannot start.
     */
    public static void main(String[] args) throws Exception {
        Path home = Path.of(args.length > 0 ? args[0] : "node-home").toAbsolutePath();
        Files.createDirectories(home.resolve("config"));
        Settings.Builder settings = Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", "torvatec-example")
                .put("node.name", "node-1")
                .put("network.host", "127.0.0.1")
                .put("discovery.type", "single-node")
                .put("logger.level", "INFO");
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            settings.put(pair[0], pair[1]);
        }
        LogConfigurator.configureWithoutConfig(settings.build());
        Node node = new LocalNode(
                new Environment(settings.build(), home.resolve("config")),
                List.of(SetupPlugin.class, Netty4ModulePlugin.class, ReindexModulePlugin.class,
                        PainlessModulePlugin.class));
        node.start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
