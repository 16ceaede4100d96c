#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages where it is missing, starts it on loopback and
# creates the tributos role and database (user, password and database: tributos). With --fresh
# the database is made anew, so that the tables come from the current mappings, and the program's
# search indexes of the old one (INDEX_DIR) are removed. The test run keeps
# several application contexts, each with its connection pool, hence max_connections.
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
PGDATA=${PGDATA:-/var/lib/postgresql/tributos-data}
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA"
  su postgres -c "$PGBIN/initdb -D $PGDATA -A trust -U postgres" >/dev/null
fi
mkdir -p /var/run/postgresql && chown postgres:postgres /var/run/postgresql
if ! su postgres -c "$PGBIN/pg_ctl -D $PGDATA status" >/dev/null 2>&1; then
  su postgres -c "$PGBIN/pg_ctl -D $PGDATA -l $PGDATA/server.log -w -o '-c listen_addresses=127.0.0.1 -p 5432 -c max_connections=300' start" >/dev/null
fi
psql="psql -h 127.0.0.1 -U postgres -tAc"
[ "$($psql "select 1 from pg_roles where rolname='tributos'")" = 1 ] || $psql "create role tributos login password 'tributos'"
[ "${1:-}" != --fresh ] || { $psql "drop database if exists tributos"; rm -rf "${INDEX_DIR:-/tmp/tributos-indices}"; }
[ "$($psql "select 1 from pg_database where datname='tributos'")" = 1 ] || $psql "create database tributos owner tributos"
echo "PostgreSQL up on 127.0.0.1:5432 (database tributos)"
