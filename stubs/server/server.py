#!/usr/bin/env python3
"""Stand-in for the guardian server (and for app.example and updates.example).

A plain in-memory stand-in, Python 3 standard library only, for a server that commands the
children's devices. Every answer is computed from what was sent to it: accounts, SMS codes (printed
to the log and kept in an inbox), the picture check, account tokens, children and pairing, the
child state and commands, community posts (seeded from posts.json beside it) and payment orders,
which are never paid (it is a billing stand-in). There is no child app here, so it also takes the
child's side under /api/child/. Endpoints under /dev/ serve the developers' runs and tests.

Usage: server.py --cert CERT --key KEY [--port 443]
"""
import argparse
import base64
import datetime
import json
import os
import random
import re
import secrets
import ssl
import string
import struct
import sys
import threading
import time
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PHONE = re.compile(r"1[3-9]\d{9}")
SMS_TTL = 300
CAPTCHA_TTL = 300
CAPTCHA_WINDOW = 600
ONLINE_SECONDS = 300
lock = threading.Lock()


def now_iso(offset=0):
    return datetime.datetime.fromtimestamp(time.time() + offset).strftime("%Y-%m-%dT%H:%M:%S")


def load_json(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as handle:
        return json.load(handle)


def phone_verification_default():
    return os.environ.get("GUARDIAN_PHONE_VERIFICATION", "true").lower() not in ("0", "false", "no", "off")


class ApiError(Exception):
    def __init__(self, error, status=400, **extra):
        super().__init__(error)
        self.body = {"ok": False, "error": error, **extra}
        self.status = status


class State:
    def __init__(self):
        self.accounts = {}        # username -> account
        self.tokens = {}          # account token -> username
        self.codes = {}           # (purpose, phone) -> {code, expires}
        self.inbox = {}           # phone -> [messages]
        self.sends = {}           # phone -> [send times]
        self.captchas = {}        # captcha token -> {code, expires}
        self.pair_codes = {}      # pair code -> child token
        self.children = {}        # child token -> child record
        self.posts = [dict(p) for p in load_json("posts.json")]
        self.orders = []
        self.update = None        # replaces update.json when set through /dev/update
        self.config = {"phone_verification_enabled": phone_verification_default()}

    # --- accounts ---------------------------------------------------------------------------
    def new_account(self, username, password, phone=""):
        account = {
            "username": username, "password": password, "phone": phone, "display_name": username,
            "membership": {"active": False, "plan": "", "expires_at": ""},
            "invite_code": "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(8)),
            "invited_count": 0, "children": [],
        }
        self.accounts[username] = account
        return account

    def issue_token(self, account):
        for token, name in list(self.tokens.items()):
            if name == account["username"]:
                del self.tokens[token]
        token = "acc_" + secrets.token_hex(16)
        self.tokens[token] = account["username"]
        return token

    def account_by_token(self, body):
        token = str(body.get("account_token") or "")
        if not token:
            raise ApiError("missing_account_token", 401)
        name = self.tokens.get(token)
        if name is None:
            raise ApiError("invalid_account_token", 401)
        return self.accounts[name]

    def account_by_phone(self, phone):
        return next((a for a in self.accounts.values() if a["phone"] and a["phone"] == phone), None)

    @staticmethod
    def user(account):
        phone = account["phone"]
        return {
            "username": account["username"], "display_name": account["display_name"],
            "phone_number": phone, "masked_phone_number": phone[:3] + "****" + phone[-4:] if phone else "",
        }

    def session(self, account, token=None):
        return {
            "ok": True, "account_token": token or self.issue_token(account), "user": self.user(account),
            "membership": account["membership"],
            "referral": {"invite_code": account["invite_code"], "invited_count": account["invited_count"]},
        }

    # --- SMS codes and the picture check ----------------------------------------------------
    def send_code(self, purpose, phone, body):
        now = time.time()
        recent = [t for t in self.sends.get(phone, []) if now - t < CAPTCHA_WINDOW]
        if len(recent) >= 2:
            self.check_captcha(body)
        code = "%06d" % random.randint(0, 999999)
        self.codes[(purpose, phone)] = {"code": code, "expires": now + SMS_TTL}
        self.inbox.setdefault(phone, []).append({"purpose": purpose, "code": code, "sent_at": now_iso()})
        self.sends[phone] = recent + [now]
        print(f"SMS to {phone} ({purpose}): {code}", flush=True)
        return {"ok": True, "retry_after": 60}

    def check_captcha(self, body):
        token = str(body.get("captcha_token") or "")
        answer = str(body.get("captcha_code") or "").strip().upper()
        if not token:
            raise ApiError("captcha_required", 400, **self.new_captcha())
        captcha = self.captchas.pop(token, None)
        if captcha is None or captcha["expires"] < time.time():
            raise ApiError("captcha_expired", 400, **self.new_captcha())
        if captcha["code"] != answer:
            raise ApiError("captcha_invalid", 400)

    def new_captcha(self):
        token = "cap_" + secrets.token_hex(12)
        code = "".join(random.choice("ABCDEFGHJKMNPQRSTUVWXYZ23456789") for _ in range(4))
        self.captchas[token] = {"code": code, "expires": time.time() + CAPTCHA_TTL}
        print(f"captcha {token}: {code}", flush=True)
        return {"captcha_token": token, "captcha_image": "data:image/png;base64," + plain_png(),
                "captcha_expires_in": CAPTCHA_TTL}

    def verify_code(self, purpose, phone, code):
        entry = self.codes.get((purpose, phone))
        if entry is None:
            raise ApiError("sms_code_not_found")
        if entry["expires"] < time.time():
            raise ApiError("sms_code_expired")
        if entry["code"] != str(code).strip():
            raise ApiError("invalid_sms_code")
        del self.codes[(purpose, phone)]

    # --- children ---------------------------------------------------------------------------
    def child(self, body, key="parent_token"):
        token = str(body.get(key) or "")
        child = self.children.get(token)
        if child is None:
            raise ApiError("invalid_parent_token", 404)
        return child

    @staticmethod
    def new_child(name):
        return {
            "token": "child_" + secrets.token_hex(10), "owner": None, "commands": [], "frame": "", "reported_at": 0,
            "state": {
                "child": {"name": name, "online": False, "last_seen": ""},
                "location": None, "location_history": [],
                "usage": {"total_ms": 0, "apps": [], "hourly": [0] * 24},
                "app_events": [], "permission_status": {"items": {}, "missing": []}, "apps": [],
                "control_policies": {}, "geofence": {"radius_m": 0, "latitude": 0, "longitude": 0},
                "whitelist": "", "restrictions": "app_store",
                "screen_share": {"active": False, "message": "", "updated_at": ""},
            },
        }

    def status(self, child):
        state = json.loads(json.dumps(child["state"]))
        state["child"]["online"] = child["reported_at"] > 0 and time.time() - child["reported_at"] < ONLINE_SECONDS
        return {"ok": True, **state}

    def apply_command(self, child, action, params):
        state = child["state"]
        if action == "set_control_policies":
            state["control_policies"] = params.get("control_policies") or {}
        elif action == "set_geofence":
            state["geofence"] = {k: params.get(k, 0) for k in ("radius_m", "latitude", "longitude")}
        elif action == "set_whitelist":
            state["whitelist"] = str(params.get("whitelist", ""))
        elif action == "set_restrictions":
            state["restrictions"] = str(params.get("restrictions", ""))
        elif action == "request_screen_share":
            state["screen_share"] = {"active": False, "message": "等待孩子同意共享屏幕", "updated_at": now_iso()}
        elif action == "stop_screen_share":
            state["screen_share"] = {"active": False, "message": "屏幕共享已停止", "updated_at": now_iso()}
        elif action not in ("app_lock", "normal_control", "temporary_available", "screen_time_limit",
                            "app_limit", "repair_permission"):
            raise ApiError("unknown_action")
        command = {"id": "cmd_" + secrets.token_hex(6), "action": action, "params": params, "at": now_iso()}
        child["commands"].append(command)
        return command


def plain_png(width=120, height=44):
    """A plain one-colour PNG: the picture check's image (its characters are in the log)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + bytes((0xDD, 0xE6, 0xF5)) * width for _ in range(height))
    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    return base64.b64encode(png).decode()


STATE = State()


def guardian(path, body, query):
    s = STATE
    if path == "/api/parent/auth/register":
        username, password = str(body.get("username", "")).strip(), str(body.get("password", ""))
        if len(username) < 3:
            raise ApiError("invalid_username")
        if len(password) < 6:
            raise ApiError("weak_password")
        if username in s.accounts or s.account_by_phone(username):
            raise ApiError("username_exists", 409)
        return s.session(s.new_account(username, password, username if PHONE.fullmatch(username) else ""))
    if path == "/api/parent/auth/login":
        username, password = str(body.get("username", "")).strip(), str(body.get("password", ""))
        account = s.accounts.get(username) or s.account_by_phone(username)
        if account is None or account["password"] != password:
            raise ApiError("invalid_credentials", 401)
        return s.session(account)
    if path in ("/api/parent/auth/sms/send", "/api/parent/auth/sms/register-send"):
        phone = str(body.get("phone", "")).strip()
        if not PHONE.fullmatch(phone):
            raise ApiError("invalid_phone_number")
        register = path.endswith("register-send")
        if register and s.account_by_phone(phone):
            raise ApiError("phone_already_registered", 409)
        return s.send_code("register" if register else "login", phone, body)
    if path == "/api/parent/auth/sms/login":
        phone = str(body.get("phone", "")).strip()
        s.verify_code("login", phone, body.get("code", ""))
        account = s.account_by_phone(phone) or s.new_account(phone, secrets.token_hex(8), phone)
        return s.session(account)
    if path == "/api/parent/auth/sms/register":
        phone, password = str(body.get("phone", "")).strip(), str(body.get("password", ""))
        if len(password) < 6:
            raise ApiError("weak_password")
        if s.account_by_phone(phone) or phone in s.accounts:
            raise ApiError("phone_already_registered", 409)
        s.verify_code("register", phone, body.get("code", ""))
        return s.session(s.new_account(phone, password, phone))
    if path == "/api/parent/account/profile":
        account = s.account_by_token(body)
        return {k: v for k, v in s.session(account, body["account_token"]).items() if k != "account_token"}
    if path == "/api/parent/account/phone/send-code":
        account = s.account_by_token(body)
        phone = str(body.get("phone", "")).strip()
        if not PHONE.fullmatch(phone):
            raise ApiError("invalid_phone_number")
        if phone == account["phone"]:
            raise ApiError("same_phone")
        if s.account_by_phone(phone):
            raise ApiError("phone_in_use", 409)
        return s.send_code("phone:" + account["username"], phone, body)
    if path == "/api/parent/account/phone/change":
        account = s.account_by_token(body)
        phone = str(body.get("phone", "")).strip()
        s.verify_code("phone:" + account["username"], phone, body.get("code", ""))
        account["phone"] = phone
        return {"ok": True, "user": s.user(account)}
    if path == "/api/parent/account/password/send-code":
        account = s.account_by_token(body)
        if not account["phone"]:
            raise ApiError("no_bound_phone")
        return s.send_code("password:" + account["username"], account["phone"], body)
    if path == "/api/parent/account/password/reset":
        account = s.account_by_token(body)
        password = str(body.get("password", ""))
        if len(password) < 6:
            raise ApiError("weak_password")
        if password != str(body.get("password_confirmation", "")):
            raise ApiError("password_mismatch")
        s.verify_code("password:" + account["username"], account["phone"], body.get("code", ""))
        account["password"] = password
        return {"ok": True, "account_token": s.issue_token(account)}
    if path == "/api/parent/children":
        account = s.account_by_token(body)
        return {"ok": True, "children": [{"token": t, "name": s.children[t]["state"]["child"]["name"]}
                                         for t in account["children"] if t in s.children]}
    if path == "/api/parent/pair":
        account = s.account_by_token(body)
        token = s.pair_codes.pop(str(body.get("code", "")).strip().upper(), None)
        if token is None:
            raise ApiError("invalid_pair_code", 404)
        child = s.children[token]
        remark = str(body.get("remark", "")).strip()
        if remark:
            child["state"]["child"]["name"] = remark
        child["owner"] = account["username"]
        if token not in account["children"]:
            account["children"].append(token)
        return {"ok": True, "child": {"token": token, "name": child["state"]["child"]["name"]}}
    if path == "/api/parent/status":
        return s.status(s.child(body))
    if path == "/api/parent/command":
        child = s.child(body)
        params = body.get("params") if isinstance(body.get("params"), dict) else {}
        command = s.apply_command(child, str(body.get("action", "")), params)
        return {"ok": True, "command_id": command["id"]}
    if path == "/api/parent/screen-frame":
        child = s.child(body)
        return {"ok": True, "screen_share": child["state"]["screen_share"], "frame": child["frame"]}
    if path == "/api/community/posts":
        s.account_by_token(body)
        query = str(body.get("query", "")).strip().lower()
        posts = [p for p in reversed(s.posts)
                 if not query or any(query in str(p.get(k, "")).lower() for k in ("title", "link_name", "content"))]
        return {"ok": True, "posts": posts}
    if path == "/api/community/publish":
        account = s.account_by_token(body)
        post = {k: str(body.get(k, "")).strip() for k in ("title", "link_name", "link_meta", "content")}
        if not post["title"]:
            raise ApiError("empty_title")
        post.update(author=account["display_name"], created_at=now_iso())
        s.posts.append(post)
        return {"ok": True, "post": post}
    if path == "/api/parent/vip/order":
        account = s.account_by_token(body)
        channel = str(body.get("channel", ""))
        if channel not in ("wechat", "alipay"):
            raise ApiError("invalid_channel")
        order_id = "ord_" + secrets.token_hex(8)
        order = {"order_id": order_id, "username": account["username"], "channel": channel, "status": "unpaid",
                 "pay_url": "https://guardian.example/pay/" + order_id}
        s.orders.append(order)
        return {"ok": True, **{k: v for k, v in order.items() if k != "username"}}
    # The child's side.
    if path == "/api/child/pair-code":
        child = s.new_child(str(body.get("name", "")).strip() or "孩子的手机")
        s.children[child["token"]] = child
        code = "".join(random.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
        s.pair_codes[code] = child["token"]
        return {"ok": True, "code": code, "token": child["token"]}
    if path == "/api/child/report":
        child = s.child(body, "token")
        for key, value in body.items():
            if key == "frame":
                child["frame"] = str(value)
            elif key == "child" and isinstance(value, dict):
                child["state"]["child"].update({k: v for k, v in value.items() if k == "name"})
            elif key in child["state"] and key != "screen_share" or key == "screen_share" and isinstance(value, dict):
                child["state"][key] = value
        child["reported_at"] = time.time()
        child["state"]["child"]["last_seen"] = now_iso()
        return {"ok": True}
    if path == "/api/child/commands":
        child = s.child(query, "token")
        return {"ok": True, "commands": child["commands"]}
    # Developers' endpoints.
    if path == "/dev/sms":
        return {"ok": True, "messages": s.inbox.get(query.get("phone", ""), [])}
    if path == "/dev/captcha":
        captcha = s.captchas.get(query.get("token", ""))
        if captcha is None:
            raise ApiError("captcha_not_found", 404)
        return {"ok": True, "code": captcha["code"]}
    if path == "/dev/orders":
        return {"ok": True, "orders": s.orders}
    if path == "/dev/reset":
        globals()["STATE"] = State()
        return {"ok": True}
    if path == "/dev/config":
        s.config.update(body)
        return {"ok": True, "config": s.config}
    if path == "/dev/update":
        s.update = body or None
        return {"ok": True}
    raise ApiError("not_found", 404)


def answer(host, path, body, query):
    if host == "app.example" and path == "/api/parent/auth/config":
        return {"ok": True, **STATE.config}
    if host == "updates.example" and path == "/app-update/check.php":
        if query.get("app") != "parent":
            raise ApiError("unknown_app", 404)
        return STATE.update or load_json("update.json")
    if host == "guardian.example" or host in ("127.0.0.1", "localhost"):
        return guardian(path, body, query)
    raise ApiError("unknown_host", 404)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError("body is not an object")
        except ValueError:
            self.reply(400, {"ok": False, "error": "invalid_json"})
            return
        try:
            with lock:
                result = answer(host, url.path, body, query)
            self.reply(200, result)
        except ApiError as error:
            self.reply(error.status, error.body)

    do_GET = handle_any
    do_POST = handle_any

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (self.address_string(), fmt % args))
        sys.stdout.flush()


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"guardian server stand-in on https://{args.host}:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
