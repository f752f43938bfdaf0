# Stand-in for the print-ordering server (not rebuilt here): answers the JSON API of print.io.network.RestClient from data.json beside it.
import json, os, re, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

D = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')))
PRODUCTS = {p['Id']: p for p in D['products']}
VARIANTS = {v[0]: (p, v[1]) for p in D['products'] for v in p.get('Variants', [])}
MAILS = []


def price(x, cur):
    x = round(x, 2)
    return {'Price': x, 'FormattedPrice': ('$' if cur == 'USD' else cur + ' ') + '%.2f' % x}


def info(e):
    if isinstance(e, str):
        return {'ContentType': 'Text', 'Content': [e]}
    if isinstance(e, list):
        return {'ContentType': 'List', 'Content': e}
    k, c = next(iter(e.items()))
    return {'ContentType': 'List', 'Content': c, 'Key': k}


def product(p, cur, host):
    out = {'Id': p['Id'], 'Name': p['Name'],
           'PriceInfo': price(min([v[1] for v in p.get('Variants', [])] or [p.get('Price')]), cur)}
    if 'Retail' in p:
        out['RetailPrice'] = price(p['Retail'], cur)
    out['Info'] = [info(e) for e in p['Info']]
    slug = re.sub('[^a-z0-9]+', '-', p['Name'].lower())
    out['Images'] = [{'Url': 'http://%s/images/%s-%d.png' % (host, slug, i + 1),
                      'Types': ['AppDetails', 'Thumbnail'] if i == 0 else ['AppDetails']}
                     for i in range(p.get('Images', 1))]
    out['IsComingSoon'] = p.get('Soon', False)
    return out


def variant(v, cur):
    out = {'Sku': v[0], 'PriceInfo': price(v[1], cur)}
    if len(v) > 2:
        out['Color'] = v[2]
    return out


def option(name):
    l = D['layouts'][name]
    w, h = D['space']
    layers = [dict(zip(('Type', 'X', 'Y', 'Width', 'Height'), a)) for a in l['Layers']]
    return {'Name': l['Name'], 'Spaces': [{'Width': w, 'Height': h, 'Layers': layers} for _ in range(l['Spaces'])]}


def ship_options(group, cur):
    return [{'Id': o[0], 'Name': o[1], 'Price': price(o[2], cur), 'IsDefault': i == 0}
            for i, o in enumerate(D['ship'][group]['Options'])]


def shipping_prices(b):
    country, cur = b['CountryCode'], b.get('CurrencyCode', 'USD')
    res, groups = [], {}
    for it in b['Items']:
        sku = it['SKU']
        if sku not in VARIANTS:
            continue
        p = VARIANTS[sku][0]
        g = p['Ship']
        if country not in D['ship'][g]['Countries'] or country in p.get('NoShip', []):
            res.append({'SKUs': [sku], 'ShipOptions': []})
            continue
        if g not in groups:
            groups[g] = {'SKUs': [], 'ShipOptions': ship_options(g, cur)}
            res.append(groups[g])
        groups[g]['SKUs'].append(sku)
    return {'Result': res}


def price_estimate(b):
    cur = b.get('Payment', {}).get('CurrencyCode', 'USD')
    sub = sum(VARIANTS[i['SKU']][1] * i.get('Quantity', 1) for i in b['Items'] if i['SKU'] in VARIANTS)
    c = D['coupons'].get(b.get('CouponCode'))
    save = 0.0 if c is None else sub * c['Percent'] / 100 if 'Percent' in c else min(c['Amount'], sub)
    return {'HadCouponApply': c is not None, 'CouponSavings': price(save, cur)}


def png(name):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rgb = zlib.crc32(name.encode()).to_bytes(4, 'big')[:3]
    rows = (b'\0' + rgb * 64) * 48
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 48, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, body, code=200):
        png_ = isinstance(body, bytes)
        body = body if png_ else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'image/png' if png_ else 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        path, q = u.path.lstrip('/'), {k: v[0] for k, v in parse_qs(u.query).items()}
        cur = q.get('currencyCode', 'USD')
        host = self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1]
        img = re.fullmatch(r'images/([^/]+)\.png', path)
        if path == 'products':
            self.send({'Products': [product(p, cur, host) for p in D['products']]})
        elif path == 'productvariants':
            p = PRODUCTS.get(int(q['productId']), {})
            self.send({'ProductVariants': [variant(v, cur) for v in p.get('Variants', [])]})
        elif path == 'productbuildinfo':
            p = VARIANTS.get(q['sku'], ({},))[0]
            self.send({'Options': [option(n) for n in p.get('Options', [])]})
        elif path == 'shippingestimate':
            p = PRODUCTS.get(int(q['productId']))
            if p is None:
                self.send({'EstShipDays': ''})
            else:
                g = D['ship'][p['Ship']]
                self.send({'EstShipDays': g['Days'], 'MinPrice': price(min(o[2] for o in g['Options']), cur)})
        elif path == 'productreadymail':
            self.send({'Mails': MAILS})
        elif img:
            self.send(png(img.group(1)))
        else:
            self.send({'Error': 'not found'}, 404)

    def do_POST(self):
        path = urlsplit(self.path).path.lstrip('/')
        b = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        if path == 'shippingprices':
            self.send(shipping_prices(b))
        elif path == 'priceestimate':
            self.send(price_estimate(b))
        elif path == 'productreadymail':
            MAILS.append({'Email': b['Email'], 'ProductId': b['ProductId']})
            self.send({'Success': True})
        else:
            self.send({'Error': 'not found'}, 404)


if __name__ == '__main__':
    srv = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print('PORT', srv.server_address[1], flush=True)
    srv.serve_forever()
