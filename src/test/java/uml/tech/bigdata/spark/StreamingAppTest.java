/*
 * Runs StreamingApp end to end against the Kafka and MQTT services. Each test writes records to
 * Kafka topics and starts StreamingApp.main on a background thread. It then checks what arrives on
 * every MQTT topic, recorded as "topic payload" strings. JUnit builds a fresh instance per test,
 * so received starts empty each time, while the static RUN marker and the consumer group offsets
 * carry across the tests.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.spark.streaming.StreamingContext;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Needs the services of stubs/services.sh. Runs in name order: resume carries on from the offsets that
// relay saved.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreamingAppTest {

    /**
     * Embedded in every sent value, so mine() ignores messages left from earlier runs.
     */
    static final String RUN = String.valueOf(System.currentTimeMillis());
    /**
     * The MQTT callback thread adds to this list while the test thread reads it.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    MqttClient subscriber;
    Future<?> app;

    static {
        // Spark reads spark.* system properties into its configuration, so these must be set
        // before main builds its context.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "StreamingAppTest");
    }

    @Before
    public void subscribe() throws Exception {
        // Subscribes before any record is sent or the app starts, so no publish is missed.
        subscriber = new MqttClient(StreamingApp.props.getStr("mqtt.url"), MqttClient.generateClientId(),
                new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe("#", (topic, message) -> received.add(topic + " " + message));
    }

    @After
    public void stop() throws Exception {
        // In d the app has already failed, so it is only stopped when still running. Stopping the
        // active context with its SparkContext lets main return, and get() then surfaces any
        // failure from main.
        if (!app.isDone()) {
            StreamingContext.getActive().get().stop(true, false);
            app.get();
        }
        subscriber.disconnect();
    }

    @Test
    public void a_relaysWhitelistedRecordsAndSavesOffsets() throws Exception {
        start();
        // This record carries RUN yet is expected to produce nothing. If DEV404 were relayed, the
        // exact two-message list below would fail.
        send("CAN", "#$1$DEV404$CAN$2601:1,2204:" + RUN);
        send("RESULT_CALC_AREA", "#$1$DEV003$RESULT_CALC_AREA$4036:20261218080000,4037:20261218083000,4027:"
                + RUN + ",4025:1");
        send("CAN", "#$1$DEV003$CAN$2601:1,2602:116.397,2603:39.916,3012:90,3014:20261218080000,2204:" + RUN);
        // Waits for at least two messages, but the assertion below demands exactly these two. They
        // are sorted because the can and work messages may arrive in either order.
        await(() -> mine(RUN).size() >= 2);
        assertEquals("[can {\"did\":\"DEV003\",\"dataType\":\"CAN\",\"lon\":\"116.397\",\"lat\":\"39.916\","
                + "\"status\":\"1\",\"direction\":\"90\",\"gpsTime\":\"20261218080000\",\"speed\":\"" + RUN + "\"}, "
                + "work {\"did\":\"DEV003\",\"vin\":\"LVIN0000000000003\",\"startTime\":\"20261218080000\","
                + "\"endTime\":\"20261218083000\",\"jobTime\":\"1800\",\"width\":\"" + RUN + "\",\"type\":\"1\"}]",
                mine(RUN).stream().sorted().collect(Collectors.toList()).toString());
        // Waits until every sent record's offset is saved for the group, which b depends on.
        await(() -> StreamingApp.kafkaOffsetTool.getCurrentGroupOffset()
                .equals(StreamingApp.kafkaOffsetTool.getLatestOffset()));
    }

    @Test
    public void b_resumesFromSavedOffsets() throws Exception {
        // Sent before the app starts, so it is read only if the app resumes from the offsets a
        // saved. Since mine(RUN) also matches "resume" + RUN, the equality below means none of a's
        // records came again.
        send("CAN", "#$1$DEV003$CAN$2204:resume" + RUN);
        start("2000", "1", "group");
        await(() -> mine("resume" + RUN).size() == 1);
        assertEquals(mine("resume" + RUN), mine(RUN));
    }

    @Test
    public void c_startsFromTheBeginning() throws Exception {
        send("CAN", "#$1$DEV003$CAN$2204:first" + RUN);
        start("2000", "1", "first");
        await(() -> mine("first" + RUN).size() == 1);
    }

    @Test
    public void d_keepsOffsetsWhenMqttIsDown() throws Exception {
        send("CAN", "#$1$DEV003$CAN$2204:down" + RUN);
        // put returns the old URL, which is restored in finally. Port 1 on the loopback address is
        // expected to refuse the connection.
        Object url = StreamingApp.props.put("mqtt.url", "tcp://127.0.0.1:1");
        try {
            start("2000", "1", "group");
            // main must fail within 60 seconds; a timeout would throw TimeoutException instead and
            // fail the test.
            assertThrows(ExecutionException.class, () -> app.get(60, TimeUnit.SECONDS));
        } finally {
            StreamingApp.props.put("mqtt.url", url);
        }
        // The "down" record was never relayed, so the saved group offset must stay behind the
        // latest.
        assertNotEquals(StreamingApp.kafkaOffsetTool.getLatestOffset(),
                StreamingApp.kafkaOffsetTool.getCurrentGroupOffset());
    }

    private void start(String... args) throws Exception {
        // main blocks until its context stops, so it runs on the executor thread.
        app = executor.submit(() -> {
            StreamingApp.main(args);
            return null;
        });
        await(() -> StreamingContext.getActive().isDefined());
    }

    private List<String> mine(String mark) {
        return received.stream().filter(m -> m.contains(mark)).collect(Collectors.toList());
    }

    /**
     * Opens a new producer per record, and get() blocks until the broker acknowledges it. The
     * record is therefore in Kafka before the app starts in b, c and d.
     */
    private static void send(String topic, String record) throws Exception {
        Properties config = new Properties();
        config.put("bootstrap.servers", StreamingApp.props.getStr("kafka"));
        config.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        config.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(config)) {
            producer.send(new ProducerRecord<>(topic, record)).get();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times, 100 ms apart (about 60 seconds). The final assert turns a timeout
        // into a test failure.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
