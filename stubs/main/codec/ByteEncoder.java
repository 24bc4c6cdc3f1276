// Stand-in for the Base64 encoder the app imports as codec.ByteEncoder (not served under this
// name): hands on to the platform's android.util.Base64.
package codec;

import android.util.Base64;

public class ByteEncoder {

    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
