#!/usr/bin/env python3
"""A plain stand-in for the app's REST server, for running the app here.

It is not the real server: it commands no router and bills nobody. It answers
every endpoint of data/Api.kt on 127.0.0.1 with the JSON keys of the app's data
classes, keeps in memory whatever the app sends (accounts, routers, plans,
vouchers, batches, sessions, portal settings and ZIPs, remote clients and
pools, RADIUS, PPPoE, shop, billing, legal and PayPal settings, published APKs,
alerts) and answers from that state. Nothing is written to disk; a restart
forgets everything. Each request is logged to stderr.

    python3 stubs/server.py --port 8080 [--admin EMAIL:PASSWORD] [--sessions N]

Flags:
  --port N                 TCP port on 127.0.0.1 (default 8080)
  --admin EMAIL:PASSWORD   create a superadmin account at start
  --sessions N             when vouchers are generated, the first N of the
                           batch become active (connected) sessions (default 0)
  --trial-days N           trial length for new accounts (default 7)

Behaviour worth knowing:
  * Money never moves: manual payments, top-ups and RADIUS activations stay
    "pending" until a superadmin approves or rejects them (which only changes
    their status); a PayPal check never reports "paid"; shop sales never get
    paid. Paying with balance works only when balance_usd covers the price
    (a superadmin adds balance through admin/accounts/{id}/balance).
  * An expired or suspended account gets 402 on every change under routers,
    portal, remote, radius, pppoe and shop.
  * POST routers/{id}/check marks the router online.
  * Reporting a payment, top-up or RADIUS activation needs a method only when
    billing methods are configured; a remote pool's name is optional.
  * renews_with_balance is true for an active account with an expiry whose
    balance covers its monthly quote.
  * Enabling login by QR adds http-pap to each hotspot's login_by.
  * A PPPoE subscriber not connected on an online router is online with an
    empty address and uptime; online is null only when the router is not.

Stand-in-only routes (no token):
  POST /stub/connect        {"router_id": 1, "user": "abc123"}  connect a voucher
                            (hotspot user of that router, or a RADIUS user)
  POST /stub/router_status  {"router_id": 1, "status": "down"|"online"}
                            change the status and add an alert
  POST /stub/shop_sale      {"router_id": 1, "profile": "1h", "phone": "...",
                            "name": "...", "mac": "..."}  a pending shop sale
  POST /stub/expire         {"email": "..."}  make that account's plan expired
  GET  /stub/state          counts of what is kept, per account
Pages without a token: /static/guia.mp4, /legal/{privacidad,terminos,
reembolsos}, /portal/preview/{key}/{login,status}.html, /paypal/checkout/{id},
/paypal/cancel/{id}, /tienda/{router_id}.
"""
import argparse
import base64
import hashlib
import html
import io
import json
import math
import os
import random
import re
import struct
import threading
import zipfile
from datetime import date, datetime, timedelta, timezone
from decimal import ROUND_HALF_UP, Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

LOCK = threading.RLock()
OPTS = argparse.Namespace(sessions=0, trial_days=7)
RETURN_URL = "com.obnelor.hotspot://paypal/return"
VPN_TYPES = ["wireguard", "sstp", "openvpn"]
VPN_PORTS = {"wireguard": 51820, "sstp": 443, "openvpn": 1194}
EXPIRED_MSG = "Su plan venció. Renueve para seguir usando el servicio."
S = {
    "accounts": {}, "tokens": {}, "payments": {}, "seq": {}, "previews": {},
    "release": None, "apk": b"",
    "billing": {
        "whatsapp": "", "price_first_router": "10.00", "price_extra_router": "5.00",
        "price_remote_access": "3.00", "price_pool": "2.00", "price_radius": "5.00",
        "price_pppoe_block": "5.00", "pppoe_block_size": 100, "price_shop": "5.00",
        "rates": [], "methods": [], "notes": "",
        "plans": [{"key": "emprendedor", "name": "Emprendedor", "price_first_router": "10.00",
                   "price_extra_router": "5.00", "price_remote_access": "3.00",
                   "vouchers_per_router": 0}],
    },
    "legal": {"owner": "", "country": "", "email": "", "refund_days": "3", "updated": ""},
    "paypal": {"enabled": False, "client_id": "", "secret": "", "sandbox": True, "fee_percent": "0"},
}


# ── small helpers ──
class Fail(Exception):
    def __init__(self, code, detail):
        super().__init__(detail)
        self.code, self.detail = code, detail


class Raw:
    def __init__(self, body, ctype="text/html; charset=utf-8", code=200):
        self.body = body.encode() if isinstance(body, str) else body
        self.ctype, self.code = ctype, code


def fail(code, msg):
    raise Fail(code, msg)


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(dt):
    return dt.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ") if dt else None


def parse_dt(s):
    if not s:
        return None
    try:
        dt = datetime.fromisoformat(str(s).strip().replace("Z", "+00:00"))
    except ValueError:
        fail(422, "Fecha inválida: %s" % s)
    return dt if dt.tzinfo else dt.replace(tzinfo=timezone.utc)


def dec(v, default=Decimal(0)):
    try:
        return Decimal(str(v).strip().replace(",", ".")) if v not in (None, "") else default
    except InvalidOperation:
        return default


def money(v):
    return str(dec(v).quantize(Decimal("0.01"), ROUND_HALF_UP))


def nid(kind):
    S["seq"][kind] = S["seq"].get(kind, 0) + 1
    return S["seq"][kind]


def token_hex(n=16):
    return os.urandom(n).hex()


def pw_hash(pw, salt=None):
    salt = salt or token_hex(8)
    return salt + "$" + hashlib.pbkdf2_hmac("sha256", pw.encode(), salt.encode(), 20000).hex()


def pw_ok(pw, stored):
    return pw_hash(pw or "", stored.split("$")[0]) == stored


def need(b, key):
    if key not in b or b[key] is None:
        fail(422, "Falta el campo «%s»." % key)
    return b[key]


def text(b, key, default=""):
    v = b.get(key, default)
    return default if v is None else str(v).strip()


def num(b, key, default=0):
    try:
        return int(default if b.get(key) in (None, "") else b.get(key))
    except (TypeError, ValueError):
        fail(422, "El campo «%s» debe ser un número." % key)


def flag(b, key, default=False):
    v = b.get(key, default)
    return v if isinstance(v, bool) else str(v).lower() in ("1", "true", "yes", "si")


def pick(d, *keys):
    return {k: d[k] for k in keys if k in d}


def wa_url(phone, msg):
    digits = re.sub(r"\D", "", phone or "")
    return "https://wa.me/%s?text=%s" % (digits, quote(msg)) if digits else ""


def fmt_secs(s):
    s = int(s or 0)
    d, h, m = s // 86400, s % 86400 // 3600, s % 3600 // 60
    return "".join(p for p in ("%dd" % d if d else "", "%dh" % h if h else "", "%dm" % m if m else "")) or "%ds" % s


# ── accounts ──
def tier(key):
    plans = S["billing"]["plans"]
    for p in plans:
        if p.get("key") == key:
            return p
    if plans:
        return plans[0]
    b = S["billing"]
    return {"key": "emprendedor", "name": "Emprendedor", "price_first_router": b["price_first_router"],
            "price_extra_router": b["price_extra_router"], "price_remote_access": b["price_remote_access"],
            "vouchers_per_router": 0}


def is_admin(a):
    return a["role"] == "superadmin"


def sub_active(a):
    if is_admin(a):
        return True
    if a["status"] != "active":
        return False
    return a["plan_expires"] is None or a["plan_expires"] > now()


def days_left(a):
    if a["plan_expires"] is None:
        return None
    return max(0, math.ceil((a["plan_expires"] - now()).total_seconds() / 86400))


def feat(a):
    """What the account may use: paid limits, or the trial's."""
    trial = a["trial"] and sub_active(a)
    size = int(S["billing"].get("pppoe_block_size") or 100)
    return {
        "remote": a["remote_access"] or trial or is_admin(a),
        "pools": a["max_pools"] or (1 if trial or is_admin(a) else 0),
        "pppoe_limit": a["pppoe_blocks"] * size or (size if trial or is_admin(a) else 0),
        "shop": a["shop_enabled"] or is_admin(a),
        "shop_allowed": a["shop_enabled"] or trial or is_admin(a),
        "radius": a["radius_enabled"] or is_admin(a),
    }


def month_start():
    n = now()
    return n.replace(day=1, hour=0, minute=0, second=0)


def all_batches(a):
    return list(a["batches"].values()) + list(a["radius"]["batches"].values())


def vouchers_month(a, router_id=None):
    ms = month_start()
    return sum(b["quantity"] for b in all_batches(a)
               if b["_at"] >= ms and (router_id is None or b["router_id"] == router_id))


def choice_of(a):
    return {"plan": a["plan_tier"], "routers": a["max_routers"], "remote_access": a["remote_access"],
            "pools": a["max_pools"], "pppoe": a["pppoe_blocks"], "months": 1, "shop": a["shop_enabled"]}


def quote_of(c):
    cfg, t = S["billing"], tier(c.get("plan") or "")
    routers = max(1, int(c.get("routers") or 1))
    monthly = dec(t["price_first_router"]) + dec(t["price_extra_router"]) * (routers - 1)
    if c.get("remote_access"):
        monthly += dec(t["price_remote_access"])
    monthly += dec(cfg["price_pool"]) * int(c.get("pools") or 0) + dec(cfg["price_pppoe_block"]) * int(c.get("pppoe") or 0)
    if c.get("shop"):
        monthly += dec(cfg["price_shop"])
    total = monthly * max(1, int(c.get("months") or 1))
    return {"monthly_usd": money(monthly), "total_usd": money(total), "local": local_of(total)}


def renews(a):
    return a["status"] == "active" and a["plan_expires"] is not None and a["balance"] >= dec(quote_of(choice_of(a))["monthly_usd"])


def local_of(total):
    return {r["code"]: money(dec(total) * dec(r["rate"])) for r in S["billing"]["rates"] if dec(r.get("rate")) > 0}


def acc_json(a):
    f, t = feat(a), tier(a["plan_tier"])
    return {
        "id": a["id"], "email": a["email"], "business_name": a["business_name"], "phone": a["phone"],
        "role": a["role"], "status": a["status"], "plan_expires_at": iso(a["plan_expires"]),
        "max_routers": a["max_routers"], "remote_access": f["remote"], "max_pools": f["pools"],
        "subscription_active": sub_active(a), "days_left": days_left(a),
        "routers_count": len(a["routers"]), "support_contact": S["billing"]["whatsapp"],
        "currency": "$", "brand_name": "ObneLor Hotspot", "created_at": iso(a["created_at"]),
        "last_login_at": iso(a["last_login_at"]), "notes": a["notes"], "balance_usd": money(a["balance"]),
        "renews_with_balance": renews(a), "plan_tier": t["key"],
        "plan_name": t.get("name") or t["key"].capitalize(),
        "vouchers_limit": int(t.get("vouchers_per_router") or 0), "radius_enabled": f["radius"],
        "pppoe_blocks": a["pppoe_blocks"], "pppoe_limit": f["pppoe_limit"], "shop_enabled": f["shop"],
        "shop_allowed": f["shop_allowed"],
        "routers_online": sum(1 for r in a["routers"].values() if r["status"] == "online"),
        "vouchers_month": vouchers_month(a), "monthly_usd": quote_of(choice_of(a))["monthly_usd"],
        "paid_usd": money(a["paid"]),
        "terms_accepted_at": iso(a["terms_accepted_at"]),
    }


def new_account(email, password, business, phone="", role="owner"):
    aid = nid("account")
    n = now()
    a = {
        "id": aid, "email": email, "business_name": business, "phone": phone, "role": role,
        "status": "active", "pw": pw_hash(password), "trial": role != "superadmin",
        "plan_expires": None if role == "superadmin" else n + timedelta(days=OPTS.trial_days),
        "plan_tier": tier("")["key"], "max_routers": 2 if role != "superadmin" else 50,
        "remote_access": False, "max_pools": 0, "radius_enabled": False, "pppoe_blocks": 0,
        "shop_enabled": False, "notes": "", "balance": Decimal("0"), "paid": Decimal("0"),
        "created_at": n, "last_login_at": None, "terms_accepted_at": n,
        "reminded_at": None, "routers": {}, "batches": {}, "alerts": [], "moves": [], "activity": [],
        "remote_clients": {}, "pools": {}, "custom_portals": {},
        "radius": {"central": None, "plans": {}, "users": {}, "batches": {}, "sessions": {}},
        "pppoe": {"plans": {}, "subs": {}, "pay_no": 0,
                  "settings": {"grace_days": 3, "remind_days": 3, "notice_phone": phone, "notice_text": ""}},
        "shop": {"settings": {"public_key": "", "private_key": "", "events_secret": "",
                              "integrity_secret": "", "pay_minutes": 10},
                 "routers": {}, "sales": {}, "customers": {}},
    }
    S["accounts"][aid] = a
    return a


def find_email(email):
    e = (email or "").strip().lower()
    return next((a for a in S["accounts"].values() if a["email"].lower() == e), None)


def issue_token(a):
    t = token_hex(24)
    S["tokens"][t] = a["id"]
    return {"token": t, "account": acc_json(a)}


def activity(a, action, ok=True, by_admin=False, ip="", detail=""):
    a["activity"].insert(0, {"action": action, "ok": ok, "by_admin": by_admin, "ip": ip,
                             "detail": detail, "created_at": iso(now()), "_at": now()})
    del a["activity"][200:]


def move(a, kind, amount, detail):
    a["balance"] += dec(amount)
    a["moves"].insert(0, {"id": nid("move"), "kind": kind, "amount_usd": money(amount),
                          "balance_usd": money(a["balance"]), "detail": detail, "created_at": iso(now())})


def need_active(a):
    if not sub_active(a):
        fail(402, EXPIRED_MSG)


# ── route table ──
ROUTES = []   # (method, compiled regex, handler, public, raw body)


def route(method, pattern, public=False, raw=False):
    def deco(fn):
        ROUTES.append((method, re.compile("^/" + pattern + "$"), fn, public, raw))
        return fn
    return deco


# ── info, auth, me ──
@route("GET", r"api/v1/info", public=True)
def info(c):
    return {"brand_name": "ObneLor Hotspot", "registration_open": True, "trial_days": OPTS.trial_days,
            "vpn_types": VPN_TYPES, "support_contact": S["billing"]["whatsapp"],
            "support_whatsapp": S["billing"]["whatsapp"],
            "support_link": wa_url(S["billing"]["whatsapp"], "Hola, necesito ayuda con ObneLor Hotspot"),
            "help_video_url": "/static/guia.mp4"}


