# Stand-in for the box server's own API and its push topics, for runs and tests on this machine.
# Apache (stubs/apache.conf) fronts it over TLS and serves the WebDAV files itself (mod_dav).
# It holds the people of stubs/users.json, hands out pairing and login codes, enrols devices
# (writing their keys to the htpasswd file Apache checks), answers /me from the folders on disk,
# keeps push registrations and streams ntfy topics, and publishes "changed" when a folder changes.
import base64, hashlib, json, os, secrets, sys, threading, time
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs
from handler import Handler

ROOT = os.environ["STUBS_DIR"] + "/box"
USERS = {u["username"]: u for u in json.load(open(os.path.join(os.path.dirname(__file__), "users.json")))}
SERVER_ID = hashlib.sha256(os.environ["STUBS_DIR"].encode()).hexdigest()[:16]
PAIR_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
KINDS = {"music": "MUSIC", "videos": "VIDEO", "video": "VIDEO", "photos": "PHOTOS", "pictures": "PHOTOS"}
lock = threading.Condition()
codes = {}      # code -> (kind, username, expires)
wrong = []      # times of wrong codes, for the limit
devices = json.load(open(ROOT + "/devices.json")) if os.path.exists(ROOT + "/devices.json") else {}
topics = {}     # topic -> list of (time, id, message)


def save_devices():
    # Each file is written aside and then moved in place, so Apache never reads a half-written one.
    with lock:
        for name, text in (("devices.json", json.dumps(devices)), ("htpasswd", "".join(
                "%s:{SHA}%s\n" % (key, base64.b64encode(hashlib.sha1(d["password"].encode()).digest()).decode())
                for key, d in devices.items()))):
            with open(ROOT + "/" + name + ".new", "w") as f:
                f.write(text)
            os.replace(ROOT + "/" + name + ".new", ROOT + "/" + name)


def folders(user):
    out = []
    home = os.path.join(ROOT, "dav", user)
    for name in sorted(os.listdir(home)):
        if not os.path.isdir(os.path.join(home, name)):
            continue
        size = files = 0
        for d, _, fs in os.walk(os.path.join(home, name)):
            files += len(fs)
            size += sum(os.path.getsize(os.path.join(d, f)) for f in fs)
        out.append({"kind": KINDS.get(name.lower(), "OTHER"), "name": name, "icon": name.lower(),
                    "bytes": size, "files": files, "canChange": True, "up": False, "on": True})
    return out


def publish(topic, message):
    with lock:
        msgs = topics.setdefault(topic, [])
        msgs.append((int(time.time()), secrets.token_hex(6), message))
        lock.notify_all()


def watch():
    # A folder's signature is its files' names and times; a new one is pushed to each of its person's devices.
    seen = {}
    while True:
        try:
            for user in USERS:
                for f in folders(user):
                    sig = []
                    for p, _, fs in os.walk(os.path.join(ROOT, "dav", user, f["name"])):
                        sig += [(p, n, os.stat(os.path.join(p, n)).st_mtime_ns) for n in fs]
                    sig.sort()
                    old = seen.get((user, f["name"]))
                    seen[(user, f["name"])] = sig
                    if old is None or old == sig:
                        continue
                    for d in list(devices.values()):
                        if d["user"] == user and d.get("push"):
                            publish(d["push"].rstrip("/").rsplit("/", 1)[1],
                                    json.dumps({"t": "changed", "kind": f["kind"].lower()}))
        except OSError:
            pass  # a file Apache was still writing went away mid-walk; look again next round
        time.sleep(1)


