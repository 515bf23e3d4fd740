#!/usr/bin/env python3
"""A plain stand-in for a MikroTik router's API and MNDP, for running the app here.

It is not RouterOS: it only answers what the app's installer sends over the
RouterOS API (TCP, length-prefixed words) and MNDP discovery (UDP), on
127.0.0.1. Every received command is logged to stdout; a history is printed
when the stand-in stops (Ctrl-C).

    python3 stubs/router.py --api-port 8728 [options]

Options:
  --api-port N        API TCP port on 127.0.0.1 (default 8728)
  --user NAME         login user (default admin)
  --password PW       login password (default secret)
  --identity NAME     /system identity and MNDP identity (default StandIn)
  --version TEXT      RouterOS version (default "7.15.3 (stable)")
  --board NAME        board name (default CHR)
  --no-hotspot        /ip/hotspot/print traps (as with no hotspot package);
                      otherwise it lists hotspot1 on bridge
  --legacy-login      pre-6.43 login: the first /login always gets
                      !done =ret=<challenge>, then =response=00<md5> is checked
  --mndp-port N       MNDP UDP port on 127.0.0.1 (default 5678); each request
                      (00 00 00 00) gets one device packet, unicast back
  --no-mndp           no MNDP at all
  --announce SECONDS  also send the device packet unsolicited to
                      127.0.0.1:5678 every SECONDS (then the listener does not
                      take port 5678, so the app can; use --mndp-port N to
                      listen elsewhere as well)

Scripts given to /system/script/add are kept in memory. /system/script/run
only records the run; a source containing `:error "text"` makes it trap with
that text.
"""
import argparse
import hashlib
import os
import re
import signal
import socket
import socketserver
import struct
import sys
import threading
import time

START = time.time()
LOCK = threading.Lock()
HISTORY = []            # (time, peer, words)
SCRIPTS = {}            # ".id" -> row dict
NEXT_ID = [1]
ARGS = None


def log(msg):
    print(time.strftime("%H:%M:%S ") + msg, flush=True)


def uptime_text(sec):
    sec = int(sec)
    w, sec = divmod(sec, 604800)
    d, sec = divmod(sec, 86400)
    h, sec = divmod(sec, 3600)
    m, s = divmod(sec, 60)
    out = "".join(f"{v}{u}" for v, u in ((w, "w"), (d, "d"), (h, "h"), (m, "m")) if v)
    return out + f"{s}s"


# ---------------------------------------------------------------- API words

def encode_length(n):
    if n < 0x80:
        return bytes([n])
    if n < 0x4000:
        return struct.pack(">H", n | 0x8000)
    if n < 0x200000:
        return struct.pack(">I", n | 0xC00000)[1:]
    if n < 0x10000000:
        return struct.pack(">I", n | 0xE0000000)
    return b"\xF0" + struct.pack(">I", n)


def read_exact(f, n):
    data = f.read(n)
    if data is None or len(data) < n:
        raise EOFError
    return data


def read_length(f):
    c = read_exact(f, 1)[0]
    if c < 0x80:
        return c
    if c < 0xC0:
        return ((c & 0x3F) << 8) | read_exact(f, 1)[0]
    if c < 0xE0:
        b = read_exact(f, 2)
        return ((c & 0x1F) << 16) | (b[0] << 8) | b[1]
    if c < 0xF0:
        b = read_exact(f, 3)
        return ((c & 0x0F) << 24) | (b[0] << 16) | (b[1] << 8) | b[2]
    return struct.unpack(">I", read_exact(f, 4))[0]


def read_sentence(f):
    """Words up to (not including) the closing empty word."""
    words = []
    while True:
        n = read_length(f)
        if n == 0:
            return words
        words.append(read_exact(f, n).decode("utf-8", "replace"))


def encode_sentence(words):
    out = bytearray()
    for w in words:
        b = w.encode("utf-8")
        out += encode_length(len(b)) + b
    return bytes(out + b"\x00")


