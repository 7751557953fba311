#!/usr/bin/env bash
# The server's host on this machine: Payara Server 5 (Java EE 8, full profile) and GreenMail (SMTP), both from Maven Central.
#   payara.sh start          fetch and set them up on first use, start GreenMail (SMTP localhost:3025, POP3 localhost:3110)
#                            and the Payara domain (HTTP localhost:8080, admin localhost:4848)
#   payara.sh deploy [WAR]   deploy the WAR (default target/desktopfx.war) at /desktopfx
#   payara.sh stop           stop both
# HOST_DIR (default ~/desktopfx-host) holds payara5/, greenmail.jar and greenmail.pid.
set -euo pipefail
POM=$(dirname "$0")/pom.xml
HOST_DIR=${HOST_DIR:-$HOME/desktopfx-host}
ASADMIN=$HOST_DIR/payara5/bin/asadmin
DOMAIN_XML=$HOST_DIR/payara5/glassfish/domains/domain1/config/domain.xml

install() {
    mkdir -p "$HOST_DIR"
    if [ ! -x "$ASADMIN" ]; then
        mvn -B -q -f "$POM" dependency:unpack -Dmdep.overWriteReleases=true -Dartifact=fish.payara.distributions:payara:5.2022.5:zip -DoutputDirectory="$HOST_DIR"
        chmod +x "$HOST_DIR"/payara5/bin/* "$HOST_DIR"/payara5/glassfish/bin/*
        # Phone-home off before the first start: the domain contacts nothing outside this machine
        sed -i -e '0,/<config name="server-config">/s//&\n            <phone-home-runtime-configuration enabled="false"\/>/' \
               -e '0,/<jvm-options>-Xmx512m<\/jvm-options>/s//&\n                <jvm-options>-Dhazelcast.phone.home.enabled=false<\/jvm-options>/' "$DOMAIN_XML"
    fi
    if [ ! -e "$HOST_DIR/greenmail.jar" ]; then
        mvn -B -q -f "$POM" dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.0.1 -DoutputDirectory="$HOST_DIR" \
            -Dmdep.stripVersion=true
        mv "$HOST_DIR/greenmail-standalone.jar" "$HOST_DIR/greenmail.jar"
    fi
}

case "${1:-}" in
start)
    install
    if [ ! -e "$HOST_DIR/greenmail.pid" ] || ! kill -0 "$(cat "$HOST_DIR/greenmail.pid")" 2>/dev/null; then
        nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 \
            -Dgreenmail.pop3.hostname=127.0.0.1 -Dgreenmail.pop3.port=3110 -Dgreenmail.auth.disabled \
            -jar "$HOST_DIR/greenmail.jar" > "$HOST_DIR/greenmail.log" 2>&1 &
        echo $! > "$HOST_DIR/greenmail.pid"
    fi
    "$ASADMIN" start-domain domain1
    ;;
deploy)
    "$ASADMIN" deploy --force=true --contextroot desktopfx --name desktopfx "${2:-$(dirname "$POM")/target/desktopfx.war}"
    ;;
stop)
    "$ASADMIN" stop-domain domain1 || true
    if [ -e "$HOST_DIR/greenmail.pid" ]; then
        kill "$(cat "$HOST_DIR/greenmail.pid")" 2>/dev/null || true
        rm -f "$HOST_DIR/greenmail.pid"
    fi
    ;;
*)
    echo "usage: $0 start | deploy [WAR] | stop" >&2
    exit 2
    ;;
esac
