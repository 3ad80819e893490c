#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB, Redis and ZooKeeper on this machine, then creates the
# database, its user and the schema. Run as root: bash scripts/start-servers.sh
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null || [ ! -x /usr/share/zookeeper/bin/zkServer.sh ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server zookeeper
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || service redis-server start
/usr/share/zookeeper/bin/zkServer.sh status >/dev/null 2>&1 || /usr/share/zookeeper/bin/zkServer.sh start
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS garridor_infra DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'garridor'@'localhost' IDENTIFIED BY 'garridor';
CREATE USER IF NOT EXISTS 'garridor'@'127.0.0.1' IDENTIFIED BY 'garridor';
GRANT ALL ON garridor_infra.* TO 'garridor'@'localhost';
GRANT ALL ON garridor_infra.* TO 'garridor'@'127.0.0.1';
SQL
mysql garridor_infra < infra-service/src/main/resources/schema.sql
