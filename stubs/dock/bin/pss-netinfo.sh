#!/bin/sh
# Stand-in for the dock's network information script: records the call in the stand-in root's
# commands.log and prints this machine's addresses (read only).
echo "pss-netinfo.sh" >> "$(dirname "$0")/../commands.log"
hostname
ip -brief address 2>/dev/null || cat /proc/net/dev
