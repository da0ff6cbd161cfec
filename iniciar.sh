#!/usr/bin/env bash
# El arranque: compila y corre MainActivity bajo Robolectric, con el sustituto de la plataforma.
# Uso: bash iniciar.sh [padecisionpro://activar?t=TOKEN] < lineas.txt   (ver README.md)
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
exec java @target/arranque.args -Denlace="${1:-}" com.aldanix.decisionpro.Arranque
