// Stand-in for the two servers that com.pelvador.message talks to, not the real ones: a Socket.IO
// message server (MessageServer) and a plain WebSocket chat server (ChatServer).
// Usage: node stubs/server.js [messagePort] [chatPort]
const http = require('http');
const { Server } = require('socket.io');
const { WebSocketServer, WebSocket } = require('ws');

const messagePort = Number(process.argv[2] || 3000);
const chatPort = Number(process.argv[3] || 3001);
const httpServer = http.createServer();
const io = new Server(httpServer);
const chat = new WebSocketServer({ port: chatPort });

// The handshake's token names the user; a connection without one is refused.
io.use((socket, next) => {
  const token = socket.handshake.query.token;
  if (!token) return next(new Error('no token'));
  socket.data.user = token;
  next();
});

io.on('connection', (socket) => {
  const user = socket.data.user;
  socket.on('join', (obj) => {
    if (!obj || !obj.room) return;
    socket.join(String(obj.room));
    io.to(String(obj.room)).emit('joined', { ...obj, user });
  });
  socket.on('leave', (obj) => {
    if (obj && obj.room) socket.leave(String(obj.room));
  });
  socket.onAny((ev, body) => {
    if (ev === 'join' || ev === 'leave' || body === undefined) return;
    const message = { ev, user, body };
    const rooms = [...socket.rooms].filter((room) => room !== socket.id);
    (rooms.length ? io.to(rooms) : socket).emit('msg', message);
    const text = JSON.stringify(message);
    chat.clients.forEach((client) => {
      if (client.readyState === WebSocket.OPEN) client.send(text);
    });
  });
});

let listening = 0;
const ready = () => {
  if (++listening === 2) console.log(`listening: message ${messagePort}, chat ${chatPort}`);
};
chat.on('listening', ready);
httpServer.listen(messagePort, ready);