# ---------------------------------------------------------------- commands

class Trap(Exception):
    pass


def shown(words):
    """A word list for the log: passwords masked, long values shortened."""
    parts = []
    for w in words:
        k, _, v = w[1:].partition("=")
        if w.startswith("=password="):
            parts.append("=password=<%d chars>" % len(v))
        elif w.startswith("=") and (len(v) > 60 or "\n" in v):
            parts.append("=%s=<%d bytes: %r...>" % (k, len(v.encode()), v[:30]))
        else:
            parts.append(w)
    return " ".join(parts)


def select(rows, queries, proplist):
    """Apply `?name=value` / `?name` / `?-name` queries (ANDed) and =.proplist=."""
    out = []
    for row in rows:
        ok = True
        for q in queries:
            body = q[1:]
            if body.startswith("#"):
                continue  # stack operations are not modelled
            if body.startswith("-"):
                ok = ok and body[1:] not in row
            elif body.startswith("=") or "=" in body:
                k, _, v = body.lstrip("=").partition("=")
                ok = ok and row.get(k) == v
            else:
                ok = ok and body in row
        if ok:
            out.append({k: v for k, v in row.items() if proplist is None or k in proplist})
    return out


def resource_row():
    return {"uptime": uptime_text(time.time() - START), "version": ARGS.version,
            "build-time": "2024-06-27 11:00:00", "factory-software": "7.1",
            "free-memory": "201326592", "total-memory": "268435456",
            "cpu": "QEMU", "cpu-count": "1", "cpu-frequency": "2400", "cpu-load": "1",
            "free-hdd-space": "90177536", "total-hdd-space": "134217728",
            "architecture-name": "x86_64", "board-name": ARGS.board, "platform": "MikroTik"}


def find_script(ref):
    if ref in SCRIPTS:
        return ref
    for sid, row in SCRIPTS.items():
        if row["name"] == ref:
            return sid
    raise Trap("no such item")


def run_command(cmd, attrs, queries, proplist, state):
    """Returns (rows, ret). Raises Trap."""
    if cmd == "/system/identity/print":
        return select([{"name": ARGS.identity}], queries, proplist), None
    if cmd == "/system/resource/print":
        return select([resource_row()], queries, proplist), None
    if cmd == "/ip/hotspot/print":
        if ARGS.no_hotspot:
            raise Trap("no such command")
        row = {".id": "*1", "name": "hotspot1", "interface": "bridge",
               "address-pool": "hs-pool-1", "profile": "hsprof1", "idle-timeout": "5m",
               "keepalive-timeout": "none", "addresses-per-mac": "2",
               "invalid": "false", "HTTPS": "false", "disabled": "false"}
        return select([row], queries, proplist), None
    if cmd == "/user/print":
        row = {".id": "*1", "name": ARGS.user, "group": "full", "address": "",
               "last-logged-in": time.strftime("%Y-%m-%d %H:%M:%S"), "disabled": "false"}
        return select([row], queries, proplist), None
    if cmd == "/system/script/print":
        with LOCK:
            rows = [dict(r) for r in SCRIPTS.values()]
        return select(rows, queries, proplist), None
    if cmd == "/system/script/add":
        name = attrs.get("name", "")
        with LOCK:
            if not name:
                name = "script%d" % (len(SCRIPTS) + 1)
            if any(r["name"] == name for r in SCRIPTS.values()):
                raise Trap("failure: item with such name already exists")
            sid = "*%X" % NEXT_ID[0]
            NEXT_ID[0] += 1
            SCRIPTS[sid] = {".id": sid, "name": name, "owner": state["user"],
                            "policy": attrs.get("policy", "ftp,reboot,read,write,policy,test,password,sniff,sensitive,romon"),
                            "dont-require-permissions": attrs.get("dont-require-permissions", "false"),
                            "run-count": "0", "source": attrs.get("source", ""),
                            "comment": attrs.get("comment", ""), "invalid": "false"}
        log("    stored script %s %r (%d bytes)" % (sid, name, len(attrs.get("source", "").encode())))
        return [], sid
    if cmd == "/system/script/run":
        ref = attrs.get(".id", attrs.get("number", ""))
        with LOCK:
            sid = find_script(ref)
            row = SCRIPTS[sid]
            row["run-count"] = str(int(row["run-count"]) + 1)
            row["last-started"] = time.strftime("%Y-%m-%d %H:%M:%S")
            source = row["source"]
        log("    ran script %s %r (%d bytes, %d lines)" % (sid, row["name"], len(source.encode()),
                                                          source.count("\n") + 1))
        m = re.search(r':error\s+(?:"((?:[^"\\]|\\.)*)"|(\S+))', source)
        if m:
            raise Trap(m.group(1) if m.group(1) is not None else m.group(2))
        return [], None
    if cmd == "/system/script/remove":
        refs = attrs.get(".id", attrs.get("numbers", ""))
        with LOCK:
            ids = [find_script(r) for r in refs.split(",") if r]
            if not ids:
                raise Trap("no such item")
            for sid in ids:
                SCRIPTS.pop(sid, None)
        log("    removed %s" % ",".join(ids))
        return [], None
    raise Trap("no such command")