class Box(Handler):
    def body(self):
        return json.loads(self.raw or b"{}")

    def basic(self):
        try:
            kind, value = self.headers.get("Authorization", "").split(" ", 1)
            user, _, password = base64.b64decode(value).decode().partition(":")
        except ValueError:
            return None, None
        if kind == "Basic" and user in devices and secrets.compare_digest(devices[user]["password"], password):
            return user, devices[user]
        if kind == "Basic" and user in USERS and secrets.compare_digest(USERS[user]["password"], password):
            return user, None
        return None, None

    def origin(self):
        return "https://" + self.headers.get("X-Forwarded-Host", self.headers.get("Host", "localhost")).split(",")[0].strip()

    def do_GET(self):
        path = urlparse(self.path).path
        if path == "/.well-known/libresync":
            return self.reply(200, {"serverName": "Box", "serverId": SERVER_ID, "pair": True, "api": self.origin() + "/api"})
        if path == "/api/me":
            key, d = self.basic()
            if not d:
                return self.reply(401)
            u = USERS[d["user"]]
            dav = "%s/dav/%s/" % (self.origin(), u["username"])
            return self.reply(200, {
                "person": {"username": u["username"], "name": u["name"], "admin": False},
                "shared": {"where": "zalvotix", "state": "READY", "folders": folders(u["username"]), "dav": dav},
                "apps": u.get("apps", []),
                "addresses": [{"url": self.origin(), "dav": dav, "where": "ANYWHERE", "api": self.origin() + "/api"}],
                "push": {"live": True, "addresses": [self.origin() + "/push"]}})
        if path.startswith("/push/") and path.endswith("/json"):
            return self.stream(path[len("/push/"):-len("/json")].split(","), parse_qs(urlparse(self.path).query))
        self.reply(404)

    def stream(self, wanted, query):
        since = int(query.get("since", ["0"])[0])
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()

        def send(o):
            line = (json.dumps(o) + "\n").encode()
            self.wfile.write(b"%x\r\n%s\r\n" % (len(line), line))
            self.wfile.flush()
        send({"event": "open", "topic": ",".join(wanted), "time": int(time.time())})
        sent = {t: len([m for m in topics.get(t, []) if m[0] <= since]) if since else len(topics.get(t, [])) for t in wanted}
        try:
            while True:
                with lock:
                    # Messages published while the last line was being written are sent without waiting.
                    if not any(topics.get(t, [])[sent[t]:] for t in wanted):
                        lock.wait(30)
                    fresh = [(t, m) for t in wanted for m in topics.get(t, [])[sent[t]:]]
                    for t in wanted:
                        sent[t] = len(topics.get(t, []))
                if not fresh:
                    send({"event": "keepalive", "time": int(time.time())})
                for t, (at, mid, message) in fresh:
                    send({"event": "message", "id": mid, "topic": t, "time": at, "message": message})
        except OSError:
            pass

    def do_POST(self):
        path = urlparse(self.path).path
        if path == "/api/codes":
            # The Devices page: a signed-in person asks for a pairing code, or the app for a login code.
            user, d = self.basic()
            if not user or d:
                return self.reply(401)
            kind = self.body().get("kind", "pair")
            code = "".join(secrets.choice(PAIR_ALPHABET) for _ in range(26)) if kind == "pair" else secrets.token_urlsafe(24)
            codes[code] = (kind, user, time.time() + 600)
            return self.reply(200, {"code": code})
        if path in ("/api/enrol", "/api/login"):
            o = self.body()
            now = time.time()
            wrong[:] = [t for t in wrong if t > now - 600]
            if len(wrong) >= 5:
                return self.reply(429)
            kind, user, until = codes.pop(o.get("code", ""), (None, None, 0))
            if kind != ("pair" if path == "/api/enrol" else "login") or until < now:
                wrong.append(now)
                return self.reply(403, {"message": "That code isn't known here, or it has run out. Get a new one."})
            key = "%s-%s" % (user, secrets.token_hex(4))
            devices[key] = {"user": user, "password": secrets.token_urlsafe(24), "device": o.get("device", {})}
            save_devices()
            u = USERS[user]
            return self.reply(200, {"person": u["username"], "username": key, "password": devices[key]["password"],
                                    "dav": "%s/dav/%s/" % (self.origin(), user), "api": self.origin() + "/api"})
        if path.startswith("/push/"):
            publish(path[len("/push/"):], self.raw.decode())
            return self.reply(200)
        self.reply(404)

    def do_PUT(self):
        key, d = self.basic()
        if urlparse(self.path).path != "/api/push" or not d:
            return self.reply(401 if not d else 404)
        d["push"] = self.body().get("url")
        save_devices()
        self.reply(200)

    def do_DELETE(self):
        key, d = self.basic()
        path = urlparse(self.path).path
        if not d:
            return self.reply(401)
        if path == "/api/devices/self":
            del devices[key]
        elif path == "/api/push":
            d.pop("push", None)
        else:
            return self.reply(404)
        save_devices()
        self.reply(200)


if __name__ == "__main__":
    save_devices()
    threading.Thread(target=watch, daemon=True).start()
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Box).serve_forever()
