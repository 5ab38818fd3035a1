#!/usr/bin/env python3
"""Stub server: stands in for every outside host the app names, on this machine.

- https://api.service.example/v1/...            the company VPS API (VpsApi)
- https://script.google.com/macros/s/<id>/exec  the legacy web app (BackendClient)
- https://alamat-server-legacy-Anda/...         the legacy server (RetrofitClient): reports and schedules
- https://tile.openstreetmap.org/{z}/{x}/{y}.png map tiles (SiteMapRenderer): a generated solid tile
- https://localhost/__stub/reset                 for tests: state back to the seed
- https://localhost/__stub/network?up=0|1         for tests: the VPS API host unreachable (0) or back (1)
- https://localhost/__stub/legacy_log             for tests: what the legacy web app was sent (heartbeat, recap, trace batches, proposals)
- https://localhost/__stub/report_backup          the report backup web hook (ReportBackup, a URL the user sets): POST stores
                                                  the report and answers ok when it carries a secret; GET lists what it holds
- https://localhost/__stub/fail                   for tests: POST {path, status, times} makes the next `times` API requests
                                                  to `path` answer `status` (an interrupted send)
- https://localhost/__stub/outage {"on":bool}  for tests: the VPS API answers 503 to everything while on

State (users, organisations, sites, sessions, attendance, points, reports, messages, files) lives
in memory, seeded from stubs/seed.json; every answer is computed from it and from the request.
TLS uses stubs/stub-cert.pem for all names (stubs/hosts maps them to 127.0.0.1).
Start: sudo python3 stubs/server.py [port]   (port 443 unless given; Python 3 standard library only)
"""
import base64, copy, hashlib, hmac, http.server, json, math, os, re, secrets, ssl, struct, sys, threading, traceback, zlib
from datetime import datetime, timedelta, timezone
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
JAKARTA = timezone(timedelta(hours=7))
LOCK = threading.RLock()
S = {}  # the whole state; see reset()


class Err(Exception):
    def __init__(self, status, code, **extra):
        super().__init__(code)
        self.status, self.code, self.extra = status, code, extra


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(t):
    return t.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_instant(value, code="INVALID_TIME"):
    try:
        t = datetime.fromisoformat(str(value).replace("Z", "+00:00"))
        return t if t.tzinfo else t.replace(tzinfo=timezone.utc)
    except ValueError:
        raise Err(400, code)


def jday(t):
    return t.astimezone(JAKARTA).date()


def new_id(prefix):
    S["counter"] += 1
    return f"{prefix}-{S['counter']}"


def reset():
    with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
        seed = json.load(f)
    S.clear()
    S.update(counter=0, tokens={}, idem={}, sessions=[], points={}, reports=[], files={}, push={}, photos={},
             legacy_log=[], legacy_proposals=[], faces={}, network=True, backup=[], fail={})
    S["orgs"] = {o["id"]: o for o in seed["organizations"]}
    S["users"] = {u["id"]: u for u in seed["users"]}
    S["sites"] = seed["sites"]
    S["schedules"] = seed["schedules"]
    S["messages"] = [dict(m, id=f"msg-{i + 1}") for i, m in enumerate(seed["messages"])]
    S["counter"] = len(S["messages"])
    S["legacy"] = copy.deepcopy(seed["legacy"])
    for x in seed.get("sessions", []):
        S["sessions"].append(seed_session(x))
    for x in seed.get("reports", []):
        day, site = jday(now()) - timedelta(days=x["daysAgo"]), next(s for s in S["sites"] if s["id"] == x["siteId"])
        S["reports"].append(new_report(site["orgId"], x["userId"], site, day.isoformat(),
                                       iso(datetime.combine(day, datetime.strptime("17:00", "%H:%M").time(), JAKARTA)),
                                       x["body"], x["waState"]))


def seed_session(x):
    """A closed session of the seed, on a day of an earlier month counted back from today (Jakarta)."""
    first = jday(now()).replace(day=1)
    for _ in range(x["monthsAgo"]):
        first = (first - timedelta(days=1)).replace(day=1)
    at = lambda hhmm: datetime.combine(first.replace(day=x["day"]), datetime.strptime(hhmm, "%H:%M").time(), JAKARTA)
    site = next(s for s in S["sites"] if s["id"] == x["siteId"])
    visits = [{"siteId": v["siteId"], "name": next(s["name"] for s in S["sites"] if s["id"] == v["siteId"]),
               "start": at(v["from"]), "end": at(v["to"])} for v in x["visits"]]
    return {"id": new_id("sess"), "userId": x["userId"], "orgId": site["orgId"], "siteId": site["id"], "siteName": site["name"],
            "clockIn": at(x["in"]), "clockOut": at(x["out"]), "checkoutSource": "manual", "corrections": [], "visits": visits}


# ---------------------------------------------------------------- VPS API: helpers

def role_in(user, org_id):
    return next((m for m in user["memberships"] if m["orgId"] == org_id), None)


def members(org_id):
    return [u for u in S["users"].values() if not u.get("deleted") and role_in(u, org_id)]


def need_manager(c):
    if c["role"] not in ("owner", "admin"):
        raise Err(403, "MANAGER_REQUIRED")


def member_of(c, user_id):
    """A user of the caller's organisation, not deleted; else NOT_FOUND."""
    u = S["users"].get(user_id)
    if u is None or u.get("deleted") or not role_in(u, c["org"]):
        raise Err(404, "NOT_FOUND")
    return u


def target_user(c):
    """The `userId` asked about: the caller by default; someone else only for a manager."""
    uid = c["query"].get("userId") or c["user"]["id"]
    if uid != c["user"]["id"]:
        need_manager(c)
    return uid


