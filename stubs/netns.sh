#!/bin/bash
# Sets up the sandbox network (idempotent, as root): namespace hmi-app holds the program (hmi0, 10.77.0.1/24),
# namespace hmi-dev the stand-in devices (hmi1: 10.77.0.2, 10.77.0.3 and fe80::2). Nothing leaves these two.
set -e
for ns in hmi-app hmi-dev; do
    ip netns list | grep -qw "$ns" || ip netns add "$ns"
    ip -n "$ns" link set lo up
done
if ! ip -n hmi-app link show hmi0 >/dev/null 2>&1; then
    ip link add hmi0 netns hmi-app type veth peer name hmi1 netns hmi-dev
fi
ip -n hmi-app addr replace 10.77.0.1/24 brd + dev hmi0
ip -n hmi-dev addr replace 10.77.0.2/24 brd + dev hmi1
ip -n hmi-dev addr replace 10.77.0.3/24 brd + dev hmi1
ip -n hmi-dev addr replace fe80::2/64 dev hmi1 nodad
ip -n hmi-app link set hmi0 up
ip -n hmi-dev link set hmi1 up
