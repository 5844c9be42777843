#!/usr/bin/env python3
# Stand-in for the app's server (the real one can't be had): a small working replacement written
# from what the client sends and parses (api/ApiService.java, app/network/*, app/util/PhotoUploader).
# Python 3 standard library only. Keeps everything in memory; uploaded files go to --files.
#   python3 stubs/server/server.py --port N [--sql path/to/sql.xml] [--files dir]
# Serves POST <server>/aj/*.php, HEAD/GET <server>/usr/img/<name>, and for tests
# GET /admin/state (JSON of everything stored) and POST /admin/promo (JSON body = offer, null clears).
import argparse, base64, gzip, hashlib, json, os, re, sqlite3, sys, tempfile, threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

USER_TABLES = ["autos", "expenses", "expense_attach", "user_reminders", "garage_items", "user_items"]
CATALOGUE_TABLES = ["auto_brands", "auto_models", "consumables", "currencies", "finance_types",
                    "other_types", "petrol_types", "reminder_types", "service_types", "power_types",
                    "garage_subtypes", "service_items", "spare_items"]

LOCK = threading.Lock()
STATE = {"users": {}, "rows": {}, "files": {}, "repairs": [], "reports": [], "recoveries": [],
         "purchases": [], "push": [], "promo": None}
CATALOGUE = {}  # table -> {uid: row (all values strings, with sync/checksum/uid/id)}
FILES_DIR = None


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def checksum(row):
    """Server content hash of a row, made the way the client makes its own (SyncManager
    .computeChecksum), so a row the client stored and re-hashed keeps matching: the values of all
    but id/user_id/sync/checksum, normalised, sorted case-insensitively, joined by ",", md5, 8 chars."""
    values = []
    for key, value in row.items():
        if key in ("id", "user_id", "sync", "checksum"):
            continue
        value = "0" if value == "0.0" else value
        if ".0" in value and key != "comment":
            value = value.replace(".0", "")
        values.append("" if value in ("(null)", "<null>") else value)
    return md5(",".join(sorted(values, key=str.lower)))[:8]


def as_str(v):
    return "" if v is None else str(v)


def load_catalogue(path):
    """Runs every <statement> of the app's schema file into an in-memory database and keeps the
    catalogue tables' rows, every value as a string."""
    if not os.path.isfile(path):
        print("warning: no schema file %s, catalogues are empty" % path, file=sys.stderr)
        return
    db = sqlite3.connect(":memory:")
    for el in ET.parse(path).getroot().iter("statement"):
        sql = "".join(el.itertext()).strip()
        try:
            db.execute(sql)
        except sqlite3.Error as e:
            print("warning: statement failed (%s): %s" % (e, sql[:80]), file=sys.stderr)
    db.commit()
    for table in CATALOGUE_TABLES:
        try:
            cur = db.execute('SELECT * FROM "%s" ORDER BY rowid' % table)
        except sqlite3.Error:
            continue
        cols = [d[0] for d in cur.description]
        rows = CATALOGUE.setdefault(table, {})
        for values in cur:
            row = {c: as_str(v) for c, v in zip(cols, values) if c not in ("sync", "checksum")}
            if not row.get("uid"):
                continue
            row["checksum"], row["sync"] = checksum(row), "1"
            rows[row["uid"]] = row
    db.close()


def user_for(p):
    """The user the request authenticates as by sid + pass, else None."""
    u = STATE["users"].get(p.get("sid", ""))
    return u if u and p.get("pass") == u["pass"] else None


def pack(obj):
    return base64.b64encode(gzip.compress(json.dumps(obj).encode("utf-8"))).decode("ascii")


def unpack(data):
    if not data:
        return {}
    return json.loads(gzip.decompress(base64.b64decode(data)).decode("utf-8"))


def file_size(name):
    path = os.path.join(FILES_DIR, "img", name)
    return os.path.getsize(path) if os.path.isfile(path) else None


