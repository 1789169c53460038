#!/usr/bin/env bash
# Starts on 127.0.0.1 what StreamingApp talks to: ZooKeeper and the Kafka 0.8 broker from the build's jars,
# Mosquitto, and the protocol config service stand-in serving stubs/protocol.json. A service already
# listening is left as it is.
set -e
cd "$(dirname "$0")/.."
data=$(mktemp -d)
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
start() {
  local port=$1; shift
  up $port && return
  nohup "$@" > $data/$port.log 2>&1 &
  for i in $(seq 60); do up $port && return; sleep 1; done
  echo "port $port did not open, see $data/$port.log" >&2; exit 1
}
mvn -B -q dependency:build-classpath -Dmdep.outputFile=$data/cp
run="java -cp $(cat $data/cp)"
printf 'dataDir=%s/zk\nclientPort=2181\nclientPortAddress=127.0.0.1\n' $data > $data/zk.properties
start 2181 $run org.apache.zookeeper.server.ZooKeeperServerMain $data/zk.properties
printf 'broker.id=0\nport=9092\nhost.name=127.0.0.1\nlog.dirs=%s/kafka\nzookeeper.connect=127.0.0.1:2181\n' \
  $data > $data/kafka.properties
if ! up 9092; then
  start 9092 $run kafka.Kafka $data/kafka.properties
  for topic in $(sed -n 's/^kafka.topic=//p' src/main/resources/application.properties | tr , ' '); do
    $run kafka.admin.TopicCommand --zookeeper 127.0.0.1:2181 --create --topic $topic --partitions 2 \
      --replication-factor 1
  done
fi
command -v mosquitto > /dev/null || (apt-get update && apt-get install -y mosquitto mosquitto-clients)
start 1883 mosquitto -p 1883
start 8090 python3 -m http.server 8090 --bind 127.0.0.1 --directory stubs
