#!/bin/sh
# Creates the databases gaz99 and gazbucket afresh on the PostgreSQL at PGHOST (127.0.0.1),
# from the schema files beside this script; gazbucket gets PostGIS and its legacy.sql.
# usage: create-databases.sh [DATA-DIR]   (loads DATA-DIR/gaz99-data.sql and gazbucket-data.sql)
set -e
export PGOPTIONS=--client-min-messages=warning
data=${1:+$(cd "$1" && pwd)}
cd "$(dirname "$0")"
psql="psql -q -v ON_ERROR_STOP=1 -h ${PGHOST:-127.0.0.1} -U ${PGUSER:-postgres}"
legacy=$(ls /usr/share/postgresql/*/contrib/postgis-*/legacy.sql | tail -n 1)
for db in gaz99 gazbucket; do
  $psql -d postgres -c "DROP DATABASE IF EXISTS $db" -c "CREATE DATABASE $db"
done
$psql -d gazbucket -c "CREATE EXTENSION postgis" -f "$legacy" >/dev/null
for db in gaz99 gazbucket; do
  $psql -d $db -f $db.sql
  if [ -n "$data" ]; then $psql -d $db -f "$data/$db-data.sql"; fi
done
