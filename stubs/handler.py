# The request handling the stand-ins share (box.py, cloud.py, releases.py): each request's body is
# read as it is parsed, replies carry their length, and nothing is logged.
import json
from http.server import BaseHTTPRequestHandler


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body=None, kind="application/json"):
        # A JSON reply takes an object; any other kind takes its text or bytes.
        data = json.dumps(body if body is not None else {}) if kind == "application/json" else body
        data = data.encode() if isinstance(data, str) else data
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parse_request(self):
        # Every request's body is read here, even one that is refused, so the next request on the
        # same connection starts clean.
        ok = super().parse_request()
        if ok:
            self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return ok

    def log_message(self, *a):
        pass
