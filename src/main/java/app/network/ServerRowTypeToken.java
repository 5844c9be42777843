package app.network;

import java.util.HashMap;

class ServerRowTypeToken extends z5.a_2<HashMap<String, Object>> {
    ServerRowTypeToken(InsertServerRowsTask insertServerRowsTask) {
    }
}
