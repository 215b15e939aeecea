#!/usr/bin/env bash
# Stand-in for the mobile hotspot that the app talks to. It makes a network namespace of its own that
# holds only loopback, where the phone's Wi-Fi gateway is 127.0.0.1, and starts the gateway's servers
# in it: a static HTTP server for /model.json (port 80), Debian's Samba with the USB_Storage share
# (port 445, for the "admin" login only) and a UPnP MediaRenderer (hotspot/TestRenderer.java, on jupnp). Nothing leaves the namespace.
#
#   stubs/hotspot.sh up | down        bring the hotspot up or stop it
#   stubs/hotspot.sh CMD [ARGS...]    bring it up, run CMD (e.g. mvn -B test), stop it, exit with CMD's status
#
# The test JVM joins the namespace through hotspot/bin/java (surefire's jvm). Exported for it:
# HOTSPOT_DIR (www/ is served over HTTP, share/ is USB_Storage, renderer-away makes the renderer
# leave while it exists) and HOTSPOT_PASSWORD (the Samba "admin" account's password).
set -euo pipefail
NS=mhs-hotspot
STUBS=$(cd "$(dirname "$0")" && pwd)
export HOTSPOT_DIR=${HOTSPOT_DIR:-${TMPDIR:-/tmp}/mhs-hotspot}
export HOTSPOT_PASSWORD=${HOTSPOT_PASSWORD:-hotspot-admin}
D=$HOTSPOT_DIR
in_ns() { ip netns exec "$NS" "$@"; }

wait_for() { # $1 = what, then a test command: up to 60 s
  local what=$1; shift
  for _ in $(seq 600); do if "$@"; then return 0; fi; sleep 0.1; done
  echo "hotspot: $what did not start; see $D/log" >&2; return 1
}

up() {
  down 2>/dev/null || true
  rm -rf "$D"; mkdir -p "$D"/{www,share,private,lock,state,cache,pid,ncalrpc,log}
  ip netns add "$NS"
  in_ns ip link set lo up
  if [ "$(in_ns ls /sys/class/net)" != "lo" ]; then echo "hotspot: namespace holds more than lo" >&2; exit 1; fi

  echo '{}' > "$D/www/model.json"
  in_ns python3 -m http.server 80 --bind 127.0.0.1 --directory "$D/www" > "$D/log/http.log" 2>&1 &

  echo "root = admin" > "$D/users.map"
  cat > "$D/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  server role = standalone server
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = NT1
  map to guest = Bad User
  guest account = nobody
  username map = $D/users.map
  passdb backend = tdbsam:$D/private/passdb.tdb
  private dir = $D/private
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  pid directory = $D/pid
  ncalrpc dir = $D/ncalrpc
  binddns dir = $D/private
  usershare path =
  log file = $D/log/log.smbd
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
[USB_Storage]
  path = $D/share
  read only = no
  guest ok = no
  valid users = root
  force user = root
CONF
  printf '%s\n%s\n' "$HOTSPOT_PASSWORD" "$HOTSPOT_PASSWORD" | smbpasswd -c "$D/smb.conf" -a -s root > /dev/null
  in_ns smbd -D -s "$D/smb.conf" -l "$D/log"
  wait_for smbd test -s "$D/pid/smbd.pid"

  # The renderer runs from source on the project's own jupnp class path (Maven stays outside).
  (cd "$STUBS/.." && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$D/renderer.cp" \
      -DincludeScope=runtime -DincludeGroupIds=org.jupnp,org.eclipse.jetty,org.slf4j,javax.servlet)
  in_ns java -cp "$(cat "$D/renderer.cp")" "$STUBS/hotspot/TestRenderer.java" "$D" > "$D/log/renderer.log" 2>&1 &
  wait_for renderer grep -q '^ready' "$D/log/renderer.log"
  wait_for http in_ns python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1/model.json')"
  echo "hotspot: up in namespace $NS, state in $D"
}

down() {
  if ! ip netns list | grep -qw "$NS"; then return 0; fi
  local pids; pids=$(ip netns pids "$NS" || true)
  if [ -n "$pids" ]; then
    kill -TERM $pids 2>/dev/null || true
    for _ in $(seq 100); do
      if [ -z "$(ip netns pids "$NS")" ]; then break; fi
      sleep 0.1
    done
    pids=$(ip netns pids "$NS" || true)
    if [ -n "$pids" ]; then kill -KILL $pids 2>/dev/null || true; fi
  fi
  ip netns del "$NS"
  echo "hotspot: down"
}

case "${1:-}" in
  up) up ;;
  down) down ;;
  "") sed -n '2,12p' "$0"; exit 2 ;;
  *) trap down EXIT; up; set +e; "$@"; status=$?; exit $status ;;
esac
