// Stand-in for the app's chat server, which is outside the project: socket.io events (the reply to a
// request `Name_` is the event `Name`), plus the HTTP endpoints the app's string resources name
// (lang_content, splash_img, upload_api, store, privacy, files). Every reply is computed from the
// state kept by store.js (seeded from seed.json). Settings come from the environment: PORT,
// TLS_PORT, TLS_PFX, TLS_PASS, PUBLIC_URL, DATA.
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const busboy = require('busboy');
const { Server } = require('socket.io');
const store = require('./store');
const { LANGS, TEXTS, tr } = require('./lang');

const PORT = +(process.env.PORT || 3000);
const TLS_PORT = +(process.env.TLS_PORT || 3443);
const PUBLIC_URL = (process.env.PUBLIC_URL || 'https://localhost:' + TLS_PORT).replace(/\/$/, '');
const DATA = path.resolve(process.env.DATA || path.join(__dirname, 'data', 'state.json'));
const FILES = path.join(__dirname, 'files');
const UPLOADS = path.join(path.dirname(DATA), 'uploads');
const DEFAULT_PROFILE = '/files/default_profile.png';

const { db, save } = store.open(DATA);
fs.mkdirSync(UPLOADS, { recursive: true });

// ---- state views ----------------------------------------------------------------------------

// Stored urls that start with "/" are served here; lists are comma separated.
const url = (list) => String(list || '').split(',').map((u) => (u.startsWith('/') ? PUBLIC_URL + u : u)).join(',');
const first = (list) => url(String(list).split(',')[0]);
const time = (at) => new Date(at).toISOString().slice(0, 19).replace('T', ' ');
let lastAt = Math.max(0, ...db.messages.map((m) => m.at));
const nextAt = () => (lastAt = Math.max(Date.now(), lastAt + 1));

// licence_time: whole seconds left until the stored expiry (ms), 0 when expired.
const licenceLeft = (u) => Math.min(2147483647, Math.max(0, Math.ceil((u.licence_expiry - Date.now()) / 1000)));

const sockets = new Map(); // username -> Set of sockets that sent a request as that user
const online = (name) => (db.rooms[name] || (sockets.get(name) || new Set()).size > 0 ? 'online' : 'offline');
function push(name, event, data) {
  for (const s of sockets.get(name) || []) s.emit(event, data);
}

const chatKey = (a, b) => (db.rooms[b] ? b : [a, b].sort().join('|'));
const blockedBy = (a, b) => (db.blocks[a] || []).includes(b);
const blockedEither = (a, b) => blockedBy(a, b) || blockedBy(b, a);
const likers = (name) => Object.keys(db.likes).filter((k) => db.likes[k].includes(name));
const friendsOf = (name) => db.friends.filter((p) => p.includes(name)).map((p) => (p[0] === name ? p[1] : p[0]));
const isFriend = (a, b) => friendsOf(a).includes(b);

// Takes item out of the list when it is there, else adds it; true when it is in the list after.
function toggle(list, item) {
  if (list.includes(item)) list.splice(list.indexOf(item), 1);
  else list.push(item);
  return list.includes(item);
}

// Messages of a chat as the viewer sees it (after the viewer's last ClearChats_), oldest first.
function visible(viewer, key) {
  const from = (db.cleared[viewer] || {})[key] || 0;
  return db.messages.filter((m) => m.chat === key && m.at > from);
}

// Needs a licence: no licence time left, and the user's message in this chat is still unanswered.
function needLicence(name, key) {
  if (licenceLeft(db.users[name]) > 0) return false;
  const msgs = db.messages.filter((m) => m.chat === key);
  return msgs.some((m) => m.username_sender === name) && !msgs.some((m) => m.username_sender !== name);
}

// Users other than the viewer, without a block either way; online users first.
const others = (viewer) => Object.keys(db.users)
  .filter((n) => n !== viewer && !blockedEither(viewer, n))
  .sort((a, b) => (online(a) === 'online' ? 0 : 1) - (online(b) === 'online' ? 0 : 1));
const suggestions = (viewer) => others(viewer).filter((n) => !isFriend(viewer, n)).slice(0, 20);

// One row of friends_list / search / suggestions, for a user, a group or a channel.
function entry(viewer, name, suggested = false) {
  const u = db.users[name] || db.rooms[name];
  const last = visible(viewer, chatKey(viewer, name)).slice(-1)[0];
  return {
    type: u.type || 'user', is_suggested: suggested, name: u.name, username: name, online: online(name),
    profile: url(u.profile), badge: url(u.badge), age: u.age ?? '', gender: u.gender ?? '', location: u.location ?? '',
    about: u.about, like: likers(name).length,
    last_message: last ? last.message : '', last_message_time: last ? time(last.at) : '',
    last_message_username: last ? last.username_sender : '',
  };
}

