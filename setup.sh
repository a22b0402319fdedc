#!/bin/bash
# Prepares a base directory for TFAMain: ./setup.sh <base dir> [port]
# Copies the plain files of base/ and the stand-ins of stubs/ (bin/tfactl, bin/collectfiles.pl,
# ext/tnt/bin/tnt),
# creates the store, log and status files, and makes the key store (tfa.jks) and trust store
# (public.jks) with keytool.
set -e
if [ -z "$1" ]; then
  echo "usage: $0 <base dir> [port]" >&2
  exit 1
fi
H=$1
PASS=CHANGE_ME
mkdir -p "$H"
cp -r "$(dirname "$0")"/base/. "$H"/
mkdir -p "$H"/database/BERKELEY_JE_DB "$H"/log "$H"/internal
echo started > "$H"/internal/runstatus.txt
# stand-ins for the programs some jobs run (stubs/tfactl, stubs/collectfiles.pl, stubs/tnt)
mkdir -p "$H"/bin "$H"/ext/tnt/bin "$H"/ext/tnt/conf
cp "$(dirname "$0")"/stubs/tfactl "$H"/bin/tfactl
cp "$(dirname "$0")"/stubs/collectfiles.pl "$H"/bin/collectfiles.pl
cp "$(dirname "$0")"/stubs/tnt "$H"/ext/tnt/bin/tnt
chmod +x "$H"/bin/tfactl "$H"/ext/tnt/bin/tnt
if [ -n "$2" ]; then
  echo "$2" > "$H"/internal/usableports.txt
fi
if [ ! -f "$H"/tfa.jks ]; then
  keytool -genkeypair -alias tfa -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$(hostname)" \
    -storetype JKS -keystore "$H"/tfa.jks -storepass $PASS -keypass $PASS -noprompt
  keytool -exportcert -alias tfa -keystore "$H"/tfa.jks -storepass $PASS -file "$H"/tfa.cer
  keytool -importcert -alias tfa -file "$H"/tfa.cer -storetype JKS -keystore "$H"/public.jks \
    -storepass $PASS -noprompt
  rm -f "$H"/tfa.cer
fi
echo "base directory ready: $H"
