# Stand-in for a cloud file server (a Nextcloud or ownCloud install), for runs and tests on this machine.
# Apache (stubs/apache.conf) fronts it over TLS on its own port and serves the WebDAV files itself
# (mod_dav; mod_authnz_external asks stubs/cloud-check about each password). It answers as the
# product the address's first folder names (/nextcloud or /owncloud): status.php, the browser login
# flow (start, a login page the person completes, poll) and the user info. People and their account
# passwords (cloudPassword) come from stubs/users.json; each login a person allows makes a new app
# password, kept hashed with the account passwords in the file the check reads.
import base64, hashlib, html, json, os, secrets, sys, threading
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs
from handler import Handler

ROOT = os.environ["STUBS_DIR"] + "/cloud"
USERS = {u["username"]: u for u in json.load(open(os.path.join(os.path.dirname(__file__), "users.json")))}
PRODUCTS = {"nextcloud": "Nextcloud", "owncloud": "ownCloud"}
lock = threading.Lock()
flows = {}      # flow id -> {"app", "token", "base", "done"}


def line(user, password):
    return "%s:%s" % (user, hashlib.sha256(password.encode()).hexdigest())


def allow(user, password):
    with lock, open(ROOT + "/passwords", "a") as f:
        f.write(line(user, password) + "\n")


def known(user, password):
    with lock, open(ROOT + "/passwords") as f:
        return line(user, password) in f.read().split("\n")


class Cloud(Handler):
    def route(self):
        # "/nextcloud/index.php/login/v2" -> ("https://host:port/nextcloud", "Nextcloud", "/index.php/login/v2")
        path = urlparse(self.path).path
        first, _, rest = path.lstrip("/").partition("/")
        host = self.headers.get("X-Forwarded-Host", self.headers.get("Host", "localhost")).split(",")[0].strip()
        return "https://%s/%s" % (host, first), PRODUCTS.get(first), "/" + rest

    def page(self, code, flow, note=""):
        app = html.escape(flow["app"])
        self.reply(code, "<html><body><h1>Connect to your account</h1><p>%s wants to reach your files.</p>%s"
                         "<form method='post'><input name='user'><input name='password' type='password'>"
                         "<button>Log in and allow %s</button></form></body></html>" % (app, note, app), "text/html")

    def do_GET(self):
        base, product, path = self.route()
        if not product:
            return self.reply(404)
        if path == "/status.php":
            return self.reply(200, {"installed": True, "maintenance": False, "productname": product})
        if path.startswith("/index.php/login/v2/flow/") and path.rsplit("/", 1)[1] in flows:
            return self.page(200, flows[path.rsplit("/", 1)[1]])
        if path == "/ocs/v2.php/cloud/user":
            try:
                user, _, password = base64.b64decode(self.headers.get("Authorization", "")[6:]).decode().partition(":")
            except ValueError:
                user = password = ""
            if not known(user, password):
                return self.reply(401)
            return self.reply(200, {"ocs": {"meta": {"status": "ok"}, "data": {"id": user, "display-name": USERS[user]["name"]}}})
        self.reply(404)

    def do_POST(self):
        base, product, path = self.route()
        if not product:
            return self.reply(404)
        form = {k: v[0] for k, v in parse_qs(self.raw.decode()).items()}
        if path == "/index.php/login/v2":
            fid, token = secrets.token_urlsafe(16), secrets.token_urlsafe(32)
            flows[fid] = {"app": self.headers.get("User-Agent", "An app"), "token": token, "base": base, "done": None}
            return self.reply(200, {"poll": {"token": token, "endpoint": base + "/index.php/login/v2/poll"},
                                    "login": base + "/index.php/login/v2/flow/" + fid})
        if path.startswith("/index.php/login/v2/flow/") and path.rsplit("/", 1)[1] in flows:
            flow = flows[path.rsplit("/", 1)[1]]
            user = USERS.get(form.get("user", ""))
            if not user or not secrets.compare_digest(user["cloudPassword"], form.get("password", "")):
                return self.page(403, flow, "<p>Wrong user name or password.</p>")
            password = secrets.token_urlsafe(32)
            allow(user["username"], password)
            flow["done"] = {"server": flow["base"], "loginName": user["username"], "appPassword": password}
            return self.reply(200, "<html><body><p>Account connected. You can close this window.</p></body></html>", "text/html")
        if path == "/index.php/login/v2/poll":
            # 404 until the person has allowed the app; the answer is given once.
            for fid, flow in list(flows.items()):
                if flow["token"] == form.get("token") and flow["done"]:
                    del flows[fid]
                    return self.reply(200, flow["done"])
        self.reply(404)


if __name__ == "__main__":
    # The account passwords are let in beside the app passwords given before.
    old = open(ROOT + "/passwords").read().split("\n") if os.path.exists(ROOT + "/passwords") else []
    for u in USERS.values():
        if line(u["username"], u["cloudPassword"]) not in old:
            allow(u["username"], u["cloudPassword"])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Cloud).serve_forever()