def site_of(c, site_id):
    site = next((s for s in S["sites"] if s["id"] == site_id and s["orgId"] == c["org"]), None)
    if site is None:
        raise Err(404, "SITE_NOT_FOUND")
    return site


def metres(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def inside(shape, lat, lng):
    if shape.get("geometryType") == "polygon":
        ring, hit = shape.get("polygon") or [], False
        for a, b in zip(ring, ring[1:] + ring[:1]):
            if (a["lat"] > lat) != (b["lat"] > lat) and lng < (b["lng"] - a["lng"]) * (lat - a["lat"]) / (b["lat"] - a["lat"]) + a["lng"]:
                hit = not hit
        return hit
    return metres(shape["latitude"], shape["longitude"], lat, lng) <= shape.get("radiusM", 50)


def in_site(site, lat, lng):
    """The site's own shape or one of its zones holds the point."""
    return any(inside(z, lat, lng) for z in [site] + site.get("zones", []))


def b64(value, code):
    try:
        return base64.b64decode(value or "", validate=True)
    except (ValueError, TypeError):
        raise Err(400, code)


def open_session(c):
    return next((s for s in S["sessions"] if s["userId"] == c["user"]["id"] and s["orgId"] == c["org"] and not s["clockOut"]), None)


def clock_out(s, when):
    """Closes session s at `when`, with its open visit."""
    visit = next((v for v in s["visits"] if v["end"] is None), None)
    if visit:
        visit["end"] = when
    s["clockOut"], s["checkoutSource"] = when, "manual"


def photo_version(user_id):
    p = S["photos"].get(user_id)
    return p["version"] if p else ""


# ---------------------------------------------------------------- VPS API: endpoints

def login(c):
    email, password = str(c["body"].get("email", "")).strip().lower(), str(c["body"].get("password", ""))
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise Err(400, "INVALID_EMAIL")
    user = next((u for u in S["users"].values() if u["email"] == email and not u.get("deleted")), None)
    if user is None or not hmac.compare_digest(user["password"].encode(), password.encode()):
        raise Err(401, "INVALID_LOGIN")
    if not user["memberships"]:
        raise Err(403, "NO_ORGANIZATION")
    token, expires = secrets.token_urlsafe(32), now() + timedelta(days=30)
    S["tokens"][token] = {"userId": user["id"], "expiresAt": expires, "revoked": False}
    return {"accessToken": token, "userId": user["id"], "expiresAt": iso(expires)}


def me(c):
    u = c["user"]
    orgs = [{"id": m["orgId"], "name": S["orgs"][m["orgId"]]["name"], "role": m["role"]} for m in u["memberships"]]
    has = u["id"] in S["photos"]
    required = any(S["orgs"][m["orgId"]].get("photoRequired") for m in u["memberships"]) and not has
    return {"id": u["id"], "email": u["email"], "name": u["name"], "organizations": orgs,
            "photo": {"has": has, "required": required, "version": photo_version(u["id"])}}


def logout(c):
    """Signing out while clocked in records the Clock Out now (the app's sign-out dialog says so)."""
    S["tokens"][c["token"]]["revoked"] = True
    s = open_session(c)
    if s:
        clock_out(s, now())
    return {"loggedOut": True}


def account_delete(c):
    if c["body"].get("confirm") != "HAPUS":
        raise Err(400, "CONFIRMATION_REQUIRED")
    c["user"]["deleted"] = True
    for t in S["tokens"].values():
        if t["userId"] == c["user"]["id"]:
            t["revoked"] = True
    return {"deleted": True}


def monitor(c):
    u = c["user"]
    return {"profile": {"name": u["name"], "email": u["email"], "photoV": photo_version(u["id"])},
            "organization": {"id": c["org"], "name": S["orgs"][c["org"]]["name"]}, "role": c["role"]}


def push(c):
    token = str(c["body"].get("token", "")).strip()
    if not token:
        raise Err(400, "INVALID_PUSH_TOKEN")
    S["push"][c["user"]["id"]] = {"token": token, "platform": c["body"].get("platform", "")}
    return {"registered": True}


def photo_get(c):
    uid = c["query"].get("userId", "")
    if uid not in S["photos"] or not any(role_in(u, c["org"]) for u in S["users"].values() if u["id"] == uid):
        raise Err(404, "NOT_FOUND")
    return S["photos"][uid]["bytes"]


def photo_post(c):
    m = re.fullmatch(r"data:image/jpeg;base64,(.+)", str(c["body"].get("image", "")), re.S)
    raw = b64(m.group(1), "PHOTO_INVALID") if m else b""
    if not raw.startswith(b"\xff\xd8"):
        raise Err(400, "PHOTO_INVALID")
    if len(raw) > 600 * 1024:
        raise Err(413, "PHOTO_TOO_LARGE")
    version = hashlib.sha1(raw).hexdigest()[:12]
    S["photos"][c["user"]["id"]] = {"bytes": raw, "version": version}
    return {"version": version}


def last_visit(site_id):
    times = [s["clockOut"] or s["clockIn"] for s in S["sessions"] if any(v["siteId"] == site_id for v in s["visits"])]
    return iso(max(times)) if times else None


def sites(c):
    return [dict({k: v for k, v in s.items() if k != "orgId"}, lastVisitAt=last_visit(s["id"]))
            for s in S["sites"] if s["orgId"] == c["org"]]


def people(c):
    need_manager(c)
    return {"people": [{"id": u["id"], "name": u["name"], "role": role_in(u, c["org"])["role"], "active": True}
                       for u in members(c["org"])]}


def session_row(s, end_of_range):
    t_end = min(s["clockOut"] or now(), end_of_range)
    timeline, cursor = [], s["clockIn"]
    for v in s["visits"]:
        v_end = min(v["end"] or t_end, t_end)
        if v["start"] > cursor:
            timeline.append({"type": "travel", "name": "Perjalanan", "start": iso(cursor), "end": iso(v["start"]),
                             "open": False, "seconds": int((v["start"] - cursor).total_seconds())})
        timeline.append({"type": "site", "name": v["name"], "start": iso(v["start"]), "end": iso(v_end),
                         "open": v["end"] is None and not s["clockOut"], "seconds": int((v_end - v["start"]).total_seconds())})
        cursor = max(cursor, v_end)
    if cursor < t_end:
        timeline.append({"type": "travel", "name": "Perjalanan", "start": iso(cursor), "end": iso(t_end),
                         "open": not s["clockOut"], "seconds": int((t_end - cursor).total_seconds())})
    pts = sorted((p for p in S["points"].values() if p["userId"] == s["userId"] and s["clockIn"] <= p["at"] <= t_end),
                 key=lambda p: p["at"])
    distance = sum(metres(a["latitude"], a["longitude"], b["latitude"], b["longitude"]) for a, b in zip(pts, pts[1:]))
    kerja = sum(x["seconds"] for x in timeline if x["type"] == "site")
    total = int((t_end - s["clockIn"]).total_seconds())
    return {"sessionId": s["id"], "userId": s["userId"], "name": S["users"][s["userId"]]["name"],
            "siteId": s["siteId"], "siteName": s["siteName"], "clockIn": iso(s["clockIn"]),
            "clockOut": iso(s["clockOut"]) if s["clockOut"] else None, "status": "closed" if s["clockOut"] else "open",
            "secondsInRange": total, "categories": {"kerja": kerja, "perjalanan": total - kerja, "lainnya": 0},
            "distanceM": round(distance), "distanceSource": "gps" if len(pts) > 1 else "none",
            "distanceEstimated": len(pts) < 2, "needsReview": bool(s.get("needsReview")),
            "pendingCorrection": any(x["status"] == "pending" for x in s["corrections"]),
            "checkoutSource": s.get("checkoutSource"), "timeline": timeline}


def attendance_report(c):
    q = c["query"]
    try:
        first, last = (datetime.strptime(q[k], "%Y-%m-%d").date() for k in ("from", "to"))
    except (KeyError, ValueError):
        raise Err(400, "INVALID_DATE_RANGE")
    if first > last or (last - first).days > 92:
        raise Err(400, "INVALID_DATE_RANGE")
    uid = target_user(c)
    end = datetime.combine(last + timedelta(days=1), datetime.min.time(), JAKARTA)
    rows = [session_row(s, end) for s in S["sessions"]
            if s["orgId"] == c["org"] and s["userId"] == uid and first <= jday(s["clockIn"]) <= last]
    rows.sort(key=lambda r: r["clockIn"], reverse=True)
    totals, per_site = {"kerja": 0, "perjalanan": 0, "lainnya": 0}, {}
    for r in rows:
        for k in totals:
            totals[k] += r["categories"][k]
        per_site[r["siteName"]] = per_site.get(r["siteName"], 0) + r["secondsInRange"]
    return {"rows": rows, "provisional": any(r["status"] == "open" or r["pendingCorrection"] for r in rows),
            "distanceM": sum(r["distanceM"] for r in rows), "distanceEstimated": any(r["distanceEstimated"] for r in rows),
            "totalSeconds": sum(r["secondsInRange"] for r in rows), "categoryTotals": totals,
            "siteTotals": [{"name": n, "seconds": v} for n, v in sorted(per_site.items())], "office": {"days": {}}}


def attendance(c):
    b, at = c["body"], now()
    action = b.get("action")
    when = parse_instant(b["offlineAt"]) if b.get("offlineAt") else at
    if when > at + timedelta(minutes=5):
        raise Err(400, "INVALID_TIME")
    if b.get("accuracyM") is not None and float(b["accuracyM"]) > 100:
        raise Err(422, "GPS_ACCURACY_INSUFFICIENT")
    place = None
    if action in ("in", "checkin"):
        site_id, note = str(b.get("siteId") or "").strip(), str(b.get("note") or "").strip()
        if site_id:
            site = site_of(c, site_id)
            lat, lng = b.get("latitude"), b.get("longitude")
            if lat is not None and lng is not None and not in_site(site, float(lat), float(lng)):
                raise Err(422, "OUTSIDE_OR_UNCERTAIN_GEOFENCE")
            place = {"siteId": site_id, "name": site["name"]}
        elif not note:
            raise Err(400, "PLACE_NOTE_REQUIRED")
        else:
            place = {"siteId": "", "name": note}
    if action in ("in", "out") and S["orgs"][c["org"]].get("photoRequired"):
        check_face(c, b.get("face"))
    current = open_session(c)
    if action == "in":
        if current:
            raise Err(409, "SESSION_ALREADY_OPEN")
        s = {"id": new_id("sess"), "userId": c["user"]["id"], "orgId": c["org"], "siteId": place["siteId"],
             "siteName": place["name"], "clockIn": when, "clockOut": None, "corrections": [],
             "visits": [dict(place, start=when, end=None)]}
        S["sessions"].append(s)
    elif action in ("out", "checkin", "leave"):
        if not current:
            raise Err(409, "NO_OPEN_SESSION")
        s, visit = current, next((v for v in current["visits"] if v["end"] is None), None)
        if action == "checkin":
            if visit and visit["siteId"] == place["siteId"] and visit["name"] == place["name"]:
                raise Err(409, "ALREADY_CHECKED_IN_HERE")
            if visit:
                visit["end"] = when
            s["visits"].append(dict(place, start=when, end=None))
        elif action == "leave":
            if not visit:
                raise Err(409, "ALREADY_LEFT")
            visit["end"] = when
        else:
            if when < s["clockIn"]:
                raise Err(400, "CLOCK_OUT_BEFORE_CLOCK_IN")
            clock_out(s, when)
    else:
        raise Err(400, "INVALID_ACTION")
    return {"sessionId": s["id"], "action": action, "at": iso(when), "status": "closed" if s["clockOut"] else "open"}


def check_face(c, face):
    """An organisation that requires a face: the first descriptor enrols the user, later ones must
    lie within 0.6 (euclidean) of it."""
    d = face.get("descriptor") if isinstance(face, dict) else None
    if not isinstance(d, list) or len(d) != 128:
        raise Err(422, "FACE_REQUIRED")
    known = S["faces"].setdefault(c["user"]["id"], [float(x) for x in d])
    if math.sqrt(sum((float(x) - y) ** 2 for x, y in zip(d, known))) > 0.6:
        raise Err(422, "FACE_MISMATCH")


def correction(c):
    b = c["body"]
    s = next((x for x in S["sessions"] if x["id"] == b.get("sessionId") and x["orgId"] == c["org"]), None)
    if s is None:
        raise Err(404, "NOT_FOUND")
    if s["userId"] != c["user"]["id"]:
        raise Err(403, "CORRECTION_OWN_SESSION_ONLY")
    reason = str(b.get("reason") or "").strip()
    if not 3 <= len(reason) <= 1000:
        raise Err(400, "CORRECTION_REASON_REQUIRED")
    out = parse_instant(b.get("clockOut"), "INVALID_CLOCK_OUT")
    if out < s["clockIn"]:
        raise Err(400, "CLOCK_OUT_BEFORE_CLOCK_IN")
    if out > now():
        raise Err(400, "CLOCK_OUT_IN_FUTURE")
    if any(x["status"] == "pending" for x in s["corrections"]):
        raise Err(409, "CORRECTION_ALREADY_PENDING")
    item = {"id": new_id("corr"), "clockOut": iso(out), "reason": reason, "status": "pending", "at": iso(now())}
    s["corrections"].append(item)
    return {"correctionId": item["id"], "status": "pending"}


def mine_schedules(c):
    return [r for r in S["schedules"] if r["orgId"] == c["org"] and c["user"]["id"] in r["userIds"]]


def schedules(c):
    rows = S["schedules"] if c["role"] != "staff" else mine_schedules(c)
    return [{"id": r["id"], "name": r["name"], "days": r["days"], "start_time": r["start"], "end_time": r["end"],
             "effective_date": r["effectiveDate"]} for r in rows if r["orgId"] == c["org"]]


def schedule_mine(c):
    today = jday(now())
    rules = sorted(mine_schedules(c), key=lambda r: r["effectiveDate"])
    current = [r for r in rules if r["effectiveDate"] <= today.isoformat() and (r.get("endDate") or "9999") >= today.isoformat()]
    rule = current[-1] if current else None
    shape = lambda r: {"name": r["name"], "special": bool(r.get("special")), "start": r["start"], "end": r["end"],
                       "days": r["days"], "endDate": r.get("endDate")}
    upcoming = [{"from": r["effectiveDate"], "schedule": shape(r)} for r in rules if r["effectiveDate"] > today.isoformat()]
    return {"schedule": shape(rule) if rule else None, "upcoming": upcoming,
            "workDay": bool(rule) and (today.isoweekday() % 7) in rule["days"]}


def tracking_status(c):
    m = role_in(c["user"], c["org"])
    pts = [p for p in S["points"].values() if p["userId"] == c["user"]["id"]]
    last = max(pts, key=lambda p: p["at"]) if pts else None
    site = last and next((s for s in S["sites"] if s["orgId"] == c["org"] and
                          in_site(s, last["latitude"], last["longitude"])), None)
    return {"trackingActive": open_session(c) is not None, "pro": bool(S["orgs"][c["org"]].get("pro")),
            "proSeat": bool(m.get("proSeat")),
            "lastPoint": {"recordedAt": iso(last["at"]), "siteName": site["name"] if site else None} if last else None}


def tracking_points(c):
    pts = c["body"].get("points")
    if not isinstance(pts, list) or len(pts) > 100:
        raise Err(400, "INVALID_POINTS")
    added = 0
    for p in pts:
        try:
            lat, lng, at = float(p["latitude"]), float(p["longitude"]), parse_instant(p["recordedAt"])
        except (KeyError, TypeError, ValueError, Err):
            raise Err(400, "INVALID_POINTS")
        if not (-90 <= lat <= 90 and -180 <= lng <= 180) or not str(p.get("pointId") or ""):
            raise Err(400, "INVALID_POINTS")
        key = (c["user"]["id"], p["pointId"])
        if key not in S["points"]:
            added += 1
            S["points"][key] = {"userId": c["user"]["id"], "latitude": lat, "longitude": lng, "at": at,
                                "accuracyM": p.get("accuracyM"), "speedMps": p.get("speedMps")}
    return {"accepted": added, "duplicates": len(pts) - added, "trackingActive": open_session(c) is not None}


def report_of(c, report_id):
    r = next((x for x in S["reports"] if x["id"] == report_id and x["orgId"] == c["org"]), None)
    if r is None:
        raise Err(404, "REPORT_NOT_FOUND")
    return r


def new_report(org, user_id, site, day, created_at, body, wa_state):
    """A report row as the API keeps it; the title is the body's first line."""
    return {"id": new_id("rep"), "orgId": org, "userId": user_id, "siteId": site["id"] if site else "",
            "siteName": site["name"] if site else "", "reportDate": day, "createdAt": created_at,
            "title": body.splitlines()[0][:80], "body": body, "waState": wa_state, "waError": ""}


def report_view(r):
    files = [{"id": f["id"], "kind": f["kind"], "name": f["name"], "bytes": len(f["bytes"]), "hasThumb": f["thumb"] is not None}
             for f in S["files"].values() if f.get("reportId") == r["id"]]
    return dict({k: v for k, v in r.items() if k != "orgId"}, name=S["users"][r["userId"]]["name"], files=files)


def reports_list(c):
    q, rows = c["query"], [r for r in S["reports"] if r["orgId"] == c["org"]]
    if "from" in q or "to" in q:
        need_manager(c)
        first, last = q.get("from", ""), q.get("to", "")
        if not (re.fullmatch(r"\d{4}-\d\d-\d\d", first) and re.fullmatch(r"\d{4}-\d\d-\d\d", last)) or first > last:
            raise Err(400, "INVALID_DATE_RANGE")
        rows = [r for r in rows if first <= r["reportDate"] <= last]
        rows = [r for r in rows if q.get("siteId") in (None, "", r["siteId"]) and q.get("userId") in (None, "", r["userId"])]
    else:
        uid = target_user(c)
        rows = [r for r in rows if r["userId"] == uid]
    rows.sort(key=lambda r: r["createdAt"], reverse=True)
    return {"enabled": S["orgs"][c["org"]].get("reportsEnabled", True), "truncated": len(rows) > 200,
            "reports": [report_view(r) for r in rows[:200]]}


def report_create(c):
    b = c["body"]
    if not S["orgs"][c["org"]].get("reportsEnabled", True):
        raise Err(403, "FEATURE_NOT_AVAILABLE")
    text = str(b.get("body") or "").strip()
    if not 1 <= len(text) <= 20000:
        raise Err(400, "INVALID_REPORT_BODY")
    today = jday(now())
    if b.get("reportDate") not in (today.isoformat(), (today - timedelta(days=1)).isoformat()):
        raise Err(400, "INVALID_REPORT_DATE")
    site = site_of(c, b["siteId"]) if b.get("siteId") else None
    r = new_report(c["org"], c["user"]["id"], site, b["reportDate"], iso(now()), text,
                   "sent" if S["orgs"][c["org"]].get("waGroup") else "skipped")
    S["reports"].append(r)
    return {"id": r["id"]}


def report_file(c):
    b = c["body"]
    r = report_of(c, b.get("reportId"))
    if r["userId"] != c["user"]["id"]:
        raise Err(403, "REPORT_ACCESS_DENIED")
    if now() - parse_instant(r["createdAt"]) > timedelta(days=3):
        raise Err(409, "REPORT_FILE_WINDOW_CLOSED")
    kind = b.get("kind")
    if kind not in ("image", "document") or not str(b.get("name") or "").strip():
        raise Err(400, "INVALID_REPORT_FILE")
    raw = b64(b.get("data"), "INVALID_REPORT_FILE")
    if not raw or (kind == "image" and not raw.startswith((b"\xff\xd8", b"\x89PNG"))):
        raise Err(400, "INVALID_REPORT_FILE")
    if len(raw) > (1024 * 1024 if kind == "image" else 3 * 1024 * 1024):
        raise Err(413, "REPORT_FILE_TOO_LARGE")
    if sum(1 for f in S["files"].values() if f.get("reportId") == r["id"] and f["kind"] == kind) >= (30 if kind == "image" else 10):
        raise Err(409, "REPORT_FILE_LIMIT")
    f = {"id": new_id("file"), "reportId": r["id"], "orgId": c["org"], "kind": kind, "name": b["name"][:100],
         "mime": "image/jpeg" if kind == "image" else "application/octet-stream", "bytes": raw,
         "thumb": b64(b["thumb"], "INVALID_REPORT_FILE") if b.get("thumb") else None}
    S["files"][f["id"]] = f
    return {"id": f["id"]}


def report_resend(c):
    need_manager(c)
    r = report_of(c, c["body"].get("id"))
    if not S["orgs"][c["org"]].get("waGroup"):
        raise Err(409, "FEATURE_NOT_AVAILABLE")
    r["waState"], r["waError"] = "sent", ""
    return {"id": r["id"], "waState": r["waState"]}


def report_file_get(c):
    f = S["files"].get(c["query"].get("id", ""))
    r = next((x for x in S["reports"] if f and x["id"] == f.get("reportId") and x["orgId"] == c["org"]), None)
    if r is None:
        raise Err(404, "REPORT_FILE_NOT_FOUND")
    if r["userId"] != c["user"]["id"] and c["role"] == "staff":
        raise Err(403, "REPORT_ACCESS_DENIED")
    return f["thumb"] if c["query"].get("thumb") == "1" and f["thumb"] else f["bytes"]


def director(c):
    owners = [u for u in members(c["org"]) if role_in(u, c["org"])["role"] == "owner"]
    if not owners:
        raise Err(404, "NOT_FOUND")
    return owners[0]


def message_view(m, viewer):
    f = S["files"].get(m.get("fileId") or "")
    return {"id": m["id"], "sender": "staf" if m["from"] == viewer else "direktur", "mine": m["from"] == viewer,
            "body": m["body"], "createdAt": m["createdAt"], "fileId": f["id"] if f else None,
            "fileMime": f["mime"] if f else None, "fileName": f["name"] if f else None,
            "fileSize": len(f["bytes"]) if f else None, "thumb": None}


def between(org, a, b):
    return [m for m in S["messages"] if m["orgId"] == org and {m["from"], m["to"]} == {a, b}]


def pesan(c):
    d, me_id = director(c), c["user"]["id"]
    # The director's own view holds every message they sent or received; a staff user's, their thread with the director.
    thread = [m for m in S["messages"] if m["orgId"] == c["org"] and d["id"] in (m["from"], m["to"])] if me_id == d["id"] \
        else between(c["org"], me_id, d["id"])
    return {"director": d["name"], "directorId": d["id"], "directorPhoto": photo_version(d["id"]),
            "messages": [message_view(m, me_id) for m in thread]}


def inbox(c):
    me_id, rows = c["user"]["id"], []
    for u in members(c["org"]):
        if u["id"] != me_id:
            thread = between(c["org"], me_id, u["id"])
            last = max(thread, key=lambda m: m["createdAt"]) if thread else None
            rows.append({"id": u["id"], "name": u["name"], "photo": photo_version(u["id"]),
                         "last": {"body": last["body"], "mine": last["from"] == me_id, "createdAt": last["createdAt"]} if last else None})
    rows.sort(key=lambda r: r["last"]["createdAt"] if r["last"] else "", reverse=True)
    return {"people": rows}


def thread(c):
    u = member_of(c, c["query"].get("userId", ""))
    return {"person": {"id": u["id"], "name": u["name"], "photo": photo_version(u["id"])},
            "messages": [message_view(m, c["user"]["id"]) for m in between(c["org"], c["user"]["id"], u["id"])]}


def send(c, to, need_file=False):
    b, file_id = c["body"], None
    text = str(b.get("text") or "").strip()
    if isinstance(b.get("file"), dict):
        f = b["file"]
        if f.get("mime") not in ("application/pdf", "image/jpeg", "image/png") or not str(f.get("name") or "").strip():
            raise Err(400, "INVALID_FILE")
        raw = b64(f.get("data"), "INVALID_FILE")
        if not raw:
            raise Err(400, "INVALID_FILE")
        if len(raw) > 2_500_000:
            raise Err(413, "FILE_TOO_LARGE")
        file_id = new_id("berkas")
        S["files"][file_id] = {"id": file_id, "orgId": c["org"], "kind": "message", "name": f["name"][:100],
                               "mime": f["mime"], "bytes": raw, "thumb": None, "parties": {c["user"]["id"], to}}
    elif need_file or not text:
        raise Err(400, "INVALID_MESSAGE")
    m = {"id": new_id("msg"), "orgId": c["org"], "from": c["user"]["id"], "to": to, "body": text,
         "createdAt": iso(now()), "fileId": file_id}
    S["messages"].append(m)
    return {"id": m["id"], "createdAt": m["createdAt"]}


def send_person(c):
    u = member_of(c, str(c["body"].get("userId", "")))
    if u["id"] == c["user"]["id"]:
        raise Err(404, "NOT_FOUND")
    return send(c, u["id"])


def berkas_get(c):
    f = S["files"].get(c["query"].get("id", ""))
    if f is None or f["orgId"] != c["org"] or c["user"]["id"] not in f.get("parties", ()):
        raise Err(404, "NOT_FOUND")
    return f["bytes"]


# (method, path) -> (handler, needs organisation, Idempotency-Key replayed)
ROUTES = {
    ("POST", "/v1/login"): (login, None, False),
    ("GET", "/v1/me"): (me, False, False),
    ("POST", "/v1/logout"): (logout, False, False),
    ("POST", "/v1/account/delete"): (account_delete, False, False),
    ("GET", "/v1/monitor"): (monitor, True, False),
    ("POST", "/v1/push"): (push, False, True),
    ("GET", "/v1/photo"): (photo_get, True, False),
    ("POST", "/v1/me/photo"): (photo_post, False, False),
    ("GET", "/v1/sites"): (sites, True, False),
    ("GET", "/v1/people"): (people, True, False),
    ("GET", "/v1/reports/attendance"): (attendance_report, True, False),
    ("POST", "/v1/attendance"): (attendance, True, True),
    ("POST", "/v1/attendance/corrections/request"): (correction, True, True),
    ("GET", "/v1/schedules"): (schedules, True, False),
    ("GET", "/v1/schedule-rules/mine"): (schedule_mine, True, False),
    ("GET", "/v1/tracking/status"): (tracking_status, True, False),
    ("POST", "/v1/tracking/points"): (tracking_points, True, False),
    ("GET", "/v1/field-reports"): (reports_list, True, False),
    ("POST", "/v1/field-reports"): (report_create, True, True),
    ("POST", "/v1/field-reports/files"): (report_file, True, True),
    ("POST", "/v1/field-reports/resend"): (report_resend, True, False),
    ("GET", "/v1/field-reports/file"): (report_file_get, True, False),
    ("GET", "/v1/pesan"): (pesan, True, False),
    ("POST", "/v1/pesan"): (lambda c: send(c, director(c)["id"]), True, True),
    ("GET", "/v1/pesan/inbox"): (inbox, True, False),
    ("GET", "/v1/pesan/thread"): (thread, True, False),
    ("POST", "/v1/pesan/kirim"): (send_person, True, True),
    ("POST", "/v1/pesan/berkas"): (lambda c: send(c, director(c)["id"], need_file=True), True, True),
    ("GET", "/v1/pesan/berkas"): (berkas_get, True, False),
}


def vps(method, path, query, headers, raw):
    """Returns (status, body bytes, content type) for one VPS API request."""
    fail = S["fail"].get(path)
    if fail and fail["times"] > 0:
        fail["times"] -= 1
        raise Err(fail["status"], "SERVICE_UNAVAILABLE")
    route = ROUTES.get((method, path))
    if route is None:
        raise Err(404, "NOT_FOUND")
    handler, needs_org, idempotent = route
    try:
        body = json.loads(raw or b"{}") if method == "POST" else {}
    except ValueError:
        raise Err(400, "INVALID_JSON")
    if not isinstance(body, dict):
        raise Err(400, "INVALID_JSON")
    c = {"query": query, "body": body, "user": None, "org": None, "role": None}
    if needs_org is not None:
        auth = headers.get("Authorization", "")
        c["token"] = auth[7:] if auth.startswith("Bearer ") else ""
        t = S["tokens"].get(c["token"])
        if t is None or t["revoked"] or t["expiresAt"] <= now():
            raise Err(401, "UNAUTHENTICATED", revoked=True)
        c["user"] = S["users"][t["userId"]]
        org = headers.get("X-Organization-Id")
        if org:
            m = role_in(c["user"], org)
            if m is None:
                raise Err(403, "ORG_ACCESS_DENIED")
            c["org"], c["role"] = org, m["role"]
        elif needs_org:
            raise Err(403, "ORG_ACCESS_DENIED")
    key = headers.get("Idempotency-Key")
    if idempotent and key:
        if not re.fullmatch(r"[A-Za-z0-9_-]{16,100}", key):
            raise Err(400, "IDEMPOTENCY_KEY_REQUIRED")
        slot, digest = (c["user"]["id"], path, key), hashlib.sha256(raw or b"").hexdigest()
        if slot in S["idem"]:
            seen_digest, answer = S["idem"][slot]
            if seen_digest != digest:
                raise Err(409, "IDEMPOTENCY_CONFLICT")
            return answer
    result = handler(c)
    answer = (200, result, "application/octet-stream") if isinstance(result, bytes) else \
        (200, json.dumps({"data": result}).encode(), "application/json")
    if idempotent and key:
        S["idem"][slot] = (digest, answer)
    return answer


# ---------------------------------------------------------------- legacy web app and legacy server

def legacy_user(name):
    return next((u for u in S["legacy"]["users"] if u["username"] == name), None)


def legacy_hash(password):
    n = (len(password) + 1) // 2
    return hashlib.sha256((password[n:].lstrip() + password + password[:n].lstrip()).encode()).hexdigest()


def web_app(p):
    """One exec endpoint dispatching on `action` (GET query or POST JSON/form); answers {status, ...}."""
    lg = S["legacy"]
    if (p.get("secret") or p.get("apiKey") or p.get("lokasi_token") or p.get("verification_key")) != lg["secret"]:
        return {"status": "error", "message": "Kunci tidak valid"}
    action = p.get("action") or ("config_status" if {"employeeId", "configVersion", "last_version", "lokasi_token"} & p.keys()
                                 else "location_proposal" if "locationName" in p else "trace_batch" if "points" in p else "home")
    username = p.get("username") or p.get("employeeId") or p.get("owner") or p.get("appId") or p.get("user_recap") or ""
    user = legacy_user(username)
    if user is None:
        return {"status": "error", "message": "Pengguna tidak dikenal"}
    if action == "login":
        if not hmac.compare_digest(legacy_hash(user["password"]), str(p.get("passwordHash", ""))):
            return {"status": "error", "message": "Username atau password salah"}
        return {"status": "ok", "name": user["name"]}
    if action == "config_status":
        company = next(c for c in lg["companies"] if c["id"] == user["company"])
        if company["license"] != "active":
            return {"status": "license_expired", "message": f"Lisensi {company['name']} telah berakhir"}
        version = lg["configVersion"]
        since = p.get("configVersion") or p.get("last_version")
        return {"status": "ok", "changed": since != version, "version": version,
                "data": [g for g in lg["geofences"] if username in g["responsibleUsernames"]] if since != version else [],
                "proposals": [x for x in S["legacy_proposals"] if x["username"] == username]}
    if action == "location_proposal":
        if not str(p.get("locationName") or "").strip():
            return {"status": "error", "message": "Nama lokasi wajib diisi"}
        if not str(p.get("proofPhotoBase64") or "").strip():
            return {"status": "error", "message": "Foto bukti wajib dilampirkan"}
        S["legacy_log"].append(dict(p, action=action))
        n = len(S["legacy_proposals"]) + 1
        item = {"proposalId": f"PR-{n}", "username": username, "projectId": f"USUL-{n}",
                "projectName": p["locationName"].strip(), "latitude": p.get("latitude"), "longitude": p.get("longitude"),
                "status": "Menunggu verifikasi"}
        S["legacy_proposals"].append(item)
        return {"status": "ok", "id": item["proposalId"], "proposalCode": f"LP/{now().year}/{n:04d}", "message": "Usulan terkirim"}
    if action in ("heartbeat", "daily_recap", "trace_batch"):
        S["legacy_log"].append(dict(p, action=action))
        count = len(p.get("points") or []) if action == "trace_batch" else 1
        return {"status": "ok", "message": f"{count} data diterima"}
    return {"status": "ok", "data": {"name": user["name"], "username": username,
                                     "geofences": len([g for g in lg["geofences"] if username in g["responsibleUsernames"]])}}


def legacy_server(method, path, p, headers):
    """Reports (list, create, one by id) and schedules; the token is `client-session-<username>`
    (header, parameter or last path part)."""
    auth = headers.get("Authorization", "")
    token = (auth[7:] if auth.startswith("Bearer ") else auth) or p.get("token") or path.rstrip("/").rsplit("/", 1)[-1]
    user = legacy_user(token[len("client-session-"):]) if token.startswith("client-session-") else None
    if user is None:
        return 401, {"status": "error", "message": "Sesi tidak valid"}
    parts = [x for x in path.split("/") if x]
    if parts[:1] == ["laporan"] and len(parts) == 1 and method == "POST":
        title, text = str(p.get("title") or "").strip(), str(p.get("text") or "").strip()
        if not title or not text:
            return 200, {"status": "error", "message": "Judul dan isi laporan wajib diisi"}
        n = sum(len(u["laporan"]) for u in S["legacy"]["users"]) + 1
        item = {"id": f"L-{n}", "title": title, "status": "terkirim", "text": text}
        user["laporan"].append(item)
        return 200, {"status": "ok", "message": "Laporan diterima", "data": item}
    if parts[:1] == ["laporan"] and len(parts) == 1:
        return 200, {"status": "ok", "data": [{k: r[k] for k in ("id", "title", "status")} for r in user["laporan"]]}
    if parts[:1] == ["laporan"] and len(parts) == 2:
        item = next((r for r in user["laporan"] if r["id"] == parts[1]), None)
        if item is None:
            return 404, {"status": "error", "message": "Laporan tidak ditemukan"}
        return 200, {"status": "ok", "data": item}
    if parts == ["jadwal"]:
        return 200, {"status": "ok", "data": user["jadwal"]}
    return 404, {"status": "error", "message": "Tidak ditemukan"}


# ---------------------------------------------------------------- map tiles

TILES = {}


def tile(z, x, y):
    """A 256x256 solid PNG; its shade follows the tile's position so neighbours differ."""
    rgb = (226, 232, 218) if (x + y) % 2 else (214, 224, 206)
    if rgb not in TILES:
        rows = b"".join(b"\x00" + bytes(rgb) * 256 for _ in range(256))
        chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
        TILES[rgb] = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 8, 2, 0, 0, 0)) + \
            chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")
    return TILES[rgb]


