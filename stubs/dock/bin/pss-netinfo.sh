#!/bin/sh
# Stand-in for the dock's network information script: records the call and prints this machine's
# addresses (read only).
echo "pss-netinfo.sh" >> "${STANDIN_ROOT:-dock-root}/commands.log"
hostname
ip -brief address 2>/dev/null || cat /proc/net/dev
