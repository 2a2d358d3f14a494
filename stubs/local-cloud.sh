#!/usr/bin/env bash
# Makes this machine the local cloud of the stand-ins (can be run again): nginx and memcached on
# 127.0.0.1, Apache on 127.0.0.2-127.0.0.9 with server-status, sshd that takes the key that
# configuration.ini's private_key names, and the statistics agent. Run as root from anywhere.
set -e
cd "$(dirname "$0")/.."

apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends nginx-light memcached apache2 openssh-server gnuplot-nox iputils-ping

# Apache servers, one address each; the folders ConfigureCloud uploads into
printf 'Listen 127.0.0.%s:80\n' 2 3 4 5 6 7 8 9 > /etc/apache2/ports.conf
mkdir -p /var/www/mediawiki /etc/php/8.2/apache2
service apache2 restart

# nginx without a site until --configure uploads the project's
rm -f /etc/nginx/sites-enabled/default
service nginx restart

service memcached restart

# ssh as root with a key made for the controller
key=$(awk '$1 == "private_key" { print $2 }' configuration.ini)
[ -f "$key" ] || ssh-keygen -q -t ed25519 -N '' -f "$key"
mkdir -p /root/.ssh
grep -qF "$(cat "$key.pub")" /root/.ssh/authorized_keys 2>/dev/null || cat "$key.pub" >> /root/.ssh/authorized_keys
service ssh restart

# statistics agent in the background
pkill -f stubs/agent/statistics-agent.py || true
nohup python3 stubs/agent/statistics-agent.py > /tmp/statistics-agent.log 2>&1 &
echo "Local cloud is up"
