/*
 * Runs a Spark Streaming job that reads Kafka messages through a direct stream, starting at
 * offsets picked by a command-line mode. It keeps only messages whose device field appears in a
 * CSV white list, parses each kept message into a WorkInfo or CanInfo JSON string, and publishes
 * the strings over MQTT. Static fields set up properties, the Spring context, the offset tool and
 * the protocol parser when the class loads. After each batch, the driver stores every range's end
 * offset, so the group-offset mode resumes after the last fully sent batch.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvReader;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.pojo.CanInfo;
import uml.tech.bigdata.pojo.WorkInfo;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class StreamingApp {

    public static final String RESULT_CALC_AREA_TOPIC = "RESULT_CALC_AREA";
    /**
     * Static initializers run in textual order, so this must stay above the fields that read it;
     * moved below them, props would still be null when they are built.
     */
    static Props props = new Props("application.properties");
    public static ClassPathXmlApplicationContext applicationContext =
            new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    /**
     * Shared by main, which reads the starting offsets, and by the foreachRDD body, which writes
     * the end offsets after each batch.
     */
    static KafkaOffsetTool kafkaOffsetTool=new KafkaOffsetTool(
            props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topic"),
            props.getStr("kafka.group")
    );
    /**
     * Used inside foreachPartition. As a static field it is not serialized with the lambda; each
     * executor JVM builds its own copy when it loads this class.
     */
    private static ProtocolSdk protocolSdk=new ProtocolSdk(
            props.getStr("config.protocol.url"),
            props.getStr("config.protocol.cron")
    );
    public static void main(String[] args) throws InterruptedException {
        System.out.println("参数："+props);
        SparkConf sparkConf = new SparkConf();
        // Defaults: 10 000 ms batches, used as they stand when no arguments are given.
        long durations = 10000;
        int numPartitions = 1;
        String offsetType="last";
        // With arguments, args holds the batch length in ms, the partition count and the offset
        // mode, in that order; missing ones keep their defaults.
        if (args != null && args.length >= 1) {
            durations = Long.parseLong(args[0]);
            numPartitions = args.length > 1 ? Integer.parseInt(args[1]) : numPartitions;
            offsetType = args.length > 2 ? args[2] : offsetType;
        } else {
            // Only the no-argument run sets an app name and master here; with arguments, SparkConf
            // must get them from elsewhere, such as spark-submit.
            sparkConf.setAppName("SparkStreamingDemo").setMaster("local[1]");
            // Caps intake at 10 records per second per partition; with the default 10 000 ms
            // batch, that is at most 100 records per partition per batch.
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");// 每个分区每秒钟10条
        }
        System.out.println("窗口周期："+durations);
        System.out.println("kafka消费顺序："+offsetType);
        //启动偏移量
        Map<TopicAndPartition, Long> consumerOffsets;
        // "last" skips any backlog and "first" replays from the earliest offsets. Any other value
        // starts from the group's stored offsets, which go through fixToopicAndPartitionOffsets
        // before use.
        if(offsetType.equals("last")){
            consumerOffsets=kafkaOffsetTool.getLatestOffset();
        } else if(offsetType.equals("first")){
            consumerOffsets=kafkaOffsetTool.getEarliestOffset();
        } else{
            consumerOffsets=kafkaOffsetTool.getCurrentGroupOffset();
            kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        }
        //2、设置参数
        JavaStreamingContext jsc = new JavaStreamingContext(
                sparkConf,
                Durations.milliseconds(durations)
        );
        Map<String, String> kafkaParams = new HashMap();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group"));
        System.out.println("kafka参数："+kafkaParams);
        // The white list is read once on the driver and captured by the filter and partition
        // lambdas, so it travels to executors with their closures.
        URL resource = StreamingApp.class.getClassLoader().getResource("yihu.csv");
        Map<String, String> whiteList = getWhiteListFromCSV(resource);
        KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                Tuple2.class,
                kafkaParams,
                consumerOffsets,
                (Function<MessageAndMetadata<String, String>, Tuple2> & Serializable)
                        message ->{
                        // Only the topic and the message value are kept; the topic later decides
                        // which record type is built.
                        return new Tuple2(
                                message.topic()
                                ,message.message()
                        );
                }
        ).foreachRDD((VoidFunction<JavaRDD<Tuple2>> & Serializable)kafkaRDD -> {
            // StringUtils.split drops empty tokens, so "a$$b$c" yields [a, b, c] and "c" is looked
            // up. A value with fewer than three non-empty fields throws and fails the task.
            kafkaRDD.filter((Function<Tuple2, Boolean> & Serializable)item -> {
                // 白名单过滤
                    return whiteList.containsKey(StringUtils.split(item._2.toString(), "$")[2]);
            }).foreachPartition((VoidFunction<Iterator<Tuple2>> & Serializable)partition -> {
                        // The partition id makes each concurrent MQTT client id distinct, e.g.
                        // bcld-send-0 and bcld-send-1.
                        int partitionId = TaskContext.get().partitionId();
                        List<String> workList = new ArrayList<>();
                        List<String> canList = new ArrayList<>();
                        partition.forEachRemaining(tup -> {
                            String topic = tup._1.toString();
                            // Messages from RESULT_CALC_AREA become WorkInfo; messages from any
                            // other subscribed topic are treated as CAN records.
                            if (StrUtil.equals(RESULT_CALC_AREA_TOPIC, topic)) {
                                WorkInfo workInfo = new WorkInfo();
                                TreeMap<String, String> map = protocolSdk.parseProtocolString(tup._2.toString());
                                workInfo.setDid(map.get("did"));
                                // The vin lookup uses the parsed "did", not the "$" field the
                                // filter checked, so it is null if the two differ.
                                workInfo.setVin(whiteList.get(map.get("did")));
                                workInfo.setStartTime(map.get("4036"));
                                workInfo.setEndTime(map.get("4037"));
                                // The end time minus the start time, in seconds; for example, two
                                // timestamps 15 min 30 s apart give 930.
                                workInfo.setJobTime(String.valueOf((DateUtil.parse(map.get("4037"), "yyyyMMddHHmmss").getTime() - DateUtil.parse(map.get("4036"), "yyyyMMddHHmmss").getTime()) / 1000));
                                workInfo.setWidth(map.get("4027"));
                                workInfo.setType(map.get("4025"));
                                workList.add(JSONUtil.toJsonStr(workInfo));
                            } else {
                                CanInfo canInfo = new CanInfo();
                                TreeMap<String, String> map = protocolSdk.parseProtocolString(tup._2.toString());
                                canInfo.setDid(map.get("did"));
                                canInfo.setDataType(map.get("params3"));
                                canInfo.setLon(map.get("2602"));
                                canInfo.setLat(map.get("2603"));
                                canInfo.setStatus(map.get("2601"));
                                canInfo.setDirection(map.get("3012"));
                                canInfo.setGpsTime(map.get("3014"));
                                canInfo.setSpeed(map.get("2204"));
                                canList.add(JSONUtil.toJsonStr(canInfo));
                            }
                        });
                        // Both sends run even for empty lists, each opening its own connection. If
                        // the work send throws, the CAN send is skipped and the task fails.
                        sendToMqtt(props.getStr("mqtt.work.topic"),props,partitionId, workList);
                        sendToMqtt(props.getStr("mqtt.can.topic"),props,partitionId, canList);
                    }
            );
            // The cast works only on the RDD handed in by the direct stream, not on the filtered
            // one. It runs after foreachPartition has finished, so offsets move forward only once
            // every partition of the batch has been sent; if a send fails, the job fails before this
            // point and the app stops, so a resume reads the batch again.
            OffsetRange[] offsetRanges = ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges();
            for (OffsetRange offsetRange : offsetRanges) {
                kafkaOffsetTool.writeOffset(
                        offsetRange.topic(),
                        offsetRange.partition(),
                        offsetRange.untilOffset()
                );
            }
        });
        // start launches batch processing; awaitTermination blocks main until the context stops,
        // and finally closes it either way.
        jsc.start();
        try {
            jsc.awaitTermination();
        } finally {
            jsc.close();
        }
    }

    /**
     * Maps column 1 (the device field matched against messages) to column 0 (stored as vin). On
     * duplicate keys the later row wins. A file with no rows makes subList(1, 0) throw, which
     * stops startup.
     */
    private static Map<String,String> getWhiteListFromCSV(URL resource) {
        Map<String, String> map = new HashMap<>();
        CsvReader reader = CsvUtil.getReader();
        CsvData data = reader.read(URLUtil.getReader(resource, StandardCharsets.UTF_8));
        // Skips the first (header) row. For example, 5 rows keep rows 1 to 4.
        List<CsvRow> rows = data.getRows().subList(1, data.getRowCount());
        for (CsvRow csvRow : rows) {
            map.put(csvRow.get(1),csvRow.get(0));
        }
        return map;
    }
    /**
     * Opens a fresh client per call and connects with the username and password from props. It
     * publishes each string in list order, then disconnects. The finally block forcibly
     * disconnects a client left connected by a failed publish, and closes the client on every
     * path.
     */
    private static void sendToMqtt(String topic, Props props, int partitionId, List<String> list) throws MqttException {
        String brokerUrl = props.getStr("mqtt.url");
        String clientId = StrUtil.format("bcld-send-{}", partitionId);
        MqttClient mqttClient = new MqttClient(brokerUrl, clientId);
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(props.getStr("mqtt.username"));
            options.setPassword(props.getStr("mqtt.password").toCharArray());
            mqttClient.connect(options);
            for (String messagePayload : list) {
                MqttMessage mqttMessage=new MqttMessage(messagePayload.getBytes());
                // QoS 2 asks the broker for exactly-once delivery, at the cost of a four-step
                // handshake per message.
                mqttMessage.setQos(2);
                mqttClient.publish(topic,mqttMessage);
            }
            mqttClient.disconnect();
        } finally {
            if (mqttClient.isConnected()) {
                mqttClient.disconnectForcibly();
            }
            mqttClient.close();
        }
    }
}
