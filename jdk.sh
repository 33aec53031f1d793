# Sourced by .ci/run and the README's commands: points JAVA_HOME at a JDK of version 21 or newer.
for j in "${JAVA_HOME:-}" /usr/lib/jvm/*; do
  [ -x "$j/bin/javac" ] || continue
  v=$("$j/bin/javac" -version 2>&1 | sed -E 's/^javac ([0-9]+).*/\1/')
  if [ "${v:-0}" -ge 21 ] 2>/dev/null; then export JAVA_HOME="$j"; break; fi
done
