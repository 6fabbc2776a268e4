#!/usr/bin/env python3
"""Stands in for the dispatch server (https://ws.dispatch.example), which can't be had here.

Python 3 standard library only. Serves HTTPS on 127.0.0.1 with a self-signed certificate for
ws.dispatch.example, made at the first start in --dir together with a PKCS12 Java trust store
(password "changeit"); later starts reuse them. The state (JSON file given by --state) lives in
memory and changes only through requests; GET /state returns it (test hook).

    sudo python3 stubs/dispatch_server.py [--port 443] [--state FILE] [--dir DIR]
"""
import argparse
import base64
import json
import os
import re
import signal
import ssl
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

HOST = "ws.dispatch.example"
HERE = os.path.dirname(os.path.abspath(__file__))
FLAG_PAY_IN_APP = 1  # Order.FLAG_PAY_IN_APP in the app
STATUS_IN_TAXI, STATUS_FINISHED = 5, 6

state = {}
state_dir = HERE
lock = threading.Lock()


def make_certs(d):
    """Makes cert.pem, key.pem and truststore.p12 in d unless they exist."""
    os.makedirs(d, exist_ok=True)
    cert, key, store = (os.path.join(d, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + HOST,
                        "-addext", "subjectAltName=DNS:" + HOST], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "dispatch", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return cert, key, store


def refuse(message):
    return 200, {"Accepted": False, "Message": message}


def find_driver(auth):
    """Basic username@vehicleId@carNumber:password -> driver, or None."""
    if not auth or not auth.startswith("Basic "):
        return None
    try:
        user, _, password = base64.b64decode(auth[6:]).decode("utf-8").partition(":")
        username, _vehicle_id, _car_number = user.rsplit("@", 2)
    except ValueError:
        return None
    for d in state["drivers"]:
        if d["username"] == username and d["password"] == password:
            return d
    return None


def driver_order(driver, order_id):
    for o in state["orders"]:
        if str(o["remote_id"]) == order_id and o.get("driver") == driver["id"]:
            return o
    return None


def driver_orders(driver):
    return [o for o in state["orders"] if o.get("driver") == driver["id"]]


def login(driver, body, headers):
    driver["logged_in"] = True
    user = {k: driver[k] for k in ("id", "name", "vehicleId", "photoUrl")}
    return 200, {"Accepted": True, "User": user, "Session": driver["session"], "Orders": driver_orders(driver)}


def sync(driver, body, headers):
    answer = {"Accepted": True, "Session": driver["session"], "Orders": driver_orders(driver),
              "Messages": [], "PlotOrders": state.get("plot_orders", [])}
    for m in state.get("messages", []):
        if m.get("driver") == driver["id"] and not m.get("delivered"):
            answer["Messages"].append({k: m[k] for k in ("remote_id", "text", "sentOn")})
            m["delivered"] = True
    try:
        vc = int(headers.get("X-App-VC", ""))
    except ValueError:
        vc = -1
    if vc < state.get("min_version_code", 0):
        answer["UpdateRequired"] = state["update_url"]
    return 200, answer


def status(driver, body, headers):
    session = driver["session"]
    if body.get("MessageId") == "UserLogout":
        driver["logged_in"] = False
        return 200, {"Accepted": True}
    if body.get("MessageId") != "UserOnlineStatusV2":
        return refuse("Непозната заявка")
    login_status = (body.get("Session") or {}).get("login_status")
    if login_status not in (1, 2, 4):
        return refuse("Непознат статус")
    if session.get("in_order") == 1:
        return refuse("Не може да смените статуса по време на поръчка")
    session["login_status"] = login_status
    return 200, {"Accepted": True, "Session": session}


def message(driver, body, headers):
    state.setdefault("received_messages", []).append({"driver": driver["id"], "message": body})
    return 200, {"Accepted": True}


def error_report(driver, body):
    state.setdefault("error_reports", []).append({"driver": driver["id"], "report": body})
    return 200, {"Accepted": True}


def order_update(driver, order, body):
    try:
        order["price"] = float(body["Order"]["price"])
    except (KeyError, TypeError, ValueError):
        return refuse("Невалидна цена")
    return 200, {"Accepted": True, "Order": order}


def order_status(driver, order, body):
    change = body.get("Order") or {}
    if change.get("status") != STATUS_FINISHED or order.get("status") != STATUS_IN_TAXI:
        return refuse("Поръчката не може да бъде приключена")
    try:
        price = float(change.get("price", order.get("price") or 0))
        has_voucher = int(order.get("has_voucher") or 0)
        flag1 = int(order.get("flag1") or 0)
    except (TypeError, ValueError):
        return refuse("Невалидна цена")
    if (has_voucher == 1 or flag1 & FLAG_PAY_IN_APP) and price <= 0:
        return refuse("Моля, задайте цена!")
    if has_voucher == 1 and not body.get("ReceiptImage"):
        return refuse("Липсва снимка на касовата бележка")
    if has_voucher == 1:
        state.setdefault("receipts", {})[str(order["remote_id"])] = body["ReceiptImage"]
    order["status"] = STATUS_FINISHED
    order["price"] = price
    if "distance" in change:
        order["distance"] = change["distance"]
    driver["session"]["in_order"] = 0
    driver["session"]["order_id"] = 0
    return 200, {"Accepted": True, "Order": order, "Session": driver["session"]}


ROUTES = {"/user/login": login, "/user/sync": sync, "/user/status": status, "/message/": message}
ORDER_ROUTE = re.compile(r"^/order/(\d+)/(update|statusv2)$")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, obj=None, data=None, ctype="application/json; charset=utf-8"):
        if data is None:
            data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")

    def do_GET(self):
        path = urlparse(self.path).path
        if path == "/state":
            with lock:
                return self.answer(200, state)
        driver = find_driver(self.headers.get("Authorization"))
        if driver is None:
            return self.answer(401, {"Accepted": False, "Message": "Грешно потребителско име или парола"})
        apk = os.path.join(state_dir, state.get("update_apk", ""))
        if path == urlparse(state.get("update_url", "")).path and os.path.isfile(apk):
            with open(apk, "rb") as f:
                return self.answer(200, data=f.read(), ctype="application/vnd.android.package-archive")
        self.answer(404, {"Accepted": False, "Message": "Няма такъв адрес"})

    def do_POST(self):
        path = urlparse(self.path).path
        text = self.read_body()
        with lock:
            driver = find_driver(self.headers.get("Authorization"))
            if driver is None:
                return self.answer(401, {"Accepted": False, "Message": "Грешно потребителско име или парола"})
            if path == "/error/report":
                return self.answer(*error_report(driver, text))
            try:
                body = json.loads(text) if text.strip() else {}
            except ValueError:
                return self.answer(400, {"Accepted": False, "Message": "Невалидна заявка"})
            if not isinstance(body, dict):
                return self.answer(400, {"Accepted": False, "Message": "Невалидна заявка"})
            if path in ROUTES:
                return self.answer(*ROUTES[path](driver, body, self.headers))
            m = ORDER_ROUTE.match(path)
            if m:
                order = driver_order(driver, m.group(1))
                if order is None:
                    return self.answer(*refuse("Поръчката не е намерена"))
                handler = order_update if m.group(2) == "update" else order_status
                return self.answer(*handler(driver, order, body))
            self.answer(404, {"Accepted": False, "Message": "Няма такъв адрес"})


def main():
    global state, state_dir
    p = argparse.ArgumentParser(description="Stand-in for the dispatch server.")
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--state", default=os.path.join(HERE, "state.example.json"))
    p.add_argument("--dir", default=os.path.join(HERE, "run"))
    args = p.parse_args()
    with open(args.state, encoding="utf-8") as f:
        state = json.load(f)
    state_dir = os.path.dirname(os.path.abspath(args.state))
    cert, key, store = make_certs(args.dir)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    stop = lambda *_: threading.Thread(target=server.shutdown).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("dispatch stand-in on https://127.0.0.1:%d, trust store %s" % (args.port, store), flush=True)
    server.serve_forever()
    server.server_close()


if __name__ == "__main__":
    main()