// The user's whole state: the initialize reply and every friends_list push.
function state(name) {
  const u = db.users[name];
  const c = db.config;
  const rows = [...Object.keys(db.rooms), ...friendsOf(name)].map((n) => entry(name, n))
    .sort((a, b) => b.last_message_time.localeCompare(a.last_message_time));
  return {
    result: 'success', last_version: c.last_version, update_force: c.update_force, update_url: c.update_url,
    user_details: {
      username: name, name: u.name, age: u.age, gender: u.gender, location: u.location, licence_time: licenceLeft(u),
      // the app keeps its own picture list with a comma after each url (LoginOrSignUp, ProfileEdit)
      profile: url(u.profile) + ',', about: u.about, show_pm_default: u.show_pm_default, like: likers(name).length, AccessCall: u.AccessCall,
    },
    AppUnitId: c.AppUnitId, InterstitialUnitId: c.InterstitialUnitId, plan_list: c.plan_list,
    can_use_free_licence: u.can_use_free_licence, show_rate_dialog: c.show_rate_dialog, url_rules: url(c.url_rules),
    ShowAds_Level: c.ShowAds_Level, list_liked: db.likes[name] || [],
    friends_list: rows.concat(suggestions(name).map((n) => entry(name, n, true))),
  };
}

// A chat as the viewer sees it, newest message first, with the peer's details.
function chatList(viewer, target, lang) {
  if (!db.users[target] && !db.rooms[target]) return { result: 'error', body: tr(lang, 'user not found'), username_target: target };
  const chats = visible(viewer, chatKey(viewer, target)).reverse().map((m) => {
    const s = db.users[m.username_sender] || { name: m.username_sender, profile: DEFAULT_PROFILE, badge: 'empty' };
    const photo = m.message.startsWith('https://') && m.message.endsWith('.jpg');
    return {
      message: m.message, time: time(m.at), username_sender: m.username_sender, username_receiver: m.username_receiver,
      type: photo ? 'photo' : 'text', seen_message: m.seen_message, badge: url(s.badge), name: s.name, profile: url(s.profile),
    };
  });
  const e = entry(viewer, target);
  return {
    result: 'success', username_target: target, chats,
    user_details: {
      type: e.type, name: e.name, username: target, profile: e.profile, badge: e.badge, online: e.online,
      is_blocked: blockedBy(viewer, target), age: e.age, gender: e.gender, location: e.location, about: e.about, like: e.like,
    },
  };
}

const person = (n) => ({ name: db.users[n].name, username: n, profile: url(db.users[n].profile) });

// ---- socket events --------------------------------------------------------------------------

const handlers = {};
const calls = {}; // username -> {creator, target, call_type} while a call is set up or running

handlers.initialize = (req, reply, me) => {
  const u = db.users[me];
  if (!u) return reply({ result: 'error', body: 'account not found' });
  Object.assign(u, { lang: req.lang || u.lang, token_fcm: req.token_fcm || u.token_fcm, android_id: req.android_id || u.android_id });
  save();
  reply(state(me));
};

handlers.signup = (req, reply, me, t) => {
  const name = String(req.name || '').trim();
  const age = String(req.age || '').trim();
  if (!name) return reply({ result: 'error', body: t('enter your name') });
  if (req.gender !== 'male' && req.gender !== 'female') return reply({ result: 'error', body: t('select your gender') });
  if (!/^\d{1,3}$/.test(age) || +age < 1 || +age > 120) return reply({ result: 'error', body: t('enter a valid age') });
  const u = db.users[me] || (db.users[me] = {
    username: me, badge: 'empty', AccessCall: true, licence_expiry: 0, show_pm_default: true,
    can_use_free_licence: true, thumbnail: '', video: '',
  });
  const profile = String(req.file || '').split(',').map((s) => s.trim()).filter(Boolean).join(',') || DEFAULT_PROFILE;
  Object.assign(u, {
    name, gender: req.gender, age: +age, about: String(req.about || ''), location: String(req.location || ''), profile,
    android_id: req.android_id || '', token_fcm: req.token_fcm || '', signin_type: req.signin_type || 'guest',
    auth_id: req.auth_id || '', lang: req.lang || 'en',
  });
  save();
  reply({ result: 'success', body: t('profile saved') });
};

