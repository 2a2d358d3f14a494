# Stand-in for Amazon EC2 on one machine: the instances live in the state file $EC2_STATE,
# one tab-separated line each: id ami key type zone launch_time state private_ip.
# A pending instance turns running after $EC2_BOOT_DELAY seconds (default 5) with the lowest
# free private IP from 127.0.0.4 upward.
import os, sys, time

STATE = os.environ.get("EC2_STATE", os.path.join(os.path.dirname(__file__), "state"))
BOOT_DELAY = float(os.environ.get("EC2_BOOT_DELAY", "5"))


def load():
    if not os.path.exists(STATE):
        return []
    with open(STATE) as f:
        return [line.rstrip("\n").split("\t") for line in f if line.strip()]


def save(instances):
    with open(STATE, "w") as f:
        f.writelines("\t".join(i) + "\n" for i in instances)


def boot(instances):
    for i in instances:
        if i[6] == "pending" and time.time() - float(i[5]) >= BOOT_DELAY:
            taken = {x[7] for x in instances if x[6] != "terminated"}
            i[6], i[7] = "running", next(ip for ip in ("127.0.0.%d" % n for n in range(4, 255)) if ip not in taken)
    save(instances)


def instance_line(i, index=0):
    ident, ami, key, kind, zone, launch, state, ip = i
    started = time.strftime("%Y-%m-%dT%H:%M:%S+0000", time.gmtime(float(launch)))
    return "\t".join(["INSTANCE", ident, ami, ip, ip, state, key, str(index), "", kind, started, zone,
                      "", "", "", "monitoring-disabled", ip, ip, "", "", "ebs", "paravirtual"])


def describe(ids):
    instances = load()
    boot(instances)
    for i in instances:
        if not ids or i[0] in ids:
            print("RESERVATION\tr-%s\tlocal\tdefault" % i[0][2:])
            print(instance_line(i))


def run(args):
    ami, options = args[0], dict(zip(args[1::2], args[2::2]))
    instances = load()
    reservation = "r-%08d" % (len(instances) + 1)
    print("RESERVATION\t%s\tlocal\tdefault" % reservation)
    for n in range(int(options.get("-n", "1"))):
        i = ["i-%08d" % (len(instances) + 1), ami, options.get("-k", ""), options.get("--instance-type", "m1.small"),
             options.get("--availability-zone", "local"), str(time.time()), "pending", ""]
        instances.append(i)
        print(instance_line(i, n))
    save(instances)


def terminate(ids):
    instances, found = load(), set()
    for i in instances:
        if i[0] in ids:
            print("INSTANCE\t%s\t%s\tshutting-down" % (i[0], i[6]))
            i[6], i[7] = "terminated", ""
            found.add(i[0])
    save(instances)
    for unknown in [x for x in ids if x not in found]:
        print("Client.InvalidInstanceID.NotFound: The instance ID '%s' does not exist" % unknown, file=sys.stderr)
    if len(found) < len(ids):
        sys.exit(1)
