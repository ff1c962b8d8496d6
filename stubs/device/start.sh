#!/bin/bash
# Starts (or restarts) the stand-in devices inside the namespace hmi-dev: the two shipped ones, or the property
# files given. They are stand-ins for real devices, not the program. Waits until they are ready.
set -e
cd "$(dirname "$0")"
mkdir -p target
exec 9>target/.lock
flock 9
files=("$@")
[ ${#files[@]} -eq 0 ] && files=(hios.properties platform4.properties)
for i in "${!files[@]}"; do files[$i]=$(realpath "${files[$i]}"); done
if [ ! -f target/.built ] || [ -n "$(find src pom.xml -newer target/.built)" ]; then
    mvn -q package && touch target/.built
fi
if [ -f target/standin.pid ]; then
    kill "$(cat target/standin.pid)" 2>/dev/null || true
    while kill -0 "$(cat target/standin.pid)" 2>/dev/null; do sleep 0.1; done
fi
: > target/standin.log
ip netns exec hmi-dev java -cp "target/classes:target/lib/*" standin.StandInDevice "${files[@]}" >> target/standin.log 2>&1 9>&- &
echo $! > target/standin.pid
for _ in $(seq 1 300); do
    grep -q "stand-in devices ready" target/standin.log && exit 0
    kill -0 "$(cat target/standin.pid)" 2>/dev/null || break
    sleep 0.2
done
cat target/standin.log >&2
exit 1