handlers.ChatList = (req, reply, me, t) => {
  const target = req.username_target;
  const key = chatKey(me, target);
  db.in_chat[me] = target;
  for (const m of db.messages) {
    if (m.chat === key && m.username_receiver === me) m.seen_message = true;
  }
  save();
  reply(chatList(me, target, req.lang));
};

handlers.LeftGroup = (req, reply, me) => {
  delete db.in_chat[me];
  save();
};

handlers.SendMessage = (req, reply, me, t) => {
  const to = req.username_receiver;
  const text = String(req.message ?? '');
  const ids = { username_sender: me, username_receiver: to };
  if (text === 'is_typing') {
    if (db.users[to] && !blockedEither(me, to)) push(to, 'SendMessage', { result: 'success', body: 'is_typing:' + me, ...ids });
    return;
  }
  const fail = (body) => reply({ result: 'error', body, ...ids });
  const room = db.rooms[to];
  if (!db.users[me]) return fail(t('account not found'));
  if (!db.users[to] && !room) return fail(t('user not found'));
  if (blockedBy(me, to)) return fail(t('you blocked this user'));
  if (blockedBy(to, me)) return fail(t('this user blocked you'));
  if (room && room.type === 'channel' && room.owner !== me) return fail(t('this channel is read only'));
  const key = chatKey(me, to);
  if (needLicence(me, key)) return fail('need_licence');
  db.messages.push({ chat: key, ...ids, message: text, at: nextAt(), seen_message: db.in_chat[to] === me });
  if (!room && !isFriend(me, to)) db.friends.push([me, to]);
  save();
  reply({ result: 'success', body: 'sent', ...ids });
  if (room) {
    for (const n of Object.keys(db.in_chat)) if (db.in_chat[n] === to && n !== me) push(n, 'ChatList', chatList(n, to));
    push(me, 'ChatList', chatList(me, to));
    push(me, 'friends_list', state(me));
    return;
  }
  push(to, 'SendMessage', { result: 'success', body: 'new message', ...ids });
  push(me, 'ChatList', chatList(me, to));
  push(to, 'ChatList', chatList(to, me));
  push(me, 'friends_list', state(me));
  push(to, 'friends_list', state(to));
};

handlers.search = (req, reply, me) => {
  let names = others(me);
  if (req.type !== 'random') {
    const has = (a, b) => String(a).toLowerCase().includes(String(b).toLowerCase());
    const min = parseInt(req.age_min, 10);
    const max = parseInt(req.age_max, 10);
    names = names.filter((n) => {
      const u = db.users[n];
      return (!req.target || has(n, req.target))
        && (!['male', 'female'].includes(req.male_female) || u.gender === req.male_female)
        && (isNaN(min) || u.age >= min) && (isNaN(max) || u.age <= max)
        && (!req.location || has(u.location, req.location));
    });
  }
  reply({ result: 'success', friends_list: names.map((n) => entry(me, n)) });
};

handlers.FriendsListSuggested = (req, reply, me) => {
  reply({ result: 'success', friends_list: suggestions(me).map((n) => entry(me, n, true)) });
};

handlers.VideoCallListSuggested = (req, reply, me) => {
  const list = others(me).filter((n) => db.users[n].AccessCall)
    .map((n) => ({ ...entry(me, n), thumbnail: first(db.users[n].thumbnail || db.users[n].profile) }));
  reply({ result: 'success', VideoCallListSuggested: list });
};

// Why a call from me to other can't be made, or null.
function callRefusal(me, other) {
  if (!db.users[me]) return ['account not found'];
  if (licenceLeft(db.users[me]) <= 0) return ['Please Purchase A Licence', { need_licence: true }];
  if (!db.users[other]) return ['user not found'];
  if (blockedBy(me, other)) return ['you blocked this user'];
  if (blockedBy(other, me)) return ['this user blocked you'];
  if (!db.users[other].AccessCall) return ['user does not accept calls'];
  return null;
}

handlers.call = (req, reply, me, t) => {
  const other = req.username_target;
  if (req.action === 'create_call') {
    const ids = { call_type: req.call_type, username_creator: me, username_target: other };
    const no = callRefusal(me, other) || (online(other) === 'online' ? null : ['user is offline']);
    if (no) return reply({ action: 'error_call', body: t(no[0]), ...ids, ...no[1] });
    calls[me] = calls[other] = { creator: me, target: other, call_type: req.call_type };
    push(other, 'call', {
      action: 'create_call', ...ids, username: me, name_creator: db.users[me].name, profile_creator: first(db.users[me].profile),
    });
  } else if (req.action === 'accept_call' || req.action === 'end_call') {
    const c = calls[me] || { creator: other, target: me };
    const msg = { action: req.action, username_creator: c.creator, username_target: c.target, call_type: c.call_type };
    for (const s of new Set([...(sockets.get(me) || []), ...(sockets.get(other) || [])])) s.emit('call', msg);
    if (req.action === 'end_call') {
      delete calls[c.creator];
      delete calls[c.target];
    }
  }
};

