#!/usr/bin/env python3
"""Stand-in for the PanoBike cloud server, which no registry serves: a small working server of
the project's own, on loopback. It keeps users, tokens, rows and files in memory while it runs and
answers every method the app calls in the envelope the app parses (com.belrenor.cloud.PKResponse).

    python3 stubs/cloud_server.py [port]      (default 8642; the app's URL is http://localhost:<port>/api)

Environment: PANOBIKE_API_KEY (default pb-android-1), PANOBIKE_ANDROID_VERSION (default 1.0.0,
the version the app expects; another value makes the app report that the cloud was upgraded).
"""
import email.parser
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API_KEY = __import__("os").environ.get("PANOBIKE_API_KEY", "pb-android-1")
ANDROID_VERSION = __import__("os").environ.get("PANOBIKE_ANDROID_VERSION", "1.0.0")

# Failure codes the app knows (ActivityStart.loginFailed), and the server's own.
BAD_API_KEY, EMAIL_NOT_FOUND, WRONG_PASSWORD, NOT_LOGGED_IN, NOT_FOUND = 100, 101, 102, 103, 104
BAD_REQUEST, EMAIL_TAKEN, EMAIL_INVALID = 105, 108, 109

OBJECT_TABLES = ("DBMember", "DBHeartRateSensor", "DBSpdCadSensor", "DBBikeCom")
TRIP_FIELDS = ("name", "deviceName", "beginDate", "endDate", "distance", "runTime", "calories",
               "averageSpeed", "maxSpeed", "minAltitude", "maxAltitude", "averageCadence",
               "maxCadence", "averageHeartRate", "maxHeartRate", "averagePower", "maxPower",
               "timestampInserted")


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Cloud:
    def __init__(self):
        self.lock = threading.Lock()
        self.last_id = 0
        self.users = {}      # userGuid -> {"email", "password", "social"}
        self.tokens = {}     # auth token -> userGuid
        self.objects = {t: {} for t in OBJECT_TABLES}   # table -> remoteId -> row
        self.trips = {}      # remoteId -> row
        self.files = {}      # (tripId, type) -> bytes
        self.avatars = {}    # userGuid -> bytes

    def new_id(self):
        self.last_id += 1
        return self.last_id

    def login(self, guid):
        token = secrets.token_hex(16)
        self.tokens[token] = guid
        return {"userGuid": guid, "auth_token": token}

    def user_of(self, p):
        guid = self.tokens.get(p.get("auth_token"))
        if guid is None:
            raise Fail(NOT_LOGGED_IN, "not logged in")
        return guid

    def find_email(self, email):
        return next((g for g, u in self.users.items() if u["email"] == email), None)

    # ---- users ----
    def user_register(self, p):
        email, password = p.get("email", ""), p.get("password", "")
        if "@" not in email or not password:
            raise Fail(EMAIL_INVALID, "e-mail or password not valid")
        if self.find_email(email) is not None:
            raise Fail(EMAIL_TAKEN, "e-mail already registered")
        guid = self.new_id()
        self.users[guid] = {"email": email, "password": password, "social": None}
        return self.login(guid)

    def user_login(self, p):
        guid = self.find_email(p.get("username", ""))
        if guid is None:
            raise Fail(EMAIL_NOT_FOUND, "e-mail not found")
        if self.users[guid]["password"] != p.get("password"):
            raise Fail(WRONG_PASSWORD, "wrong password")
        return self.login(guid)

    def user_connect_with_social(self, p):
        social = (p.get("social_type", ""), p.get("username", ""))
        if not all(social):
            raise Fail(BAD_REQUEST, "social type and uid needed")
        guid = next((g for g, u in self.users.items() if u["social"] == social), None)
        if guid is None:
            guid = self.new_id()
            self.users[guid] = {"email": "", "password": None, "social": social}
        return self.login(guid)

    def user_new_password_request(self, p):
        guid = self.find_email(p.get("username", ""))
        if guid is None:
            raise Fail(EMAIL_NOT_FOUND, "e-mail not found")
        password = secrets.token_urlsafe(8)
        self.users[guid]["password"] = password
        log("new password for %s: %s (the mail the user would get)" % (self.users[guid]["email"], password))
        return {}

    def user_upload_avatar(self, p):
        guid = self.user_of(p)
        self.avatars[guid] = p.get("avatar", b"")
        return {"userGuid": guid}

    def user_avatar(self, p):
        """What the last upload kept (read back by the tests): its size and whether it is a PNG."""
        data = self.avatars.get(self.user_of(p), b"")
        return {"size": len(data), "png": data.startswith(b"\x89PNG")}

    # ---- the app's own tables ----
    def panobike_save(self, p):
        guid = self.user_of(p)
        table = self.table_of(p)
        values = json.loads(p.get("json", "{}"))
        rows = self.objects[table]
        remote_id = values.pop("remoteId", None)
        if remote_id is not None:
            row = rows.get(int(remote_id))
            if row is None or row["userGuid"] != guid:
                raise Fail(NOT_FOUND, "no such row")
            row.update({k: v for k, v in values.items() if k != "userGuid"})
        elif values.get("is_Deleted") == 1:
            raise Fail(NOT_FOUND, "nothing to delete")
        else:
            remote_id = self.new_id()
            rows[remote_id] = dict(values, remoteId=remote_id, userGuid=guid)
        return {"remoteId": int(remote_id)}

    def panobike_restore(self, p):
        guid = self.owner(p)
        table = self.table_of(p)
        return {"rows": [r for _, r in sorted(self.objects[table].items()) if r["userGuid"] == guid]}

    def table_of(self, p):
        if p.get("table") not in OBJECT_TABLES:
            raise Fail(BAD_REQUEST, "unknown table")
        return p["table"]

    def owner(self, p):
        guid = self.user_of(p)
        if str(guid) != p.get("userGuid"):
            raise Fail(NOT_LOGGED_IN, "not this user's data")
        return guid

    # ---- trips ----
    def trip_of(self, p, guid):
        try:
            trip = self.trips.get(int(p.get("tripId", "")))
        except ValueError:
            trip = None
        if trip is None or trip["userGuid"] != guid:
            raise Fail(NOT_FOUND, "no such trip")
        return trip

    def trip_create(self, p):
        guid = self.owner(p)
        values = json.loads(p.get("json", "{}"))
        remote_id = self.new_id()
        trip = {k: values[k] for k in TRIP_FIELDS if k in values}
        trip.update(remoteId=remote_id, userGuid=guid, is_Deleted=0, is_Dirty=0,
                    timestampModified=int(time.time()))
        self.trips[remote_id] = trip
        return {"remoteId": remote_id}

    def trip_update(self, p):
        trip = self.trip_of(p, self.owner(p))
        values = json.loads(p.get("json", "{}"))
        trip.update({k: values[k] for k in TRIP_FIELDS if k in values})
        trip["timestampModified"] = int(time.time())
        return {"remoteId": trip["remoteId"]}

    def trip_delete(self, p):
        trip = self.trip_of(p, self.owner(p))
        trip.update(is_Deleted=1, timestampModified=int(time.time()))
        return {"remoteId": trip["remoteId"]}

    def trip_upload_data(self, p):
        trip = self.trip_of(p, self.owner(p))
        kind = p.get("type")
        if kind not in ("kml", "data") or kind not in p:
            raise Fail(BAD_REQUEST, "type kml or data, with its file")
        self.files[(trip["remoteId"], kind)] = p[kind]
        return {"remoteId": trip["remoteId"]}

    def trip_get_data(self, p):
        trip = self.trip_of(p, self.owner(p))
        return self.files.get((trip["remoteId"], p.get("type")))   # the raw file, not JSON

    def trip_restore_trip_data_by_user_guid(self, p):
        guid = self.owner(p)
        return {"rows": [t for _, t in sorted(self.trips.items()) if t["userGuid"] == guid]}

    def trip_get_trip_data_by_user_guid(self, p):
        guid = self.owner(p)
        since = int(p.get("timestamp") or 0)
        return {"rows": [t for _, t in sorted(self.trips.items())
                         if t["userGuid"] == guid and t["timestampModified"] > since]}


