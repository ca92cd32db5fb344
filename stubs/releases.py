# Stand-in for the release server the update watcher reads, for runs and tests on this machine.
# Each folder of $STUBS_DIR/releases is a channel holding release files named <package>-<version>;
# GET /<channel>/feed.json answers with the newest of them, {"version", "url", "sha256"}, and
# GET /<channel>/<file> serves the file itself.
import hashlib, os, sys
from http.server import ThreadingHTTPServer
from handler import Handler

ROOT = os.environ["STUBS_DIR"] + "/releases"


def version(name):
    return [int(p) if p.isdigit() else 0 for p in name.rsplit("-", 1)[-1].split(".")]


class Releases(Handler):
    def do_GET(self):
        channel, _, name = self.path.lstrip("/").partition("/")
        folder = os.path.join(ROOT, os.path.basename(channel))
        files = sorted((f for f in os.listdir(folder) if "-" in f), key=version) if channel and os.path.isdir(folder) else []
        if name == "feed.json" and files:
            data = open(os.path.join(folder, files[-1]), "rb").read()
            return self.reply(200, {
                "version": files[-1].rsplit("-", 1)[1], "sha256": hashlib.sha256(data).hexdigest(),
                "url": "http://%s/%s/%s" % (self.headers.get("Host", "localhost"), channel, files[-1])})
        if name in files:
            return self.reply(200, open(os.path.join(folder, name), "rb").read(), "application/octet-stream")
        self.reply(404)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Releases).serve_forever()
