// STAND-IN, not the real servers: one plain replacement, on one port of this machine, for the TV
// app's PHP site (Config.FILE_LIEN_URL, under /note_tv/) and its socket.io server
// (Config.FILE_LIEN_ICONNECT). Commands typed on standard input are pushed to the connected TVs:
//   message <id> <name>|<content>   maintenance on|off   update <apkUrl> <version>
const http = require('http');
const readline = require('readline');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);

function answer(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const site = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'POST' && url.pathname === '/note_tv/get_register.php') {
    let body = '';
    req.on('data', chunk => { body += chunk; });
    req.on('end', () => {
      const form = new URLSearchParams(body);
      if (form.get('tag') !== 'AckMessageRead') {
        return answer(res, 200, { success: 0, error: 'tag inconnu : ' + form.get('tag') });
      }
      console.log(`ack: TV ${form.get('tvId')} a lu le message ${form.get('messageId')}`);
      answer(res, 200, { success: 1, tag: 'AckMessageRead', tvId: form.get('tvId'), messageId: form.get('messageId') });
    });
  } else if (req.method === 'GET' && url.pathname === '/note_tv/update_tv.php') {
    const tvId = url.searchParams.get('tvId');
    const version = url.searchParams.get('version');
    console.log(`update_tv.php: TV ${tvId} passe en version ${version}`);
    answer(res, 200, { success: 1, tvId, version });
  } else {
    answer(res, 404, { success: 0, error: 'introuvable : ' + url.pathname });
  }
});

const io = new Server(site);
io.on('connection', socket => {
  socket.on('register', tv => console.log(`register: TV ${tv.tvId} (power ${tv.power})`));
  socket.on('disconnect', () => console.log('TV déconnectée'));
});

function send(event, data) {
  io.emit(event, data);
  console.log(`sent ${event} ${JSON.stringify(data)} to ${io.engine.clientsCount} TV(s)`);
}

readline.createInterface({ input: process.stdin }).on('line', line => {
  const [command, ...rest] = line.trim().split(/\s+/);
  const text = line.trim().slice(command.length).trim();
  if (command === 'message' && rest.length >= 2) {
    const [name, content = ''] = text.slice(rest[0].length).trim().split('|');
    send('message', { id: rest[0], name, content, date: new Date().toLocaleString('fr-FR') });
  } else if (command === 'maintenance' && ['on', 'off'].includes(rest[0])) {
    send('maintenance', { on: rest[0] === 'on' });
  } else if (command === 'update' && rest.length === 2) {
    send('update', { apkUrl: rest[0], latestVersion: rest[1] });
  } else if (command) {
    console.log('commandes : message <id> <nom>|<contenu>, maintenance on|off, update <apkUrl> <version>');
  }
});

site.listen(port, '127.0.0.1', () => console.log(`stand-in on http://127.0.0.1:${port} (/note_tv/ and socket.io)`));
