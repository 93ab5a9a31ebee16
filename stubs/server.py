#!/usr/bin/env python3
"""Stand-in, not the real thing: one small local server that replaces both outside servers the tools
talk to, the build-config service (login, Apigee host and authorization lookup, proxy artifacts,
configs, proxy connections, unit test and code coverage runs) and the Apigee management API. It keeps
its state in memory, seeded from a JSON data file, and prints one line per request.

    python3 stubs/server.py [PORT] [DATA.json]      (defaults: 8080, stubs/data.json)
"""
import base64, io, json, os, re, sys, uuid, zipfile
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'data.json')))
SESSIONS, CONNECTIONS, REPORTS = set(), {}, []
BUNDLES = {}     # (kind, org, name) -> one entry a revision: the imported zip, or None for a seeded one
DEPLOYED = {}    # (kind, org, env, name) -> deployed revisions
RESOURCES = {}   # (org, env, targetservers|caches|keyvaluemaps) -> {name: body}
for org_name, o in DATA['orgs'].items():
    for kind in ('apis', 'sharedflows'):
        for name, p in o.get(kind, {}).items():
            BUNDLES[kind, org_name, name] = [None] * p['revisions']
            for env, rev in p.get('deployed', {}).items():
                DEPLOYED[kind, org_name, env, name] = [rev]
    for env, res in o['environments'].items():
        for kind in ('targetservers', 'caches', 'keyvaluemaps'):
            RESOURCES[org_name, env, kind] = {n: {} for n in res.get(kind, [])}


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def org_of(name):
    if name not in DATA['orgs']:
        raise Refused(404, 'unknown org ' + name)
    return DATA['orgs'][name]


def authorization(o):
    return 'Basic ' + base64.b64encode((o['user'] + ':' + o['password']).encode()).decode()


def bundle(kind, org, name):
    if (kind, org, name) not in BUNDLES:
        raise Refused(404, 'unknown %s %s' % (kind, name))
    return BUNDLES[kind, org, name]


def deployed(kind, org, env, name):
    if env not in org_of(org)['environments']:
        raise Refused(404, 'unknown environment ' + env)
    bundle(kind, org, name)
    return DEPLOYED.setdefault((kind, org, env, name), [])


def revision(kind, org, name, rev):
    if not rev.isdigit() or not 0 < int(rev) <= len(bundle(kind, org, name)):
        raise Refused(404, 'no revision %s of %s' % (rev, name))
    return rev


def deploy(kind, org, env, name, rev, override=False):
    revs = deployed(kind, org, env, name)
    revision(kind, org, name, rev)
    if override:
        revs.clear()
    if rev not in revs:
        revs.append(rev)
    return {'name': name, 'environment': env, 'revision': rev, 'state': 'deployed'}


def undeploy(kind, org, env, name, rev):
    revs = deployed(kind, org, env, name)
    revision(kind, org, name, rev)
    if rev not in revs:
        raise Refused(400, 'revision %s of %s is not deployed in %s' % (rev, name, env))
    revs.remove(rev)
    return {'name': name, 'environment': env, 'revision': rev, 'state': 'undeployed'}


def policies_deployed(org, env, name, kind='apis'):
    """The policy names in the bundle of the revision deployed in env (empty for a seeded one)."""
    revs = deployed(kind, org, env, name)
    if not revs:
        raise Refused(404, '%s is not deployed in %s' % (name, env))
    data = bundle(kind, org, name)[int(revs[-1]) - 1]
    names = zipfile.ZipFile(io.BytesIO(data)).namelist() if data else []
    return sorted(m.group(1) for m in (re.search(r'policies/([^/]+)\.xml$', n) for n in names) if m)


