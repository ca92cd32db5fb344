# Stand-in for the desktop app's door (the host app is not rebuilt): a unix socket
# $XDG_RUNTIME_DIR/zalvotix/applogin.sock answering one JSON line with one line. `servers` lists
# the box stand-in as the person of stubs/users.json it is signed in as; `code`, for that server and
# person, asks the box for a login code with that person's password, as the signed-in app would.
import base64, hashlib, json, os, socket, ssl, sys, urllib.request

BOX = "https://localhost:" + os.environ["BOX_PORT"]
USER = json.load(open(os.path.join(os.path.dirname(__file__), "users.json")))[0]
CERT = ssl.PEM_cert_to_DER_cert(open(os.environ["STUBS_DIR"] + "/cert.pem").read())
TLS = ssl.create_default_context(cafile=os.environ["STUBS_DIR"] + "/cert.pem")


def box(path, body=None):
    req = urllib.request.Request(BOX + path, data=json.dumps(body).encode() if body is not None else None,
                                 headers={"Content-Type": "application/json", "Authorization": "Basic " +
                                          base64.b64encode(("%s:%s" % (USER["username"], USER["password"])).encode()).decode()})
    return json.load(urllib.request.urlopen(req, context=TLS, timeout=30))


def answer(request):
    found = box("/.well-known/libresync")
    if request.get("method") == "servers":
        return {"v": 1, "servers": [{"id": found["serverId"], "name": found["serverName"], "person": USER["name"],
                                     "address": BOX, "fp": hashlib.sha256(CERT).hexdigest(), "approved": True}]}
    if request.get("method") == "code":
        if request.get("server") != found["serverId"] or request.get("person") != USER["name"]:
            return {"v": 1, "ok": False, "error": "not_signed_in"}
        return {"v": 1, "ok": True, "code": box("/api/codes", {"kind": "login"})["code"], "server": found["serverId"],
                "fp": hashlib.sha256(CERT).hexdigest(), "name": found["serverName"], "person": USER["name"]}
    return {"v": 1, "ok": False, "error": "bad_answer"}


if __name__ == "__main__":
    path = sys.argv[1]
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    s = socket.socket(socket.AF_UNIX)
    s.bind(path)
    s.listen()
    while True:
        c, _ = s.accept()
        with c, c.makefile("rw") as f:
            try:
                f.write(json.dumps(answer(json.loads(f.readline()))) + "\n")
            except Exception:
                f.write(json.dumps({"v": 1, "ok": False, "error": "unreachable"}) + "\n")