handlers.data_call = (req, reply, me) => {
  push(req.username_target, 'data_call', { action: 'data_call', body: req.body, username: me });
};

// A call from the video-call tab, answered with `call`: a real call when the user is online, else
// the user's video (fake_call). is_random makes the calling screen hand even a refusal on to
// on_call_change.
handlers.search_call = (req, reply, me, t) => {
  const other = req.username_target;
  const u = db.users[other];
  const ids = { is_random: true, call_type: req.call_type || 'video_call', username_creator: me, username_target: other };
  const no = callRefusal(me, other) || (online(other) === 'online' || u.video ? null : ['user is offline']);
  if (no) return reply({ action: 'error_call', body: t(no[0]), ...ids, ...no[1] }, 'call');
  const target = { name_target: u.name, profile_target: first(u.profile) };
  if (online(other) === 'online') return reply({ action: 'create_call', ...ids, ...target }, 'call');
  reply({ action: 'fake_call', ...ids, ...target, body: url(u.video) }, 'call');
};

handlers.BlockList = (req, reply, me) => {
  reply({ result: 'success', block_list: (db.blocks[me] || []).filter((n) => db.users[n]).map(person) });
};

// The friend actions answer {result, body}; target must be a user (ClearChats_ also takes a room).
function friendAction(fn) {
  return (req, reply, me, t) => {
    const target = req.username_target;
    if (!db.users[me]) return reply({ result: 'error', body: t('account not found') });
    if (!db.users[target] && !(fn === clear && db.rooms[target])) return reply({ result: 'error', body: t('user not found') });
    const body = fn(me, target);
    save();
    reply({ result: 'success', body: t(body) });
  };
}
function clear(me, target) {
  (db.cleared[me] = db.cleared[me] || {})[chatKey(me, target)] = nextAt();
  push(me, 'friends_list', state(me));
  return 'chat cleared';
}
handlers.ClearChats = friendAction(clear);
handlers.BlockUnblock = friendAction((me, target) => (toggle(db.blocks[me] = db.blocks[me] || [], target) ? 'user blocked' : 'user unblocked'));
handlers.RemoveFriend = friendAction((me, target) => {
  db.friends = db.friends.filter((p) => !(p.includes(me) && p.includes(target)));
  push(me, 'friends_list', state(me));
  push(target, 'friends_list', state(target));
  return 'friend removed';
});
handlers.report = friendAction((me, target) => {
  db.reports.push({ username: me, username_target: target, at: Date.now() });
  return 'report sent';
});

handlers.LikeDisLike = (req, reply, me) => {
  const target = req.username_target;
  if (!db.users[me] || !db.users[target] || target === me) return;
  toggle(db.likes[me] = db.likes[me] || [], target);
  save();
};

handlers.LikeListUsers = (req, reply, me) => {
  if (!db.users[me]) return reply({ result: 'error', LikeListUsers: [] });
  reply({ result: 'success', LikeListUsers: likers(me).filter((n) => db.users[n]).map(person) });
};

handlers.ChangeAccessCall = (req, reply, me, t) => {
  const u = db.users[me];
  if (!u) return reply({ result: 'error', body: t('account not found') });
  u.AccessCall = !u.AccessCall;
  save();
  reply({ result: 'success', body: t(u.AccessCall ? 'calls enabled' : 'calls disabled') });
  push(me, 'friends_list', state(me));
};

// The only way licence time is added: a plan bought through billing.
handlers.AppendLicence = (req, reply, me, t) => {
  const u = db.users[me];
  const seconds = db.config.plan_seconds[req.plan];
  if (!u) return reply({ result: 'error', body: t('account not found') });
  if (!seconds) return reply({ result: 'error', body: t('unknown plan') });
  u.licence_expiry = Math.max(Date.now(), u.licence_expiry) + seconds * 1000;
  save();
  reply({ result: 'success', body: t('licence added'), licence_time: licenceLeft(u) });
};

