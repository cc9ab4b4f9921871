/*
 * Groups two plain value holders: a server id with its name, and a user's broadcast profile tied
 * to a server. The profile holds a nick, signature, version, image MD5 text, and effect and game
 * texts. String inputs pass through ByteConvert.copyString when stored.
 */
package braderix.im;

import braderix.proto.ByteConvert;

public class xim {
    static public class ServerParam {
        ServerParam() {}
        ServerParam(ServerParam server) {
            _sid = server._sid;
            _servername = braderix.proto.ByteConvert.copyString(server._servername);
        }
        ServerParam(int sid, String servername) {
            _sid = sid;
            _servername = braderix.proto.ByteConvert.copyString(servername);
        }
        int _sid;
        String _servername;
    }
    static public class BroadCastParam {
        BroadCastParam() {

        }

        /**
         * server must not be null, because the ServerParam copy constructor reads server._sid and
         * a null argument throws NullPointerException. A new ServerParam is built here rather than
         * holding on to the caller's object.
         */
        BroadCastParam(String nick, String sign, String version, String imageMD5,
                       String effect, String game, ServerParam server) {

            _nick = braderix.proto.ByteConvert.copyString(nick);
            _sign = braderix.proto.ByteConvert.copyString(sign);
            _version = braderix.proto.ByteConvert.copyString(version);
            _imageMd5 = braderix.proto.ByteConvert.copyString(imageMD5);
            _effectInfo = braderix.proto.ByteConvert.copyString(effect);
            _gameInfo = braderix.proto.ByteConvert.copyString(game);
            _serverInfo = new ServerParam(server);
        }

        public String _nick;
        public String _sign;
        public String _version;
        public String _imageMd5;
        public String _effectInfo;
        public String _gameInfo;
        public ServerParam _serverInfo;
    }

}
