// Stand-in WebDAV endpoint for VaultLens off-site backups: the npm package webdav-server serving a local folder with Basic auth.
// Usage: node stubs/backup-webdav.js <folder> <port> <user> <password>
const { v2: webdav } = require('webdav-server');

const [root, port, user, password] = process.argv.slice(2);
const users = new webdav.SimpleUserManager();
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(users.addUser(user, password, false), '/', ['all']);

const server = new webdav.WebDAVServer({
    hostname: '127.0.0.1',
    port: Number(port),
    requireAuthentification: true,
    httpAuthentication: new webdav.HTTPBasicAuthentication(users, 'VaultLens backup'),
    privilegeManager: privileges,
    rootFileSystem: new webdav.PhysicalFileSystem(root),
});
server.start(() => console.log(`WebDAV stand-in serving ${root} on http://127.0.0.1:${port}/`));
