#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, for tests and tries on this machine.

- The app's panel: provider directory (/api/native/provider), device activation
  (/api/playlist_information: the app's licence check, so this stand-in always refuses) and
  football games (/api/native/football).
- An IPTV provider's server: player_api.php, get.php, stream files (/live|movie|series/USER/PASS/ID.EXT)
  and team logos (/logos/NAME.png).

Answers are computed from data.json beside this file and from each request.
Usage: python3 stubs/panel.py --port N   (0 picks a free port; the base URL is printed)
"""
import argparse
import base64
import hashlib
import json
import os
import re
import struct
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as source:
    DATA = json.load(source)


def live_streams():
    rows = list(DATA["live"]["streams"])
    rule = DATA["live"]["generated"]
    for n in range(1, rule["count"] + 1):
        rows.append({"id": rule["first_id"] + n - 1, "name": rule["name"].format(n=n), "category": rule["category"]})
    return rows


def episodes(show):
    """Episode ids are show id * 100 + season * 10 + episode."""
    for season, count in enumerate(show["seasons"], start=1):
        for number in range(1, count + 1):
            yield {"id": show["id"] * 100 + season * 10 + number, "season": season, "episode": number,
                   "title": "%s T%d E%d" % (show["name"], season, number)}


def account(query):
    for row in DATA["accounts"]:
        if row["username"] == query.get("username") and row["password"] == query.get("password"):
            return row
    return None


def png(name):
    """A 32x32 solid square in a colour derived from the name."""
    r, g, b = hashlib.sha256(name.encode()).digest()[:3]
    rows = b"".join(b"\0" + bytes((r, g, b)) * 32 for _ in range(32))
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def logo(self, name):
        return "%s/logos/%s.png" % (self.base(), name)

    def send(self, status, body, kind="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8") if not isinstance(body, str) else body.encode("utf-8")
        start, end = 0, len(body) - 1
        match = re.match(r"bytes=(\d+)-(\d*)$", self.headers.get("Range", ""))
        if match and status == 200 and body:
            start = int(match.group(1))
            end = min(int(match.group(2) or end), end)
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(body)))
        self.send_header("Content-Length", str(end - start + 1 if body else 0))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body[start:end + 1])

    def do_HEAD(self):
        self.do_GET()

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.send(400, {"success": False, "message": "JSON inválido."})
        if urlsplit(self.path).path != "/api/playlist_information":
            return self.send(404, {"success": False})
        mac = str(body.get("mac_address", "")).upper()
        key = str(int(hashlib.sha256(mac.encode()).hexdigest()[:10], 16) % 1000000).zfill(6)
        self.send(200, {"success": True, "data": {"mac_address": mac, "device_key": key, "waiting_activation": True,
                                                  "device_blocked": False, "activation_url": self.base() + "/ativar", "urls": []}})

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path == "/api/native/provider":
            provider = DATA["providers"].get(query.get("code", ""))
            if provider is None:
                return self.send(200, {"success": False, "message": "Código de provedor não encontrado."})
            return self.send(200, {"success": True, "provider": {"name": provider["name"], "server_url": self.base()}})
        if path == "/api/native/football":
            games = []
            for game in DATA["football"]["games"]:
                row = dict(game)
                for side in ("home", "away"):
                    row[side + "_logo"] = self.logo(quote(game[side]))
                games.append(row)
            return self.send(200, {"configured": DATA["football"]["configured"], "games": games})
        if path == "/player_api.php":
            return self.player_api(query)
        if path == "/get.php":
            return self.playlist(query)
        if path.startswith("/logos/") and path.endswith(".png"):
            return self.send(200, png(path[7:-4]), "image/png")
        match = re.match(r"^/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)$", path)
        if match:
            return self.stream(*match.groups())
        self.send(404, {"success": False, "message": "Não encontrado."})

    def player_api(self, query):
        user = account(query)
        action = query.get("action")
        if user is None:
            return self.send(200, {"user_info": {"auth": 0}} if action is None else [])
        if action is None:
            expires = int(time.time()) + user["expires_in_days"] * 86400
            return self.send(200, {"user_info": {"username": user["username"], "auth": 1, "status": user["status"], "exp_date": str(expires)},
                                   "server_info": {"url": self.base(), "timestamp_now": int(time.time())}})
        sections = {"live": DATA["live"], "vod": DATA["movies"], "series": DATA["series"]}
        match = re.match(r"^get_(live|vod|series)_categories$", action)
        if match:
            return self.send(200, [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in sections[match.group(1)]["categories"]])
        if action == "get_live_streams":
            return self.send(200, [{"num": i + 1, "stream_id": s["id"], "name": s["name"], "category_id": s["category"], "stream_type": "live",
                                    "stream_icon": self.logo(s["id"])} for i, s in enumerate(live_streams())])
        if action == "get_vod_streams":
            return self.send(200, [{"stream_id": m["id"], "name": m["name"], "category_id": m["category"], "container_extension": m["extension"],
                                    "stream_icon": self.logo(m["id"])} for m in DATA["movies"]["streams"]])
        if action == "get_series":
            return self.send(200, [{"series_id": s["id"], "name": s["name"], "category_id": s["category"],
                                    "cover": self.logo(s["id"])} for s in DATA["series"]["shows"]])
        if action == "get_series_info":
            show = next((s for s in DATA["series"]["shows"] if str(s["id"]) == query.get("series_id")), None)
            if show is None:
                return self.send(200, {"episodes": {}})
            seasons = {}
            for e in episodes(show):
                seasons.setdefault(str(e["season"]), []).append({"id": str(e["id"]), "title": e["title"], "episode_num": e["episode"],
                                                                 "season": e["season"], "container_extension": "mp4"})
            return self.send(200, {"info": {"name": show["name"]}, "episodes": seasons})
        if action == "get_short_epg":
            return self.send(200, {"epg_listings": self.epg(query)})
        self.send(200, [])

    def epg(self, query):
        """Back-to-back programmes from the start of the current slot, in the order of the titles, shifted by the channel id."""
        if not any(str(s["id"]) == query.get("stream_id") for s in live_streams()):
            return []
        slot = DATA["epg"]["minutes"] * 60
        start = int(time.time()) // slot * slot
        titles = DATA["epg"]["titles"]
        shift = int(query["stream_id"])
        text = lambda value: base64.b64encode(value.encode("utf-8")).decode("ascii")
        rows = []
        for i in range(int(query.get("limit", "4"))):
            title = titles[(shift + i) % len(titles)]
            rows.append({"id": str(i), "title": text(title), "description": text("%s no canal %d." % (title, shift)),
                         "start_timestamp": str(start + i * slot), "stop_timestamp": str(start + (i + 1) * slot)})
        return rows

    def playlist(self, query):
        if account(query) is None:
            return self.send(401, "Acesso negado.", "text/plain; charset=utf-8")
        user, password = quote(query["username"]), quote(query["password"])
        groups = {section: {c["id"]: c["name"] for c in DATA[section]["categories"]} for section in ("live", "movies", "series")}
        lines = ["#EXTM3U"]
        entry = lambda name, logo, group, url: lines.extend(['#EXTINF:-1 tvg-logo="%s" group-title="%s",%s' % (logo, group, name), url])
        for s in live_streams():
            entry(s["name"], self.logo(s["id"]), groups["live"][s["category"]], "%s/live/%s/%s/%d.m3u8" % (self.base(), user, password, s["id"]))
        for m in DATA["movies"]["streams"]:
            entry(m["name"], "", groups["movies"][m["category"]], "%s/movie/%s/%s/%d.%s" % (self.base(), user, password, m["id"], m["extension"]))
        for show in DATA["series"]["shows"]:
            for e in episodes(show):
                entry("%s S%02d E%02d" % (show["name"], e["season"], e["episode"]), "", groups["series"][show["category"]],
                      "%s/series/%s/%s/%d.mp4" % (self.base(), user, password, e["id"]))
        self.send(200, "\n".join(lines) + "\n", "audio/x-mpegurl; charset=utf-8")

    def stream(self, kind, user, password, ident, extension):
        if account({"username": user, "password": password}) is None:
            return self.send(403, "Acesso negado.", "text/plain")
        ids = {"live": [s["id"] for s in live_streams()], "movie": [m["id"] for m in DATA["movies"]["streams"]],
               "series": [e["id"] for show in DATA["series"]["shows"] for e in episodes(show)]}[kind]
        if int(ident) not in ids:
            return self.send(404, "Conteúdo não encontrado.", "text/plain")
        if extension == "m3u8":
            body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:30\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:30.0,\n%s.ts\n#EXT-X-ENDLIST\n" % ident
            return self.send(200, body, "application/vnd.apple.mpegurl")
        name = "clip.ts" if extension == "ts" else "clip.mp4"
        with open(os.path.join(HERE, name), "rb") as clip:
            self.send(200, clip.read(), "video/mp2t" if extension == "ts" else "video/mp4")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