# ---------------------------------------------------------------- HTTP

class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body, ctype="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length > 8 * 1024 * 1024:
            return self.answer(413, b'{"error":{"code":"BODY_TOO_LARGE"}}')
        raw = self.rfile.read(length) if length else b""
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        with LOCK:
            if host == "api.service.example":
                if not S["network"]:  # the device is offline: the connection drops unanswered
                    self.close_connection = True
                    return
                if S.get("outage"):
                    return self.answer(503, b'{"error":{"code":"SERVICE_UNAVAILABLE"}}')
                try:
                    return self.answer(*vps(self.command, url.path, query, self.headers, raw))
                except (ValueError, TypeError, KeyError, AttributeError):
                    e = Err(400, "INVALID_REQUEST")
                except Err as caught:
                    e = caught
                except Exception:  # a fault of this stub: logged, answered 500
                    traceback.print_exc()
                    e = Err(500, "INTERNAL_ERROR")
                error = dict({"code": e.code, "requestId": secrets.token_hex(8)}, **e.extra)
                return self.answer(e.status, json.dumps({"error": error}).encode())
            params = dict(query)
            if raw:
                try:
                    params.update(json.loads(raw))
                except ValueError:
                    params.update(parse_qsl(raw.decode("utf-8", "replace")))
            if host == "script.google.com":
                m = re.fullmatch(r"/macros/s/([^/]+)/exec", url.path)
                if not m or m.group(1) not in S["legacy"]["scriptIds"]:
                    return self.answer(404, b"Not Found", "text/plain")
                return self.answer(200, json.dumps(web_app(params)).encode())
            if host == "alamat-server-legacy-anda":
                status, body = legacy_server(self.command, url.path, params, self.headers)
                return self.answer(status, json.dumps(body).encode())
            m = re.fullmatch(r"/(\d+)/(\d+)/(\d+)\.png", url.path)
            if host == "tile.openstreetmap.org" and m:
                z, x, y = map(int, m.groups())
                if z <= 19 and x < 2 ** z and y < 2 ** z:
                    return self.answer(200, tile(z, x, y), "image/png")
            if host == "localhost" and url.path == "/__stub/reset" and self.command == "POST":
                reset()
                return self.answer(200, b'{"data":{"reset":true}}')
            if host == "localhost" and url.path == "/__stub/network" and self.command == "POST":
                S["network"] = query.get("up") == "1"
                return self.answer(200, b'{"data":{}}')
            if host == "localhost" and url.path == "/__stub/fail" and self.command == "POST":
                f = json.loads(raw)
                S["fail"][f["path"]] = {"status": int(f.get("status", 503)), "times": int(f.get("times", 1))}
                return self.answer(200, b'{"data":{}}')
            if host == "localhost" and url.path == "/__stub/report_backup":
                if self.command == "POST":
                    report = json.loads(raw or b"{}")
                    S["backup"].append(report)
                    return self.answer(200, json.dumps({"ok": bool(report.get("secret"))}).encode())
                return self.answer(200, json.dumps(S["backup"]).encode())
            if host == "localhost" and url.path == "/__stub/outage" and self.command == "POST":
                S["outage"] = params.get("on") is True
                return self.answer(200, json.dumps({"data": {"outage": S["outage"]}}).encode())
            if host == "localhost" and url.path == "/__stub/legacy_log":
                return self.answer(200, json.dumps(S["legacy_log"]).encode())
            return self.answer(404, b"Not Found", "text/plain")

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            super().log_message(fmt, *args)


def main():
    reset()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "stub-cert.pem"), os.path.join(HERE, "stub-key.pem"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print(f"stub server listening on 127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