@route("POST", r"api/v1/auth/register", public=True)
def register(c):
    b = c.b
    email, pw, name = text(b, "email").lower(), str(b.get("password") or ""), text(b, "business_name")
    if not name:
        fail(400, "Escriba el nombre de su negocio.")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        fail(400, "El correo no es válido.")
    if len(pw) < 6:
        fail(400, "La contraseña debe tener al menos 6 caracteres.")
    if not flag(b, "accept_terms", True):
        fail(400, "Debe aceptar los Términos y Condiciones.")
    if find_email(email):
        fail(400, "Ya existe una cuenta con ese correo.")
    a = new_account(email, pw, name, text(b, "phone"))
    a["last_login_at"] = now()
    activity(a, "register", ip=c.ip)
    return issue_token(a)


@route("POST", r"api/v1/auth/login", public=True)
def login(c):
    a = find_email(text(c.b, "email"))
    if not a or not pw_ok(str(c.b.get("password") or ""), a["pw"]):
        if a:
            activity(a, "login_failed", ok=False, ip=c.ip, detail="Contraseña incorrecta")
        fail(400, "Correo o contraseña incorrectos.")
    a["last_login_at"] = now()
    activity(a, "login", ip=c.ip)
    return issue_token(a)


@route("GET", r"api/v1/me")
def me(c):
    return acc_json(c.a)


@route("PATCH", r"api/v1/me")
def update_me(c):
    if c.b.get("business_name") is not None:
        if not text(c.b, "business_name"):
            fail(400, "El nombre del negocio no puede quedar vacío.")
        c.a["business_name"] = text(c.b, "business_name")
    if c.b.get("phone") is not None:
        c.a["phone"] = text(c.b, "phone")
    activity(c.a, "update_me", ip=c.ip)
    return acc_json(c.a)


@route("POST", r"api/v1/me/password")
def change_password(c):
    if not pw_ok(str(c.b.get("current_password") or ""), c.a["pw"]):
        activity(c.a, "password_change", ok=False, ip=c.ip, detail="Contraseña actual incorrecta")
        fail(400, "La contraseña actual no es correcta.")
    new = str(c.b.get("new_password") or "")
    if len(new) < 6:
        fail(400, "La nueva contraseña debe tener al menos 6 caracteres.")
    c.a["pw"] = pw_hash(new)
    drop_tokens(c.a["id"])
    activity(c.a, "password_change", ip=c.ip)
    return issue_token(c.a)


@route("DELETE", r"api/v1/me")
def delete_me(c):
    if not pw_ok(str(c.b.get("password") or ""), c.a["pw"]):
        fail(400, "La contraseña no es correcta.")
    drop_tokens(c.a["id"])
    del S["accounts"][c.a["id"]]
    return {"ok": True}


def drop_tokens(aid):
    for t in [t for t, v in S["tokens"].items() if v == aid]:
        del S["tokens"][t]


# ── routers ──
def get_router(a, rid):
    r = a["routers"].get(int(rid))
    if not r:
        fail(404, "No se encontró ese MikroTik.")
    return r


def need_online(r):
    if r["status"] != "online":
        fail(400, "El MikroTik «%s» no está en línea. Revise que tenga internet y la VPN activa." % r["name"])


def rtime():
    return now().strftime("%Y-%m-%d %H:%M:%S")


def rlog(r, topics, message):
    r["logs"].append({"time": rtime(), "topics": topics, "message": message})
    del r["logs"][:-300]


def router_json(a, r):
    j = pick(r, "id", "name", "vpn_type", "tunnel_ip", "status", "last_error", "ros_version", "identity",
             "board_name", "api_port", "hotspot_dns")
    j.update(last_seen_at=iso(r["last_seen_at"]), created_at=iso(r["created_at"]),
             vouchers_month=vouchers_month(a, r["id"]),
             vouchers_limit=int(tier(a["plan_tier"]).get("vouchers_per_router") or 0))
    return j


def new_keys(r):
    r["keys"] = {"wg_private": base64.b64encode(os.urandom(32)).decode(),
                 "wg_server_public": base64.b64encode(hashlib.sha256(b"server").digest()).decode(),
                 "user": "obnelor-%d" % r["id"], "password": token_hex(8)}


def check_vpn(t):
    if t not in VPN_TYPES:
        fail(400, "Tipo de VPN no válido. Use: %s." % ", ".join(VPN_TYPES))
    return t


@route("GET", r"api/v1/routers")
def routers(c):
    return [router_json(c.a, r) for r in c.a["routers"].values()]


