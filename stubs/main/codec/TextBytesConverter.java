// Stand-in for the Base64 decoder the app imports as codec.TextBytesConverter (not served under
// this name): hands on to the platform's android.util.Base64.
package codec;

import android.util.Base64;

public class TextBytesConverter {

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