def sync(p):
    table = p.get("table", "")
    if table not in USER_TABLES and table not in CATALOGUE_TABLES:
        return {"result": "ERROR", "table_requested": table}
    try:
        req = unpack(p.get("data", ""))
    except (ValueError, OSError, EOFError):
        return {"result": "ERROR", "table_requested": table}
    sync0 = req.get("sync0") or []
    sync1 = req.get("sync1") or {}
    sync2 = req.get("sync2") or []
    out = {"sync1": [], "sync2": [], "server": []}
    if table in CATALOGUE_TABLES:
        # uploads of catalogue rows are ignored; the client gets every row it lacks or holds
        # with another checksum
        for uid, row in CATALOGUE.get(table, {}).items():
            if sync1.get(uid) != row["checksum"]:
                out["server"].append(dict(row))
        return {"result": "OK", "table_requested": table, "data": pack(out)}
    user = user_for(p)
    if user is None:
        return {"result": "NOAUTH"}
    store = STATE["rows"].setdefault(user["id"], {}).setdefault(table, {})
    mentioned = set()
    for r in sync0:
        row = {k: as_str(v) for k, v in r.items() if k not in ("id", "sync", "checksum")}
        uid = row.get("uid", "")
        if not uid:  # the client drops rows without a uid itself
            continue
        row["user_id"] = user["id"]
        store[uid] = {"row": row, "checksum": checksum(row), "deleted": False}
        mentioned.add(uid)
        out["sync1"].append(uid)
        out["server"].append(dict(row, sync="1", checksum=store[uid]["checksum"]))
    for uid in sync2:
        uid = as_str(uid)
        if uid in store:
            store[uid]["deleted"] = True
        mentioned.add(uid)
        out["sync2"].append(uid)
    for uid, sum_ in sync1.items():
        if uid in mentioned:
            continue
        mentioned.add(uid)
        e = store.get(uid)
        if e is None or e["deleted"]:
            out["sync2"].append(uid)
        elif e["checksum"] != sum_:
            out["server"].append(dict(e["row"], sync="1", checksum=e["checksum"]))
    for uid, e in store.items():
        if uid not in mentioned and not e["deleted"]:
            out["server"].append(dict(e["row"], sync="1", checksum=e["checksum"]))
    if table == "expense_attach":
        out["attach_srv"] = []
        for uid, e in store.items():
            if not e["deleted"]:
                size = file_size(uid + ".jpg")
                out["attach_srv"].append({"uid": uid, "size": e["row"].get("size", ""),
                                          "srv_size": "false" if size is None else str(size)})
    return {"result": "OK", "table_requested": table, "data": pack(out)}


def register(p):
    login = p.get("login", "").strip()
    if not login or not p.get("pass"):
        return ["ERROR"]
    if any(u["login"] == login for u in STATE["users"].values()):
        return ["USER_EXIST"]
    uid = str(len(STATE["users"]) + 1)
    u = {"id": uid, "login": login, "name": p.get("name", ""), "pass": md5(p["pass"]), "is_pro": "0"}
    STATE["users"][uid] = u
    return ["OK", uid, login, "", u["pass"]]


def login(p):
    login = p.get("login", "").strip()
    for u in STATE["users"].values():
        if u["login"] == login and p.get("pass") == u["pass"]:
            return ["OK", u["id"], u["login"], "", u["pass"], u["name"], u["is_pro"]]
    return ["NOAUTH"]


def recover(p):
    email = p.get("email", "").strip()
    if not email or not any(u["login"] == email for u in STATE["users"].values()):
        return ["EMAIL_NOTEXIST"]
    STATE["recoveries"].append({"email": email})
    return ["OK"]


def email_report(p):
    user = user_for(p)
    if user is None:
        return ["NOAUTH"]
    start, end = p.get("from", ""), p.get("to", "")
    rows = [e["row"] for e in STATE["rows"].get(user["id"], {}).get("expenses", {}).values()
            if not e["deleted"] and start <= e["row"].get("date", "") <= end]
    total = 0.0
    for r in rows:
        try:
            total += float(r.get("total") or 0)
        except ValueError:
            pass
    STATE["reports"].append({"user_id": user["id"], "email": user["login"], "from": start, "to": end,
                             "expenses": len(rows), "total": round(total, 2)})
    return ["OK"]


def promo(p):
    offer = STATE["promo"]
    return ["NONE"] if offer is None else ["OK", json.dumps(offer)]


def purchase(p, multi):
    user = user_for(p)
    # the interceptor appends its own "data" (the last sync payload) after the call's fields, so
    # the purchase data is only the first of two values
    data = multi.get("data", [])
    STATE["purchases"].append({"user_id": user["id"] if user else None, "product": p.get("product", ""),
                               "status": p.get("status", ""), "data": data[0] if len(data) > 1 else "",
                               "signature": p.get("signature", ""), "message": p.get("message", "")})
    return ["OK"]


