#!/usr/bin/env bash
# LAN search (PalalsMananger.search) between two network namespaces that this script makes and
# removes; it needs root. palals-gw holds the gateway stand-in, palals-phone runs PalalsSearchTest
# (the phone's part, under Robolectric). The broadcast stays on their veth pair: nothing leaves
# the machine. It searches once with the gateway answering, once with none.
set -euo pipefail
cd "$(dirname "$0")/.."
DID=PALALS-000002-LAN
PASSWORD=lan-secret
GW=palals-gw
PHONE=palals-phone
PHONE_IP=10.231.7.2
gateway_pid=

cleanup() {
	if [ -n "$gateway_pid" ]; then kill "$gateway_pid" 2>/dev/null || true; wait "$gateway_pid" 2>/dev/null || true; fi
	gateway_pid=
	ip netns del $GW 2>/dev/null || true
	ip netns del $PHONE 2>/dev/null || true
}
trap cleanup EXIT

mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
CP=target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/test.classpath)

cleanup
ip netns add $GW
ip netns add $PHONE
ip link add veth-gw netns $GW type veth peer name veth-phone netns $PHONE
ip -n $GW addr add 10.231.7.1/24 dev veth-gw
ip -n $PHONE addr add $PHONE_IP/24 dev veth-phone
for ns in $GW $PHONE; do ip -n $ns link set lo up; done
ip -n $GW link set veth-gw up
ip -n $PHONE link set veth-phone up
ip -n $PHONE route add default dev veth-phone # where 255.255.255.255 goes

search() { # $1: the result expected
	ip netns exec $PHONE java -Drobolectric.usePreinstrumentedJars=false -Dsearch.phone.ip=$PHONE_IP \
		-Dsearch.expect="$1" -cp "$CP" org.junit.runner.JUnitCore com.fenbevel.palals.PalalsSearchTest
}

ip netns exec $GW java -cp "$CP" com.fenbevel.stubs.PalalsGateway $DID $PASSWORD </dev/null &
gateway_pid=$!
for _ in $(seq 150); do
	ip netns exec $GW ss -lun | grep -q ':12000 ' && break
	sleep 0.2
done
search "[{\"DID\":\"$DID\",\"Password\":\"$PASSWORD\"}]"

kill "$gateway_pid"
wait "$gateway_pid" 2>/dev/null || true
gateway_pid=
search "[]"
