/*
 * Drives the example host: it sends one message with a trace id and one without, inserts a Goods
 * through the mapper, then reads it back under the French locale. The tests reuse the send and
 * read helpers. Both helpers make a value current on the calling thread only for the one call, and
 * clear it in finally so it cannot leak into later work on that thread. The final sleep gives the
 * asynchronous consumption time to finish before the context closes.
 */
package com.garridor.example;

import static com.garridor.example.ExampleApplication.TOPIC;
import static com.garridor.example.ExampleApplication.TRACE_ID;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * The host's calls: sends with the host's tracing, and writes and reads of its entity.
 */
@Component
public class ExampleRun {

    private final DefaultMQProducer producer;

    private final GoodsMapper goodsMapper;

    public ExampleRun(DefaultMQProducer producer, GoodsMapper goodsMapper) {
        this.producer = producer;
        this.goodsMapper = goodsMapper;
    }

    /**
     * Sends with the trace id current, and carried in the message; null sends without a trace.
     */
    public SendResult send(String traceId, String tags, String body) throws Exception {
        Message message = new Message(TOPIC, tags, body.getBytes(StandardCharsets.UTF_8));
        if (traceId != null) {
            message.putUserProperty(TRACE_ID, traceId);
            // The trace id goes into the message, where TracingHook reads it back on the consuming
            // side, and is also made current on this thread for the send.
            MDC.put(TRACE_ID, traceId);
        }
        try {
            return producer.send(message);
        } finally {
            // Runs even when a null traceId put nothing, so no trace id stays current after the
            // send returns or throws.
            MDC.remove(TRACE_ID);
        }
    }

    public Goods read(Long id, Locale locale) {
        // The locale is current only while selectById runs; resetLocaleContext afterwards keeps
        // French from applying to later calls on this thread.
        LocaleContextHolder.setLocale(locale);
        try {
            return goodsMapper.selectById(id);
        } finally {
            LocaleContextHolder.resetLocaleContext();
        }
    }

    public void run() throws Exception {
        // A random UUID with its dashes removed gives a 32-character hex trace id.
        String traceId = UUID.randomUUID().toString().replace("-", "");
        SendResult traced = send(traceId, "created", "{\"order\":1}");
        send(null, "created", "{\"order\":2}");
        System.out.println("sent " + traced.getMsgId() + " with trace " + traceId + ", and one message without a trace");

        Goods goods = new Goods();
        goods.setName("Red apple");
        goods.setCode("A1");
        goods.setTitle("Fresh and sweet");
        // The mapper's generated-key option fills goods.getId() here, which the read below looks
        // up.
        goodsMapper.insert(goods);
        System.out.println("inserted goods " + goods.getId() + ": name=" + goods.getName() + ", title=" + goods.getTitle());

        Goods french = read(goods.getId(), Locale.FRENCH);
        System.out.println("read in fr: name=" + french.getName() + ", title=" + french.getTitle());

        // consumption and the hooks' reports are asynchronous
        TimeUnit.SECONDS.sleep(3);
    }
}
