package app.http;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/** The raw text of a server reply, for the callers that parse the JSON themselves. */
public class ServerResponse {
    private final String body;

    public ServerResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String bodyString() throws IOException {
        return body;
    }

    /** Registered before the Gson converter, so replies typed ServerResponse keep their text. */
    public static final Converter.Factory FACTORY = new Converter.Factory() {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type != ServerResponse.class) {
                return null;
            }
            return new Converter<ResponseBody, ServerResponse>() {
                @Override
                public ServerResponse convert(ResponseBody value) throws IOException {
                    return new ServerResponse(value.string());
                }
            };
        }
    };
}
