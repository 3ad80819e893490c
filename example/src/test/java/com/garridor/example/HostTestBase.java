package com.garridor.example;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import standin.aliyun.AliyunStandIn;

/**
 * The example host against the real service: the service's jar is started as its own process
 * (unless one already listens), with the Aliyun stand-in; the service's records are read from its
 * database.
 */
@SpringBootTest
abstract class HostTestBase {

    static {
        try {
            AliyunStandIn.start(18080);
        } catch (IOException e) {
            // already listening: the README's stand-in
        }
        if (!listening(20880)) {
            startService();
        }
    }

    @Autowired
    private DefaultMQPushConsumer consumer;

    protected final JdbcTemplate serviceDb = new JdbcTemplate(new DriverManagerDataSource(
            "jdbc:mysql://127.0.0.1:3306/garridor_infra?serverTimezone=UTC", "garridor", "garridor"));

    /**
     * A consumer in an application of its own reports after the producer's report. Here the broker
     * is in the same JVM and can deliver first, so each consumption starts 300 ms late: the first
     * hook, ahead of the library's.
     */
    @BeforeEach
    @SuppressWarnings("unchecked")
    void consumeAfterTheProducersReport() throws ReflectiveOperationException {
        Field field = consumer.getDefaultMQPushConsumerImpl().getClass().getDeclaredField("consumeMessageHookList");
        field.setAccessible(true);
        List<ConsumeMessageHook> hooks = (List<ConsumeMessageHook>) field.get(consumer.getDefaultMQPushConsumerImpl());
        if (hooks.get(0) instanceof LateConsumer) {
            return;
        }
        hooks.add(0, new LateConsumer());
    }

    private static class LateConsumer implements ConsumeMessageHook {
        @Override
        public String hookName() {
            return "LateConsumer";
        }

        @Override
        public void consumeMessageBefore(ConsumeMessageContext context) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void consumeMessageAfter(ConsumeMessageContext context) {
        }
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void startService() {
        try {
            Process service = new ProcessBuilder("java", "-jar", "../infra-service/target/infra-service-1.0.0.jar")
                    .redirectErrorStream(true).redirectOutput(new File("target/service.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
            for (int i = 0; i < 240 && !listening(20880); i++) {
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the service did not start", e);
        }
    }

    /**
     * Polls until done, for up to 30 seconds: the hooks report asynchronously.
     */
    protected static <T> T await(Supplier<T> supplier, Predicate<T> done) throws InterruptedException {
        T value = supplier.get();
        for (int i = 0; i < 60 && !done.test(value); i++) {
            Thread.sleep(500);
            value = supplier.get();
        }
        return value;
    }

    protected List<Map<String, Object>> records(String messageId) {
        return serviceDb.queryForList("select kind, status, retry_num from message_queue_record where message_id = ? order by kind desc", messageId);
    }
}