def test_cases(name, suite):
    return [c for c in DATA['testCases'].get(name, []) if not suite or c['suite'] == suite]


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.serve('GET')

    def do_POST(self):
        self.serve('POST')

    def do_DELETE(self):
        self.serve('DELETE')

    def serve(self, method):
        url = urlsplit(self.path)
        path = re.sub('/+', '/', url.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        status, answer = 404, {'error': 'no such resource ' + path}
        try:
            for verb, pattern, action in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and verb == method:
                    status, answer = action(self, *match.groups())
                    break
        except Refused as e:
            status, answer = e.status, {'error': str(e)}
        text = answer if isinstance(answer, str) else json.dumps(answer)
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain' if isinstance(answer, str) else 'application/json')
        self.send_header('Content-Length', str(len(text.encode())))
        self.end_headers()
        self.wfile.write(text.encode())

    def log_message(self, fmt, *args):
        print('%s %s' % (self.address_string(), fmt % args), flush=True)

    def json(self):
        try:
            return json.loads(self.body or b'{}')
        except ValueError:
            raise Refused(400, 'the body is not JSON')

    def need_session(self):
        if self.headers.get('JSESSIONID') not in SESSIONS:
            raise Refused(401, 'no session; log in first')

    def apigee(self, org):
        """Checks the Authorization header against the org's Apigee credentials."""
        if self.headers.get('Authorization') != authorization(org_of(org)):
            raise Refused(401, 'wrong Authorization for org ' + org)

    # the build-config service

    def login(self):
        user = self.json()
        if user not in DATA['users']:
            raise Refused(401, 'wrong user, password or workspace')
        session = uuid.uuid4().hex
        SESSIONS.add(session)
        return 200, {'id': session}

    def apigee_lookup(self, what):
        o = org_of(self.query.get('org', ''))
        if self.query.get('type') != o['type']:
            raise Refused(404, 'org %s is not of type %s' % (self.query.get('org'), self.query.get('type')))
        if what == 'host':
            return 200, 'http://%s/' % self.headers['Host']
        if not o.get('storedAuthorization'):
            raise Refused(404, 'no authorization stored for org ' + self.query['org'])
        return 200, authorization(o)

    def proxy_artifacts(self, proxy):
        if proxy not in DATA['proxyArtifacts']:
            raise Refused(404, 'unknown proxy ' + proxy)
        return 200, DATA['proxyArtifacts'][proxy]

    def config(self, kind, name):
        for c in DATA['configs'][kind]:
            if (c['name'], c['org'], c['env']) == (name, self.query.get('org'), self.query.get('env')):
                return 200, c
        raise Refused(404, 'no %s config %s for %s/%s' % (kind, name, self.query.get('org'), self.query.get('env')))

    def proxy_connections(self, proxy):
        self.need_session()
        CONNECTIONS[proxy] = self.json()
        print('proxy connections of %s: %s' % (proxy, json.dumps(CONNECTIONS[proxy])), flush=True)
        return 200, CONNECTIONS[proxy]

    def unit_test(self):
        self.need_session()
        q = self.query
        kind = 'sharedflows' if q.get('artifactType', '').lower() == 'sharedflow' else 'apis'
        policies_deployed(q.get('org', ''), q.get('env', ''), q.get('proxy', ''), kind)
        cases = test_cases(q['proxy'], q.get('testsuitId'))
        rows = ''.join('<tr><td>%s</td><td>%s</td></tr>' % (c['name'], 'pass' if c['passes'] else 'fail')
                       for c in cases)
        html = '<html><body><h1>Unit tests of %s in %s</h1><table>%s</table></body></html>' % (
            q['proxy'], q['env'], rows)
        return 200, {'total': len(cases), 'failed': sum(not c['passes'] for c in cases), 'html': html}

    def code_coverage(self):
        self.need_session()
        vo = self.json()
        o = org_of(vo.get('org') or '')
        if (vo.get('userName'), vo.get('password')) != (o['user'], o['password']):
            raise Refused(401, 'wrong Apigee user or password for org ' + vo['org'])
        policies = policies_deployed(vo['org'], vo.get('env') or '', vo.get('proxy') or '')
        run = {p for c in test_cases(vo['proxy'], vo.get('testSuiteId')) for p in c['policies']}
        covered = [p for p in policies if p in run]
        percent = round(100.0 * len(covered) / len(policies), 2) if policies else 0.0
        REPORTS.append('<html><body><h1>Code coverage of %s in %s: %s%%</h1><ul>%s</ul></body></html>' % (
            vo['proxy'], vo['env'], percent,
            ''.join('<li>%s: %s</li>' % (p, 'covered' if p in run else 'not covered') for p in policies)))
        return 200, {'codeCoverage': str(percent),
                     'downloadURL': 'http://%s/v1/api/cicd/codecoverage/reports/%d' % (self.headers['Host'], len(REPORTS))}

    def coverage_report(self, number):
        if not 0 < int(number) <= len(REPORTS):
            raise Refused(404, 'no report ' + number)
        return 200, REPORTS[int(number) - 1]

    # the Apigee management API

    def resources(self, org, env, kind):
        self.apigee(org)
        if (org, env, kind) not in RESOURCES:
            raise Refused(404, 'unknown environment ' + env)
        return 200, list(RESOURCES[org, env, kind])

    def create_resource(self, org, env, kind):
        self.resources(org, env, kind)
        body = self.json()
        if not body.get('name'):
            raise Refused(400, 'a name is needed')
        if body['name'] in RESOURCES[org, env, kind]:
            raise Refused(409, '%s %s already exists' % (kind, body['name']))
        RESOURCES[org, env, kind][body['name']] = body
        return 201, body

    def import_bundle(self, org, kind):
        self.apigee(org)
        name = self.query.get('name', '')
        data = self.body
        if self.headers.get('Content-Type', '').startswith('multipart/form-data'):
            message = BytesParser(policy=HTTP).parsebytes(
                b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + self.body)
            parts = [p for p in message.iter_parts() if p.get_param('name', header='content-disposition') == 'file']
            data = parts[0].get_payload(decode=True) if parts else b''
        if self.query.get('action') != 'import' or not name:
            raise Refused(400, 'action=import and a name are needed')
        if not zipfile.is_zipfile(io.BytesIO(data)):
            raise Refused(400, 'the bundle is not a zip archive')
        revisions = BUNDLES.setdefault((kind, org, name), [])
        revisions.append(data)
        return (200 if org_of(org)['gateway'] == 'apigeex' else 201), {'name': name, 'revision': str(len(revisions))}

    def env_deployments(self, org, env, kind, name):
        self.apigee(org)
        return 200, {'name': name, 'environment': env,
                     'revision': [{'name': r, 'state': 'deployed'} for r in deployed(kind, org, env, name)]}

    def x_deployments(self, org, name):
        self.apigee(org)
        bundle('apis', org, name)
        return 200, {'deployments': [{'environment': e, 'apiProxy': n, 'revision': r}
                                     for (k, o, e, n), revs in DEPLOYED.items()
                                     if (k, o, n) == ('apis', org, name) for r in revs]}

    def env_deploy(self, org, env, kind, name, rev):
        self.apigee(org)
        if self.command == 'DELETE':
            return 200, undeploy(kind, org, env, name, rev)
        return 200, deploy(kind, org, env, name, rev, self.query.get('override') == 'true')

    def action_deploy(self, org, kind, name, rev):
        self.apigee(org)
        env, action = self.query.get('env', ''), self.query.get('action')
        if action == 'deploy':
            return 200, deploy(kind, org, env, name, rev)
        if action == 'undeploy':
            return 200, undeploy(kind, org, env, name, rev)
        raise Refused(400, 'action must be deploy or undeploy')


NAME = '([^/]+)'
ORG = '/v1/organizations/' + NAME
ROUTES = [
    ('POST', '/v1/users/login', Handler.login),
    ('GET', '/v1/apigee/(host|authorization)', Handler.apigee_lookup),
    ('GET', '/v1/buildconfig/proxies/%s/proxyartifacts' % NAME, Handler.proxy_artifacts),
    ('POST', '/v1/buildconfig/proxies/%s/proxyconnections' % NAME, Handler.proxy_connections),
    ('GET', '/v1/config/(targets|kvms|caches)/%s' % NAME, Handler.config),
    ('GET', '/v1/api/cicd/unittest', Handler.unit_test),
    ('POST', '/v1/api/cicd/codecoverage', Handler.code_coverage),
    ('GET', '/v1/api/cicd/codecoverage/reports/([0-9]+)', Handler.coverage_report),
    ('GET', '/v1/(?:o|organizations)/%s/environments/%s/(targetservers|caches|keyvaluemaps)/?' % (NAME, NAME),
     Handler.resources),
    ('POST', '/v1/(?:o|organizations)/%s/environments/%s/(targetservers|caches|keyvaluemaps)/?' % (NAME, NAME),
     Handler.create_resource),
    ('POST', ORG + '/(apis|sharedflows)', Handler.import_bundle),
    ('GET', ORG + '/environments/%s/(apis|sharedflows)/%s/deployments' % (NAME, NAME), Handler.env_deployments),
    ('GET', ORG + '/apis/%s/deployments' % NAME, Handler.x_deployments),
    ('POST', ORG + '/environments/%s/(apis|sharedflows)/%s/revisions/%s/deployments' % (NAME, NAME, NAME),
     Handler.env_deploy),
    ('DELETE', ORG + '/environments/%s/(apis|sharedflows)/%s/revisions/%s/deployments' % (NAME, NAME, NAME),
     Handler.env_deploy),
    ('POST', ORG + '/(apis|sharedflows)/%s/revisions/%s/deployments' % (NAME, NAME), Handler.action_deploy),
]

if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stand-in for the build-config service and the Apigee management API on port %d' % port, flush=True)
    server.serve_forever()
