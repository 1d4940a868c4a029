#!/usr/bin/env bash
# Builds the robot jar and runs a battle in Robocode, with the jar and the sample robots in the
# robots/ folder of a Robocode home under target/.
#   ./battle.sh [BATTLE_FILE] [-window]
# Without -window the battle runs with no display and the results table is printed.
set -euo pipefail
cd "$(dirname "$0")"
battle=$(realpath "${1:-battles/duel.battle}")
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
home=target/robocode-home
mkdir -p "$home/robots"
cp target/matcha-1.0.jar "$home/robots/"
cp "$(tr ':' '\n' < target/classpath.txt | grep robocode.samples)" "$home/robots/"
opens="--add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED --add-opens=java.desktop/javax.swing.text=ALL-UNNAMED"
if [ "${2:-}" = "-window" ]; then
	exec java $opens -cp "$(cat target/classpath.txt)" robocode.Robocode -cwd "$home" -battle "$battle"
fi
results=$(realpath target)/results.txt
java $opens -cp "$(cat target/classpath.txt)" robocode.Robocode -cwd "$home" -battle "$battle" -nodisplay -nosound -results "$results"
cat "$results"
