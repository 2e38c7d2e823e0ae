// Stand-in for the meeting server that MeetingCore talks to: Socket.IO for join, members, chat and
// signalling, and GET /api/ice. Rooms and their chat live in memory.
// Setting: PORT (default 3000), ICE_SERVERS (a JSON list; default one STUN entry on 127.0.0.1).
const http = require('http');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const ICE = JSON.parse(process.env.ICE_SERVERS || '[{"urls":"stun:127.0.0.1:3478"}]');
const rooms = new Map(); // code -> { members: Map<id, name>, messages: [] }

const httpServer = http.createServer((req, res) => {
  if (req.method === 'GET' && req.url === '/api/ice') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ iceServers: ICE }));
  } else {
    res.writeHead(404);
    res.end();
  }
});
const io = new Server(httpServer);

const users = (code) => [...rooms.get(code).members].map(([id, name]) => ({ id, name }));

io.on('connection', (socket) => {
  let code = null;

  function leave() {
    if (!code) return;
    const room = rooms.get(code);
    const name = room.members.get(socket.id);
    room.members.delete(socket.id);
    socket.leave(code);
    socket.to(code).emit('user-left', { id: socket.id });
    socket.to(code).emit('sys', { text: name + ' 离开了会议' });
    socket.to(code).emit('user-list', users(code));
    if (room.members.size === 0) rooms.delete(code);
    code = null;
  }

  socket.on('join', (m, ack) => {
    if (typeof ack !== 'function') return;
    const c = String((m && m.code) || '').trim();
    const name = String((m && m.name) || '').trim();
    if (!c || !name) return ack({ ok: false, error: '会议号和名字不能为空' });
    leave();
    if (!rooms.has(c)) rooms.set(c, { members: new Map(), messages: [] });
    const room = rooms.get(c);
    const peers = [...room.members.keys()];
    room.members.set(socket.id, name);
    code = c;
    socket.join(c);
    ack({ ok: true, selfId: socket.id, peers, users: users(c), messages: room.messages });
    socket.to(c).emit('user-joined', { id: socket.id, name });
    socket.to(c).emit('sys', { text: name + ' 加入了会议' });
    io.to(c).emit('user-list', users(c));
  });

  socket.on('chat', (m) => {
    if (!code || !m) return;
    const room = rooms.get(code);
    const msg = m.type === 'file'
      ? { type: 'file', fileName: String(m.fileName || ''), url: String(m.url || '') }
      : { type: 'text', text: String(m.text || '') };
    msg.name = room.members.get(socket.id);
    room.messages.push(msg);
    io.to(code).emit('chat', msg);
  });

  socket.on('signal', (m) => {
    if (!code || !m || !rooms.get(code).members.has(m.to)) return;
    io.to(m.to).emit('signal', { from: socket.id, data: m.data });
  });

  socket.on('sharing', (on) => {
    if (!code) return;
    const name = rooms.get(code).members.get(socket.id);
    io.to(code).emit('sys', { text: name + (on ? ' 开始共享屏幕' : ' 停止共享屏幕') });
  });

  socket.on('leave', leave);
  socket.on('disconnect', leave);
});

httpServer.listen(PORT, '127.0.0.1', () => console.log('listening on http://127.0.0.1:' + PORT));