function connection(socket) {
  for (const name of Object.keys(handlers)) {
    socket.on(name + '_', (data) => {
      try {
        const req = typeof data === 'string' ? JSON.parse(data) : data || {};
        const me = String(req.username || '');
        if (me) (sockets.get(me) || sockets.set(me, new Set()).get(me)).add(socket);
        const reply = (body, event = name) => socket.emit(event, body);
        handlers[name](req, reply, me, (text) => tr(req.lang, text));
      } catch (e) {
        console.error(name + '_', e);
      }
    });
  }
  socket.on('disconnect', () => {
    for (const [name, set] of sockets) {
      if (set.delete(socket) && set.size === 0) {
        sockets.delete(name);
        delete db.in_chat[name];
        save();
      }
    }
  });
}

// ---- HTTP -----------------------------------------------------------------------------------

const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.mp4': 'video/mp4' };

function send(res, code, type, body) {
  res.writeHead(code, { 'Content-Type': type });
  res.end(body);
}

function sendFile(res, file) {
  fs.stat(file, (err, st) => {
    if (err || !st.isFile()) return send(res, 404, 'text/plain', 'not found');
    res.writeHead(200, { 'Content-Type': TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream', 'Content-Length': st.size });
    fs.createReadStream(file).pipe(res);
  });
}

// multipart field "file" -> DATA dir's uploads/<random><ext>, answered with its https url
function upload(req, res) {
  let bb;
  try {
    bb = busboy({ headers: req.headers });
  } catch (e) {
    return send(res, 400, 'application/json', JSON.stringify({ result: 'error', body: e.message }));
  }
  let saved = null;
  let written = Promise.resolve();
  bb.on('file', (field, stream, info) => {
    if (field !== 'file' || saved) return stream.resume();
    saved = crypto.randomBytes(8).toString('hex') + (path.extname(info.filename || '').toLowerCase() || '.jpg');
    const out = fs.createWriteStream(path.join(UPLOADS, saved));
    written = new Promise((resolve) => out.on('close', resolve));
    stream.pipe(out);
  });
  bb.on('close', () => written.then(() => send(res, 200, 'application/json', JSON.stringify(saved
    ? { result: 'success', body: PUBLIC_URL + '/files/' + saved }
    : { result: 'error', body: 'no file' }))));
  req.pipe(bb);
}

function handle(req, res) {
  const u = new URL(req.url, 'http://localhost');
  const q = u.searchParams;
  if (req.method === 'POST' && u.pathname === '/upload_api') return upload(req, res);
  if (req.method !== 'GET') return send(res, 405, 'text/plain', 'method not allowed');
  if (u.pathname === '/lang_content') {
    return send(res, 200, 'application/json', JSON.stringify({
      LANG_LIST_JSON: LANGS.map((l) => ({ ...l, img: url(l.img) })), DATA_LIST_JSON: TEXTS,
    }));
  }
  if (u.pathname === '/splash_img') return sendFile(res, path.join(FILES, 'splash.png'));
  if (u.pathname.startsWith('/files/')) {
    const name = path.basename(decodeURIComponent(u.pathname.slice(7)));
    return sendFile(res, fs.existsSync(path.join(UPLOADS, name)) ? path.join(UPLOADS, name) : path.join(FILES, name));
  }
  if (u.pathname === '/store') {
    const plans = Object.keys(db.config.plan_seconds)
      .map((p) => `${p}: ${db.config.plan_seconds[p] / 86400} days, ${db.config.plan_list[p][1]} $`).join('\n');
    return send(res, 200, 'text/plain; charset=utf-8', `Store\nusername: ${q.get('username')}\nversion: ${q.get('version')}\n`
      + `package: ${q.get('package')}\nfree: ${q.get('free')}\n\n${plans}\n`);
  }
  if (u.pathname === '/privacy') {
    return send(res, 200, 'text/plain; charset=utf-8', 'Privacy policy\n\nThis test server keeps the profile, messages, '
      + 'likes, blocks and reports you send it in its data file, and shares nothing with anyone.\n');
  }
  send(res, 404, 'text/plain', 'not found');
}

const server = http.createServer(handle);
new Server(server).on('connection', connection);
server.listen(PORT, () => {
  if (!process.env.TLS_PFX) return console.log(`listening on ${PORT} (no TLS_PFX: https off)`);
  https.createServer({ pfx: fs.readFileSync(process.env.TLS_PFX), passphrase: process.env.TLS_PASS }, handle)
    .listen(TLS_PORT, () => console.log(`listening on ${PORT} and https ${TLS_PORT}`));
});
