#!/bin/bash
# Prints this host's indicators, one name=value line each. The plug-in fills in the comma list of
# indicators to leave out, and the password that sudo is fed for what needs root.
SKIP=",<skip_indicators>,"
PASSWORD="<password>"

as_root() {
	if [ "$(id -u)" -eq 0 ]; then
		"$@"
	else
		printf '%s\n' "$PASSWORD" | sudo -S -p "" "$@"
	fi
}

os() { . /etc/os-release && echo "$PRETTY_NAME"; }
kernel() { uname -r; }
hostname() { uname -n; }
cpu() { echo "$(nproc) x $(uname -m)"; }
memory() { awk '/^MemTotal:/ {print $2 " kB"}' /proc/meminfo; }
disk() { df -Pk / | awk 'NR == 2 {print $2 " kB"}'; }
uuid() { as_root cat /sys/class/dmi/id/product_uuid; }

for name in os kernel hostname cpu memory disk uuid; do
	case "$SKIP" in
		*",$name,"*) ;;
		*) echo "$name=$($name 2>/dev/null | head -n 1)" ;;
	esac
done