def check_login(attrs, state):
    """Returns (ok, ret). ok None means a challenge was issued."""
    name = attrs.get("name", "")
    if "response" in attrs:
        chal = state.pop("challenge", None)
        if chal is None:
            return False, None
        good = "00" + hashlib.md5(b"\x00" + ARGS.password.encode() + chal).hexdigest()
        return (name == ARGS.user and attrs["response"].lower() == good), None
    if ARGS.legacy_login or "password" not in attrs:
        state["challenge"] = os.urandom(16)
        return None, state["challenge"].hex()
    return (name == ARGS.user and attrs["password"] == ARGS.password), None


class ApiHandler(socketserver.StreamRequestHandler):
    def handle(self):
        peer = "%s:%d" % self.client_address[:2]
        state = {"user": None}
        log("API connect %s" % peer)
        try:
            while True:
                words = read_sentence(self.rfile)
                if not words:
                    continue
                with LOCK:
                    HISTORY.append((time.time(), peer, words))
                log("API %s <- %s" % (peer, shown(words)))
                if not self.dispatch(words, state):
                    break
        except (EOFError, ConnectionError, OSError):
            pass
        log("API close %s" % peer)

    def send(self, *sentences):
        self.wfile.write(b"".join(encode_sentence(s) for s in sentences))
        self.wfile.flush()

    def dispatch(self, words, state):
        cmd, attrs, queries, tag, proplist = words[0], {}, [], None, None
        for w in words[1:]:
            if w.startswith("="):
                k, _, v = w[1:].partition("=")
                attrs[k] = v
            elif w.startswith("?"):
                queries.append(w)
            elif w.startswith(".tag="):
                tag = w[5:]
        if ".proplist" in attrs:
            proplist = set(p for p in attrs.pop(".proplist").split(",") if p)
        t = [] if tag is None else [".tag=" + tag]
        done = ["!done"] + t
        if cmd == "/quit":
            self.send(["!fatal", "session terminated on request"])
            return False
        if cmd == "/login":
            ok, ret = check_login(attrs, state)
            if ok is None:
                self.send(done + ["=ret=" + ret])
            elif ok:
                state["user"] = attrs.get("name")
                log("    login ok as %r" % state["user"])
                self.send(done)
            else:
                log("    login refused")
                self.send(["!trap"] + t + ["=message=invalid user name or password (6)"], done)
            return True
        if state["user"] is None:
            self.send(["!trap"] + t + ["=message=not logged in"], done)
            return True
        try:
            rows, ret = run_command(cmd, attrs, queries, proplist, state)
        except Trap as e:
            log("    trap: %s" % e)
            self.send(["!trap"] + t + ["=message=%s" % e], done)
            return True
        sentences = [["!re"] + t + ["=%s=%s" % kv for kv in r.items()] for r in rows]
        self.send(*sentences, done + ([] if ret is None else ["=ret=" + ret]))
        return True


class ApiServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


# ---------------------------------------------------------------- MNDP

def mndp_packet():
    mac = hashlib.md5(("%s/%d" % (ARGS.identity, ARGS.api_port)).encode()).digest()[:6]
    mac = bytes([(mac[0] & 0xFC) | 0x02]) + mac[1:]   # locally administered
    tlvs = [(1, mac), (5, ARGS.identity.encode()), (7, ARGS.version.encode()),
            (8, b"MikroTik"), (10, struct.pack("<I", int(time.time() - START))),
            (12, ARGS.board.encode()), (16, b"ether1"), (17, socket.inet_aton("127.0.0.1"))]
    return b"\x00\x00\x00\x01" + b"".join(struct.pack(">HH", t, len(v)) + v for t, v in tlvs)


def mndp_listen(sock):
    while True:
        data, addr = sock.recvfrom(2048)
        if len(data) >= 4 and data[:4] == b"\x00\x00\x00\x00":
            log("MNDP request from %s:%d -> device packet" % addr)
            sock.sendto(mndp_packet(), addr)


def mndp_announce(every):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    while True:
        try:
            sock.sendto(mndp_packet(), ("127.0.0.1", 5678))
        except OSError as e:
            log("MNDP announce failed: %s" % e)
        time.sleep(every)


# ---------------------------------------------------------------- main

def stop(*_):
    raise KeyboardInterrupt


def main():
    global ARGS
    p = argparse.ArgumentParser(description="Plain stand-in for a MikroTik router's API and MNDP.")
    p.add_argument("--api-port", type=int, default=8728)
    p.add_argument("--user", default="admin")
    p.add_argument("--password", default="secret")
    p.add_argument("--identity", default="StandIn")
    p.add_argument("--version", default="7.15.3 (stable)")
    p.add_argument("--board", default="CHR")
    p.add_argument("--no-hotspot", action="store_true")
    p.add_argument("--legacy-login", action="store_true")
    p.add_argument("--mndp-port", type=int, default=5678)
    p.add_argument("--no-mndp", action="store_true")
    p.add_argument("--announce", type=float, metavar="SECONDS")
    ARGS = p.parse_args()

    server = ApiServer(("127.0.0.1", ARGS.api_port), ApiHandler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    log("API on 127.0.0.1:%d  user=%s identity=%s version=%r board=%s hotspot=%s login=%s"
        % (ARGS.api_port, ARGS.user, ARGS.identity, ARGS.version, ARGS.board,
           "no" if ARGS.no_hotspot else "hotspot1", "legacy" if ARGS.legacy_login else "plain"))
    if not ARGS.no_mndp:
        if ARGS.announce and ARGS.mndp_port == 5678:
            log("MNDP listener skipped: port 5678 is left to the app (--mndp-port N to listen)")
        else:
            us = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            us.bind(("127.0.0.1", ARGS.mndp_port))
            threading.Thread(target=mndp_listen, args=(us,), daemon=True).start()
            log("MNDP on 127.0.0.1:%d (udp)" % ARGS.mndp_port)
        if ARGS.announce:
            threading.Thread(target=mndp_announce, args=(ARGS.announce,), daemon=True).start()
            log("MNDP announce to 127.0.0.1:5678 every %gs" % ARGS.announce)
    signal.signal(signal.SIGTERM, stop)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass
    finally:
        server.shutdown()
        with LOCK:
            log("history: %d commands" % len(HISTORY))
            for t, peer, words in HISTORY:
                print("  %s %s %s" % (time.strftime("%H:%M:%S", time.localtime(t)), peer,
                                      shown(words)), flush=True)


if __name__ == "__main__":
    sys.exit(main())