CLOUD = Cloud()


def log(text):
    sys.stderr.write("cloud: %s\n" % text)
    sys.stderr.flush()


def envelope(result):
    return {"status": 0, "result": result, "versions": {"android": ANDROID_VERSION, "ios": ANDROID_VERSION}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_call(b"")

    def do_POST(self):
        self.handle_call(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def handle_call(self, body):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/api":
            return self.send(404, b"not found", "text/plain")
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        params.update(parse_body(self.headers.get("Content-Type", ""), body))
        method = params.get("method", "")
        call = getattr(CLOUD, method.replace(".", "_"), None) if "." in method else None
        try:
            if params.get("api_key") != API_KEY:
                raise Fail(BAD_API_KEY, "bad api key")
            if call is None:
                raise Fail(BAD_REQUEST, "unknown method " + method)
            with CLOUD.lock:
                result = call(params)
        except Fail as fail:
            log("%s failed: %d %s" % (method, fail.code, fail))
            result = {"success": False, "code": fail.code, "message": str(fail)}
            return self.send(200, json.dumps(envelope(result)).encode(), "application/json")
        except (ValueError, KeyError) as error:
            log("%s: bad request %r" % (method, error))
            result = {"success": False, "code": BAD_REQUEST, "message": repr(error)}
            return self.send(200, json.dumps(envelope(result)).encode(), "application/json")
        log(method)
        if method == "trip.get_data":
            if result is None:
                return self.send(404, b"no such file", "text/plain")
            return self.send(200, result, "text/xml; charset=utf-8")
        result = dict({"success": True, "code": 0, "message": "ok", "rows": []}, **result)
        self.send(200, json.dumps(envelope(result)).encode(), "application/json")

    def send(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def parse_body(content_type, body):
    """Form fields of a url-encoded or multipart body: text as str, files as bytes."""
    if content_type.startswith("multipart/form-data"):
        message = email.parser.BytesParser().parsebytes(
            b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
        fields = {}
        for part in message.get_payload():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            fields[name] = data if part.get_filename() else data.decode("utf-8")
        return fields
    if body:
        return {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
    return {}


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log("listening on http://localhost:%d/api" % port)
    server.serve_forever()