def push_register(p):
    user = user_for(p)
    STATE["push"].append({"user_id": user["id"] if user else None, "login": p.get("login", ""),
                          "token": p.get("token", ""), "android_id": p.get("android_id", "")})
    return ["OK"]


def repair_request(p):
    user = user_for(p)
    rid = str(len(STATE["repairs"]) + 1)
    rec = {k: p.get(k, "") for k in ("auto_id", "model", "year", "login", "phone", "note", "photos")}
    rec.update(id=rid, user_id=user["id"] if user else None, uploaded=[])
    STATE["repairs"].append(rec)
    return ["OK", rid]


def safe_name(name):
    name = os.path.basename((name or "").replace("\\", "/"))
    return name if name and not name.startswith(".") else None


def upload(fields, bolt):
    data = fields.get("userfile")
    if not isinstance(data, bytes):
        return 400, ["ERROR"]
    name = safe_name(fields.get("filename"))
    if name is None:
        return 400, ["ERROR"]
    if bolt:
        rec = next((r for r in STATE["repairs"] if r["id"] == fields.get("user_id")), None)
        if rec is None:
            return 404, ["ERROR"]
        folder = os.path.join(FILES_DIR, "bolt", rec["id"])
    else:
        folder = os.path.join(FILES_DIR, "img")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, name), "wb") as f:
        f.write(data)
    if bolt:
        rec["uploaded"] = [u for u in rec["uploaded"] if u["name"] != name] + [{"name": name, "size": len(data)}]
    else:
        STATE["files"][name] = {"size": len(data), "user_id": fields.get("user_id", "")}
    return 200, ["OK", name]


def parse_multipart(ctype, body):
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    fields = {}
    if not m:
        return fields
    for part in body.split(b"--" + m.group(1).encode())[1:-1]:
        head, _, data = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
        name = re.search(rb'[;\s]name="([^"]*)"', head)
        if not name:
            continue
        name = name.group(1).decode("utf-8")
        data = data[:-2] if data.endswith(b"\r\n") else data
        fields[name] = data if b'filename="' in head else data.decode("utf-8", "replace")
    return fields


FORM_ENDPOINTS = {"sync.php": sync, "login.php": login, "register.php": register, "recover.php": recover,
                  "email_report.php": email_report, "promo.php": promo, "push_register.php": push_register,
                  "repair_request.php": repair_request}


class Handler(BaseHTTPRequestHandler):
    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, code, obj, ctype="application/json; charset=utf-8"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def not_found(self):
        self.reply(404, {"name": "Not Found", "message": "no such path: " + self.path})

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.handle_request(b"")

    def do_POST(self):
        self.handle_request(self.body())

    def handle_request(self, body):
        path = urlsplit(self.path).path
        if path.startswith("/usr/img/") and self.command in ("GET", "HEAD"):
            name = safe_name(unquote(path[len("/usr/img/"):]))
            if name is None or file_size(name) is None:
                return self.not_found()
            with open(os.path.join(FILES_DIR, "img", name), "rb") as f:
                return self.reply(200, f.read(), "image/jpeg")
        with LOCK:
            if path == "/admin/state" and self.command == "GET":
                return self.reply(200, STATE)
            if path == "/admin/promo" and self.command == "POST":
                STATE["promo"] = json.loads(body.decode("utf-8") or "null")
                return self.reply(200, {"result": "OK"})
            if not path.startswith("/aj/"):
                return self.not_found()
            name = path[len("/aj/"):]
            if name in ("file_upload.php", "bolt_upload.php"):
                code, res = upload(parse_multipart(self.headers.get("Content-Type", ""), body), name == "bolt_upload.php")
                return self.reply(code, res)
            # of repeated fields the call's own (first) wins
            multi = parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
            p = {k: v[0] for k, v in multi.items()}
            if name == "purchase.php":
                return self.reply(200, purchase(p, multi))
            if name not in FORM_ENDPOINTS:
                return self.not_found()
            return self.reply(200, FORM_ENDPOINTS[name](p))


def main():
    global FILES_DIR
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the app's server")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--sql", default=os.path.join(here, "..", "..", "src", "main", "res", "raw", "sql.xml"))
    ap.add_argument("--files", default=None, help="directory for uploaded files (default: a temp dir)")
    args = ap.parse_args()
    FILES_DIR = args.files or tempfile.mkdtemp(prefix="evritro-server-")
    os.makedirs(os.path.join(FILES_DIR, "img"), exist_ok=True)
    load_catalogue(args.sql)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
