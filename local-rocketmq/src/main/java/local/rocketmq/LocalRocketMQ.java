package local.rocketmq;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * The real RocketMQ name server and broker (Maven Central's rocketmq-namesrv and rocketmq-broker),
 * started in-process on localhost, with their store in a temporary folder: the name server on
 * 127.0.0.1:9876, the broker on 10911 (and 10909, 10912).
 */
public class LocalRocketMQ {

    public static final String NAMESRV_ADDR = "127.0.0.1:9876";

    private static BrokerController broker;

    public static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        Path home = Files.createTempDirectory("rocketmq");
        System.setProperty("rocketmq.home.dir", home.toString());

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(home.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local");
        brokerConfig.setNamesrvAddr(NAMESRV_ADDR);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home.resolve("store").toString());
        storeConfig.setStorePathCommitLog(home.resolve("store/commitlog").toString());
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(30_000 * 20);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("RocketMQ broker failed to initialize");
        }
        broker.start();
    }

    /**
     * Creates a topic with four queues and tells the name server at once, so that a consumer
     * finds its route as it starts.
     */
    public static void createTopic(String topic) {
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        broker.registerBrokerAll(true, false, true);
    }
}