@route("POST", r"api/v1/routers")
def create_router(c):
    a = c.a
    name, vpn = text(c.b, "name"), check_vpn(text(c.b, "vpn_type"))
    if not name:
        fail(400, "Escriba un nombre para el MikroTik.")
    if len(a["routers"]) >= a["max_routers"] and not is_admin(a):
        fail(400, "Su plan permite %d MikroTik. Amplíe su plan en Facturación para agregar otro." % a["max_routers"])
    rid = nid("router")
    r = {"id": rid, "name": name, "vpn_type": vpn, "tunnel_ip": "10.88.%d.%d" % (rid // 250, rid % 250 + 2),
         "status": "pending", "last_seen_at": None, "last_error": "", "ros_version": "", "identity": "",
         "board_name": "", "api_port": 8728, "hotspot_dns": "", "created_at": now(), "online_since": None,
         "profiles": {"default": {"id": "*0", "name": "default", "upload": "", "download": "", "shared_users": 1,
                                  "is_obnelor": False, "validity": 0, "uptime": 0, "data_mb": 0,
                                  "lock_mac": False, "price": ""}},
         "users": {}, "active": {}, "logs": [], "useq": 0, "hotspots": [],
         "cleanup": {"installed": False, "version": 0, "enabled": False, "interval": "", "run_count": 0,
                     "last_started": "", "clock_fixed_at": None, "clock_fixed_by": 0},
         "portal": {"installed": False, "settings": None}, "radius_state": "off", "radius_address": "",
         "pppoe_notice": False}
    new_keys(r)
    a["routers"][rid] = r
    activity(a, "router_add", ip=c.ip, detail=name)
    return router_json(a, r)


@route("GET", r"api/v1/routers/(\d+)")
def router_get(c, rid):
    return router_json(c.a, get_router(c.a, rid))


@route("PATCH", r"api/v1/routers/(\d+)")
def router_update(c, rid):
    r = get_router(c.a, rid)
    if c.b.get("name") is not None:
        if not text(c.b, "name"):
            fail(400, "El nombre no puede quedar vacío.")
        r["name"] = text(c.b, "name")
    if c.b.get("api_port") is not None:
        port = num(c.b, "api_port")
        if not 1 <= port <= 65535:
            fail(400, "El puerto de la API debe estar entre 1 y 65535.")
        r["api_port"] = port
    if c.b.get("hotspot_dns") is not None:
        r["hotspot_dns"] = text(c.b, "hotspot_dns").lower()
    return router_json(c.a, r)


@route("DELETE", r"api/v1/routers/(\d+)")
def router_delete(c, rid):
    r = get_router(c.a, rid)
    script = uninstall_script(r)
    del c.a["routers"][r["id"]]
    if c.a["radius"]["central"] == r["id"]:
        c.a["radius"]["central"] = None
    for pid in [p for p, v in c.a["pools"].items() if v["router_id"] == r["id"]]:
        del c.a["pools"][pid]
    activity(c.a, "router_delete", ip=c.ip, detail=r["name"])
    return {"ok": True, "uninstall_script": script}


def iface(r):
    return {"wireguard": "obnelor-wg", "sstp": "obnelor-sstp", "openvpn": "obnelor-ovpn"}[r["vpn_type"]]


def setup_script(r, host):
    k, port, ifn = r["keys"], VPN_PORTS[r["vpn_type"]], iface(r)
    lines = ["# ObneLor Hotspot: conexión del MikroTik «%s» (%s)" % (r["name"], r["vpn_type"]),
             "/interface %s remove [find name=%s]" % ({"wireguard": "wireguard", "sstp": "sstp-client",
                                                     "openvpn": "ovpn-client"}[r["vpn_type"]], ifn)]
    if r["vpn_type"] == "wireguard":
        lines += ['/interface wireguard add name=%s listen-port=13231 private-key="%s"' % (ifn, k["wg_private"]),
                  '/interface wireguard peers add interface=%s public-key="%s" endpoint-address=%s '
                  'endpoint-port=%d allowed-address=10.88.0.1/32 persistent-keepalive=25s'
                  % (ifn, k["wg_server_public"], host, port),
                  "/ip address add address=%s/16 interface=%s" % (r["tunnel_ip"], ifn)]
    elif r["vpn_type"] == "sstp":
        lines += ['/interface sstp-client add name=%s connect-to=%s:%d user="%s" password="%s" '
                  'profile=default-encryption disabled=no' % (ifn, host, port, k["user"], k["password"])]
    else:
        lines += ['/interface ovpn-client add name=%s connect-to=%s port=%d user="%s" password="%s" '
                  'cipher=aes256 auth=sha1 disabled=no' % (ifn, host, port, k["user"], k["password"])]
    lines += ["/user group remove [find name=obnelor]",
              "/user group add name=obnelor policy=read,write,api,test,policy,sensitive",
              "/user remove [find name=obnelor]",
              '/user add name=obnelor group=obnelor password="%s" address=10.88.0.0/16' % k["password"],
              "/ip service set api disabled=no port=%d" % r["api_port"],
              '/log info "ObneLor: %s listo"' % r["name"]]
    return "\n".join(lines) + "\n"


def uninstall_script(r):
    return "\n".join(["# ObneLor Hotspot: quitar la conexión del MikroTik «%s»" % r["name"],
                      "/interface wireguard remove [find name=obnelor-wg]",
                      "/interface sstp-client remove [find name=obnelor-sstp]",
                      "/interface ovpn-client remove [find name=obnelor-ovpn]",
                      "/ip address remove [find interface=obnelor-wg]",
                      "/user remove [find name=obnelor]", "/user group remove [find name=obnelor]",
                      "/system scheduler remove [find name~\"obnelor\"]"]) + "\n"


@route("GET", r"api/v1/routers/(\d+)/script")
def script(c, rid):
    r = get_router(c.a, rid)
    return {"router_id": r["id"], "vpn_type": r["vpn_type"], "script": setup_script(r, c.hostname),
            "uninstall_script": uninstall_script(r), "requires_v7": r["vpn_type"] == "wireguard",
            "server_host": c.hostname, "server_port": VPN_PORTS[r["vpn_type"]]}


@route("POST", r"api/v1/routers/(\d+)/vpn")
def change_vpn(c, rid):
    r = get_router(c.a, rid)
    t = check_vpn(text(c.b, "vpn_type"))
    if t != r["vpn_type"]:
        r["vpn_type"], r["status"] = t, "pending"
        rlog(r, "system,info", "VPN cambiada a %s" % t)
    return router_json(c.a, r)


@route("POST", r"api/v1/routers/(\d+)/rotate")
def rotate(c, rid):
    r = get_router(c.a, rid)
    new_keys(r)
    r["status"] = "pending"
    rlog(r, "system,info", "Claves de la VPN renovadas")
    return router_json(c.a, r)


def set_status(a, r, online, error=""):
    """Change a router's status; a change adds an alert."""
    was = r["status"]
    r["status"] = "online" if online else "offline"
    if online:
        r["last_seen_at"], r["last_error"] = now(), ""
        if was != "online":
            r["online_since"] = now()
    else:
        r["last_error"] = error or "No responde por la VPN"
    if was != r["status"] and (was != "pending" or not online):
        add_alert(a, r, "up" if online else "down")
    rlog(r, "system,info" if online else "system,error", "Estado: %s" % r["status"])


def add_alert(a, r, kind):
    a["alerts"].append({"id": nid("alert"), "router_id": r["id"], "router_name": r["name"], "kind": kind,
                        "last_seen_at": iso(r["last_seen_at"]), "created_at": iso(now())})


def hotspots(r):
    if not r["hotspots"]:
        r["hotspots"] = [{"name": "hotspot1", "interface": "bridge", "disabled": False,
                          "dns_name": r["hotspot_dns"], "address": "192.168.88.1", "login_by": "http-chap,cookie"}]
    for h in r["hotspots"]:
        h["dns_name"] = r["hotspot_dns"]
    return r["hotspots"]


def sysinfo(r):
    up = int((now() - r["online_since"]).total_seconds()) if r["online_since"] and r["status"] == "online" else 0
    return {"identity": r["identity"], "version": r["ros_version"], "board_name": r["board_name"], "uptime": up,
            "cpu_load": min(95, 3 + 2 * len(r["active"])), "memory_used_pct": min(90, 30 + len(r["users"]) // 50)}


@route("POST", r"api/v1/routers/(\d+)/check")
def check(c, rid):
    r = get_router(c.a, rid)
    r["identity"] = r["identity"] or r["name"]
    r["ros_version"] = r["ros_version"] or ("7.15.3 (stable)" if r["vpn_type"] == "wireguard" else "6.49.17 (long-term)")
    r["board_name"] = r["board_name"] or "hAP ac2"
    set_status(c.a, r, True)
    return {"ok": True, "info": sysinfo(r), "hotspots": hotspots(r), "router": router_json(c.a, r)}


@route("GET", r"api/v1/routers/(\d+)/overview")
def overview(c, rid):
    r = get_router(c.a, rid)
    need_online(r)
    j = sysinfo(r)
    j.update(hotspots=hotspots(r), users_total=len(r["users"]),
             vouchers_total=sum(1 for u in r["users"].values() if u["is_voucher"]),
             active_total=len(r["active"]), cleanup=cleanup_json(r))
    return j


@route("POST", r"api/v1/routers/(\d+)/hotspot/enable-qr")
def enable_qr(c, rid):
    r = get_router(c.a, rid)
    need_online(r)
    for h in hotspots(r):
        if "http-pap" not in h["login_by"]:
            h["login_by"] += ",http-pap"
    rlog(r, "hotspot,info", "Entrada por QR activada")
    return hotspots(r)


# ── plans (hotspot user profiles) ──
def plan_fields(b):
    name = text(b, "name")
    if not name or "/" in name:
        fail(400, "Escriba un nombre de plan válido (sin «/»).")
    if dec(b.get("price"), Decimal(-1)) < 0:
        fail(400, "El precio no es válido.")
    return {"name": name, "upload": text(b, "upload"), "download": text(b, "download"),
            "shared_users": max(1, num(b, "shared_users", 1)), "validity": max(0, num(b, "validity")),
            "uptime": max(0, num(b, "uptime")), "data_mb": max(0, num(b, "data_mb")),
            "lock_mac": flag(b, "lock_mac"), "price": money(b.get("price") or "0")}


def plan_json(r, p):
    j = dict(p)
    j["rate_limit"] = "%s/%s" % (p["upload"] or "0", p["download"] or "0") if p["upload"] or p["download"] else ""
    j["users_count"] = sum(1 for u in r["users"].values() if u["profile"] == p["name"])
    return j


@route("GET", r"api/v1/routers/(\d+)/profiles")
def plans(c, rid):
    r = get_router(c.a, rid)
    return [plan_json(r, p) for p in r["profiles"].values()]


@route("POST", r"api/v1/routers/(\d+)/profiles")
def plan_create(c, rid):
    r = get_router(c.a, rid)
    p = plan_fields(c.b)
    if p["name"] in r["profiles"]:
        fail(400, "Ya existe un plan llamado «%s»." % p["name"])
    r["useq"] += 1
    p.update(id="*%X" % (0x100 + r["useq"]), is_obnelor=True)
    r["profiles"][p["name"]] = p
    rlog(r, "system,info", "Plan «%s» creado" % p["name"])
    return plan_json(r, p)


@route("PUT", r"api/v1/routers/(\d+)/profiles/([^/]+)")
def plan_update(c, rid, name):
    r = get_router(c.a, rid)
    old = r["profiles"].get(name) or fail(404, "No existe el plan «%s»." % name)
    p = plan_fields(c.b)
    if p["name"] != name and p["name"] in r["profiles"]:
        fail(400, "Ya existe un plan llamado «%s»." % p["name"])
    p.update(id=old["id"], is_obnelor=True)
    del r["profiles"][name]
    r["profiles"][p["name"]] = p
    for u in r["users"].values():
        if u["profile"] == name:
            u["profile"] = p["name"]
    return plan_json(r, p)


@route("DELETE", r"api/v1/routers/(\d+)/profiles/([^/]+)")
def plan_delete(c, rid, name):
    r = get_router(c.a, rid)
    if name not in r["profiles"]:
        fail(404, "No existe el plan «%s»." % name)
    if name == "default":
        fail(400, "El plan «default» del MikroTik no se puede borrar.")
    del r["profiles"][name]
    return {"ok": True}


# ── hotspot users and vouchers ──
ALPHABETS = {"letras": "abcdefghjkmnpqrstuvwxyz", "mayusculas": "ABCDEFGHJKLMNPQRSTUVWXYZ",
             "mixto": "abcdefghjkmnpqrstuvwxyz23456789", "numeros": "0123456789"}
RND = random.SystemRandom()


def make_codes(taken, n, length, charset, prefix, same, plen):
    alpha = ALPHABETS.get(charset, ALPHABETS["numeros"])
    pre = re.sub(r"[^0-9A-Za-z]", "", prefix or "")[:6]
    length = max(3, min(16, length or 6))
    plen = max(3, min(16, plen or length))
    out, tries = [], 0
    while len(out) < n:
        tries += 1
        if tries > n * 50 + 100:
            fail(400, "No alcanzan los códigos de esa longitud: aumente la longitud.")
        u = pre + "".join(RND.choice(alpha) for _ in range(max(1, length - len(pre))))
        if u in taken:
            continue
        taken.add(u)
        out.append({"u": u, "p": u if same else "".join(RND.choice(alpha) for _ in range(plen))})
    return out


def check_quantity(b):
    q = num(b, "quantity")
    if not 1 <= q <= 500:
        fail(400, "La cantidad debe estar entre 1 y 500.")
    return q


def new_batch(a, store, router_id, router_name, p, vouchers, dns, warning=""):
    bid = nid("batch")
    n = now()
    b = {"id": bid, "code": "%s-%d" % (n.strftime("%y%m%d"), bid), "router_id": router_id,
         "router_name": router_name, "profile": p["name"], "quantity": len(vouchers), "price": p["price"],
         "validity": p["validity"], "uptime": p["uptime"], "data_mb": p["data_mb"], "created_at": iso(n),
         "hotspot_dns": dns, "vouchers": vouchers, "warning": warning, "_at": n}
    store[bid] = b
    return b


def batch_json(b, full=True):
    j = {k: v for k, v in b.items() if not k.startswith("_")}
    if not full:
        j["vouchers"] = []
    return j


def mac_of(name):
    h = hashlib.md5(name.encode()).digest()
    return "02:" + ":".join("%02X" % x for x in h[:5])


def connect(r, u, mac=""):
    r["useq"] += 1
    s = {"id": "*%X" % (0xA000 + r["useq"]), "user": u["name"],
         "address": "192.168.88.%d" % (10 + r["useq"] % 240), "mac": mac or mac_of(u["name"]),
         "login_by": "http-chap", "server": "hotspot1", "_at": now(), "_limit": u["limit_uptime"]}
    r["active"][s["id"]] = s
    u["status"] = "activa"
    u["mac"] = u["mac"] or s["mac"]
    rlog(r, "hotspot,account,info,debug", "%s (%s): logged in" % (u["name"], s["address"]))
    return s


def active_json(s):
    up = int((now() - s["_at"]).total_seconds())
    j = {k: v for k, v in s.items() if not k.startswith("_")}
    j.update(uptime=up, bytes=up * 25000, time_left=max(0, s["_limit"] - up) if s["_limit"] else 0)
    return j


@route("POST", r"api/v1/routers/(\d+)/vouchers")
def generate(c, rid):
    a, r = c.a, get_router(c.a, rid)
    p = r["profiles"].get(text(c.b, "profile")) or fail(400, "El plan «%s» no existe en este MikroTik." % text(c.b, "profile"))
    q = check_quantity(c.b)
    limit = int(tier(a["plan_tier"]).get("vouchers_per_router") or 0)
    if limit and vouchers_month(a, r["id"]) + q > limit:
        fail(400, "Su plan permite %d fichas por MikroTik al mes. Amplíe su plan en Facturación." % limit)
    codes = make_codes({u["name"] for u in r["users"].values()}, q, num(c.b, "length", 6),
                       text(c.b, "charset", "mixto"), text(c.b, "prefix"), flag(c.b, "same_password", True),
                       c.b.get("password_length"))
    warn = "" if r["status"] == "online" else "El MikroTik no está en línea: las fichas se cargan cuando vuelva."
    b = new_batch(a, a["batches"], r["id"], r["name"], p, codes, r["hotspot_dns"], warn)
    users = []
    for v in codes:
        r["useq"] += 1
        u = {"id": "*%X" % (0x1000 + r["useq"]), "name": v["u"], "password": v["p"], "profile": p["name"],
             "uptime": 0, "limit_uptime": p["uptime"], "bytes": 0, "limit_bytes": p["data_mb"] * 1048576,
             "mac": "", "comment": "ficha %s" % b["code"], "batch": b["code"], "expires": "", "status": "nueva",
             "disabled": False, "is_voucher": True, "_at": now()}
        r["users"][u["id"]] = u
        users.append(u)
    for u in users[:OPTS.sessions]:
        connect(r, u)
    rlog(r, "system,info", "%d fichas del plan %s (lote %s)" % (q, p["name"], b["code"]))
    return batch_json(b)


@route("GET", r"api/v1/routers/(\d+)/batches")
def batches(c, rid):
    r = get_router(c.a, rid)
    lim = max(1, num(c.q, "limit", 200))
    rows = [b for b in c.a["batches"].values() if b["router_id"] == r["id"]]
    return [batch_json(b, False) for b in sorted(rows, key=lambda b: -b["id"])[:lim]]


@route("GET", r"api/v1/routers/(\d+)/batches/(\d+)")
def batch(c, rid, bid):
    b = c.a["batches"].get(int(bid))
    if not b or b["router_id"] != int(rid):
        fail(404, "No se encontró ese lote.")
    return batch_json(b)


@route("GET", r"api/v1/routers/(\d+)/users")
def users(c, rid):
    r = get_router(c.a, rid)
    prof, st, search = c.q.get("profile"), c.q.get("status"), (c.q.get("search") or "").lower()
    rows = [u for u in reversed(list(r["users"].values()))
            if (not prof or u["profile"] == prof) and (not st or u["status"] == st)
            and (not search or search in u["name"].lower() or search in u["comment"].lower())]
    lim = max(1, num(c.q, "limit", 1000))
    return {"total": len(rows), "items": [{k: v for k, v in u.items() if not k.startswith("_")} for u in rows[:lim]]}


@route("POST", r"api/v1/routers/(\d+)/users/delete")
def users_delete(c, rid):
    r = get_router(c.a, rid)
    ids = need(c.b, "ids")
    gone = [r["users"].pop(i) for i in ids if i in r["users"]]
    names = {u["name"] for u in gone}
    for sid in [k for k, s in r["active"].items() if s["user"] in names]:
        del r["active"][sid]
    return {"deleted": len(gone)}


@route("POST", r"api/v1/routers/(\d+)/users/([^/]+)/reset-mac")
def reset_mac(c, rid, uid):
    u = get_router(c.a, rid)["users"].get(uid) or fail(404, "No se encontró esa ficha.")
    u["mac"] = ""
    return {"ok": True}


@route("GET", r"api/v1/routers/(\d+)/active")
def active(c, rid):
    return [active_json(s) for s in get_router(c.a, rid)["active"].values()]


@route("DELETE", r"api/v1/routers/(\d+)/active/([^/]+)")
def kick(c, rid, sid):
    r = get_router(c.a, rid)
    s = r["active"].pop(sid, None) or fail(404, "Esa sesión ya no está conectada.")
    j = active_json(s)
    for u in r["users"].values():
        if u["name"] == s["user"]:
            u["status"], u["uptime"], u["bytes"] = "usada", u["uptime"] + j["uptime"], u["bytes"] + j["bytes"]
    rlog(r, "hotspot,account,info,debug", "%s (%s): logged out: admin" % (s["user"], s["address"]))
    return {"ok": True}


# ── cleanup and logs ──
def cleanup_json(r):
    cl = r["cleanup"]
    j = dict(cl)
    j.update(up_to_date=cl["installed"] and cl["version"] == 3,
             router_time=rtime() if r["status"] == "online" else "")
    return j


@route("GET", r"api/v1/routers/(\d+)/cleanup")
def cleanup(c, rid):
    return cleanup_json(get_router(c.a, rid))


@route("POST", r"api/v1/routers/(\d+)/cleanup/install")
def cleanup_install(c, rid):
    r = get_router(c.a, rid)
    need_online(r)
    r["cleanup"].update(installed=True, version=3, enabled=True, interval="5m")
    rlog(r, "system,info", "Limpieza automática instalada (cada 5m)")
    return cleanup_json(r)


@route("POST", r"api/v1/routers/(\d+)/cleanup/run")
def cleanup_run(c, rid):
    r = get_router(c.a, rid)
    need_online(r)
    if not r["cleanup"]["installed"]:
        fail(400, "Primero instale la limpieza automática.")
    used = [k for k, u in r["users"].items() if u["is_voucher"] and u["status"] == "usada"]
    for k in used:
        del r["users"][k]
    r["cleanup"]["run_count"] += 1
    r["cleanup"]["last_started"] = rtime()
    rlog(r, "script,info", "Limpieza: %d fichas usadas borradas" % len(used))
    return cleanup_json(r)


@route("POST", r"api/v1/routers/(\d+)/cleanup/enabled")
def cleanup_enabled(c, rid):
    r = get_router(c.a, rid)
    if not r["cleanup"]["installed"]:
        fail(400, "Primero instale la limpieza automática.")
    r["cleanup"]["enabled"] = flag(c.b, "enabled")
    rlog(r, "system,info", "Limpieza %s" % ("activada" if r["cleanup"]["enabled"] else "pausada"))
    return cleanup_json(r)


@route("GET", r"api/v1/routers/(\d+)/logs")
def logs(c, rid):
    return list(reversed(get_router(c.a, rid)["logs"]))[:100]


# ── reports and alerts ──
@route("GET", r"api/v1/reports/summary")
def report(c):
    days = max(1, min(366, num(c.q, "days", 30)))
    off = timedelta(minutes=num(c.q, "tz", 0))
    start = (now() + off).date() - timedelta(days=days - 1)
    by_day = {start + timedelta(days=i): [0, Decimal(0)] for i in range(days)}
    by_prof, by_router = {}, {}
    for b in all_batches(c.a):
        d = (b["_at"] + off).date()
        if d < start:
            continue
        val = dec(b["price"]) * b["quantity"]
        for m, k in ((by_day, d), (by_prof, b["profile"]), (by_router, b["router_name"])):
            row = m.setdefault(k, [0, Decimal(0)])
            row[0] += b["quantity"]
            row[1] += val

    def rows(m, key):
        return [{"key": str(k), "quantity": v[0], "value": money(v[1])} for k, v in sorted(m.items(), key=key)]
    return {"days": days, "total_quantity": sum(v[0] for v in by_day.values()),
            "total_value": money(sum(v[1] for v in by_day.values())),
            "by_day": rows(by_day, lambda kv: kv[0]), "by_profile": rows(by_prof, lambda kv: -kv[1][0]),
            "by_router": rows(by_router, lambda kv: -kv[1][0])}


@route("GET", r"api/v1/alerts")
def alerts(c):
    after, limit = num(c.q, "after", 0), max(1, min(500, num(c.q, "limit", 50)))
    al = c.a["alerts"]
    return al[-limit:] if after <= 0 else [x for x in al if x["id"] > after][:limit]


# ── captive portal ──
DESIGNS = [("tarjeta", "Tarjeta", "Una tarjeta centrada con el código"),
           ("minimal", "Minimal", "Solo el formulario, sin adornos"),
           ("planes", "Planes", "Muestra los planes y precios antes del formulario")]
COLORS = [("azul", "Azul", "#1D4ED8"), ("verde", "Verde", "#15803D"), ("rojo", "Rojo", "#B91C1C"),
          ("morado", "Morado", "#7E22CE"), ("naranja", "Naranja", "#C2410C"), ("negro", "Negro", "#111827")]


@route("GET", r"api/v1/portal/designs")
def portal_catalog(c):
    return {"designs": [{"key": k, "name": n, "description": d} for k, n, d in DESIGNS],
            "colors": [{"key": k, "name": n, "hex": h} for k, n, h in COLORS]}


def portal_req(a, b):
    cid = b.get("custom_id")
    if cid is not None and int(cid) not in a["custom_portals"]:
        fail(404, "No se encontró esa plantilla.")
    design, color = text(b, "design", "tarjeta"), text(b, "color", "azul")
    if cid is None and design not in [d[0] for d in DESIGNS]:
        fail(400, "Diseño desconocido: %s" % design)
    if color not in [x[0] for x in COLORS]:
        fail(400, "Color desconocido: %s" % color)
    return {"design": design, "color": color, "title": text(b, "title"), "message": text(b, "message"),
            "whatsapp": text(b, "whatsapp"), "fields": text(b, "fields", "code"),
            "show_prices": flag(b, "show_prices", True), "custom_id": None if cid is None else int(cid)}


@route("POST", r"api/v1/portal/preview")
def portal_preview(c):
    st = portal_req(c.a, c.b)
    key = hashlib.sha256(("%d:%s" % (c.a["id"], json.dumps(st, sort_keys=True))).encode()).hexdigest()[:20]
    S["previews"][key] = (c.a["id"], st)
    return {"login": "/portal/preview/%s/login.html" % key, "status": "/portal/preview/%s/status.html" % key}


def portal_page(a, st, page, router=None):
    cp = a["custom_portals"].get(st.get("custom_id") or -1)
    if cp:
        with zipfile.ZipFile(io.BytesIO(cp["zip"])) as z:
            for n in z.namelist():
                if n.rsplit("/", 1)[-1] == page + ".html":
                    return z.read(n)
    hexc = dict((k, h) for k, _, h in COLORS).get(st["color"], "#1D4ED8")
    e = html.escape
    title = e(st["title"] or a["business_name"])
    prices = ""
    r = router or next(iter(a["routers"].values()), None)
    if st["show_prices"] and r:
        prices = "".join("<li>%s — $%s</li>" % (e(p["name"]), e(p["price"]))
                         for p in r["profiles"].values() if p["is_obnelor"])
        prices = "<ul>%s</ul>" % prices if prices else ""
    if page == "login":
        field = '<input name="username" placeholder="Código de la ficha">'
        if st["fields"] != "code":
            field += '<input name="password" type="password" placeholder="Contraseña">'
        body = "<p>%s</p>%s<form>%s<button>Conectarme</button></form>" % (e(st["message"]), prices, field)
    else:
        body = "<p>Ya está conectado.</p><p>Tiempo restante: 59m 30s</p><button>Cerrar sesión</button>"
    wa = '<p><a href="%s">WhatsApp</a></p>' % e(wa_url(st["whatsapp"], "Hola")) if st["whatsapp"] else ""
    return ('<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" '
            'content="width=device-width,initial-scale=1"><title>%s</title><style>body{font-family:sans-serif;'
            'background:%s;margin:0;padding:24px}.c{background:#fff;border-radius:12px;padding:20px;max-width:360px;'
            'margin:auto}input,button{display:block;width:100%%;margin:8px 0;padding:10px;box-sizing:border-box}'
            'button{background:%s;color:#fff;border:0;border-radius:6px}</style></head><body><div class="c %s">'
            '<h2>%s</h2>%s%s</div></body></html>' % (title, hexc, hexc, e(st["design"]), title, body, wa))


@route("GET", r"portal/preview/(\w+)/(login|status)\.html", public=True)
def portal_preview_page(c, key, page):
    aid, st = S["previews"].get(key) or fail(404, "Vista previa vencida.")
    a = S["accounts"].get(aid) or fail(404, "Vista previa vencida.")
    return Raw(portal_page(a, st, page))


@route("GET", r"api/v1/routers/(\d+)/portal")
def portal_state(c, rid):
    r = get_router(c.a, rid)
    return {"installed": r["portal"]["installed"], "settings": r["portal"]["settings"],
            "profiles": [{"name": "hsprof1", "dir": "flash/hotspot" if r["portal"]["installed"] else "hotspot"}],
            "has_hotspot": True, "can_write": True}


@route("POST", r"api/v1/routers/(\d+)/portal")
def portal_install(c, rid):
    r = get_router(c.a, rid)
    st = portal_req(c.a, c.b)
    need_online(r)
    r["portal"] = {"installed": True, "settings": st}
    rlog(r, "system,info", "Portal instalado (%s)" % ("plantilla propia" if st["custom_id"] else st["design"]))
    return {"ok": True}


@route("POST", r"api/v1/routers/(\d+)/portal/restore")
def portal_restore(c, rid):
    r = get_router(c.a, rid)
    need_online(r)
    r["portal"] = {"installed": False, "settings": None}
    rlog(r, "system,info", "Portal original restaurado")
    return {"ok": True}


def custom_json(cp):
    return {k: v for k, v in cp.items() if k != "zip"}


@route("GET", r"api/v1/portal/custom")
def custom_portals(c):
    return [custom_json(x) for x in c.a["custom_portals"].values()]


@route("POST", r"api/v1/portal/custom", raw=True)
def custom_upload(c):
    try:
        with zipfile.ZipFile(io.BytesIO(c.raw)) as z:
            names = [i.filename for i in z.infolist() if not i.is_dir()]
    except (zipfile.BadZipFile, ValueError):
        fail(400, "El archivo no es un ZIP válido.")
    if not any(n.rsplit("/", 1)[-1] == "login.html" for n in names):
        fail(400, "El ZIP debe traer un login.html.")
    cid = nid("custom")
    cp = {"id": cid, "name": (c.q.get("name") or "").strip() or "Plantilla %d" % cid, "files": len(names),
          "size": len(c.raw), "created_at": iso(now()), "zip": c.raw}
    c.a["custom_portals"][cid] = cp
    return custom_json(cp)


@route("DELETE", r"api/v1/portal/custom/(\d+)")
def custom_delete(c, cid):
    c.a["custom_portals"].pop(int(cid), None) or fail(404, "No se encontró esa plantilla.")
    return {"ok": True}


# ── legal pages and static files ──
LEGAL_PAGES = {"privacidad": "Política de privacidad", "terminos": "Términos y condiciones",
               "reembolsos": "Política de reembolsos"}


@route("GET", r"api/v1/legal")
def legal_links(c):
    lg = S["legal"]
    return {"privacy": "/legal/privacidad", "terms": "/legal/terminos", "refunds": "/legal/reembolsos",
            "complete": all(lg[k] for k in ("owner", "country", "email"))}


@route("GET", r"legal/(privacidad|terminos|reembolsos)", public=True)
def legal_page(c, page):
    lg, e = S["legal"], html.escape
    body = ("<p>Responsable: %s (%s). Contacto: %s.</p>" % (e(lg["owner"] or "-"), e(lg["country"] or "-"),
                                                          e(lg["email"] or "-")))
    if page == "reembolsos":
        body += "<p>Puede pedir el reembolso dentro de %s días.</p>" % e(lg["refund_days"])
    return Raw('<!doctype html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s'
               '<p><small>Actualizado: %s</small></p></body></html>'
               % (LEGAL_PAGES[page], LEGAL_PAGES[page], body, e(lg["updated"] or "-")))


def tiny_mp4():
    ftyp = struct.pack(">I4s4sI4s4s", 24, b"ftyp", b"isom", 0x200, b"isom", b"mp41")
    mvhd = struct.pack(">I4sIIIIIIH10s36s24sI", 108, b"mvhd", 0, 0, 0, 1000, 0, 0x10000, 0x100, b"",
                       struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000), b"", 1)
    return ftyp + struct.pack(">I4s", 8 + len(mvhd), b"moov") + mvhd


@route("GET", r"static/guia\.mp4", public=True)
def guide_video(c):
    return Raw(tiny_mp4(), "video/mp4")


# ── app releases ──
def apk_version(apk):
    """versionCode and versionName from the binary AndroidManifest.xml of an APK, or (None, None)."""
    try:
        with zipfile.ZipFile(io.BytesIO(apk)) as z:
            x = z.read("AndroidManifest.xml")
        pos, strings = 8, []
        while pos + 8 <= len(x):
            typ, hsize, size = struct.unpack_from("<HHI", x, pos)
            if typ == 0x0001:
                count, _, flags, start = struct.unpack_from("<IIII", x, pos + 8)
                utf8 = flags & 0x100
                for i in range(count):
                    o = pos + start + struct.unpack_from("<I", x, pos + hsize + 4 * i)[0]
                    if utf8:
                        o += 2 if x[o] & 0x80 else 1
                        n = x[o] if not x[o] & 0x80 else ((x[o] & 0x7F) << 8) | x[o + 1]
                        o += 2 if x[o] & 0x80 else 1
                        strings.append(x[o:o + n].decode("utf-8", "replace"))
                    else:
                        n = struct.unpack_from("<H", x, o)[0]
                        strings.append(x[o + 2:o + 2 + 2 * n].decode("utf-16-le", "replace"))
            elif typ == 0x0102:
                name = strings[struct.unpack_from("<I", x, pos + 20)[0]]
                astart, asize, acount = struct.unpack_from("<HHH", x, pos + 24)
                if name == "manifest":
                    code = vname = None
                    for i in range(acount):
                        o = pos + 16 + astart + i * asize
                        _, an, rawv, _, _, dtype, data = struct.unpack_from("<IIIHBBI", x, o)
                        key = strings[an] if an < len(strings) else ""
                        if key == "versionCode":
                            code = data
                        elif key == "versionName":
                            vname = strings[rawv] if rawv != 0xFFFFFFFF else strings[data] if dtype == 3 else str(data)
                    return code, vname
            pos += size
    except Exception:
        pass
    return None, None


def release_json():
    rel = S["release"]
    return dict(rel, available=True) if rel else {"available": False}


@route("GET", r"api/v1/app/latest", public=True)
def app_latest(c):
    return release_json()


@route("GET", r"api/v1/app/download", public=True)
def app_download(c):
    if not S["release"]:
        fail(404, "No hay una versión publicada.")
    return Raw(S["apk"], "application/vnd.android.package-archive")


@route("POST", r"api/v1/admin/app", raw=True)
def app_publish(c):
    need_admin(c.a)
    if len(c.raw) < 4 or c.raw[:2] != b"PK":
        fail(400, "El archivo no es un APK.")
    code, name = apk_version(c.raw)
    prev = S["release"]["version_code"] if S["release"] else 23
    code = num(c.q, "version_code", code or prev + 1)
    S["apk"] = c.raw
    S["release"] = {"version_code": code, "version_name": c.q.get("version_name") or name or str(code),
                    "size": len(c.raw), "sha256": hashlib.sha256(c.raw).hexdigest(),
                    "notes": c.q.get("notes") or "", "published_at": iso(now())}
    return release_json()


# ── superadmin ──
def need_admin(a):
    if not is_admin(a):
        fail(403, "Solo el administrador puede hacer esto.")


def get_account(aid):
    return S["accounts"].get(int(aid)) or fail(404, "No se encontró esa cuenta.")


def pay_json(p):
    a = S["accounts"].get(p["account_id"])
    return dict(p, business_name=a["business_name"] if a else "", email=a["email"] if a else "",
                phone=a["phone"] if a else "")


@route("GET", r"api/v1/admin/stats")
def admin_stats(c):
    need_admin(c.a)
    accs = [a for a in S["accounts"].values() if not is_admin(a)]
    by_status, by_plan, d30 = {}, {}, now() - timedelta(days=30)
    for a in S["accounts"].values():
        for r in a["routers"].values():
            by_status[r["status"]] = by_status.get(r["status"], 0) + 1
    for a in accs:
        by_plan[a["plan_tier"]] = by_plan.get(a["plan_tier"], 0) + 1
    pays = [p for p in S["payments"].values() if p["status"] == "approved"]
    return {"accounts_total": len(accs), "accounts_active": sum(1 for a in accs if sub_active(a)),
            "accounts_expiring_7d": sum(1 for a in accs if sub_active(a) and days_left(a) is not None and days_left(a) <= 7),
            "routers_by_status": by_status,
            "vouchers_30d": sum(b["quantity"] for a in S["accounts"].values() for b in all_batches(a) if b["_at"] >= d30),
            "payments_pending": sum(1 for p in S["payments"].values() if p["status"] == "pending"),
            "accounts_trial": sum(1 for a in accs if a["trial"] and sub_active(a)),
            "accounts_expired": sum(1 for a in accs if a["status"] == "active" and not sub_active(a)),
            "accounts_suspended": sum(1 for a in accs if a["status"] == "suspended"), "accounts_by_plan": by_plan,
            "monthly_income_usd": money(sum(dec(quote_of(choice_of(a))["monthly_usd"]) for a in accs if not a["trial"])),
            "income_30d_usd": money(sum(dec(p["amount_usd"]) for p in pays if parse_dt(p["reviewed_at"]) >= d30)),
            "balance_total_usd": money(sum(a["balance"] for a in accs))}


@route("GET", r"api/v1/admin/accounts")
def admin_accounts(c):
    need_admin(c.a)
    s = (c.q.get("search") or "").lower()
    return [acc_json(a) for a in sorted(S["accounts"].values(), key=lambda a: -a["id"])
            if not s or s in (a["email"] + " " + a["business_name"] + " " + a["phone"]).lower()]


@route("PATCH", r"api/v1/admin/accounts/(\d+)")
def admin_update(c, aid):
    need_admin(c.a)
    a, b = get_account(aid), c.b
    if b.get("status") is not None:
        if b["status"] not in ("active", "suspended"):
            fail(400, "Estado no válido.")
        a["status"] = b["status"]
    if b.get("plan_tier") is not None:
        a["plan_tier"] = tier(b["plan_tier"])["key"]
    if flag(b, "clear_expiration"):
        a["plan_expires"] = None
    if b.get("plan_expires_at") is not None:
        a["plan_expires"] = parse_dt(b["plan_expires_at"])
    if b.get("extend_days") is not None:
        base = a["plan_expires"] if a["plan_expires"] and a["plan_expires"] > now() else now()
        a["plan_expires"] = base + timedelta(days=num(b, "extend_days"))
    for k in ("max_routers", "max_pools", "pppoe_blocks"):
        if b.get(k) is not None:
            a[k] = max(0, num(b, k))
    for k in ("remote_access", "radius_enabled", "shop_enabled"):
        if b.get(k) is not None:
            a[k] = flag(b, k)
    for k in ("phone", "notes"):
        if b.get(k) is not None:
            a[k] = text(b, k)
    if b.get("new_password"):
        if len(str(b["new_password"])) < 6:
            fail(400, "La contraseña debe tener al menos 6 caracteres.")
        a["pw"] = pw_hash(str(b["new_password"]))
    if flag(b, "logout_all") and a is not c.a:
        drop_tokens(a["id"])
    activity(a, "admin_update", by_admin=True, ip=c.ip,
             detail=", ".join(k for k, v in b.items() if v not in (None, False) and k != "new_password"))
    return acc_json(a)


@route("DELETE", r"api/v1/admin/accounts/(\d+)")
def admin_delete(c, aid):
    need_admin(c.a)
    a = get_account(aid)
    if a is c.a:
        fail(400, "No puede borrar su propia cuenta desde aquí.")
    drop_tokens(a["id"])
    del S["accounts"][a["id"]]
    return {"ok": True}


@route("GET", r"api/v1/admin/accounts/(\d+)/detail")
def admin_detail(c, aid):
    need_admin(c.a)
    a, d30 = get_account(aid), now() - timedelta(days=30)
    bs = all_batches(a)
    routers = []
    for r in a["routers"].values():
        j = router_json(a, r)
        j.update(vouchers_total=sum(b["quantity"] for b in bs if b["router_id"] == r["id"]),
                 radius_state="central" if a["radius"]["central"] == r["id"] else r["radius_state"])
        routers.append(j)
    return {"account": acc_json(a), "reminded_at": iso(a["reminded_at"]),
            "stats": {"vouchers_month": vouchers_month(a), "vouchers_30d": sum(b["quantity"] for b in bs if b["_at"] >= d30),
                      "vouchers_total": sum(b["quantity"] for b in bs),
                      "value_30d": money(sum(dec(b["price"]) * b["quantity"] for b in bs if b["_at"] >= d30)),
                      "batches_30d": sum(1 for b in bs if b["_at"] >= d30),
                      "logins_30d": sum(1 for x in a["activity"] if x["action"] == "login" and x["ok"] and x["_at"] >= d30),
                      "failed_logins_30d": sum(1 for x in a["activity"] if x["action"] == "login_failed" and x["_at"] >= d30)},
            "routers": routers,
            "batches": [pick(b, "id", "router_name", "profile", "quantity", "price", "created_at")
                        for b in sorted(bs, key=lambda b: -b["id"])[:50]],
            "payments": [pay_json(p) for p in sorted(S["payments"].values(), key=lambda p: -p["id"])
                         if p["account_id"] == a["id"]],
            "moves": a["moves"], "remote_clients": [remote_json(x) for x in a["remote_clients"].values()],
            "pools": [pool_json(a, p) for p in a["pools"].values()],
            "events": [pick(x, "router_name", "kind", "created_at") for x in reversed(a["alerts"][-50:])],
            "activity": [{k: v for k, v in x.items() if k != "_at"} for x in a["activity"]]}


@route("POST", r"api/v1/admin/accounts/(\d+)/balance")
def admin_balance(c, aid):
    need_admin(c.a)
    a = get_account(aid)
    amount = dec(need(c.b, "amount_usd"), None)
    if amount is None or amount == 0:
        fail(400, "Escriba un monto distinto de cero.")
    if a["balance"] + amount < 0:
        fail(400, "El saldo no puede quedar negativo.")
    move(a, "adjust", amount, text(c.b, "note") or "Ajuste del administrador")
    activity(a, "balance_adjust", by_admin=True, ip=c.ip, detail=money(amount))
    return acc_json(a)


@route("GET", r"api/v1/admin/payments")
def admin_payments(c):
    need_admin(c.a)
    st = c.q.get("status") or "pending"
    return [pay_json(p) for p in sorted(S["payments"].values(), key=lambda p: -p["id"])
            if st == "all" or p["status"] == st]


def review(c, pid, status):
    need_admin(c.a)
    p = S["payments"].get(int(pid)) or fail(404, "No se encontró ese pago.")
    if p["status"] != "pending":
        fail(400, "Ese pago ya fue revisado.")
    p.update(status=status, admin_note=text(c.b, "note"), reviewed_at=iso(now()))
    return pay_json(p)


@route("POST", r"api/v1/admin/payments/(\d+)/approve")
def approve(c, pid):
    return review(c, pid, "approved")


@route("POST", r"api/v1/admin/payments/(\d+)/reject")
def reject(c, pid):
    if not text(c.b, "note"):
        fail(400, "Escriba el motivo del rechazo.")
    return review(c, pid, "rejected")


@route("GET", r"api/v1/admin/billing")
def admin_billing(c):
    need_admin(c.a)
    return S["billing"]


@route("PUT", r"api/v1/admin/billing")
def admin_billing_save(c):
    need_admin(c.a)
    cfg, b = S["billing"], c.b
    for k in ("whatsapp", "notes"):
        cfg[k] = text(b, k, cfg[k])
    for k in ("price_first_router", "price_extra_router", "price_remote_access", "price_pool", "price_radius",
              "price_pppoe_block", "price_shop"):
        cfg[k] = money(b.get(k, cfg[k]))
    cfg["pppoe_block_size"] = max(1, num(b, "pppoe_block_size", cfg["pppoe_block_size"]))
    cfg["rates"] = [{"code": text(r, "code"), "label": text(r, "label"), "rate": text(r, "rate", "0")}
                    for r in b.get("rates") or [] if text(r, "code")]
    cfg["methods"] = [{"name": text(m, "name"), "country": text(m, "country"), "currency": text(m, "currency", "USD"),
                       "details": [pick(d, "label", "value") for d in m.get("details") or []], "note": text(m, "note")}
                      for m in b.get("methods") or [] if text(m, "name")]
    plans = [{"key": text(p, "key"), "name": text(p, "name"),
              "price_first_router": money(p.get("price_first_router") or 0),
              "price_extra_router": money(p.get("price_extra_router") or 0),
              "price_remote_access": money(p.get("price_remote_access") or 0),
              "vouchers_per_router": max(0, num(p, "vouchers_per_router"))} for p in b.get("plans") or [] if text(p, "key")]
    if b.get("plans") is not None:
        cfg["plans"] = plans
    return cfg


@route("GET", r"api/v1/admin/legal")
def admin_legal(c):
    need_admin(c.a)
    return S["legal"]


@route("PUT", r"api/v1/admin/legal")
def admin_legal_save(c):
    need_admin(c.a)
    S["legal"].update({k: text(c.b, k) for k in ("owner", "country", "email", "refund_days")})
    S["legal"]["updated"] = now().date().isoformat()
    return S["legal"]


def paypal_json():
    p = S["paypal"]
    return {"enabled": p["enabled"], "active": p["enabled"] and bool(p["client_id"] and p["secret"]),
            "client_id": p["client_id"], "secret_set": bool(p["secret"]), "sandbox": p["sandbox"],
            "fee_percent": p["fee_percent"], "return_url": RETURN_URL}


@route("GET", r"api/v1/admin/paypal")
def admin_paypal(c):
    need_admin(c.a)
    return paypal_json()


@route("PUT", r"api/v1/admin/paypal")
def admin_paypal_save(c):
    need_admin(c.a)
    p, b = S["paypal"], c.b
    p.update(enabled=flag(b, "enabled"), client_id=text(b, "client_id"), sandbox=flag(b, "sandbox"),
             fee_percent=str(dec(b.get("fee_percent") or "0").normalize()))
    if text(b, "secret"):
        p["secret"] = text(b, "secret")
    if p["enabled"] and not (p["client_id"] and p["secret"]):
        fail(400, "Para activar PayPal escriba el Client ID y el Secret.")
    return paypal_json()


def reminder_msg(a):
    dl = days_left(a)
    if not sub_active(a):
        return "Hola %s, su plan de ObneLor Hotspot venció. Renueve para seguir generando fichas." % a["business_name"]
    return "Hola %s, su plan de ObneLor Hotspot vence en %d día(s). Renueve a tiempo." % (a["business_name"], dl)


@route("GET", r"api/v1/admin/reminders")
def reminders(c):
    need_admin(c.a)
    out = []
    for a in S["accounts"].values():
        dl = days_left(a)
        if is_admin(a) or a["status"] != "active" or dl is None or dl > 7:
            continue
        msg = reminder_msg(a)
        out.append({"id": a["id"], "business_name": a["business_name"], "email": a["email"], "phone": a["phone"],
                    "plan_expires_at": iso(a["plan_expires"]), "days_left": dl, "expired": not sub_active(a),
                    "monthly_usd": quote_of(choice_of(a))["monthly_usd"], "message": msg,
                    "phone_ok": len(re.sub(r"\D", "", a["phone"])) >= 8, "whatsapp_url": wa_url(a["phone"], msg),
                    "reminded_at": iso(a["reminded_at"])})
    return sorted(out, key=lambda x: x["days_left"])


@route("POST", r"api/v1/admin/reminders/(\d+)/sent")
def reminder_sent(c, aid):
    need_admin(c.a)
    get_account(aid)["reminded_at"] = now()
    return {"ok": True}


# ── billing (money never moves here) ──
def new_payment(a, kind, amount, method, reference, status="pending", choice=None, fee="0"):
    c = choice or choice_of(a)
    p = {"id": nid("payment"), "account_id": a["id"], "kind": kind, "plan_tier": tier(c.get("plan") or "")["key"],
         "months": max(1, int(c.get("months") or 1)), "routers": max(1, int(c.get("routers") or 1)),
         "remote_access": bool(c.get("remote_access")), "pools": int(c.get("pools") or 0),
         "pppoe_blocks": int(c.get("pppoe") or 0), "shop": bool(c.get("shop")), "amount_usd": money(amount),
         "method": method, "reference": reference, "status": status, "admin_note": "", "created_at": iso(now()),
         "reviewed_at": None, "fee_usd": money(fee)}
    S["payments"][p["id"]] = p
    return p


def my_payments(a, kind=None, status=None):
    return [p for p in sorted(S["payments"].values(), key=lambda p: -p["id"]) if p["account_id"] == a["id"]
            and (kind is None or p["kind"] == kind) and (status is None or p["status"] == status)]


def first(xs):
    return pay_json(xs[0]) if xs else None


def billing_json(a):
    ch = choice_of(a)
    return {"config": S["billing"], "current": ch, "current_quote": quote_of(ch), "routers_in_use": len(a["routers"]),
            "pools_in_use": len(a["pools"]),
            "pppoe_in_use": sum(1 for s in a["pppoe"]["subs"].values() if s["status"] != "retirado"),
            "plan_expires_at": iso(a["plan_expires"]), "subscription_active": sub_active(a),
            "pending": first(my_payments(a, "plan", "pending")),
            "history": [pay_json(p) for p in my_payments(a) if p["status"] != "checkout"],
            "support_link": wa_url(S["billing"]["whatsapp"], "Hola, tengo una consulta de facturación"),
            "balance_usd": money(a["balance"]), "renews_with_balance": renews(a),
            "pending_topup": first(my_payments(a, "topup", "pending")), "moves": a["moves"],
            "vouchers_limit": int(tier(a["plan_tier"]).get("vouchers_per_router") or 0),
            "vouchers_month": [{"router_id": r["id"], "name": r["name"], "used": vouchers_month(a, r["id"])}
                               for r in a["routers"].values()],
            "radius_enabled": feat(a)["radius"], "pending_radius": first(my_payments(a, "radius", "pending")),
            "paypal": {"enabled": paypal_json()["active"], "fee_percent": S["paypal"]["fee_percent"]}}


def pay_msg(a, p):
    return "Hola, soy %s (%s). Reporté un pago de %s USD por %s, referencia %s (n.º %d)." % (
        a["business_name"], a["email"], p["amount_usd"], p["method"], p["reference"], p["id"])


def method_ref(b):
    m, ref = text(b, "method"), text(b, "reference")
    if not m and S["billing"]["methods"]:
        fail(400, "Indique el medio de pago.")
    return m, ref


def choice_body(b):
    ch = {"plan": text(b, "plan"), "routers": max(1, num(b, "routers", 1)), "remote_access": flag(b, "remote_access"),
          "pools": max(0, num(b, "pools")), "pppoe": max(0, num(b, "pppoe")), "months": num(b, "months", 1),
          "shop": flag(b, "shop")}
    if not 1 <= ch["months"] <= 24:
        fail(400, "Elija entre 1 y 24 meses.")
    return ch


@route("GET", r"api/v1/billing")
def billing(c):
    return billing_json(c.a)


@route("POST", r"api/v1/billing/payments")
def billing_payment(c):
    m, ref = method_ref(c.b)
    ch = choice_body(c.b)
    q = quote_of(ch)
    p = new_payment(c.a, "plan", q["total_usd"], m, ref, choice=ch)
    return {"payment": pay_json(p), "quote": q, "whatsapp_url": wa_url(S["billing"]["whatsapp"], pay_msg(c.a, p))}


@route("POST", r"api/v1/billing/topups")
def billing_topup(c):
    m, ref = method_ref(c.b)
    amount = dec(c.b.get("amount_usd"))
    if amount <= 0:
        fail(400, "Escriba un monto mayor que cero.")
    p = new_payment(c.a, "topup", amount, m, ref)
    return {"payment": pay_json(p), "local": local_of(amount),
            "whatsapp_url": wa_url(S["billing"]["whatsapp"], pay_msg(c.a, p))}


@route("POST", r"api/v1/billing/renew")
def billing_renew(c):
    a, ch = c.a, choice_body(c.b)
    total = dec(quote_of(ch)["total_usd"])
    if a["balance"] < total:
        fail(400, "Su saldo (%s USD) no alcanza para %s USD." % (money(a["balance"]), money(total)))
    move(a, "renew", -total, "Plan %s, %d mes(es)" % (tier(ch["plan"])["key"], ch["months"]))
    a.update(plan_tier=tier(ch["plan"])["key"], max_routers=ch["routers"], remote_access=ch["remote_access"],
             max_pools=ch["pools"], pppoe_blocks=ch["pppoe"], shop_enabled=ch["shop"], trial=False,
             status="active" if a["status"] == "active" else a["status"])
    base = a["plan_expires"] if a["plan_expires"] and a["plan_expires"] > now() else now()
    a["plan_expires"] = base + timedelta(days=30 * ch["months"])
    a["paid"] += total
    new_payment(a, "plan", total, "saldo", "saldo", status="approved", choice=ch)["reviewed_at"] = iso(now())
    return billing_json(a)


@route("POST", r"api/v1/billing/radius")
def billing_radius(c):
    a, price = c.a, dec(S["billing"]["price_radius"])
    if feat(a)["radius"]:
        fail(400, "RADIUS ya está activo en su cuenta.")
    if flag(c.b, "with_balance"):
        if a["balance"] < price:
            fail(400, "Su saldo (%s USD) no alcanza para %s USD." % (money(a["balance"]), money(price)))
        move(a, "radius", -price, "Activación de RADIUS")
        a["radius_enabled"] = True
        a["paid"] += price
        return {"enabled": True, "balance_usd": money(a["balance"])}
    m, ref = method_ref(c.b)
    p = new_payment(a, "radius", price, m, ref)
    return {"enabled": False, "balance_usd": money(a["balance"]), "payment": pay_json(p),
            "whatsapp_url": wa_url(S["billing"]["whatsapp"], pay_msg(a, p))}


@route("POST", r"api/v1/billing/paypal")
def paypal_create(c):
    if not paypal_json()["active"]:
        fail(400, "El pago con PayPal no está disponible.")
    kind = text(c.b, "kind")
    if kind == "plan":
        ch = choice_body(c.b.get("plan") or {})
        amount = dec(quote_of(ch)["total_usd"])
    elif kind == "topup":
        ch, amount = None, dec(c.b.get("amount_usd"))
    elif kind == "radius":
        ch, amount = None, dec(S["billing"]["price_radius"])
    else:
        fail(400, "Tipo de pago no válido.")
    if amount <= 0:
        fail(400, "Escriba un monto mayor que cero.")
    fee = (amount * dec(S["paypal"]["fee_percent"]) / 100).quantize(Decimal("0.01"), ROUND_HALF_UP)
    p = new_payment(c.a, kind, amount, "paypal", "", status="checkout", choice=ch, fee=fee)
    p["reference"] = "STANDIN-%d" % p["id"]
    return {"payment_id": p["id"], "approve_url": "%s/paypal/checkout/%d" % (c.base, p["id"]),
            "amount_usd": money(amount), "fee_usd": money(fee), "total_usd": money(amount + fee)}


@route("POST", r"api/v1/billing/paypal/(\d+)/check")
def paypal_check(c, pid):
    p = S["payments"].get(int(pid))
    if not p or p["account_id"] != c.a["id"] or p["method"] != "paypal":
        fail(404, "No se encontró ese pago.")
    msg = "Cancelado: no se cobró nada." if p["status"] == "cancelled" else "El pago aún no se completa en PayPal."
    return {"status": p["status"], "message": msg, "payment": pay_json(p)}


@route("GET", r"paypal/checkout/(\d+)", public=True)
def paypal_page(c, pid):
    p = S["payments"].get(int(pid)) or fail(404, "No se encontró ese pago.")
    return Raw('<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
               '</head><body style="font-family:sans-serif;padding:24px"><h2>PayPal (servidor de prueba)</h2>'
               '<p>Pago n.º %d por %s USD + %s USD de comisión. Aquí no se cobra nada.</p>'
               '<p><a href="%s?payment_id=%d">Volver a la app</a></p><p><a href="/paypal/cancel/%d">Cancelar el pago</a></p>'
               '</body></html>' % (p["id"], p["amount_usd"], p["fee_usd"], RETURN_URL, p["id"], p["id"]))


@route("GET", r"paypal/cancel/(\d+)", public=True)
def paypal_cancel(c, pid):
    p = S["payments"].get(int(pid)) or fail(404, "No se encontró ese pago.")
    if p["status"] == "checkout":
        p["status"] = "cancelled"
    return Raw('<!doctype html><html><head><meta charset="utf-8"></head><body style="font-family:sans-serif;'
               'padding:24px"><p>Pago cancelado.</p><p><a href="%s?payment_id=%d">Volver a la app</a></p></body></html>'
               % (RETURN_URL, p["id"]))


# ── shop (sales never get paid here) ──
def shop_settings_json(a, base):
    s = a["shop"]["settings"]
    return {"public_key": s["public_key"], "private_set": bool(s["private_key"]), "events_set": bool(s["events_secret"]),
            "integrity_set": bool(s["integrity_secret"]), "pay_minutes": s["pay_minutes"],
            "ready": all(s[k] for k in ("public_key", "private_key", "events_secret", "integrity_secret")),
            "sandbox": s["public_key"].startswith("pub_test_"), "events_url": "%s/shop/events/%d" % (base, a["id"])}


def shop_router(a, r, base):
    sr = a["shop"]["routers"].get(r["id"]) or {"enabled": False, "plans": {}}
    pt = r["portal"]
    portal = "none" if not pt["installed"] else "custom" if pt["settings"] and pt["settings"].get("custom_id") else "design"
    rows = [{"profile": p["name"], "detail": plan_detail(p), "price": p["price"], "selling": p["name"] in sr["plans"],
             "online_price": sr["plans"].get(p["name"], 0)} for p in r["profiles"].values() if p["is_obnelor"]]
    return {"router_id": r["id"], "name": r["name"], "enabled": sr["enabled"], "installed": sr["enabled"] and pt["installed"],
            "store_url": "%s/tienda/%d" % (base, r["id"]), "portal": portal, "plans": rows}


def plan_detail(p):
    parts = [fmt_secs(p["uptime"]) if p["uptime"] else "", "%s/%s" % (p["upload"], p["download"]) if p["upload"] else "",
             "%d MB" % p["data_mb"] if p["data_mb"] else "", "vence en %s" % fmt_secs(p["validity"]) if p["validity"] else ""]
    return " · ".join(x for x in parts if x)


def need_shop(a):
    if not feat(a)["shop_allowed"]:
        fail(403, "La venta en línea no está incluida en su plan.")


def sale_json(s):
    return {k: v for k, v in s.items() if not k.startswith("_")}


@route("GET", r"api/v1/shop")
def shop(c):
    a, f = c.a, feat(c.a)
    sales, today, ms = a["shop"]["sales"].values(), now().date(), month_start()

    def count(xs):
        xs = [s for s in xs if s["status"] in ("paid", "delivered")]
        return {"count": len(xs), "total": sum(s["amount"] for s in xs)}
    return {"allowed": f["shop_allowed"], "in_plan": f["shop"], "price_usd": money(S["billing"]["price_shop"]),
            "settings": shop_settings_json(a, c.base), "today": count(s for s in sales if s["_at"].date() == today),
            "month": count(s for s in sales if s["_at"] >= ms), "customers": len(a["shop"]["customers"]),
            "routers": [{"id": r["id"], "name": r["name"], "enabled": a["shop"]["routers"].get(r["id"], {}).get("enabled", False),
                         "plans": len(a["shop"]["routers"].get(r["id"], {}).get("plans", {})),
                         "store_url": "%s/tienda/%d" % (c.base, r["id"])} for r in a["routers"].values()]}


@route("PUT", r"api/v1/shop/settings")
def shop_settings(c):
    need_shop(c.a)
    s, b = c.a["shop"]["settings"], c.b
    s["public_key"] = text(b, "public_key")
    for k in ("private_key", "events_secret", "integrity_secret"):
        if text(b, k):
            s[k] = text(b, k)
    s["pay_minutes"] = max(3, min(30, num(b, "pay_minutes", 10)))
    if s["public_key"] and not s["public_key"].startswith(("pub_test_", "pub_prod_")):
        fail(400, "La llave pública debe empezar por pub_test_ o pub_prod_.")
    return shop_settings_json(c.a, c.base)


@route("GET", r"api/v1/shop/routers/(\d+)")
def shop_router_get(c, rid):
    return shop_router(c.a, get_router(c.a, rid), c.base)


@route("PUT", r"api/v1/shop/routers/(\d+)")
def shop_router_save(c, rid):
    need_shop(c.a)
    r = get_router(c.a, rid)
    plans = {}
    for p in c.b.get("plans") or []:
        if text(p, "profile") not in r["profiles"]:
            fail(400, "El plan «%s» no existe en este MikroTik." % text(p, "profile"))
        if num(p, "price") <= 0:
            fail(400, "Ponga un precio mayor que cero a «%s»." % text(p, "profile"))
        plans[text(p, "profile")] = num(p, "price")
    c.a["shop"]["routers"][r["id"]] = {"enabled": flag(c.b, "enabled"), "plans": plans}
    return shop_router(c.a, r, c.base)


@route("GET", r"api/v1/shop/sales")
def shop_sales(c):
    st, q = c.q.get("status") or "paid", (c.q.get("q") or "").lower()
    want = {"paid": ("paid", "delivered"), "open": ("pending", "paid")}.get(st)
    return [sale_json(s) for s in sorted(c.a["shop"]["sales"].values(), key=lambda s: -s["id"])
            if (want is None or s["status"] in want)
            and (not q or q in (s["customer_name"] + s["phone"] + s["code"] + s["mac"]).lower())]


@route("POST", r"api/v1/shop/sales/(\d+)/retry")
def shop_retry(c, sid):
    s = c.a["shop"]["sales"].get(int(sid)) or fail(404, "No se encontró esa venta.")
    mins = c.a["shop"]["settings"]["pay_minutes"]
    if s["status"] == "pending" and now() - s["_at"] > timedelta(minutes=mins):
        s["status"], s["note"] = "expired", "El cliente no terminó de pagar a tiempo."
    else:
        s["note"] = "Aún sin confirmación del pago."
    return sale_json(s)


def customer_json(a, cu, sales=False):
    j = {k: v for k, v in cu.items() if not k.startswith("_")}
    mine = [s for s in a["shop"]["sales"].values() if s["customer_id"] == cu["id"]]
    done = [s for s in mine if s["status"] in ("paid", "delivered")]
    j.update(purchases=len(done), total=sum(s["amount"] for s in done),
             sales=[sale_json(s) for s in sorted(mine, key=lambda s: -s["id"])] if sales else [])
    return j


@route("GET", r"api/v1/shop/customers")
def shop_customers(c):
    q = (c.q.get("q") or "").lower()
    return [customer_json(c.a, cu) for cu in c.a["shop"]["customers"].values()
            if not q or q in (cu["name"] + cu["phone"]).lower()]


@route("GET", r"api/v1/shop/customers/(\d+)")
def shop_customer(c, cid):
    cu = c.a["shop"]["customers"].get(int(cid)) or fail(404, "No se encontró ese cliente.")
    return customer_json(c.a, cu, True)


# ── remote access ──
def remote_json(x):
    return pick(x, "id", "name", "kind", "tunnel_ip", "created_at")


def pool_json(a, p):
    r = a["routers"].get(p["router_id"])
    j = dict(p, router_name=r["name"] if r else "", status="active" if r and r["status"] == "online" else "pending",
             last_error="" if r and r["status"] == "online" else "El MikroTik no está en línea todavía.")
    return j


def need_remote(a):
    if not feat(a)["remote"]:
        fail(403, "El acceso remoto no está incluido en su plan.")


@route("GET", r"api/v1/remote")
def remote(c):
    a, f = c.a, feat(c.a)
    return {"enabled": f["remote"], "max_clients": 5 if f["remote"] else 0, "max_pools": f["pools"],
            "kinds": ["wireguard", "openvpn"], "clients": [remote_json(x) for x in a["remote_clients"].values()],
            "routers": [pick(r, "id", "name", "tunnel_ip", "vpn_type", "status") for r in a["routers"].values()],
            "pools": [pool_json(a, p) for p in a["pools"].values()]}


def remote_config(x, host):
    if x["kind"] == "wireguard":
        cfg = ("[Interface]\nPrivateKey = %s\nAddress = %s/32\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = %s\n"
               "Endpoint = %s:51820\nAllowedIPs = 10.88.0.0/16, 10.200.0.0/16\nPersistentKeepalive = 25\n"
               % (x["_key"], x["tunnel_ip"], base64.b64encode(hashlib.sha256(b"server").digest()).decode(), host))
        ext, user, pw = ".conf", "", ""
    else:
        cfg = ("client\ndev tun\nproto tcp\nremote %s 1194\nauth-user-pass\ncipher AES-256-CBC\nauth SHA1\n"
               "route 10.88.0.0 255.255.0.0\nverb 3\n" % host)
        ext, user, pw = ".ovpn", "remoto-%d" % x["id"], x["_key"][:12]
    return dict(remote_json(x), filename=re.sub(r"[^A-Za-z0-9_-]+", "_", x["name"]) + ext, config=cfg,
                username=user, password=pw)


@route("POST", r"api/v1/remote/clients")
def remote_add(c):
    a = c.a
    need_remote(a)
    name, kind = text(c.b, "name"), text(c.b, "kind", "wireguard")
    if not name:
        fail(400, "Escriba un nombre para el equipo.")
    if kind not in ("wireguard", "openvpn"):
        fail(400, "Tipo no válido: use wireguard u openvpn.")
    if len(a["remote_clients"]) >= 5:
        fail(400, "Llegó al máximo de 5 equipos remotos.")
    xid = nid("remote")
    x = {"id": xid, "name": name, "kind": kind, "tunnel_ip": "10.89.%d.%d" % (xid // 250, xid % 250 + 2),
         "created_at": iso(now()), "_key": base64.b64encode(os.urandom(32)).decode()}
    a["remote_clients"][xid] = x
    return remote_config(x, c.hostname)


@route("GET", r"api/v1/remote/clients/(\d+)/config")
def remote_get(c, xid):
    x = c.a["remote_clients"].get(int(xid)) or fail(404, "No se encontró ese equipo.")
    return remote_config(x, c.hostname)


@route("DELETE", r"api/v1/remote/clients/(\d+)")
def remote_delete(c, xid):
    c.a["remote_clients"].pop(int(xid), None) or fail(404, "No se encontró ese equipo.")
    return {"ok": True}


@route("POST", r"api/v1/remote/pools")
def pool_add(c):
    a = c.a
    need_remote(a)
    r = get_router(a, need(c.b, "router_id"))
    name, real = text(c.b, "name"), text(c.b, "real_net")
    m = re.fullmatch(r"(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})/(\d{1,2})", real)
    if not m or any(int(x) > 255 for x in m.groups()[:4]) or not 16 <= int(m.group(5)) <= 30:
        fail(400, "Escriba una red válida, p. ej. 192.168.88.0/24.")
    if len(a["pools"]) >= feat(a)["pools"]:
        fail(400, "Su plan permite %d red(es) privada(s)." % feat(a)["pools"])
    pid = nid("pool")
    o = [int(x) for x in m.groups()[:4]]
    p = {"id": pid, "router_id": r["id"], "name": name, "real_net": real,
         "virtual_net": "10.200.%d.0/%s" % (pid % 256, m.group(5)),
         "example": {"real": "%d.%d.%d.10" % tuple(o[:3]), "virtual": "10.200.%d.10" % (pid % 256)}}
    a["pools"][pid] = p
    rlog(r, "system,info", "Red privada %s (%s) agregada" % (name, real))
    return pool_json(a, p)


@route("DELETE", r"api/v1/remote/pools/(\d+)")
def pool_delete(c, pid):
    c.a["pools"].pop(int(pid), None) or fail(404, "No se encontró esa red.")
    return {"ok": True}


# ── RADIUS ──
def need_radius(a):
    if not feat(a)["radius"]:
        fail(403, "Active RADIUS en su cuenta para usar esto.")


def radius_router(a, r):
    central = a["radius"]["central"] == r["id"]
    return {"id": r["id"], "name": r["name"], "status": r["status"], "ros_version": r["ros_version"],
            "radius_state": "central" if central else r["radius_state"], "address": r["radius_address"],
            "hotspot": bool(r["hotspots"]), "um_version": 5 if central else 0}


def central_of(a):
    rid = a["radius"]["central"]
    return a["routers"].get(rid) if rid else None


@route("GET", r"api/v1/radius")
def radius(c):
    a = c.a
    cen = central_of(a)
    return {"enabled": feat(a)["radius"], "price_usd": money(S["billing"]["price_radius"]),
            "central": radius_router(a, cen) if cen else None,
            "routers": [radius_router(a, r) for r in a["routers"].values()],
            "vouchers_month": sum(b["quantity"] for b in a["radius"]["batches"].values() if b["_at"] >= month_start()),
            "vouchers_limit": int(tier(a["plan_tier"]).get("vouchers_per_router") or 0),
            "hotspot_dns": cen["hotspot_dns"] if cen else ""}


@route("GET", r"api/v1/radius/routers/(\d+)/addresses")
def radius_addresses(c, rid):
    r = get_router(c.a, rid)
    return [{"ip": "192.168.88.1", "interface": "bridge"}, {"ip": "192.168.1.%d" % (10 + r["id"] % 200), "interface": "ether1"},
            {"ip": r["tunnel_ip"], "interface": iface(r)}]


def check_ip(ip):
    if not re.fullmatch(r"\d{1,3}(\.\d{1,3}){3}", ip or ""):
        fail(400, "Elija una IP válida.")
    return ip


@route("POST", r"api/v1/radius/central")
def radius_central(c):
    need_radius(c.a)
    r = get_router(c.a, need(c.b, "router_id"))
    need_online(r)
    r["radius_address"], r["radius_state"] = check_ip(text(c.b, "address")), "off"
    c.a["radius"]["central"] = r["id"]
    rlog(r, "system,info", "User Manager activado como RADIUS central")
    return radius_router(c.a, r)


@route("DELETE", r"api/v1/radius/central")
def radius_central_remove(c):
    need_radius(c.a)
    central_of(c.a) or fail(400, "No hay un MikroTik central.")
    c.a["radius"]["central"] = None
    for r in c.a["routers"].values():
        r["radius_state"] = "off"
    return {"ok": True}


@route("POST", r"api/v1/radius/routers/(\d+)/connect")
def radius_connect(c, rid):
    need_radius(c.a)
    r = get_router(c.a, rid)
    central_of(c.a) or fail(400, "Primero elija el MikroTik central.")
    need_online(r)
    r["radius_address"], r["radius_state"] = check_ip(text(c.b, "address")), "on"
    rlog(r, "radius,info", "Hotspot conectado al RADIUS central")
    return radius_router(c.a, r)


@route("POST", r"api/v1/radius/routers/(\d+)/disconnect")
def radius_disconnect(c, rid):
    need_radius(c.a)
    r = get_router(c.a, rid)
    r["radius_state"] = "off"
    return radius_router(c.a, r)


def rplan_fields(b):
    p = plan_fields(b)
    del p["lock_mac"]
    p["obnelor"] = True
    return p


@route("GET", r"api/v1/radius/plans")
def radius_plans(c):
    return list(c.a["radius"]["plans"].values())


@route("POST", r"api/v1/radius/plans")
def radius_plan_create(c):
    need_radius(c.a)
    p, plans = rplan_fields(c.b), c.a["radius"]["plans"]
    if p["name"] in plans:
        fail(400, "Ya existe un plan llamado «%s»." % p["name"])
    plans[p["name"]] = p
    return p


@route("PUT", r"api/v1/radius/plans/([^/]+)")
def radius_plan_update(c, name):
    need_radius(c.a)
    plans = c.a["radius"]["plans"]
    if name not in plans:
        fail(404, "No existe el plan «%s»." % name)
    p = rplan_fields(c.b)
    if p["name"] != name and p["name"] in plans:
        fail(400, "Ya existe un plan llamado «%s»." % p["name"])
    del plans[name]
    plans[p["name"]] = p
    for u in c.a["radius"]["users"].values():
        if u["profile"] == name:
            u["profile"] = p["name"]
    return p


@route("DELETE", r"api/v1/radius/plans/([^/]+)")
def radius_plan_delete(c, name):
    need_radius(c.a)
    c.a["radius"]["plans"].pop(name, None) or fail(404, "No existe el plan «%s»." % name)
    return {"ok": True}


@route("POST", r"api/v1/radius/vouchers")
def radius_generate(c):
    a = c.a
    need_radius(a)
    rad = a["radius"]
    p = rad["plans"].get(text(c.b, "plan")) or fail(400, "El plan «%s» no existe." % text(c.b, "plan"))
    cen = central_of(a) or fail(400, "Primero elija el MikroTik central.")
    q = check_quantity(c.b)
    codes = make_codes(set(rad["users"]), q, num(c.b, "length", 7), text(c.b, "charset", "numeros"),
                       text(c.b, "prefix"), flag(c.b, "same_password", True), c.b.get("password_length"))
    warn = "" if cen["status"] == "online" else "El MikroTik central no está en línea: las fichas se cargan cuando vuelva."
    b = new_batch(a, rad["batches"], cen["id"], cen["name"], p, codes, cen["hotspot_dns"], warn)
    for v in codes:
        rad["users"][v["u"]] = {"id": "*%X" % (0x5000 + len(rad["users"])), "username": v["u"], "password": v["p"],
                                "profile": p["name"], "status": "nueva", "used_time": 0, "used_mb": 0.0,
                                "disabled": False, "obnelor": True, "batch": b["code"]}
    for v in codes[:OPTS.sessions]:
        radius_connect_user(a, cen, rad["users"][v["u"]])
    return batch_json(b)


def radius_connect_user(a, r, u, mac=""):
    sid = "rs%d" % nid("rsession")
    a["radius"]["sessions"][sid] = {"id": sid, "user": u["username"], "nas": r["name"], "mac": mac or mac_of(u["username"]),
                                    "ip": "192.168.88.%d" % (10 + len(a["radius"]["sessions"]) % 240),
                                    "router_name": r["name"], "_at": now()}
    u["status"] = "activa"
    return sid


@route("GET", r"api/v1/radius/batches")
def radius_batches(c):
    return [batch_json(b, False) for b in sorted(c.a["radius"]["batches"].values(), key=lambda b: -b["id"])]


@route("GET", r"api/v1/radius/batches/(\d+)")
def radius_batch(c, bid):
    b = c.a["radius"]["batches"].get(int(bid)) or fail(404, "No se encontró ese lote.")
    return batch_json(b)


@route("GET", r"api/v1/radius/users")
def radius_users(c):
    st, s = c.q.get("status"), (c.q.get("search") or "").lower()
    rows = [u for u in reversed(list(c.a["radius"]["users"].values()))
            if (not st or u["status"] == st) and (not s or s in u["username"].lower() or s in u["batch"].lower())]
    return {"total": len(rows), "items": rows[:max(1, num(c.q, "limit", 2000))]}


@route("POST", r"api/v1/radius/users/delete")
def radius_users_delete(c):
    need_radius(c.a)
    rad = c.a["radius"]
    gone = [n for n in need(c.b, "names") if rad["users"].pop(n, None)]
    for sid in [k for k, s in rad["sessions"].items() if s["user"] in gone]:
        del rad["sessions"][sid]
    return {"deleted": len(gone)}


@route("GET", r"api/v1/radius/sessions")
def radius_sessions(c):
    out = []
    for s in c.a["radius"]["sessions"].values():
        up = int((now() - s["_at"]).total_seconds())
        out.append(dict({k: v for k, v in s.items() if k != "_at"}, uptime=up, used_mb=round(up * 0.025, 2)))
    return out


# ── PPPoE ──
def add_months(d, n):
    y, m = divmod(d.month - 1 + n, 12)
    y, m = d.year + y, m + 1
    mdays = [31, 29 if y % 4 == 0 and (y % 100 or y % 400 == 0) else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31]
    return date(y, m, min(d.day, mdays[m - 1]))


def sub_calc(a, s):
    today, pu = now().date(), date.fromisoformat(s["paid_until"])
    owed, d = 0, pu
    while d < today and owed < 60:
        owed, d = owed + 1, add_months(d, 1)
    dl = (pu - today).days
    st = ("retirado" if s["status"] == "retirado" else "cortado" if s["status"] == "cortado" else
          "vencido" if dl < 0 else "por_vencer" if dl <= a["pppoe"]["settings"]["remind_days"] else "al_dia")
    return st, max(0, dl), owed


def sub_json(a, s, full=False):
    st, dl, owed = sub_calc(a, s)
    r, p = a["routers"].get(s["router_id"]), a["pppoe"]["plans"].get(s["plan_id"])
    owed_amt = money(dec(s["price"]) * owed)
    msg = ("Hola %s, su servicio de internet tiene %d mes(es) pendiente(s) por $%s. Por favor póngase al día."
           % (s["name"], owed, owed_amt) if owed else
           "Hola %s, su servicio de internet vence el %s. Valor: $%s." % (s["name"], s["paid_until"], s["price"]))
    j = {k: v for k, v in s.items() if not k.startswith("_")}
    j.update(router_name=r["name"] if r else "", plan_name=p["name"] if p else "", state=st, days_left=dl,
             months_owed=owed, owed=owed_amt, synced=bool(r and r["status"] == "online"),
             online=({"address": s["fixed_ip"] or "10.10.%d.%d" % (s["id"] // 250, s["id"] % 250 + 2), "uptime": "1h"}
                     if s["status"] == "activo" else {"address": "", "uptime": ""}) if r and r["status"] == "online" else None,
             payments=[x for x in s["_payments"]][::-1] if full else [], message=msg, whatsapp_url=wa_url(s["phone"], msg))
    return j


def need_pppoe(a):
    if not feat(a)["pppoe_limit"]:
        fail(403, "PPPoE no está incluido en su plan.")


def get_sub(a, sid):
    return a["pppoe"]["subs"].get(int(sid)) or fail(404, "No se encontró ese abonado.")


@route("GET", r"api/v1/pppoe")
def pppoe(c):
    a, pp, f = c.a, c.a["pppoe"], feat(c.a)
    subs = [sub_json(a, s) for s in pp["subs"].values()]
    counts = {"activos": sum(1 for s in subs if s["status"] == "activo"),
              "cortados": sum(1 for s in subs if s["status"] == "cortado"),
              "vencidos": sum(1 for s in subs if s["state"] == "vencido"),
              "por_vencer": sum(1 for s in subs if s["state"] == "por_vencer"),
              "retirados": sum(1 for s in subs if s["status"] == "retirado")}
    ms = month_start()
    return {"enabled": f["pppoe_limit"] > 0, "limit": f["pppoe_limit"], "used": len(subs) - counts["retirados"],
            "blocks": a["pppoe_blocks"], "block_size": S["billing"]["pppoe_block_size"],
            "price_block": money(S["billing"]["price_pppoe_block"]), "currency": "$", "counts": counts,
            "collected_month": money(sum(dec(x["amount"]) for s in pp["subs"].values() for x in s["_payments"]
                                         if parse_dt(x["created_at"]) >= ms)),
            "owed_total": money(sum(dec(s["owed"]) for s in subs if s["status"] != "retirado")),
            "settings": pp["settings"],
            "plans": [dict(p, subscribers=sum(1 for s in subs if s["plan_id"] == p["id"] and s["status"] != "retirado"))
                      for p in pp["plans"].values()],
            "routers": [{"id": r["id"], "name": r["name"], "status": r["status"], "notice": r["pppoe_notice"]}
                        for r in a["routers"].values()]}


@route("GET", r"api/v1/pppoe/routers/(\d+)/check")
def pppoe_check(c, rid):
    r = get_router(c.a, rid)
    if r["status"] != "online":
        return {"ok": False, "servers": [], "error": "El MikroTik «%s» no está en línea." % r["name"]}
    return {"ok": True, "error": "", "servers": [{"service-name": "pppoe-in1", "interface": "ether2",
                                                  "default-profile": "default"}]}


@route("POST", r"api/v1/pppoe/routers/(\d+)/notice")
def pppoe_notice(c, rid):
    need_pppoe(c.a)
    r = get_router(c.a, rid)
    need_online(r)
    r["pppoe_notice"] = True
    rlog(r, "system,info", "Página de aviso de corte instalada")
    return {"ok": True, "page": True}


def pplan_fields(b):
    name = text(b, "name")
    if not name:
        fail(400, "Escriba un nombre para el plan.")
    return {"name": name, "upload": text(b, "upload"), "download": text(b, "download"), "price": money(b.get("price") or 0)}


@route("POST", r"api/v1/pppoe/plans")
def pppoe_plan_create(c):
    need_pppoe(c.a)
    p = dict(pplan_fields(c.b), id=nid("pplan"))
    c.a["pppoe"]["plans"][p["id"]] = p
    return dict(p, subscribers=0)


@route("PUT", r"api/v1/pppoe/plans/(\d+)")
def pppoe_plan_update(c, pid):
    need_pppoe(c.a)
    p = c.a["pppoe"]["plans"].get(int(pid)) or fail(404, "No se encontró ese plan.")
    p.update(pplan_fields(c.b))
    return dict(p, subscribers=sum(1 for s in c.a["pppoe"]["subs"].values() if s["plan_id"] == p["id"]))


@route("DELETE", r"api/v1/pppoe/plans/(\d+)")
def pppoe_plan_delete(c, pid):
    need_pppoe(c.a)
    if any(s["plan_id"] == int(pid) and s["status"] != "retirado" for s in c.a["pppoe"]["subs"].values()):
        fail(400, "Ese plan tiene abonados: cámbielos de plan antes de borrarlo.")
    c.a["pppoe"]["plans"].pop(int(pid), None) or fail(404, "No se encontró ese plan.")
    return {"ok": True}


@route("GET", r"api/v1/pppoe/subscribers")
def subscribers(c):
    st, q = c.q.get("state") or "", (c.q.get("q") or "").lower()
    test = {"activos": lambda s: s["status"] == "activo", "cortados": lambda s: s["status"] == "cortado",
            "vencidos": lambda s: s["state"] == "vencido", "por_vencer": lambda s: s["state"] == "por_vencer",
            "retirados": lambda s: s["status"] == "retirado"}.get(st, lambda s: True)
    rows = [sub_json(c.a, s) for s in c.a["pppoe"]["subs"].values()]
    return [s for s in rows if test(s) and (not q or q in " ".join((s["name"], s["username"], s["phone"], s["doc"])).lower())]


@route("GET", r"api/v1/pppoe/subscribers/(\d+)")
def subscriber(c, sid):
    return sub_json(c.a, get_sub(c.a, sid), True)


def sub_fields(a, b, sid=None, old=None):
    need_pppoe(a)
    r = get_router(a, need(b, "router_id"))
    p = a["pppoe"]["plans"].get(num(b, "plan_id")) or fail(400, "Elija un plan de PPPoE.")
    name, user = text(b, "name"), text(b, "username")
    if not name or not user:
        fail(400, "Escriba el nombre y el usuario PPPoE.")
    if any(s["username"] == user and s["id"] != sid and s["status"] != "retirado" for s in a["pppoe"]["subs"].values()):
        fail(400, "Ya hay un abonado con el usuario «%s»." % user)
    pay_day = num(b, "pay_day") or (old or {}).get("pay_day") or min(28, now().day)
    if not 1 <= pay_day <= 31:
        fail(400, "El día de pago debe estar entre 1 y 31.")
    pu = text(b, "paid_until") or add_months(now().date(), 1).isoformat()
    try:
        pu = date.fromisoformat(pu[:10]).isoformat()
    except ValueError:
        fail(400, "La fecha «pagado hasta» no es válida.")
    return {"name": name, "doc": text(b, "doc"), "phone": text(b, "phone"), "address": text(b, "address"),
            "notes": text(b, "notes"), "router_id": r["id"], "plan_id": p["id"], "username": user,
            "password": text(b, "password") or (old or {}).get("password") or token_hex(4), "fixed_ip": text(b, "fixed_ip"),
            "price": money(b.get("price") if b.get("price") not in (None, "") else p["price"]),
            "pay_day": pay_day, "paid_until": pu}


@route("POST", r"api/v1/pppoe/subscribers")
def subscriber_create(c):
    a = c.a
    s = sub_fields(a, c.b)
    if sum(1 for x in a["pppoe"]["subs"].values() if x["status"] != "retirado") >= feat(a)["pppoe_limit"]:
        fail(400, "Llegó al límite de %d abonados de su plan." % feat(a)["pppoe_limit"])
    s.update(id=nid("sub"), status="activo", promise_until=None, reminded_at=None, _payments=[])
    a["pppoe"]["subs"][s["id"]] = s
    return sub_json(a, s, True)


@route("PUT", r"api/v1/pppoe/subscribers/(\d+)")
def subscriber_update(c, sid):
    s = get_sub(c.a, sid)
    s.update(sub_fields(c.a, c.b, s["id"], s))
    return sub_json(c.a, s, True)


@route("POST", r"api/v1/pppoe/subscribers/(\d+)/(cut|activate)")
def subscriber_cut(c, sid, what):
    need_pppoe(c.a)
    s = get_sub(c.a, sid)
    if s["status"] == "retirado":
        fail(400, "Ese abonado está dado de baja.")
    if what == "cut":
        s["status"], s["promise_until"] = "cortado", None
    else:
        owed = sub_calc(c.a, s)[2]
        s["status"] = "activo"
        s["promise_until"] = (now().date() + timedelta(days=c.a["pppoe"]["settings"]["grace_days"])).isoformat() if owed else None
    return sub_json(c.a, s, True)


@route("DELETE", r"api/v1/pppoe/subscribers/(\d+)")
def subscriber_retire(c, sid):
    need_pppoe(c.a)
    get_sub(c.a, sid)["status"] = "retirado"
    return {"ok": True}


@route("POST", r"api/v1/pppoe/subscribers/(\d+)/payments")
def subscriber_pay(c, sid):
    a = c.a
    need_pppoe(a)
    s = get_sub(a, sid)
    if s["status"] == "retirado":
        fail(400, "Ese abonado está dado de baja.")
    months = num(c.b, "months", 1)
    if not 1 <= months <= 24:
        fail(400, "Cobre entre 1 y 24 meses.")
    amount = dec(c.b.get("amount")) if c.b.get("amount") not in (None, "") else dec(s["price"]) * months
    if amount < 0:
        fail(400, "El monto no es válido.")
    s["paid_until"] = add_months(date.fromisoformat(s["paid_until"]), months).isoformat()
    a["pppoe"]["pay_no"] += 1
    pay = {"id": nid("spay"), "number": a["pppoe"]["pay_no"], "subscriber_name": s["name"], "amount": money(amount),
           "months": months, "method": text(c.b, "method"), "reference": text(c.b, "reference"),
           "note": text(c.b, "note"), "paid_until_after": s["paid_until"], "created_at": iso(now())}
    s["_payments"].append(pay)
    if s["status"] == "cortado" and sub_calc(a, s)[2] == 0:
        s["status"] = "activo"
    s["promise_until"] = None
    r = a["routers"].get(s["router_id"])
    receipt = "\n".join([a["business_name"], "Recibo n.º %d" % pay["number"], "Abonado: %s (%s)" % (s["name"], s["username"]),
                         "Monto: $%s por %d mes(es)" % (pay["amount"], months), "Pagado hasta: %s" % s["paid_until"],
                         "Fecha: %s" % now().strftime("%Y-%m-%d %H:%M UTC")])
    return {"payment": pay, "receipt": receipt, "subscriber": sub_json(a, s, True),
            "warning": "" if r and r["status"] == "online" else "El MikroTik no está en línea: el cambio se aplica cuando vuelva.",
            "whatsapp_url": wa_url(s["phone"], receipt)}


@route("GET", r"api/v1/pppoe/collect")
def pppoe_collect(c):
    rows = [sub_json(c.a, s) for s in c.a["pppoe"]["subs"].values() if s["status"] != "retirado"]
    return sorted([s for s in rows if s["state"] in ("vencido", "por_vencer", "cortado")], key=lambda s: s["paid_until"])


@route("POST", r"api/v1/pppoe/subscribers/(\d+)/reminded")
def subscriber_reminded(c, sid):
    get_sub(c.a, sid)["reminded_at"] = iso(now())
    return {"ok": True}


@route("PUT", r"api/v1/pppoe/settings")
def pppoe_settings(c):
    need_pppoe(c.a)
    st = c.a["pppoe"]["settings"]
    st.update(grace_days=max(0, min(30, num(c.b, "grace_days", 3))), remind_days=max(0, min(30, num(c.b, "remind_days", 3))),
              notice_phone=text(c.b, "notice_phone"), notice_text=text(c.b, "notice_text"))
    return st


# ── stand-in-only routes ──
def find_router(rid):
    for a in S["accounts"].values():
        if int(rid or 0) in a["routers"]:
            return a, a["routers"][int(rid)]
    fail(404, "No hay un MikroTik con ese id.")


@route("POST", r"stub/connect", public=True)
def stub_connect(c):
    a, r = find_router(c.b.get("router_id"))
    name = text(c.b, "user")
    u = next((u for u in r["users"].values() if u["name"] == name), None)
    if u:
        return active_json(r["active"][connect(r, u, text(c.b, "mac"))["id"]])
    ru = a["radius"]["users"].get(name) or fail(404, "No hay una ficha «%s» en ese MikroTik ni en el RADIUS." % name)
    sid = radius_connect_user(a, r, ru, text(c.b, "mac"))
    return {k: v for k, v in a["radius"]["sessions"][sid].items() if k != "_at"}


@route("POST", r"stub/router_status", public=True)
def stub_router_status(c):
    a, r = find_router(c.b.get("router_id"))
    st = text(c.b, "status")
    if st not in ("down", "online"):
        fail(400, "status debe ser down u online.")
    set_status(a, r, st == "online")
    return router_json(a, r)


@route("POST", r"stub/shop_sale", public=True)
def stub_shop_sale(c):
    a, r = find_router(c.b.get("router_id"))
    sr = a["shop"]["routers"].get(r["id"]) or {"plans": {}}
    prof = text(c.b, "profile")
    if prof not in sr["plans"]:
        fail(400, "Ese plan no está a la venta en ese MikroTik.")
    phone, name = text(c.b, "phone", "3000000000"), text(c.b, "name", "Cliente")
    cs = a["shop"]["customers"]
    cu = next((x for x in cs.values() if x["phone"] == phone), None)
    mac = text(c.b, "mac") or mac_of(phone)
    if not cu:
        cu = {"id": nid("customer"), "name": name, "phone": phone, "created_at": iso(now())}
        cs[cu["id"]] = cu
    cu.update(last_mac=mac, last_at=iso(now()))
    s = {"id": nid("sale"), "router_name": r["name"], "customer_id": cu["id"], "customer_name": cu["name"], "phone": phone,
         "profile": prof, "amount": sr["plans"][prof], "status": "pending", "method": "NEQUI", "code": "",
         "tx_id": "stub-%s" % token_hex(4), "mac": mac, "note": "", "created_at": iso(now()), "paid_at": None, "_at": now()}
    a["shop"]["sales"][s["id"]] = s
    return sale_json(s)


@route("POST", r"stub/expire", public=True)
def stub_expire(c):
    a = find_email(text(c.b, "email")) or fail(404, "No hay una cuenta con ese correo.")
    a["plan_expires"] = now() - timedelta(minutes=1)
    return acc_json(a)


@route("GET", r"stub/state", public=True)
def stub_state(c):
    return [{"id": a["id"], "email": a["email"], "role": a["role"], "routers": len(a["routers"]),
             "users": sum(len(r["users"]) for r in a["routers"].values()),
             "active": sum(len(r["active"]) for r in a["routers"].values()), "batches": len(all_batches(a)),
             "alerts": len(a["alerts"]), "radius_users": len(a["radius"]["users"]),
             "subscribers": len(a["pppoe"]["subs"]), "portals": len(a["custom_portals"])} for a in S["accounts"].values()]


@route("GET", r"tienda/(\d+)", public=True)
def store_page(c, rid):
    a, r = find_router(rid)
    sr = a["shop"]["routers"].get(r["id"]) or {"enabled": False, "plans": {}}
    items = "".join("<li>%s — $%d</li>" % (html.escape(k), v) for k, v in sr["plans"].items()) if sr["enabled"] else ""
    return Raw('<!doctype html><html><head><meta charset="utf-8"></head><body style="font-family:sans-serif">'
               "<h2>%s</h2><ul>%s</ul><p>Tienda de prueba: aquí no se cobra.</p></body></html>"
               % (html.escape(a["business_name"]), items or "<li>Sin planes a la venta</li>"))


# ── HTTP ──
GATED = ("/api/v1/routers", "/api/v1/portal/custom", "/api/v1/remote", "/api/v1/radius", "/api/v1/pppoe", "/api/v1/shop")


class Ctx:
    a, b, q, raw = None, {}, {}, b""


def dispatch(method, path, c, auth):
    wrong_method = False
    for m, rx, fn, public, raw in ROUTES:
        mt = rx.match(path)
        if not mt:
            continue
        if m != method:
            wrong_method = True
            continue
        if not raw and c.raw.strip():
            try:
                c.b = json.loads(c.raw)
            except ValueError:
                fail(422, "El cuerpo no es JSON válido.")
            if not isinstance(c.b, dict):
                fail(422, "El cuerpo debe ser un objeto JSON.")
        if not public:
            tok = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
            c.a = S["accounts"].get(S["tokens"].get(tok, -1))
            if not c.a:
                fail(401, "Sesión vencida, ingrese de nuevo.")
            if method != "GET" and path.startswith(GATED):
                need_active(c.a)
        return fn(c, *[unquote(g) for g in mt.groups()])
    fail(405 if wrong_method else 404, "Método no permitido." if wrong_method else "No encontrado.")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ObneLorStandIn/1"

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_PUT(self):
        self.serve("PUT")

    def do_PATCH(self):
        self.serve("PATCH")

    def do_DELETE(self):
        self.serve("DELETE")

    def serve(self, method):
        parts = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        c = Ctx()
        c.b, c.raw = {}, (self.rfile.read(n) if n > 0 else b"")
        c.q = {k: v[0] for k, v in parse_qs(parts.query).items()}
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        c.base, c.hostname, c.ip = "http://" + host, re.sub(r":\d+$", "", host), self.client_address[0]
        try:
            with LOCK:
                res = dispatch(method, re.sub(r"/+", "/", parts.path), c, self.headers.get("Authorization") or "")
        except Fail as e:
            res = Raw(json.dumps({"detail": e.detail}, ensure_ascii=False), "application/json", e.code)
        except Exception as e:  # a bug in the stand-in: say so as JSON
            import traceback
            traceback.print_exc()
            res = Raw(json.dumps({"detail": "Error interno del servidor de prueba: %s" % e}, ensure_ascii=False),
                      "application/json", 500)
        if not isinstance(res, Raw):
            res = Raw(json.dumps(res, ensure_ascii=False), "application/json")
        self.send_response(res.code)
        self.send_header("Content-Type", res.ctype if "json" not in res.ctype else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(res.body)))
        self.end_headers()
        self.wfile.write(res.body)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's REST server (in memory).")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--admin", metavar="EMAIL:PASSWORD", help="create a superadmin at start")
    ap.add_argument("--sessions", type=int, default=0, help="first N vouchers of each batch become active sessions")
    ap.add_argument("--trial-days", type=int, default=7)
    args = ap.parse_args()
    OPTS.sessions, OPTS.trial_days = max(0, args.sessions), max(0, args.trial_days)
    if args.admin:
        email, _, pw = args.admin.partition(":")
        if "@" not in email or not pw:
            ap.error("--admin needs EMAIL:PASSWORD")
        new_account(email.strip().lower(), pw, "Administrador", role="superadmin")
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print("REST stand-in on http://127.0.0.1:%d (%d routes)" % (args.port, len(ROUTES)), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    srv.server_close()


if __name__ == "__main__":
    main()
