#!/usr/bin/env bash
# Sets up a sample pair of homes in a temp folder (SampleInstallation), starts their services and runs the
# migrator on them; extra arguments go to the migrator (e.g. -s, or one step -1 ... -7). Build first: mvn -B -ntp verify
set -e
cd "$(dirname "$0")/../.."
dir=$(mktemp -d)
echo "Sample homes: $dir/old -> $dir/new"
java -cp "$(cat stubs/agent/target/classpath):stubs/agent/target/classes" com.ixsadex.stubs.agent.SampleInstallation "$dir" \
  java -cp "$(cat migrator/target/classpath):migrator/target/classes" com.ixsadex.fusion.migrator.Main \
  -f "$dir/old" -t "$dir/new" -p upgrade.properties "$@"
