#!/usr/bin/env bash
# Builds the function jar and runs a Hive script (default: example/example.sql) in Hive 0.13.1's CLI
# in local mode, with an embedded Derby metastore and all work files under 002_hive/target/hive.
set -e
here=$(cd "$(dirname "$0")" && pwd)
script=$(realpath "${1:-$here/example/example.sql}")
mvn -q -f "$here/../pom.xml" -pl 002_hive -am -Phive package dependency:build-classpath -DskipTests \
    -Dmdep.outputFile=target/hive.classpath
work=$here/target/hive
rm -rf "$work" && mkdir -p "$work/conf" "$work/tmp"

# hive-site.xml is read by Hive and, for hbase.rootdir, by the dimension functions' HBase client.
{
  echo '<configuration>'
  while read -r name value; do
    echo "<property><name>$name</name><value>$value</value></property>"
  done <<CONF
javax.jdo.option.ConnectionURL jdbc:derby:;databaseName=$work/metastore_db;create=true
hive.metastore.warehouse.dir $work/warehouse
hive.exec.scratchdir $work/scratch
hive.exec.local.scratchdir $work/local-scratch
hive.querylog.location $work/querylog
hive.downloaded.resources.dir $work/resources
hadoop.tmp.dir $work/hadoop
hadoop.bin.path $here/../stubs/hadoop/hadoop
hive.fetch.task.conversion more
hbase.rootdir $here/example/hbase
CONF
  echo '</configuration>'
} > "$work/conf/hive-site.xml"

export HIVE_CLASSPATH="$work/conf:$(cat "$here/target/hive.classpath")"
export HIVE_JAVA_OPTS="-Xshare:off -Djava.io.tmpdir=$work/tmp -Dderby.stream.error.file=$work/derby.log
  --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED
  --add-opens java.base/java.util.regex=ALL-UNNAMED"

exec java $HIVE_JAVA_OPTS -Djava.system.class.loader=groovy.lang.GroovyClassLoader -cp "$HIVE_CLASSPATH" \
    org.apache.hadoop.hive.cli.CliDriver --hiveconf java.version=1.8.0 \
    --hivevar jar="$here/target/edw-hive-1.0-SNAPSHOT.jar" --hivevar example="$here/example" -f "$script"
