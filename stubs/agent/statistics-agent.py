#!/usr/bin/env python3
# Stand-in for the statistics agent every cloud server runs on port 5555: answers any request
# with the lines GatherStatisticsThread parses, computed from /proc and Apache's server-status
# at the address it was asked on, then closes. Listens on each address of the local cloud.
import os, socketserver, threading, time, urllib.request

ADDRESSES = ["127.0.0.%d" % n for n in range(1, 10)]


def cpu_times():
    with open("/proc/stat") as f:
        return [int(x) for x in f.readline().split()[1:9]]


def cpu_line():
    first = cpu_times()
    time.sleep(0.5)
    user, nice, system, idle, iowait, irq, softirq, steal = [b - a for a, b in zip(first, cpu_times())]
    total = max(user + nice + system + idle + iowait + irq + softirq + steal, 1)
    values = [idle, iowait, nice, steal, system + irq + softirq, user]
    return "CPU: " + " ".join("%.2f" % (100.0 * v / total) for v in values)


def memory_line():
    with open("/proc/meminfo") as f:
        info = {line.split(":")[0]: int(line.split()[1]) for line in f}
    total, free = info["MemTotal"], info["MemFree"]
    free_all = free + info["Buffers"] + info["Cached"]
    return "MEM: %d %d %d %d %d %d %d" % (free_all, total - free_all, info["Buffers"], info["Cached"],
                                          info["Committed_AS"], free, total - free)


def disk_lines():
    with open("/proc/diskstats") as f:
        disks = [line.split() for line in f]
    return ["HD: %s %s %s" % (d[2], d[5], d[9]) for d in disks if not d[2].startswith(("loop", "ram"))]


def network_line():
    received = sent = 0
    with open("/proc/net/dev") as f:
        for line in f.readlines()[2:]:
            columns = line.split(":")[1].split()
            received, sent = received + int(columns[0]), sent + int(columns[8])
    return "NET: %d %d" % (received, sent)


def process_lines():
    names = []
    for pid in filter(str.isdigit, os.listdir("/proc")):
        try:
            with open("/proc/%s/comm" % pid) as f:
                names.append(f.read().strip())
        except OSError:
            pass
    return ["PS: %d" % (len(names) + 1), "APACHE: %d" % (names.count("apache2") + 1)]


def apache_line(address):
    status = {}
    try:
        with urllib.request.urlopen("http://%s/server-status?auto" % address, timeout=2) as page:
            status = dict(line.split(": ", 1) for line in page.read().decode().splitlines() if ": " in line)
    except (OSError, ValueError):
        pass
    return "SERVER: %s %s %s %s" % tuple(status.get(k, "0").strip() for k in
                                         ("ReqPerSec", "BusyWorkers", "IdleWorkers", "Total Accesses"))


class Agent(socketserver.StreamRequestHandler):
    def handle(self):
        self.request.settimeout(2)
        try:
            while self.rfile.readline().strip():
                pass
        except OSError:
            pass
        with open("/proc/loadavg") as f:
            load = "LOAD: " + " ".join(f.read().split()[:3])
        lines = [cpu_line(), memory_line()] + disk_lines() + [network_line(), load] + process_lines()
        lines += [apache_line(self.request.getsockname()[0]), "LAST: %d" % (time.time() * 1000)]
        self.wfile.write(("\n".join(lines) + "\n").encode())


if __name__ == "__main__":
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    servers = [socketserver.ThreadingTCPServer((address, 5555), Agent) for address in ADDRESSES]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()
