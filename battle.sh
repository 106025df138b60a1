#!/usr/bin/env bash
# Builds the robot jar, installs it beside the sample robots in the Robocode home target/robocode,
# runs a battle file there in the real engine with no window and prints Robocode's results table.
# Usage: ./battle.sh [battle file]   (default: battles/duel.battle)
# The home, and with it the robot's data folder and its saved model, is kept from run to run.
set -euo pipefail
battle=$(realpath "${1:-$(dirname "$0")/battles/duel.battle}")
cd "$(dirname "$0")"
home=target/robocode
mvn -q -B package -DskipTests dependency:build-classpath dependency:copy \
    -Dmdep.outputFile=target/engine.classpath -Dmdep.includeScope=test \
    -Dartifact=net.sf.robocode:robocode.samples:1.9.4.7 -DoutputDirectory="$home/robots"
cp target/pineapplebot-1.0.jar "$home/robots/"
cd "$home"
rm -f results.txt
java --add-opens=java.desktop/sun.awt=ALL-UNNAMED --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED \
    -cp "$(cat ../engine.classpath)" robocode.Robocode -battle "$battle" -nodisplay -results results.txt
cat results.txt
