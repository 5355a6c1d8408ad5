#!/bin/sh
# Builds Talk and starts it in MicroEmulator 2.0.4's Swing window (`xvfb-run -a ./run.sh` where there
# is no display), or without a window: `./run.sh --headless`. Other MicroEmulator options may follow.
# RMS stays on disk in ~/.microemulator/suite-null/; JSR-75 file:// is ~/.microemulator/filesystem/.
# The JVM trusts the stand-in server's certificate (stubs/prosody/start.sh), which the Google sign-in's HTTPS shows.
cd "$(dirname "$0")" || exit 1
mvn -q -B package -Dmaven.test.skip=true || exit 1
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStore="${PROSODY_STUB_DIR:-${TMPDIR:-/tmp}/xmpp-stub}/truststore.jks" \
    -cp "$(cat target/classpath.txt)" org.microemu.app.Main \
    --rms file --impl org.microemu.cldc.file.FileSystem \
    --appclasspath target/talk.jar --propertiesjad target/talk.jad "$@" Talk
