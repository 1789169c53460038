// Stand-in for the toolkit's KafkaOffsetTool, which no registry here serves: only the members StreamingApp
// calls, asking the broker through Spark's KafkaCluster and keeping group offsets in ZooKeeper.
package sunyu.toolkit.kafka.offset;

import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.utils.ZKGroupTopicDirs;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.apache.spark.streaming.kafka.KafkaCluster;

import scala.Predef;
import scala.collection.JavaConverters;
import scala.collection.immutable.Set;
import scala.collection.mutable.ArrayBuffer;
import scala.util.Either;

public class KafkaOffsetTool {

    private final KafkaCluster kafkaCluster;
    private final ZkClient zkClient;
    private final Set<String> topics;
    private final String group;

    public KafkaOffsetTool(String zookeeper, String kafka, String topic, String group) {
        kafkaCluster = new KafkaCluster(new scala.collection.immutable.Map.Map1<>("metadata.broker.list", kafka));
        zkClient = new ZkClient(zookeeper, 10000, 10000, ZKStringSerializer$.MODULE$);
        topics = Predef.wrapRefArray(topic.split(",")).toSet();
        this.group = group;
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return leaderOffsets(true);
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return leaderOffsets(false);
    }

    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (TopicAndPartition tp : JavaConverters.setAsJavaSetConverter(partitions()).asJava()) {
            String offset = zkClient.readData(path(tp.topic(), tp.partition()), true);
            if (offset != null) {
                offsets.put(tp, Long.valueOf(offset));
            }
        }
        return offsets;
    }

    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        getEarliestOffset().forEach((tp, earliest) -> {
            Long offset = offsets.get(tp);
            offsets.put(tp, offset == null || offset < earliest ? earliest : Math.min(offset, latest.get(tp)));
        });
    }

    public void writeOffset(String topic, int partition, long offset) {
        ZkUtils.updatePersistentPath(zkClient, path(topic, partition), String.valueOf(offset));
    }

    private String path(String topic, int partition) {
        return new ZKGroupTopicDirs(group, topic).consumerOffsetDir() + "/" + partition;
    }

    private Set<TopicAndPartition> partitions() {
        return get(kafkaCluster.getPartitions(topics));
    }

    private Map<TopicAndPartition, Long> leaderOffsets(boolean latest) {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        JavaConverters.mapAsJavaMapConverter(get(latest
                ? kafkaCluster.getLatestLeaderOffsets(partitions())
                : kafkaCluster.getEarliestLeaderOffsets(partitions())))
                .asJava().forEach((tp, leaderOffset) -> offsets.put(tp, leaderOffset.offset()));
        return offsets;
    }

    private static <T> T get(Either<ArrayBuffer<Throwable>, T> either) {
        if (either.isLeft()) {
            throw new IllegalStateException(either.left().get().toString());
        }
        return either.right().get();
    }
}
